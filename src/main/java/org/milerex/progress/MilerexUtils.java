package org.milerex.progress;

import eu.europa.esig.dss.service.http.proxy.ProxyConfig;
import eu.europa.esig.dss.service.http.proxy.ProxyProperties;
import eu.europa.esig.dss.enumerations.CertificateStatus;
import eu.europa.esig.dss.model.tsl.LOTLInfo;
import eu.europa.esig.dss.model.tsl.TLInfo;
import eu.europa.esig.dss.model.tsl.TLValidationJobSummary;
import eu.europa.esig.dss.model.tsl.TrustProperties;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.spi.validation.ValidationContext;
import eu.europa.esig.dss.spi.x509.revocation.RevocationToken;
import eu.europa.esig.dss.token.PasswordInputCallback;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.milerex.signer.ModuleLoadResult;

/**
 * Util class with helper methods.
 */
public class MilerexUtils {

	private static final Logger logger = Logger.getLogger(MilerexUtils.class.getName());

	/**
	 * 
	 * method copyFile takes <code>source</code> and copies it as
	 * <code>target</code>
	 * 
	 * @param source
	 *            - source file
	 * @param target
	 *            - destination file
	 * 
	 * @return - true if the source file exists and was copied, false otherwise
	 * @throws IOException
	 * 
	 */
	public static boolean copyFile(String source, String target) throws IOException {

		File selectedFile = new File(source);
		File targetFile = new File(target);
		FileInputStream inStream = null;
		FileOutputStream outStream = null;

		if (selectedFile.exists()) {

			try {
				inStream = new FileInputStream(selectedFile);
				outStream = new FileOutputStream(targetFile);
				byte[] buffer = new byte[1024];

				int length;
				// read returns -1 at end of file. A short read fills only the first length bytes,
				// so only those are written.
				while ((length = inStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, length);
				}

			} finally {
				if (inStream != null) {
					inStream.close();
				}

				if (outStream != null) {
					outStream.close();
				}
			}

			return true;
		}
		return false;
	}

	
	/**
	 * method isCertificateValid checks validity of the certificate.
	 * 
	 * @param jksCertificate - certificate to check.
	 * @return true if the certificate is currently valid, false otherwise
	 */
	public static boolean isCertificateValid(X509Certificate jksCertificate) {
		// Checks against the current time. Both expired and not-yet-valid are logged and reported
		// as false, not thrown.
		try {
			jksCertificate.checkValidity();
			return true;
			
		} catch (CertificateExpiredException e) {
			logger.error(e.getMessage());
			return false;
		} catch (CertificateNotYetValidException e) {
			logger.error(e.getMessage());
			return false;
		}
	}

	/**
	 * method findDllFile seeks for the dll file.
	 * 
	 * @return result holding whether the file was found and its absolute path
	 */
	public static ModuleLoadResult findDllFile(String dllFileSource) {
        // A relative path resolves against the working directory. The result carries the absolute
        // path, or "" when the file is absent.
        File dllFile = new File(dllFileSource);    
	
		if (dllFile.exists()) {
			logger.info("DLL file found : " + dllFile.toString());
			return new ModuleLoadResult(true, dllFile.getAbsolutePath());
			
		} else {
			return new ModuleLoadResult(false, "");
		}
		
	}

	public static void openCertificate(X509Certificate cert) {
		FileOutputStream fos;
		try {

			// The DER encoding goes into a .cer file so the OS can choose a viewer by extension.
			File file = File.createTempFile("temp", ".cer", null);
			fos = new FileOutputStream(file);
			fos.write(cert.getEncoded());
			fos.flush();
			fos.close();
			// use local OS to invoke the host system's viewer for the .cer file
			// type
			Desktop.getDesktop().open(file);
		} catch (CertificateEncodingException | IOException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns null if the file cannot be read or is not an X.509 certificate.
	 */
	public static X509Certificate loadCertificate(File certFile) {
		FileInputStream in = null;
		X509Certificate cert = null;
		try {
			in = new FileInputStream(certFile);
			CertificateFactory x509CertificateFactory = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate) x509CertificateFactory.generateCertificate(in);
			in.close();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} catch (CertificateException e) {
			logger.error(e.getMessage(), e);
		}

		return cert;
	}

	/**
	 * Load proxy configuration from file
	 */
	public static ProxyConfig loadProxyConfig() {
		Properties props = new Properties();
		// Defaults are ensured before reading <user.dir>/DesktopSignerParams/proxy.properties.
		ConfigDefaults.ensureProxyProperties();
		File proxyPropertiesFile = new File(System.getProperty("user.dir") + File.separator
				+ "DesktopSignerParams" + File.separator + "proxy.properties");
		
		String host = null;
		int port = 0;
		String user = null;
		String pass = null;
		ProxyProperties proxyProperties = new ProxyProperties();
		ProxyConfig proxyConfig = new ProxyConfig();
		
		try {
			props.load(new FileInputStream(proxyPropertiesFile));
			
			host = props.getProperty("host");
			// An empty host means no proxy and returns null. After an IOException, an empty
			// ProxyConfig is returned instead.
			if (host.isEmpty()) {
				return null;
			}
			
			// An empty port leaves the port at 0.
			if (!props.getProperty("port").isEmpty()) {
				port = Integer.parseInt(props.getProperty("port"));
			}
			
			user = props.getProperty("user");
			pass = props.getProperty("pass");
			
			proxyProperties.setHost(host);
			proxyProperties.setPort(port);
			proxyProperties.setUser(user);
			// A missing or empty pass falls back to ProxySettingsFrame.password.
			proxyProperties.setPassword(pass == null || pass.isEmpty() ? ProxySettingsFrame.password : pass.toCharArray());
			
			// HTTP and HTTPS use the same host, port and credentials.
			proxyConfig.setHttpProperties(proxyProperties);
	        proxyConfig.setHttpsProperties(proxyProperties);
			
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
		
		return proxyConfig;
	}

	/**
	 * Trusted source holding the given certificates with their trust properties.
	 */
	public static TrustedListsCertificateSource createTrustedSource(
			java.util.Map<CertificateToken, java.util.List<TrustProperties>> trustedCertificates) {
		TrustedListsCertificateSource trustedSource = new TrustedListsCertificateSource();
		trustedSource.setTrustPropertiesByCertificates(trustedCertificates);
		java.util.List<TLInfo> trustedLists = new java.util.ArrayList<TLInfo>();
		// Each certificate adds the TLInfo of its first TrustProperties, so every list must be
		// non-empty. A TLInfo shared by several certificates is added once per certificate.
		for (java.util.List<TrustProperties> trustProperties : trustedCertificates.values()) {
			trustedLists.add(trustProperties.get(0).getTLInfo());
		}
		if (!trustedLists.isEmpty()) { // DSS refuses a summary without lists (empty store: nothing trusted)
			trustedSource.setSummary(new TLValidationJobSummary(new java.util.ArrayList<LOTLInfo>(), trustedLists));
		}
		return trustedSource;
	}

	/**
	 * @return null for a trusted certificate, else the validated certificate that signed it.
	 */
	public static CertificateToken getIssuerToken(ValidationContext context, CertificateToken token) {
		// A trusted certificate has no issuer to look up. Otherwise the first processed
		// certificate that verifies its signature is returned, or null if none does.
		if (context.getAllCertificateSources().isTrusted(token)) {
			return null;
		}
		for (CertificateToken candidate : context.getProcessedCertificates()) {
			if (token.isSignedBy(candidate)) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * @return false for a trusted certificate, null without revocation data or when the latest is unknown, else whether
	 *         the latest revocation data says revoked.
	 */
	public static Boolean isRevoked(ValidationContext context, CertificateToken token) {
		if (context.getAllCertificateSources().isTrusted(token)) {
			return false;
		}
		// Keeps the data with the latest production date; on equal dates the one seen first stays.
		RevocationToken<?> latest = null;
		for (RevocationToken<?> revocation : context.getRevocationData(token)) {
			if (latest == null || revocation.getProductionDate().after(latest.getProductionDate())) {
				latest = revocation;
			}
		}
		// UNKNOWN status is treated the same as having no revocation data.
		if (latest == null || latest.getStatus() == CertificateStatus.UNKNOWN) {
			return null;
		}
		return latest.getStatus() == CertificateStatus.REVOKED;
	}

	public static boolean isSignatureValid(ValidationContext context, CertificateToken token) {
		// A trusted certificate passes without its own signature being checked.
		return context.getAllCertificateSources().isTrusted(token) || token.isSignatureIntact();
	}

	/**
	 * Card token that signs with the provider holding the key it is given (the program's own SunPKCS11 provider).
	 */
	public static Pkcs11SignatureToken createSignatureToken(String library, PasswordInputCallback callback, int slotIndex) {
		return new Pkcs11SignatureToken(library, callback, -1, slotIndex, null) {
			@Override
			protected java.security.Signature getSignatureInstance(String algorithm)
					throws java.security.NoSuchAlgorithmException {
				// With no provider named, JCA picks one when the Signature is initialised with the
				// key, so the provider holding the key signs.
				return java.security.Signature.getInstance(algorithm);
			}
		};
	}
}
