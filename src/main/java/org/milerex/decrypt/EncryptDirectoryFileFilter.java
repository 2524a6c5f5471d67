/*
 * Keeps only entries that are regular files, so subdirectories stay out of the scanner's totals.
 */
package org.milerex.decrypt;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts only regular files, skipping directories
 *
 */
final class EncryptDirectoryFileFilter implements FileFilter {

    EncryptDirectoryFileFilter(EncryptDirectoryScanner n) {
    }

    @Override
    public final boolean accept(File pathname) {
        return pathname.isFile();
    }
}
