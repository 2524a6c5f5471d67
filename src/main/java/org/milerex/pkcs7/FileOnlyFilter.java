/*
 * Accepts only regular files in directory listings, so subdirectories are skipped.
 */
package org.milerex.pkcs7;

import java.io.File;
import java.io.FileFilter;

final class FileOnlyFilter
        implements FileFilter
{
    FileOnlyFilter(BatchProcessor processor)
    {
    }

    public final boolean accept(File file)
    {
        // False for directories and paths that do not exist.
        return file.isFile();
    }
}
