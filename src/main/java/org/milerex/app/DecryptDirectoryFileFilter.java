/*
 * Accepts only entries whose name ends in .pdf in any letter case, such as "Report.PDF", and that
 * are regular files, so a folder named "x.pdf" is rejected.
 */
package org.milerex.app;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts regular files with a .pdf extension.
 *
 */
final class DecryptDirectoryFileFilter implements FileFilter
{

  DecryptDirectoryFileFilter(final DecryptDirectoryTask parent)
  {
  }

  public final boolean accept(final File res)
  {
    boolean is = false;
    if (res.getName().toLowerCase().endsWith(".pdf"))
    {
      if (res.isFile())
      {
        is = true;
      }
    }
    return is;
  }
}
