package org.milerex.locale;

import java.io.File;
import java.util.Locale;

import org.milerex.progress.ConfigFile;

/**
 * The program's language, from DesktopSignerParams/global.ini [SETTINGS] language: "UK" is English, "BG" or nothing
 * is Bulgarian.
 */
public class LocaleProvider {

	public Locale getLocale() {
		String language = new ConfigFile(System.getProperty("user.dir") + File.separator + "DesktopSignerParams"
				+ File.separator + "global.ini").getString("SETTINGS", "language");
		return "UK".equalsIgnoreCase(language) ? Locale.ENGLISH : new Locale("bg");
	}
}
