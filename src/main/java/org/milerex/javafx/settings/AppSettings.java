/*
 * Lazily builds one shared settings object that loads key-value pairs from application.properties
 * in the working directory when first requested, and exposes the language entry.
 */
package org.milerex.javafx.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class AppSettings {

	private static final Logger logger = Logger.getLogger(AppSettings.class.getName());
	private static AppSettings instance;
	private Properties properties = new Properties();
	/**
	 * Resolved against the JVM working directory, not the classpath.
	 */
	private String filePath = System.getProperty("user.dir") + File.separator + "application.properties";

	public static AppSettings getInstance() {
		if (instance == null)
			instance = new AppSettings();
		return instance;
	}

	private AppSettings() {
		FileInputStream fileInputStream;
		try {
			fileInputStream = new FileInputStream(filePath);
			properties.load(fileInputStream);
			fileInputStream.close();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			// The default applies only when reading fails; a file that loads without the key
			// leaves getLanguage returning null.
			properties.setProperty("language", "BG");
		}
	}

	public final String getLanguage() {
		return properties.getProperty("language");
	}
}
