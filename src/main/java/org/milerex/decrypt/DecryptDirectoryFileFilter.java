/*
 * Filters a directory listing down to regular files, so directories never enter the scanner's file
 * counts.
 */
package org.milerex.decrypt;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts only regular files, skipping directories
 * 
 */
final class DecryptDirectoryFileFilter implements FileFilter {

	/**
	 * The scanner argument is not stored or used.
	 */
	DecryptDirectoryFileFilter(DecryptDirectoryScanner n) {

	}
	
	@Override
	public final boolean accept(File pathname) {
		if (pathname.isFile()) {
			return true;
		} else {
			return false;
		}
	}
}
