package org.milerex.xades;

import java.io.File;
import java.io.FileFilter;

/** Accepts only regular files, skipping directories. */

final class FileOnlyFilter2 implements FileFilter {

	FileOnlyFilter2(SigningThread outerClass) {

	}

	@Override
	public final boolean accept(File pathname) {

		if (pathname.isFile()) {

			return true;
		}

		return false;
	}
}
