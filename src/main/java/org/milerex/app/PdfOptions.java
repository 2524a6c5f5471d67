/*
 * Keeps eight boolean PDF options as keys in the OPTIONS_PDF section of the inherited settings
 * store, one overwrite flag and one archive flag for each pairing of ONE or DIR with ENC or DEC.
 * Each getter reads its key and turns a missing value into false. Each setter writes the value
 * with a description text and saves the store at once, so callers never need a separate save after
 * a change.
 */
package org.milerex.app;

import org.milerex.progress.SignerSettings;

/**
 * PDF options
 * 
 */
public final class PdfOptions extends SignerSettings {
	public PdfOptions(String name) {
		super(name);
	}

	public final boolean isOverwriteOneEnc() {
		// A null result means the key has never been stored. The ternary maps it to false, so a
		// fresh store reads as false instead of throwing a NullPointerException when the null
		// Boolean is unboxed.
		return settings.getBoolean("OPTIONS_PDF", "OVERWRITE_ONE_ENC") != null
				? settings.getBoolean("OPTIONS_PDF", "OVERWRITE_ONE_ENC")
				: false;
	}

	public final void setOverwriteOneEnc(final boolean value) {
		// Saving right after the write persists every change on its own, so setting several
		// options in a row saves once per call.
		settings.setBoolean("OPTIONS_PDF", "OVERWRITE_ONE_ENC", value, "PDF OVERWRITE FILE IF DESTINATION EXIST");
		settings.save();
	}

	public final boolean isOverwriteDirEnc() {
		return settings.getBoolean("OPTIONS_PDF", "OVERWRITE_DIR_ENC") != null
				? settings.getBoolean("OPTIONS_PDF", "OVERWRITE_DIR_ENC")
				: false;
	}

	public final void setOverwriteDirEnc(final boolean value) {
		// The four overwrite keys all share this same description text, so the stored description
		// does not tell them apart.
		settings.setBoolean("OPTIONS_PDF", "OVERWRITE_DIR_ENC", value, "PDF OVERWRITE FILE IF DESTINATION EXIST");
		settings.save();
	}

	public final boolean isOverwriteOneDec() {
		return settings.getBoolean("OPTIONS_PDF", "OVERWRITE_ONE_DEC") != null
				? settings.getBoolean("OPTIONS_PDF", "OVERWRITE_ONE_DEC")
				: false;
	}

	public final void setOverwriteOneDec(final boolean value) {
		settings.setBoolean("OPTIONS_PDF", "OVERWRITE_ONE_DEC", value, "PDF OVERWRITE FILE IF DESTINATION EXIST");
		settings.save();
	}

	public final boolean isOverwriteDirDec() {
		return settings.getBoolean("OPTIONS_PDF", "OVERWRITE_DIR_DEC") != null
				? settings.getBoolean("OPTIONS_PDF", "OVERWRITE_DIR_DEC")
				: false;
	}

	public final void setOverwriteDirDec(final boolean value) {
		settings.setBoolean("OPTIONS_PDF", "OVERWRITE_DIR_DEC", value, "PDF OVERWRITE FILE IF DESTINATION EXIST");
		settings.save();
	}

	public final boolean isArchiveOneEnc() {
		// Same rule as the overwrite getters: an absent ARCHIVE_ONE_ENC key reads as false.
		return settings.getBoolean("OPTIONS_PDF", "ARCHIVE_ONE_ENC") != null ? settings.getBoolean("OPTIONS_PDF", "ARCHIVE_ONE_ENC") : false;
	}

	public final void setArchiveOneEnc(final boolean value) {
		// Archive descriptions differ only by ONE or DIR. The ENC and DEC keys of the same kind
		// share a text.
		settings.setBoolean("OPTIONS_PDF", "ARCHIVE_ONE_ENC", value, "ARCHIVE FILE ONE");
		settings.save();
	}

	public final boolean isArchiveDirEnc() {
		return settings.getBoolean("OPTIONS_PDF", "ARCHIVE_DIR_ENC") != null ? settings.getBoolean("OPTIONS_PDF", "ARCHIVE_DIR_ENC") : false;
	}

	public final void setArchiveDirEnc(final boolean value) {
		settings.setBoolean("OPTIONS_PDF", "ARCHIVE_DIR_ENC", value, "ARCHIVE FILE DIR");
		settings.save();
	}

	public final boolean isArchiveOneDec() {
		return settings.getBoolean("OPTIONS_PDF", "ARCHIVE_ONE_DEC") != null ? settings.getBoolean("OPTIONS_PDF", "ARCHIVE_ONE_DEC") : false;
	}

	public final void setArchiveOneDec(final boolean value) {
		settings.setBoolean("OPTIONS_PDF", "ARCHIVE_ONE_DEC", value, "ARCHIVE FILE ONE");
		settings.save();
	}

	public final boolean isArchiveDirDec() {
		return settings.getBoolean("OPTIONS_PDF", "ARCHIVE_DIR_DEC") != null ? settings.getBoolean("OPTIONS_PDF", "ARCHIVE_DIR_DEC") : false;
	}

	public final void setArchiveDirDec(final boolean value) {
		// ARCHIVE_DIR_DEC reuses the ARCHIVE FILE DIR description of ARCHIVE_DIR_ENC and is saved
		// immediately like every other setter.
		settings.setBoolean("OPTIONS_PDF", "ARCHIVE_DIR_DEC", value, "ARCHIVE FILE DIR");
		settings.save();
	}
}
