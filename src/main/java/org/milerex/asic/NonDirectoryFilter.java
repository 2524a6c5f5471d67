/*
 * Accepts every file system entry except directories.
 */
package org.milerex.asic;

import java.io.File;
import java.io.FileFilter;

/**
 * Utility filter for filtering out directories.
 */
final class NonDirectoryFilter implements FileFilter {

	@Override
	public final boolean accept(final File file) {
		boolean toSelect = false;
		// isDirectory is false for missing paths too, so those are accepted.
		if (!file.isDirectory()) {
			toSelect = true;
		}
		return toSelect;
	}
}
