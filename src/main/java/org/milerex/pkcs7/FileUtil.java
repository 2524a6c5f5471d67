package org.milerex.pkcs7;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

/**
 * Basic file routines.
 *
 */

public final class FileUtil {
  private static final Logger logger = Logger.getLogger(FileUtil.class.getName());
  public static Pkcs7Options config;

  public static Reader openReader(String resourceName) {
    try {
      return new BufferedReader(new InputStreamReader(new FileInputStream(resourceName), Charset.forName("UTF-8")));
    } catch (FileNotFoundException e) {
      logger.error(e.getMessage(), e);
    }
    return null;
  }
}
