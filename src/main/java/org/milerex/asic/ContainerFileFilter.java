/*
 * Accepts regular files whose names end in .asice or .asics, ignoring case; directories with those
 * endings are rejected.
 */
package org.milerex.asic;

import java.io.File;
import java.io.FileFilter;

final class ContainerFileFilter implements FileFilter {

	@Override
	public final boolean accept(File file) {
		return (file.getName().toLowerCase().endsWith(".asice") || 
				file.getName().toLowerCase().endsWith(".asics")) && file.isFile();
	}
}
