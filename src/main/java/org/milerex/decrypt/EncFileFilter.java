/*
 * Accepts regular files whose path ends in .enc; the constructor ignores its panel argument.
 */
package org.milerex.decrypt;

import java.io.File;
import java.io.FileFilter;

final class EncFileFilter implements FileFilter {
	EncFileFilter(DecryptDirectoryPanel panel) {}

	@Override
	public final boolean accept(File f) {
		return f.getAbsolutePath().endsWith(".enc") && f.isFile();
	}
}
