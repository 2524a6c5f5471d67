/*
 * Collects X.509 certificates from three sources as Lists: the Windows root store (only
 * self-signed, currently valid ones), the Windows CA store through MsStore, and a JKS file of
 * trusted certificates, which addCertificate and removeCertificate edit in place. Every method is
 * static and catches its checked exceptions, logging them instead of throwing them. On failure,
 * callers get an empty or partial list, or an unchanged file. Each JKS method loads the whole
 * store, changes it in memory and writes it back, all with the same fixed password.
 */
package org.milerex.certificates;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;
import org.milerex.msstore.MsStore;
import org.milerex.progress.DistinguishedName;

public class CertificateStore {

	private static final Logger logger = Logger.getLogger(CertificateStore.class.getName());

	/**
	 * Read valid self-signed Windows root certificates.
	 * 
	 * @return a Collection of certificates
	 */
	public static List<X509Certificate> loadWindowsRootCertificates() {
		List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		try {
			KeyStore store;
			// Windows-ROOT needs no input stream, hence load(null). On a platform without this
			// store type, getInstance throws and the empty list is returned.
			store = KeyStore.getInstance("Windows-ROOT");
			store.load(null);
			Enumeration<String> e;
			e = store.aliases();
			while (e.hasMoreElements()) {
				try {
					X509Certificate certificate = (X509Certificate) store.getCertificate(e.nextElement());
					// Equal subject and issuer is the self-signed test. checkValidity throws an
					// expired or not-yet-valid exception, both CertificateExceptions, so such a
					// certificate is skipped by the inner catch instead of ending the loop.
					if (certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
						certificate.checkValidity();
						certificates.add(certificate);
					}
				} catch (CertificateException e2) {
					continue;
				}
			}
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e1) {
			logger.error(e1.getMessage(), e1);
		}
		return certificates;
	}

	/**
	 * Read Microsoft Certificate store CA certificates.
	 * 
	 * @return a Collection of certificates
	 */
	public static List<X509Certificate> loadMsStoreCaCertificates() {
		MsStore store = new MsStore();
		return store.getCertificatesFromStore("CA");
	}

	/**
	 * Load trusted certificates.
	 * 
	 * @return a Collection of certificates
	 */
	public static List<X509Certificate> loadTrustedCertificates() {
		// Delegates with an absolute path to TrustedCerts.jks in the working directory.
		return loadTrustedCertificates(System.getProperty("user.dir") + File.separator + "TrustedCerts.jks");
	}

	/**
	 * Load trusted certificates from the given store.
	 * 
	 * @param storePath
	 *            the file store name, in the program's folder unless absolute
	 * @return a Collection of certificates
	 */
	public static List<X509Certificate> loadTrustedCertificates(String storePath) {
		List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		try {
			char[] passArr = { '1', '2', '3', '4' };
			KeyStore store;
			store = KeyStore.getInstance("JKS");
			// Path.resolve returns storePath unchanged when it is absolute and otherwise appends
			// it to the working directory, so "certs/a.jks" becomes <user.dir>/certs/a.jks.
			store.load(new FileInputStream(new File(System.getProperty("user.dir")).toPath().resolve(storePath).toFile()), passArr);
			Enumeration<String> e = store.aliases();
			while (e.hasMoreElements())
				certificates.add((X509Certificate) store.getCertificate(e.nextElement()));
		} catch (NoSuchAlgorithmException | IOException | CertificateException | KeyStoreException e1) {
			logger.error(e1.getMessage(), e1);
		}
		return certificates;
	}

	/**
	 * Add trusted certificate.
	 * 
	 * @param cert
	 *            the certificate
	 * @param storePath
	 *            the file store name
	 */
	public static void addCertificate(X509Certificate cert, String storePath) {
		try {
			char[] passArr = { '1', '2', '3', '4' };
			KeyStore ks = KeyStore.getInstance("JKS", "SUN");
			ks.load(new FileInputStream(storePath), passArr);
			// The alias is the subject's common name, so adding a second certificate with the same
			// CN overwrites the earlier trusted entry.
			ks.setCertificateEntry(DistinguishedName.getCommonName(cert.getSubjectX500Principal().toString()), cert);
			// The file is opened for writing only after loading and editing succeeded, so a
			// failure before this point leaves it as it was.
			FileOutputStream stream = new FileOutputStream(storePath);
			ks.store(stream, passArr);
			stream.close();
		} catch (NoSuchProviderException | NoSuchAlgorithmException | IOException | CertificateException | KeyStoreException e1) {
			logger.error(e1.getMessage(), e1);
		}
	}

	/**
	 * Remove trusted certificate.
	 * 
	 * @param certName
	 *            the certificate name
	 * @param storePath
	 *            the file store name
	 */
	public static void removeCertificate(String certName, String storePath) {
		try {
			char[] passArr = { '1', '2', '3', '4' };
			KeyStore ks = KeyStore.getInstance("JKS", "SUN");
			ks.load(new FileInputStream(storePath), passArr);
			// certName must be the alias, which for entries added by addCertificate is the subject
			// common name.
			ks.deleteEntry(certName);
			FileOutputStream stream = new FileOutputStream(storePath);
			ks.store(stream, passArr);
			stream.close();
		} catch (NoSuchProviderException | NoSuchAlgorithmException | IOException | CertificateException | KeyStoreException e1) {
			logger.error(e1.getMessage(), e1);
		}
	}
}
