/*
 * Accepts only regular files whose lower-cased name ends in .pdf, so a directory named like a PDF
 * is rejected.
 */
package org.milerex.app;

import java.io.File;
import java.io.FileFilter;

final class PdfFileFilter implements FileFilter {
    PdfFileFilter(PdfEncryptThread encryptThread) {
    }

    @Override
    public final boolean accept(File file) {
        boolean result = false;
        if (file.getName().toLowerCase().endsWith(".pdf") && file.isFile()) {
            result = true;
        }
        return result;

    }
}
