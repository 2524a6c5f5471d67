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
		return this.config.getString(section, "card_pkcs11_dylib");
	}
}
