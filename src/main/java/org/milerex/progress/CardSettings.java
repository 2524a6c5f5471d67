/*
 * Reads card settings from a ConfigFile: the card type list from section "common", and a PKCS#11
 * library path chosen by OS.
 */
package org.milerex.progress;

public final class CardSettings {
	private ConfigFile config;

	public CardSettings(String cardSettingsFilePath) {
		this.config = new ConfigFile(cardSettingsFilePath);
	}

	public final String getCardTypes() {
		return this.config.getString("common", "card_types");
	}

	public final String getPkcs11Library(String section) {
		String os = System.getProperty("os.name").toLowerCase();
		// Key follows lowercased os.name prefix: "windows" gives card_pkcs11_dll, "mac"
		// card_pkcs11_dylib, others such as "linux" card_pkcs11_so.
		return this.config.getString(section, os.startsWith("windows") ? "card_pkcs11_dll" : os.startsWith("mac") ? "card_pkcs11_dylib" : "card_pkcs11_so");
	}
}
