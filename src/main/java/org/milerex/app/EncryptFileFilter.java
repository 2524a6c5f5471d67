/*
 * Accepts only regular files whose name ends in .pdf in any case. Report.PDF passes, but a
 * directory named x.pdf does not.
 */
package org.milerex.app;

import java.io.File;
import java.io.FileFilter;

final class EncryptFileFilter implements FileFilter {
	
	EncryptFileFilter(PdfBadCertCountThread t) {}
	
	@Override
	public final boolean accept(File pathname) {
		if ((pathname.getName().toLowerCase().endsWith(".pdf")) && (pathname.isFile())) return true; 
		else return false;
	}

}
