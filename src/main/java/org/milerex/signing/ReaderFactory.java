/*
 * Opens a named file as a buffered UTF-8 character reader; a missing file is logged and gives null
 * rather than an exception.
 */
package org.milerex.signing;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

public class ReaderFactory {
   private static final Logger logger = Logger.getLogger(ReaderFactory.class.getName());
   public static SignerOptions settings;

   private ReaderFactory() {
   }

   public static Reader openReader(String fileName) {
      // Stays null when the file cannot be opened, so callers must check the result before reading
      // from it.
      BufferedReader pdfReader = null;
      Charset cs = Charset.forName("UTF-8");

      try {
         pdfReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), cs));
      } catch (FileNotFoundException e) {
         logger.error(e.getMessage(), e);
      }

      return pdfReader;
   }
}
