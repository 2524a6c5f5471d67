/*
 * Checks that the locale language follows SETTINGS/language in DesktopSignerParams/global.ini
 * under user.dir: Bulgarian with no settings folder, Bulgarian with the default files, English
 * once the key is set to UK; restore() resets user.dir after each test.
 */
package org.milerex.locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.milerex.progress.ConfigDefaults;
import org.milerex.progress.ConfigFile;

class LocaleProviderTest {

	@TempDir
	Path dir;

	private final String userDir = System.getProperty("user.dir");

	@AfterEach
	void restore() {
		System.setProperty("user.dir", userDir);
	}

	@Test
	void languageComesFromGlobalIni() {
		System.setProperty("user.dir", dir.toString());
		assertEquals("bg", new LocaleProvider().getLocale().getLanguage());

		ConfigDefaults.createDefaultIniFiles();
		assertEquals("bg", new LocaleProvider().getLocale().getLanguage());

		ConfigFile global = new ConfigFile(dir.resolve("DesktopSignerParams").resolve("global.ini").toString());
		global.setProperty("SETTINGS", "language", "UK", "the language to be used");
		global.save();
		assertEquals("en", new LocaleProvider().getLocale().getLanguage());
	}
}
