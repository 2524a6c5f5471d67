/*
 * Stores eight on/off PKCS7 options (overwrite and archive, each for one file or a directory, for
 * encryption and decryption) as booleans under the OPTIONS_PKCS7 section of the settings object
 * inherited from the parent class. Each getter reads its key and returns false when the lookup
 * gives null. Each setter writes its key with a descriptive note and saves at once, so callers
 * never need a separate save step.
 */
package org.milerex.decrypt;

public final class PkcsOptions extends org.milerex.progress.SignerSettings {

	/**
	 * The file name is passed unchanged to the parent, which supplies the settings object that
	 * every accessor here uses.
	 */
	public PkcsOptions(String filename) {
		super(filename);
	}

	public final boolean getOverwriteOneEnc() {
		// Boxed so it can hold the lookup result; the false default is kept when the key yields
		// null, so no null is ever unboxed on return.
		Boolean result = false;
		
		// The key is looked up twice, once to test for null and once to read the value; all eight
		// getters follow this pattern.
		if (this.settings.getBoolean("OPTIONS_PKCS7", "OVERWRITE_ONE_ENC") != null) {
			result = this.settings.getBoolean("OPTIONS_PKCS7", "OVERWRITE_ONE_ENC");
		}
		
		return result;
	}

	public final void setOverwriteOneEnc(boolean bool) {
		// All four overwrite keys are written with this same note, so only the key name tells them
		// apart.
		this.settings.setBoolean("OPTIONS_PKCS7", "OVERWRITE_ONE_ENC", bool, "PKCS7 OVERWRITE FILE IF DESTINATION EXIST");
		// Saving inside each setter persists every change immediately, at the cost of one write
		// per call.
		this.settings.save();
	}

	public final boolean getOverwriteDirEnc() {
		Boolean result = false;
		
		if (this.settings.getBoolean("OPTIONS_PKCS7", "OVERWRITE_DIR_ENC") != null) {
			result = this.settings.getBoolean("OPTIONS_PKCS7", "OVERWRITE_DIR_ENC");
		}
		
		return result;
	}

	public final void setOverwriteDirEnc(boolean bool) {
		this.settings.setBoolean("OPTIONS_PKCS7", "OVERWRITE_DIR_ENC", bool, "PKCS7 OVERWRITE FILE IF DESTINATION EXIST");
		this.settings.save();
	}

	public final boolean getOverwriteOneDec() {
		Boolean result = false;
		
		if (this.settings.getBoolean("OPTIONS_PKCS7", "OVERWRITE_ONE_DEC") != null) {
			result = this.settings.getBoolean("OPTIONS_PKCS7", "OVERWRITE_ONE_DEC");
		}
		
		return result;
	}

	public final void setOverwriteOneDec(boolean bool) {
		this.settings.setBoolean("OPTIONS_PKCS7", "OVERWRITE_ONE_DEC", bool, "PKCS7 OVERWRITE FILE IF DESTINATION EXIST");
		this.settings.save();
	}

	public final boolean getOverwriteDirDec() {
		Boolean result = false;
		
		if (this.settings.getBoolean("OPTIONS_PKCS7", "OVERWRITE_DIR_DEC") != null) {
			result = this.settings.getBoolean("OPTIONS_PKCS7", "OVERWRITE_DIR_DEC");
		}
		
		return result;
	}

	public final void setOverwriteDirDec(boolean bool) {
		this.settings.setBoolean("OPTIONS_PKCS7", "OVERWRITE_DIR_DEC", bool, "PKCS7 OVERWRITE FILE IF DESTINATION EXIST");
		this.settings.save();
	}
	
	public final boolean getArchiveOneEnc() {
		Boolean result = false;
		
		if (this.settings.getBoolean("OPTIONS_PKCS7", "ARCHIVE_ONE_ENC") != null) {
			result = this.settings.getBoolean("OPTIONS_PKCS7", "ARCHIVE_ONE_ENC");
		}
		
		return result;
	}

	public final void setArchiveOneEnc(boolean bool) {
		// The archive notes depend only on scope: both one-file keys share this note and both
		// directory keys share the directory note, whether for encryption or decryption.
		this.settings.setBoolean("OPTIONS_PKCS7", "ARCHIVE_ONE_ENC", bool, "ARCHIVE FILE ONE");
		this.settings.save();
	}

	public final boolean getArchiveDirEnc() {
		Boolean result = false;
		
		if (this.settings.getBoolean("OPTIONS_PKCS7", "ARCHIVE_DIR_ENC") != null) {
			result = this.settings.getBoolean("OPTIONS_PKCS7", "ARCHIVE_DIR_ENC");
		}
		
		return result;
	}

	public final void setArchiveDirEnc(boolean bool) {
		this.settings.setBoolean("OPTIONS_PKCS7", "ARCHIVE_DIR_ENC", bool, "ARCHIVE FILE DIR");
		this.settings.save();
	}

	public final boolean getArchiveOneDec() {
		Boolean result = false;
		
		if (this.settings.getBoolean("OPTIONS_PKCS7", "ARCHIVE_ONE_DEC") != null) {
			result = this.settings.getBoolean("OPTIONS_PKCS7", "ARCHIVE_ONE_DEC");
		}
		
		return result;
	}

	public final void setArchiveOneDec(boolean bool) {
		this.settings.setBoolean("OPTIONS_PKCS7", "ARCHIVE_ONE_DEC", bool, "ARCHIVE FILE ONE");
		this.settings.save();
	}

	public final boolean getArchiveDirDec() {
		Boolean result = false;
		
		if (this.settings.getBoolean("OPTIONS_PKCS7", "ARCHIVE_DIR_DEC") != null) {
			result = this.settings.getBoolean("OPTIONS_PKCS7", "ARCHIVE_DIR_DEC");
		}
		
		return result;
	}

	public final void setArchiveDirDec(boolean bool) {
		this.settings.setBoolean("OPTIONS_PKCS7", "ARCHIVE_DIR_DEC", bool, "ARCHIVE FILE DIR");
		this.settings.save();
	}
}
