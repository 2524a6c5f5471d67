/*
 * Opens text files for reading as UTF-8.
 */
package org.milerex.xades;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

public final class XadesFiles {
	private static final Logger logger = Logger.getLogger(XadesFiles.class.getName());
	public static XadesOptions options;

	/**
	 * Returns a buffered UTF-8 reader, or logs and returns null when the file cannot be opened;
	 * callers must check for null and close the reader themselves.
	 */
	public static Reader openReader(String fileName)
	   {
	   	try
	   	{
	   		return new BufferedReader(new InputStreamReader(new FileInputStream(fileName), Charset.forName("UTF-8")));
	   	}
	   	catch (FileNotFoundException ex)
	   	{
	   		logger.error(ex.getMessage(), ex);
	   	}
	   	return null;
	   }
}
