/*
 * Holds shared file helpers: a reader that opens a path as UTF-8 text, a fallback message bundle,
 * and a static options field.
 */
package org.milerex.pkcs7;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Basic file routines.
 *
 */

public final class FileUtil {
  private static final Logger logger = Logger.getLogger(FileUtil.class.getName());
  public static Pkcs7Options config;

  /** The messages when their language file can't be read: each text is its key. */
  public static final ResourceBundle KEYS = new ResourceBundle() {
    // Any key resolves to itself, so KEYS.getString("title") gives "title" instead of throwing.
    protected Object handleGetObject(String key) { return key; }
    // No keys are listed, even though every lookup succeeds.
    public Enumeration<String> getKeys() { return Collections.emptyEnumeration(); }
  };

  public static Reader openReader(String resourceName) throws FileNotFoundException {
    try {
      // The name is opened as a filesystem path, and its text is always decoded as UTF-8; the
      // caller must close the reader.
      return new BufferedReader(new InputStreamReader(new FileInputStream(resourceName), Charset.forName("UTF-8")));
    } catch (FileNotFoundException e) {
      // The failure is logged and then rethrown, so callers still see it.
      logger.error(e.getMessage(), e);
      throw e;
    }
  }
}
