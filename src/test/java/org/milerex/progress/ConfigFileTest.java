/*
 * Tests the INI configuration layer: default parameter files, reading, writing and removing
 * values, card library choice by operating system, proxy settings and a progress dialog label.
 * Before each test user.dir points at a fresh temporary directory, so DesktopSignerParams is
 * created there, and after each test user.dir and os.name are set back. The params helper resolves
 * a file name inside that folder.
 */
package org.milerex.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Authenticator;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.SwingUtilities;

class ConfigFileTest {

	@TempDir
	Path dir;

	/**
	 * Saved before each test and restored after it, since tests change these JVM-wide properties.
	 */
	private String userDir;

	private String osName;

	@BeforeEach
	void runIn() {
		userDir = System.getProperty("user.dir");
		osName = System.getProperty("os.name");
		// The default parameter folder is expected under user.dir, so this sends every test's
		// files into its own directory.
		System.setProperty("user.dir", dir.toString());
	}

	@AfterEach
	void restore() {
		System.setProperty("user.dir", userDir);
		System.setProperty("os.name", osName);
	}

	private String params(String name) {
		return dir.resolve("DesktopSignerParams").resolve(name).toString();
	}

	@Test
	void defaultsAreWrittenOnceAndReadBack() throws Exception {
		ConfigDefaults.createDefaultIniFiles();
		String[] names = new File(dir.resolve("DesktopSignerParams").toString()).list();
		// The full default set is 13 files; adding or removing a default file changes this count.
		assertEquals(13, names.length);
		assertEquals("BG", new ConfigFile(params("global.ini")).getString("SETTINGS", "language"));
		ConfigFile pkcs7 = new ConfigFile(params("pkcs7_params.ini"));
		assertEquals(Integer.valueOf(1), pkcs7.getInt("OPTIONS", "hash_one"));
		assertEquals(Boolean.TRUE, pkcs7.getBoolean("OPTIONS", "ATTACHED_ONE"));

		// a second start keeps what the user changed
		pkcs7.setValue("OPTIONS", "hash_one", 2, "Hash algorithm");
		pkcs7.save();
		// A second call leaves existing files alone, so the saved value 2 survives instead of the
		// default 1.
		ConfigDefaults.createDefaultIniFiles();
		assertEquals(Integer.valueOf(2), new ConfigFile(params("pkcs7_params.ini")).getInteger("OPTIONS", "hash_one"));
	}

	@Test
	void valuesChangeAreRemovedAndSurviveSaving() throws Exception {
		String path = dir.resolve("test.ini").toString();
		ConfigFile ini = new ConfigFile(path);
		assertNull(ini.getString("TSA", "TSA_url_signing"));
		ini.setDefault("TSA", "TSA_signing", true, "ADD TSA\nDURING SIGNING");
		// setDefault only writes when the key is absent, so neither the value true nor the comment
		// is replaced here; the text check below shows both.
		ini.setDefault("TSA", "TSA_signing", false, null);
		ini.setProperty("TSA", "TSA_url_signing", "http://127.0.0.1:8318/tsa", null);
		ini.setValue("WORKING_DIRECTORY", "WORKING_dir", "C:\\", null);
		// Keys that differ only in case are kept apart, as the two reads below confirm.
		ini.setValue("WORKING_DIRECTORY", "working_dir", "/home", null);
		ini.setInteger("CRL", "CRL_method_validating", 2, "CRL METHOD");
		// After removal the key reads back as null rather than 0.
		ini.removeValue("CRL", "CRL_method_validating");
		ini.save();

		String text = new String(Files.readAllBytes(dir.resolve("test.ini")), "UTF-8");
		// A multi-line comment is written as one "; " line per line, with CRLF endings, under the
		// section header.
		assertTrue(text.startsWith("[TSA]\r\n; ADD TSA\r\n; DURING SIGNING\r\nTSA_signing = true\r\n"), text);
		ConfigFile read = new ConfigFile(path);
		assertTrue(read.getBoolean("TSA", "TSA_signing"));
		assertEquals("http://127.0.0.1:8318/tsa", read.getString("TSA", "TSA_url_signing"));
		assertEquals("C:\\", read.getString("WORKING_DIRECTORY", "WORKING_dir"));
		assertEquals("/home", read.getString("WORKING_DIRECTORY", "working_dir"));
		assertNull(read.getInt("CRL", "CRL_method_validating"));
		read.save();
		// Loading and saving again must reproduce the file exactly, including comments and order.
		assertEquals(text, new String(Files.readAllBytes(dir.resolve("test.ini")), "UTF-8"));
	}

	@Test
	void cardLibraryIsTheOnesOfThisSystem() {
		ConfigDefaults.createDefaultIniFiles();
		// The library is picked from os.name when CardSettings is built, so a new instance is made
		// for each name; an unmatched system gets null.
		System.setProperty("os.name", "Linux");
		assertEquals("libcvP11.so", new CardSettings(params("cards.ini")).getPkcs11Library("JCop"));
		System.setProperty("os.name", "Windows 10");
		CardSettings windows = new CardSettings(params("cards.ini"));
		assertEquals("cvP11.dll", windows.getPkcs11Library("JCop"));
		// Card types come back as one semicolon-separated string.
		assertEquals("JCop;Charismathics;Datakey;Setec;Utimaco;Siemens;STIncard;Gemalto", windows.getCardTypes());
		System.setProperty("os.name", "Mac OS X");
		assertNull(new CardSettings(params("cards.ini")).getPkcs11Library("JCop"));
		// Creating the defaults doesn't make a proxy properties file.
		assertFalse(new File(params("proxy.properties")).exists());
	}

	@Test
	void tsaSigningOfAFileNotYetMadeTurnsOnAndOff() {
		String path = dir.resolve("new.ini").toString();
		// The file doesn't exist yet; each check builds new settings, so the value is read back
		// from disk.
		SignerSettings settings = new SignerSettings(path);
		settings.setTsaSigning(true);
		assertTrue(new SignerSettings(path).isTsaSigning());
		settings.setTsaSigning(false);
		assertFalse(new SignerSettings(path).isTsaSigning());
	}

	@Test
	void proxyPasswordIsKeptOutOfTheFile() throws Exception {
		ConfigDefaults.createDefaultIniFiles();
		ProxySettingsFrame frame = ProxySettingsFrame.getInstance();
		frame.hostField.setText("127.0.0.1");
		frame.portField.setText("3128");
		frame.userField.setText("proxyuser");
		frame.passwordField.setText("s3cret");
		try {
			// The OK listener writes the proxy settings without the password, but loadProxyConfig
			// still returns it, so it is held outside the file.
			new OkButtonListener(frame).actionPerformed(null);
			assertFalse(new String(Files.readAllBytes(dir.resolve("DesktopSignerParams/proxy.properties")), "UTF-8")
					.contains("s3cret"));
			assertEquals("s3cret", new String(MilerexUtils.loadProxyConfig().getHttpProperties().getPassword()));
		} finally {
			// Clears the static password and the JVM-wide Authenticator so later tests don't
			// inherit them.
			ProxySettingsFrame.password = null;
			Authenticator.setDefault(null);
		}
	}

	@Test
	void subTaskNameIsShown() throws Exception {
		TaskProgressDialog progress = new TaskProgressDialog();
		progress.setSubTaskName("second");
		// An empty task run with invokeAndWait returns only after events queued earlier have run,
		// so a label update posted to the event thread is visible.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals("second", TaskProgressDialog.getSubTaskLabel(progress).getText());
	}
}
