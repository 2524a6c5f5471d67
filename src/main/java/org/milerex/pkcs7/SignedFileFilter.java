package org.milerex.pkcs7;

import java.io.File;
import java.io.FileFilter;

/**
 * Файл филтъра приема само файлове с разширение .p7m или .p7s.
 */
final class SignedFileFilter implements FileFilter {

    SignedFileFilter(SigningTask task) {}

    /**
     * Файл филтъра приема само определено разширение.
     * @param file - подадения обект file, за да може да провери дали е файл.
     * @return - дали обекта ще бъде приет.
     */
    @Override
    public boolean accept(final File file){
        boolean accepted = false;
        // Directories and other non-regular files are rejected even when their name ends in .p7m
        // or .p7s.
        if((file.isFile())) {
            // Lowercasing makes the match case-insensitive, so "Doc.P7M" is accepted.
            if(file.getName().toLowerCase().endsWith(".p7m") || file.getName().toLowerCase().endsWith(".p7s")){
                accepted = true;
            }
        }
        return accepted;
    }
}
