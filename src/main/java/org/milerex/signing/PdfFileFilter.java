/*
 * Accepts only regular files whose names end in ".pdf" in any letter case, so directories with
 * such names are rejected.
 */
package org.milerex.signing;

import java.io.File;
import java.io.FileFilter;

final class PdfFileFilter implements FileFilter {
   PdfFileFilter(Object owner) {
   }

   public final boolean accept(File pathname) {
      boolean isPdfFile = false;
      if (pathname.getName().toLowerCase().endsWith(".pdf") && pathname.isFile()) {
         isPdfFile = true;
      }

      return isPdfFile;
   }
}
