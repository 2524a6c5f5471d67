/*
 * Keeps the AsicParams instance shared by the settings panels, which hand it to their dialogs and
 * replace it on reset. Also opens a file as a buffered UTF-8 reader, logging a missing file before
 * rethrowing.
 */
package org.milerex.asic;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

public class ParamsReaders {
	private final static Logger log = Logger.getLogger(ParamsReaders.class.getName());

	public static AsicParams params;

	private ParamsReaders() {
	}

	/**
	 * The caller owns and must close the returned reader.
	 */
	public static Reader openReader(String pFilePath) throws FileNotFoundException {
		try {
			return new BufferedReader(new InputStreamReader(new FileInputStream(pFilePath), Charset.forName("UTF-8")));
		} catch (FileNotFoundException e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}
}
