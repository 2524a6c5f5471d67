package org.milerex.locale;

/**
 * A panel whose texts are read again when the language changes.
 */
public interface Localizable {

	void reloadLanguage();
}
