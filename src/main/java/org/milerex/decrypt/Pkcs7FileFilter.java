package org.milerex.decrypt;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts only regular files, skipping directories
 *
 */
final class Pkcs7FileFilter implements FileFilter {

    Pkcs7FileFilter(Pkcs7DirScanner n) {
    }

    @Override
    public final boolean accept(File pathname) {
        return pathname.isFile() ? true : false;
    }
}
