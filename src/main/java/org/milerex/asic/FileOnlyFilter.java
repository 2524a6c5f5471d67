package org.milerex.asic;

import java.io.File;
import java.io.FileFilter;

final class FileOnlyFilter implements FileFilter {
    FileOnlyFilter(final SigningThread thread) {}

    /**
     * Tells if the given {@link File} represents a real file.
     */
    @Override
    public final boolean accept(final File file) {
        return file.isFile();
    }
}
