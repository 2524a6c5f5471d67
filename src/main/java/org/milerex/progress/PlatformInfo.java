/*
 * Picks the PKCS#11 wrapper library name from system properties read once at class load.
 */
package org.milerex.progress;

public final class PlatformInfo {
	private static String osName = System.getProperty("os.name");
	private static String vmName = System.getProperty("java.vm.name");

	public static String getPkcs11LibraryName() {

		// Returns "libpkcs11wrapper.jnilib" whenever os.name contains "Mac"; otherwise the empty
		// string.
		String pkcs11LibraryName = "";
		if (vmName.contains("64")) {
			if (osName.contains("Mac")) {
				pkcs11LibraryName = "libpkcs11wrapper.jnilib";
			}

		} else if (osName.contains("Mac")) {
			pkcs11LibraryName = "libpkcs11wrapper.jnilib";
		}

		return pkcs11LibraryName;
	}
}
