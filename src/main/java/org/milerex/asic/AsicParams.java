/*
 * Keeps six boolean signing options under the OPTIONS section of the settings object inherited
 * from SignerSettings, which the constructor builds from a settings file path. Each getter reads
 * its key and returns false when the lookup gives null. Each setter writes the value with a
 * description and saves at once, so every change persists.
 */
package org.milerex.asic;

import org.milerex.progress.SignerSettings;

public final class AsicParams extends SignerSettings {
	public AsicParams(String settingsFilePath) {
		super(settingsFilePath);
	}

	public final boolean isOverwriteOne() {

		// getBoolean is called twice, first to test for null and then to unbox, so a missing key
		// yields false instead of a NullPointerException.
		if (settings.getBoolean("OPTIONS", "OVERWRITE_ONE") != null) {
			return settings.getBoolean("OPTIONS", "OVERWRITE_ONE");
		}
		return false;
	}

	public final void setOverwriteOne(boolean pReplaceFile) {
		settings.setBoolean("OPTIONS", "OVERWRITE_ONE", pReplaceFile, 
				"OVERWRITE FILE IF DESTINATION EXIST");
		// Saving inside each setter means changing several options costs one save per call.
		settings.save();
	}

	public final boolean isOverwriteDir() {
		
		if (settings.getBoolean("OPTIONS", "OVERWRITE_DIR") != null) {
			return settings.getBoolean("OPTIONS", "OVERWRITE_DIR");
		}
		return false;
	}

	public final void setOverwriteDir(boolean pReplaceFolder) {
		// Reuses the description text of the single-file overwrite option.
		settings.setBoolean("OPTIONS", "OVERWRITE_DIR", pReplaceFolder,
				"OVERWRITE FILE IF DESTINATION EXIST");
		settings.save();
	}
	
	public final boolean isOversignDir() {
		
		// This key is lowercase here and in setOversignDir, so both must change together.
		if (settings.getBoolean("OPTIONS", "oversign_dir") != null) {
			return settings.getBoolean("OPTIONS", "oversign_dir");
		}
		return false;
	}

	public final void setOversignDir(boolean pOversignFolder) {
		settings.setBoolean("OPTIONS", "oversign_dir", pOversignFolder,
				"Oversign option");
		settings.save();
	}
	
	public final boolean isAsiceType() {
		
		// The setter's description names the two choices this flag selects between, ASICS and
		// ASICE.
		if (settings.getBoolean("OPTIONS", "asice_type") != null) {
			return settings.getBoolean("OPTIONS", "asice_type");
		}
		return false;
	}

	public final void setAsiceType(boolean pAsiceType) {
		settings.setBoolean("OPTIONS", "asice_type", pAsiceType,
				"Option ASICS or ASICE");
		settings.save();
	}
	
	public final boolean isExtendOne() {
		if (settings.getBoolean("OPTIONS", "EXTEND_ONE") != null) {
			return settings.getBoolean("OPTIONS", "EXTEND_ONE");
		}
		return false;
	}

	public final void setExtendOne(boolean pExtendFile) {
		settings.setBoolean("OPTIONS", "EXTEND_ONE", pExtendFile,
				"FLAG FOR EXTENDING SIGNATURE");
		settings.save();
	}
	
	public final boolean isExtendDir() {
		if (settings.getBoolean("OPTIONS", "EXTEND_DIR") != null) {
			return settings.getBoolean("OPTIONS", "EXTEND_DIR");
		}
		return false;
	}

	public final void setExtendDir(boolean pExtendFolder) {
		settings.setBoolean("OPTIONS", "EXTEND_DIR", pExtendFolder,
				"FLAG FOR EXTENDING SIGNATURE");
		settings.save();
	}
}
