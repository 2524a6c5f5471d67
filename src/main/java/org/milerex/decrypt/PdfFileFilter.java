package org.milerex.decrypt;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts only regular files, skipping directories
 * 
 */
final class PdfFileFilter implements FileFilter {

	PdfFileFilter(PdfDirScanner n) {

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
