/*
 * Copies the first entry of a ZIP archive into a file with the same base name in the system temp
 * directory, marked for deletion when the JVM exits.
 */
package org.milerex.progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 * Потребителски клас за разархивиране на ZIP файлове.
 */
public class ZipFileExtractor {

   final static private Logger logger = Logger.getLogger(ZipFileExtractor.class.getName());


   /**
    * Returns null if the archive or entry cannot be opened; after the temp file is named, an I/O
    * failure still returns that path, possibly with partial content.
    */
   public static File extractFirstEntry(File file) {
      File tempFile = null;
      try {
         ZipFile zip = new ZipFile(file);

         // An archive with no entries makes nextElement throw NoSuchElementException, which is not
         // caught here.
         ZipEntry entry = zip.getEntry(zip.entries().nextElement().getName());
         InputStream inputStream = zip.getInputStream(entry);
         // only the file name part, so the entry cannot escape the temp directory
         tempFile = new File(System.getProperty("java.io.tmpdir") + File.separator
                 + new File(entry.getName()).getName());
         tempFile.deleteOnExit();
         FileOutputStream outputStream = new FileOutputStream(tempFile);
         byte[] buf = new byte[1024];
         int len;
         // read returns -1 at the end of the entry, and only len bytes of each chunk are written.
         while ((len = inputStream.read(buf)) != -1)
            outputStream.write(buf, 0, len);

         inputStream.close();
         zip.close();
         outputStream.close();

      }
      catch (IOException e) {
         logger.error(e.getMessage(), e);
      }

      return tempFile;

   }

}
