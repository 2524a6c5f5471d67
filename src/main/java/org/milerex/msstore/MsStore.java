/*
 * Loads every X.509 certificate from one Windows certificate store through the "Windows-<name>"
 * KeyStore type and returns them as a list. Failures are logged and end the read.
 */
package org.milerex.msstore;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads a named Windows system certificate store ("CA", "ROOT", ...); a host without it gives an empty list.
 */
public class MsStore {

	private static final Logger logger = Logger.getLogger(MsStore.class.getName());

	public List<X509Certificate> getCertificatesFromStore(String storeName) {
		List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		try {
			KeyStore store = KeyStore.getInstance("Windows-" + storeName);
			// These stores take no input stream or password, so load gets null.
			store.load(null);
			Enumeration<String> aliases = store.aliases();
			while (aliases.hasMoreElements()) {
				Certificate certificate = store.getCertificate(aliases.nextElement());
				if (certificate instanceof X509Certificate) {
					certificates.add((X509Certificate) certificate);
				}
			}
		} catch (Exception e) {
			// Only the message is logged, and certificates read before the failure are still
			// returned.
			logger.error(e.getMessage());
		}
		return certificates;
	}
}
