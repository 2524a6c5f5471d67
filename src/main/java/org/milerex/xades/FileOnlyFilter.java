/*
 * SigningThread.run passes this filter to File.listFiles so that only entries reporting isFile are
 * processed.
 */
package org.milerex.xades;

import java.io.File;
import java.io.FileFilter;

/** Accepts only regular files, skipping directories. */

final class FileOnlyFilter implements FileFilter {

	FileOnlyFilter(SigningThread outerClass) {

	}

	@Override
	public final boolean accept(File pathname) {

		if (pathname.isFile()) {

			return true;
		}

		return false;
	}
}
