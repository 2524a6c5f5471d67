package org.milerex.asic;

import eu.europa.esig.dss.ASiCContainerType;
import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.FileDocument;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.ToBeSigned;
import eu.europa.esig.dss.asic.ASiCWithCAdESSignatureParameters;
import eu.europa.esig.dss.asic.signature.ASiCWithCAdESService;
import eu.europa.esig.dss.client.crl.OnlineCRLSource;
import eu.europa.esig.dss.client.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.client.http.commons.OCSPDataLoader;
import eu.europa.esig.dss.client.http.proxy.ProxyConfig;
import eu.europa.esig.dss.client.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.client.tsp.OnlineTSPSource;
import eu.europa.esig.dss.token.KSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;
import eu.europa.esig.dss.tsl.ServiceInfo;
import eu.europa.esig.dss.tsl.ServiceInfoStatus;
import eu.europa.esig.dss.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.tsl.service.TSLRepository;
import eu.europa.esig.dss.tsl.service.TSLValidationJob;
import eu.europa.esig.dss.util.MutableTimeDependentValues;
import eu.europa.esig.dss.validation.CertificateVerifier;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignatureValidationContext;
import eu.europa.esig.dss.x509.CertificateToken;
import eu.europa.esig.dss.x509.CommonCertificateSource;
import eu.europa.esig.dss.x509.CommonTrustedCertificateSource;
import eu.europa.esig.dss.x509.KeyStoreCertificateSource;
import eu.europa.esig.dss.x509.crl.ListCRLSource;
import eu.europa.esig.dss.x509.ocsp.ListOCSPSource;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.milerex.certificates.CertificateStore;
import org.milerex.progress.ProxySettings;

/**
 * Manages the signing and extending processes and related initialization of the
 * validator.
 */
public class SigningService {
	/**
	 * Regular logger.
	 */
	private static final Logger	logger				= Logger.getLogger(SigningService.class.getName());

	/**
	 * Certificate verifier used for signing certificate validity check and
	 * during the signing process.
	 */
	private CertificateVerifier	certificateVerifier;
	/**
	 * Certificate chain of the used signing certificate, including the root
	 * certificate.
	 */
	private List				certificateChain	= new ArrayList();
	/**
	 * If requested, a timestamping is used. This is the timestamping client.
	 */
	private OnlineTSPSource		tspSource;

	/**
	 * Verifies if the selected signing certificate is valid.
	 * 
	 * @param signingCert
	 *            the selected certificate
	 * @return the result of the certificate verification.
	 */
	public final boolean verifyCertificate(final X509Certificate signingCert) {
		boolean result = false;
		certificateVerifier = new CommonCertificateVerifier();
		CertificateToken validationToken = null;

		CommonTrustedCertificateSource trustedCertSource = new CommonTrustedCertificateSource();
		CommonCertificateSource adjunctCertSource = new CommonCertificateSource();

		// Select the correct trust model and add the certificates to their
		// respective certificate chains
		if (ParamsReaders.params.getTrustModel() == 1) {
			List trustStoreCerts = CertificateStore.getTrustedCertificates();
			for (Iterator i = trustStoreCerts.iterator(); i.hasNext();) {
				X509Certificate cert = (X509Certificate) i.next();
				trustedCertSource.addCertificate(new CertificateToken(cert));
			}
			List caStoreCerts = CertificateStore.getCaCertificates();
			for (Iterator i = caStoreCerts.iterator(); i.hasNext();) {
				X509Certificate cert = (X509Certificate) i.next();
				adjunctCertSource.addCertificate(new CertificateToken(cert));
			}

			// To add the signing certificate to the ca store
			validationToken = adjunctCertSource.addCertificate(new CertificateToken(signingCert));
			certificateVerifier.setTrustedCertSource(trustedCertSource);
			certificateVerifier.setAdjunctCertSource(adjunctCertSource);
			
		} else if (ParamsReaders.params.getTrustModel() == 2) { // EU trust model

			TSLRepository tslRepository = new TSLRepository();
			TrustedListsCertificateSource trustedListSource = new TrustedListsCertificateSource();
			tslRepository.setTrustedListsCertificateSource(trustedListSource);
			TSLValidationJob validationJob = new TSLValidationJob();
			validationJob.setDataLoader(new CommonsDataLoader());
			validationJob.setCheckLOTLSignature(true);
			validationJob.setCheckTSLSignatures(true);
			validationJob.setLotlUrl("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");
			validationJob.setLotlCode("EU");
			validationJob.setLotlRootSchemeInfoUri("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl.html");
			// default is PKCS12 p12 at resources
			KeyStoreCertificateSource ojContentKeyStore = new KeyStoreCertificateSource(CertificateStore.class.getClassLoader().getResourceAsStream("keystore.p12"), "PKCS12", "dss-password");
			validationJob.setOjUrl("http://eur-lex.europa.eu/legal-content/EN/TXT/?uri=uriserv:OJ.C_.2016.233.01.0001.01.ENG");
			validationJob.setOjContentKeyStore(ojContentKeyStore);
			validationJob.setRepository(tslRepository);
			validationJob.refresh();
			certificateVerifier.setTrustedCertSource(trustedListSource);
		} else { // Trusted store model
			ParamsReaders.params.prepareTrustStore();
			List trustStoreCerts = CertificateStore.getTrustStoreCertificates();
			for (Iterator i = trustStoreCerts.iterator(); i.hasNext();) {
				X509Certificate cert = (X509Certificate) i.next();
				trustedCertSource.addCertificate(new CertificateToken(cert), createServiceInfo());
			}
			// To add the signing certificate to the ca store
			validationToken = adjunctCertSource.addCertificate(new CertificateToken(signingCert));
			certificateVerifier.setTrustedCertSource(trustedCertSource);
		}
		ProxyConfig proxyConfig = ProxySettings.loadProxyConfig();

		OnlineCRLSource onlineCrlSource = new OnlineCRLSource();
		CommonsDataLoader crlDataLoader = new CommonsDataLoader();
		if (proxyConfig != null) {
			crlDataLoader.setProxyConfig(proxyConfig);
		}
		onlineCrlSource.setDataLoader(crlDataLoader);
		certificateVerifier.setCrlSource(onlineCrlSource);
		certificateVerifier.setSignatureCRLSource(new ListCRLSource());

		OnlineOCSPSource onlineOcspSource = new OnlineOCSPSource();
		OCSPDataLoader ocspDataLoader = new OCSPDataLoader();
		if (proxyConfig != null) {
			ocspDataLoader.setProxyConfig(proxyConfig);
		}
		ocspDataLoader.setContentType("application/ocsp-request");
		onlineOcspSource.setDataLoader(ocspDataLoader);
		certificateVerifier.setOcspSource(onlineOcspSource);
		certificateVerifier.setSignatureOCSPSource(new ListOCSPSource());

		// Timestamping client configuration
		try {
			if (ParamsReaders.params.isTimestampEnabled()) {
				tspSource = new OnlineTSPSource(ParamsReaders.params.getTimestampUrl());
				CommonsDataLoader dataLoader = new CommonsDataLoader("application/timestamp-query");
				if (ParamsReaders.params.isTimestampAuthEnabled()) {
					URL url = new URL(ParamsReaders.params.getTimestampUrl());
					String host = url.getHost();
					dataLoader.addAuthentication(host, -1, null, ParamsReaders.params.getTimestampUser(), ParamsReaders.params.getTimestampPassword());
				}
				tspSource.setDataLoader(dataLoader);
			}
		} catch (MalformedURLException e) {
			logger.error("Timestamp URL error.", e);
			return false;
		}

		SignatureValidationContext context = new SignatureValidationContext();
		context.initialize(certificateVerifier);
		// Register the signing certificate for verification
		context.addCertificateTokenForVerification(validationToken);
		context.validate();

		if (validationToken != null) {
			CertificateToken issuer = validationToken;
			// Fills the certificateChain with the signing certificate
			certificateChain.add(validationToken);
			// Fills the certificateChain with the remaining certificates
			while ((issuer = issuer.getIssuerToken()) != null) {
				certificateChain.add(issuer);
				if (issuer.isSelfSigned())
					break;
			}
			// Certificate validation (includes revocation check)
			if (validationToken.isRevoked() != null && !validationToken.isRevoked() && validationToken.isSignatureValid() && validationToken.isValidOn(java.util.Calendar.getInstance().getTime())) {
				result = true;
				logger.info("Signing certificate check is OK.");
				logger.info("Token: " + validationToken.getCertificate().getSubjectDN());
			}
		}
		return result;
	}

	/**
	 * Initializes the certificate validator.
	 * 
	 * @return true - OK, false - error
	 */
	public final boolean initVerifier() {
		certificateVerifier = new CommonCertificateVerifier();

		CommonTrustedCertificateSource trustedCertSource = new CommonTrustedCertificateSource();
		CommonCertificateSource adjunctCertSource = new CommonCertificateSource();
		if (ParamsReaders.params.getTrustModel() == 1) {
			List trustStoreCerts = CertificateStore.getTrustedCertificates();
			for (Iterator i = trustStoreCerts.iterator(); i.hasNext();) {
				X509Certificate cert = (X509Certificate) i.next();
				trustedCertSource.addCertificate(new CertificateToken(cert), createServiceInfo());
			}
			List caStoreCerts = CertificateStore.getCaCertificates();
			for (Iterator i = caStoreCerts.iterator(); i.hasNext();) {
				X509Certificate cert = (X509Certificate) i.next();
				adjunctCertSource.addCertificate(new CertificateToken(cert));
			}
			certificateVerifier.setTrustedCertSource(trustedCertSource);
			certificateVerifier.setAdjunctCertSource(adjunctCertSource);
		} else if (ParamsReaders.params.getTrustModel() == 2) { // EU trust model

			TSLRepository tslRepository = new TSLRepository();
			TrustedListsCertificateSource trustedListSource = new TrustedListsCertificateSource();
			tslRepository.setTrustedListsCertificateSource(trustedListSource);
			TSLValidationJob validationJob = new TSLValidationJob();
			validationJob.setDataLoader(new CommonsDataLoader());
			validationJob.setCheckLOTLSignature(true);
			validationJob.setCheckTSLSignatures(true);
			validationJob.setLotlUrl("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");
			validationJob.setLotlCode("EU");
			validationJob.setLotlRootSchemeInfoUri("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl.html");

			KeyStoreCertificateSource ojContentKeyStore = new KeyStoreCertificateSource(CertificateStore.class.getClassLoader().getResourceAsStream("keystore.p12"), "PKCS12", "dss-password");
			validationJob.setOjUrl("http://eur-lex.europa.eu/legal-content/EN/TXT/?uri=uriserv:OJ.C_.2016.233.01.0001.01.ENG");
			validationJob.setOjContentKeyStore(ojContentKeyStore);
			validationJob.setRepository(tslRepository);
			validationJob.refresh();
			certificateVerifier.setAdjunctCertSource(adjunctCertSource);
			certificateVerifier.setTrustedCertSource(trustedListSource);
		} else { // Trusted store model
			ParamsReaders.params.prepareTrustStore();
			List trustStoreCerts = CertificateStore.getTrustStoreCertificates();
			for (Iterator i = trustStoreCerts.iterator(); i.hasNext();) {
				X509Certificate cert = (X509Certificate) i.next();
				trustedCertSource.addCertificate(new CertificateToken(cert), createServiceInfo());
			}
			certificateVerifier.setTrustedCertSource(trustedCertSource);
		}

		ProxyConfig proxyConfig = ProxySettings.loadProxyConfig();

		OnlineCRLSource onlineCrlSource = new OnlineCRLSource();
		CommonsDataLoader crlDataLoader = new CommonsDataLoader();
		if (proxyConfig != null) {
			crlDataLoader.setProxyConfig(proxyConfig);
		}
		onlineCrlSource.setDataLoader(crlDataLoader);
		certificateVerifier.setCrlSource(onlineCrlSource);
		certificateVerifier.setSignatureCRLSource(new ListCRLSource());

		OnlineOCSPSource onlineOcspSource = new OnlineOCSPSource();
		OCSPDataLoader ocspDataLoader = new OCSPDataLoader();
		if (proxyConfig != null) {
			ocspDataLoader.setProxyConfig(proxyConfig);
		}
		ocspDataLoader.setContentType("application/ocsp-request");
		onlineOcspSource.setDataLoader(ocspDataLoader);
		certificateVerifier.setOcspSource(onlineOcspSource);
		certificateVerifier.setSignatureOCSPSource(new ListOCSPSource());

		try {
			if (ParamsReaders.params.isTimestampEnabled()) {
				tspSource = new OnlineTSPSource(ParamsReaders.params.getTimestampUrl());
				CommonsDataLoader dataLoader = new CommonsDataLoader("application/timestamp-query");
				if (ParamsReaders.params.isTimestampAuthEnabled()) {
					URL url = new URL(ParamsReaders.params.getTimestampUrl());
					String host = url.getHost();
					dataLoader.addAuthentication(host, -1, null, ParamsReaders.params.getTimestampUser(), ParamsReaders.params.getTimestampPassword());
				}
				tspSource.setDataLoader(dataLoader);
			}
		} catch (MalformedURLException e) {
			logger.error("Timestamp URL error.", e);
			return false;
		}

		SignatureValidationContext context = new SignatureValidationContext();
		context.initialize(certificateVerifier);
		context.validate();
		return true;
	}

	/**
	 * Signs a file in a container.
	 * 
	 * @param file
	 *            the file to sign.
	 * @param containerName
	 *            the name of the container.
	 * @param signatureLevel
	 *            the signature level to use.
	 * @param digestAlgo
	 *            the digest algorithm to use.
	 * @param key
	 *            the key entry used when signing.
	 * @param libPath
	 *            the driver library path.
	 * @param slotIndex
	 *            the current slot index.
	 */
	public final void signFile(final File file, final String containerName, final String signatureLevel, final String digestAlgo, final PrivateKeyEntry key, final String libPath, final int slotIndex) {

		try {
			KSPrivateKeyEntry ksEntry = new KSPrivateKeyEntry("", key);
			Pkcs11SignatureToken signingToken = new Pkcs11SignatureToken(libPath, new PinPromptCallback(), slotIndex);

			ASiCWithCAdESSignatureParameters signatureParameters = new ASiCWithCAdESSignatureParameters();
			signatureParameters.setSignatureLevel(SigningService.toSignatureLevel(signatureLevel));
			signatureParameters.setDigestAlgorithm(DigestAlgorithm.forName(digestAlgo));
			signatureParameters.aSiC().setContainerType(ASiCContainerType.ASiC_S);
			signatureParameters.setSigningCertificate((CertificateToken) certificateChain.iterator().next());
			signatureParameters.setCertificateChain(certificateChain);
			
			ASiCWithCAdESService service = new ASiCWithCAdESService(certificateVerifier);
			FileDocument toSignDocument = new FileDocument(file);
			service.setTspSource(tspSource);
			ToBeSigned dataToSign = service.getDataToSign(toSignDocument, signatureParameters);
			SignatureValue signatureValue = signingToken.sign(dataToSign, DigestAlgorithm.forName(digestAlgo), ksEntry);
			signingToken.close();
			DSSDocument signedDocument = service.signDocument(toSignDocument, signatureParameters, signatureValue);
			signedDocument.save(containerName);

		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Extends the signature of a container.
	 * 
	 * @param file
	 *            the container to extend.
	 * @param containerName
	 *            the name of the container after extending.
	 * @param signatureLevel
	 *            the signature level to use.
	 */
	public final void extendSignature(final File file, final String containerName, final String signatureLevel) {

		try {
			ASiCWithCAdESSignatureParameters signatureParameters = new ASiCWithCAdESSignatureParameters();
			signatureParameters.setSignatureLevel(SigningService.toSignatureLevel(signatureLevel));

			ASiCWithCAdESService service = new ASiCWithCAdESService(certificateVerifier);
			service.setTspSource(tspSource);
			DSSDocument extendedDocument = service.extendDocument(new FileDocument(file), signatureParameters);
			extendedDocument.save(containerName);

		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Signs a directory.
	 * 
	 * @param directory
	 *            the directory to sign.
	 * @param containerName
	 *            the name of the container.
	 * @param signatureLevel
	 *            the signature level to use.
	 * @param digestAlgo
	 *            the digest algorithm to use.
	 * @param key
	 *            the key entry used when signing.
	 * @param libPath
	 *            the driver library path.
	 * @param slotIndex
	 *            the current slot index.
	 */
	public final void signDirectory(final File directory, final String containerName, final String signatureLevel, final String digestAlgo, final PrivateKeyEntry key, final String libPath, final int slotIndex) {

		try {
			KSPrivateKeyEntry ksEntry = new KSPrivateKeyEntry("", key);
			Pkcs11SignatureToken signingToken = new Pkcs11SignatureToken(libPath, new PinPromptCallback(), slotIndex);

			ASiCWithCAdESSignatureParameters signatureParameters = new ASiCWithCAdESSignatureParameters();
			signatureParameters.setSignatureLevel(toSignatureLevel(signatureLevel));
			signatureParameters.setDigestAlgorithm(DigestAlgorithm.forName(digestAlgo));
			signatureParameters.aSiC().setZipComment(true);
			signatureParameters.setSigningCertificate((CertificateToken) certificateChain.iterator().next());
			signatureParameters.setCertificateChain(certificateChain);

			ASiCWithCAdESService service = new ASiCWithCAdESService(certificateVerifier);

			FileDocument toSignDocument = null;
			File files[] = directory.listFiles(new NonDirectoryFilter());
			if (files != null && files.length > 0) {
				toSignDocument = new FileDocument(files[0]);
			} else {
				logger.error("Files array is empty");
			}

			if (toSignDocument != null) {
				service.setTspSource(tspSource);
				ToBeSigned dataToSign = service.getDataToSign(toSignDocument, signatureParameters);
				SignatureValue signatureValue = signingToken.sign(dataToSign, DigestAlgorithm.forName(digestAlgo), ksEntry);
				signingToken.close();
				DSSDocument signedDocument = service.signDocument(toSignDocument, signatureParameters, signatureValue);
				signedDocument.save(containerName);
			}

		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Maps the signature level with the one from the DSS signature parameters.
	 * 
	 * @param signatureLevelString
	 *            the string representation of the signature level.
	 * @return the signature level in the DSS format.
	 */
	private static SignatureLevel toSignatureLevel(final String signatureLevelString) {
		SignatureLevel signatureLevel = SignatureLevel.CAdES_BASELINE_B;
		if (signatureLevelString.equalsIgnoreCase("BASELINE_T")) {
			signatureLevel = SignatureLevel.CAdES_BASELINE_T;
		} else if (signatureLevelString.equalsIgnoreCase("BASELINE_LT")) {
			signatureLevel = SignatureLevel.CAdES_BASELINE_LT;
		} else if (signatureLevelString.equalsIgnoreCase("BASELINE_LTA")) {
			signatureLevel = SignatureLevel.CAdES_BASELINE_LTA;
		}
		return signatureLevel;
	}

	/**
	 * Creates a preset ServiceInfo object for the embedded trust model.
	 * 
	 * @return the service information.
	 */
	private static ServiceInfo createServiceInfo() {
		final String TRUSTED_CA_QC = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";
		final String TL_STATUS_UNDERSUPERVISION = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision";

		ServiceInfo serviceInfo = new ServiceInfo();
		serviceInfo.setServiceName("Example Qualified Validation Authority");
		serviceInfo.setTspName("Example Provider");
		serviceInfo.setTspTradeName("Example TSP");
		serviceInfo.setTspPostalAddress("0000");
		serviceInfo.setTlCountryCode("BG");
		serviceInfo.setTspElectronicAddress("www.tsp.example");

		Calendar historicalDate = Calendar.getInstance();
		historicalDate.add(Calendar.YEAR, -20);
		MutableTimeDependentValues serviceHistory = new MutableTimeDependentValues();
		final Map CriteriaList = new HashMap();
		final List<String> qualifiers = new ArrayList<String>();
		qualifiers.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures");
		qualifiers.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSeals");
		qualifiers.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForWebSiteAuthentication");

		serviceHistory.addOldest(new ServiceInfoStatus(TRUSTED_CA_QC, TL_STATUS_UNDERSUPERVISION, CriteriaList, qualifiers, null, null, historicalDate.getTime(), null));
		serviceInfo.setStatus(serviceHistory);
		return serviceInfo;
	}
}
