/*
 * Builds a DSS certificate verifier from one of three trust sources chosen in XadesFiles.options,
 * validates a signer certificate and collects its issuer chain, then signs or extends files as
 * XAdES through a PKCS#11 token, writing plain or zipped output. The fields certificateVerifier,
 * tspSource and certificateChain are filled by checkSigningCertificate or prepareVerifier and then
 * read by sign and extend. sign therefore needs a successful checkSigningCertificate first,
 * because it takes the signer from the chain. Any failure inside sign or extend is logged and the
 * output file is deleted. Localised dialog titles come from a properties bundle loaded in the
 * constructor.
 */
package org.milerex.xades;

import eu.europa.esig.dss.model.BLevelParameters;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.SignerLocation;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.service.crl.OnlineCRLSource;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.service.http.commons.FileCacheDataLoader;
import eu.europa.esig.dss.service.http.commons.OCSPDataLoader;
import eu.europa.esig.dss.service.http.proxy.ProxyConfig;
import eu.europa.esig.dss.service.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.service.tsp.OnlineTSPSource;
import eu.europa.esig.dss.token.KSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;
import eu.europa.esig.dss.model.tsl.TLInfo;
import eu.europa.esig.dss.model.tsl.TrustProperties;
import eu.europa.esig.dss.model.tsl.TrustServiceProvider;
import eu.europa.esig.dss.model.tsl.TrustServiceStatusAndInformationExtensions;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.tsl.function.OfficialJournalSchemeInformationURI;
import eu.europa.esig.dss.tsl.job.TLValidationJob;
import eu.europa.esig.dss.tsl.source.LOTLSource;
import eu.europa.esig.dss.model.timedependent.MutableTimeDependentValues;
import eu.europa.esig.dss.spi.validation.CertificateVerifier;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.spi.validation.SignatureValidationContext;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.x509.CommonCertificateSource;
import eu.europa.esig.dss.spi.x509.KeyStoreCertificateSource;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.milerex.asic.PinPromptCallback;
import org.milerex.certificates.CertificateStore;
import org.milerex.locale.LocaleProvider;
import org.milerex.progress.MilerexUtils;
import org.milerex.progress.DistinguishedName;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Произвежда XAdES електронно подписване.
 */
public class XadesSignatureService {

	private static final Logger logger = Logger.getLogger(XadesSignatureService.class.getName());
	/**
	 * Replaced on every checkSigningCertificate or prepareVerifier call, and passed to each
	 * XAdESService that sign and extend create.
	 */
	private CertificateVerifier certificateVerifier;
	/**
	 * Assigned only when TSA signing is enabled and never reset, so it keeps the value from an
	 * earlier call, or stays null if no call has set it.
	 */
	private OnlineTSPSource tspSource;
	/**
	 * Raw list of CertificateToken: the signer first, then each issuer up to a self-signed root.
	 * sign uses the first element as the signing certificate.
	 */
	private List certificateChain = new ArrayList();
	/**
	 * Stays null when the properties file cannot be read; a later getString call then throws
	 * inside sign or extend, which is caught there.
	 */
	private PropertyResourceBundle messages;

	/**
	 * Конструктор.
	 */
	public XadesSignatureService() {

		LocaleProvider localeProvider = new LocaleProvider();
		Reader reader = null;
		try {

			// The path is the working directory plus the locale language code; for language "bg"
			// it resolves to languages/XadesMessages_bg.properties under user.dir.
			reader = XadesFiles.openReader(System.getProperty("user.dir") + "/languages/XadesMessages_" + localeProvider.getLocale().getLanguage() + ".properties");
			messages = new PropertyResourceBundle(reader);

		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {

				// reader is still null when openReader itself threw, so there is nothing to close.
				if (reader != null) {
					reader.close();
				}

			} catch (IOException e) {

				logger.error(e.getMessage());
			}
		}
	}

	/**
	 * Валидация и проверка за валидност на сертификата на подписващият (signer certificate).
	 * 
	 * @param certificate сертификатът.
	 * 
	 * @return true - ако е валиден, false - в противен случай.
	 */
	public final boolean checkSigningCertificate(X509Certificate certificate) {

		// Only the last branch of the final check sets this to true; every other path returns
		// false.
		boolean isValid = false;

		// A new verifier is built on each call, so trust and revocation settings from an earlier
		// call never carry over.
		certificateVerifier = new CommonCertificateVerifier();
		// Revocation data is fetched even when the chain does not reach a trust anchor, so the
		// revocation result below is available for untrusted chains too.
		certificateVerifier.setCheckRevocationForUntrustedChains(true);
		Map<CertificateToken, List<TrustProperties>> trustedCertificates = new HashMap<>();

		/**
          * CommonCertificateSource holds a list of all certificates used during the validation process
          */
		CommonCertificateSource adjunctCertSource = new CommonCertificateSource();

		CertificateToken candidate;

		// Method 1 uses Windows root certificates as anchors and the Microsoft store CAs as
		// intermediates, method 2 uses the EU trusted lists, and any other value uses the
		// certificates from CertificateStore.loadTrustedCertificates.
		if (XadesFiles.options.getTrustMethodSigning() == 1) {

			for (X509Certificate trustedCert : CertificateStore.loadWindowsRootCertificates()) {

				// Each root gets its own list from createServiceInfo, which holds the same
				// synthetic service description, so the trusted source accepts plain certificates.
				trustedCertificates.put(new CertificateToken(trustedCert), createServiceInfo());
			}

			for (X509Certificate trustedCert : CertificateStore.loadMsStoreCaCertificates()) {

				adjunctCertSource.addCertificate(new CertificateToken(trustedCert));
			}

			// The token returned by the source is used as the candidate, so validation works on
			// the instance the adjunct source holds.
			candidate = adjunctCertSource.addCertificate(new CertificateToken(certificate));

			certificateVerifier.setTrustedCertSources(MilerexUtils.createTrustedSource(trustedCertificates));
			certificateVerifier.setAdjunctCertSources(adjunctCertSource);

		} else if (XadesFiles.options.getTrustMethodSigning() == 2) {

			/**
			 * European Union Trusted Lists (EUTL)
			 */
			LOTLSource lotlSource = new LOTLSource();

			TrustedListsCertificateSource trustedListsCertificateSource = new TrustedListsCertificateSource();

			TLValidationJob tslValidationJob = new TLValidationJob();
			FileCacheDataLoader onlineLoader = new FileCacheDataLoader(new CommonsDataLoader());
			// An expiration time of zero makes every cached entry stale, so each call downloads
			// the lists again.
			onlineLoader.setCacheExpirationTime(0);
			tslValidationJob.setOnlineDataLoader(onlineLoader);

			lotlSource.setUrl("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");

			// Pivot support lets the job follow pivot lists, so LOTL signing certificates
			// announced after the keystore contents are still accepted.
			lotlSource.setPivotSupport(true);

			// The bundled PKCS12 keystore holds the certificates used to check the signature of
			// the list of trusted lists; the predicate below ties these to the announcement at the
			// given URI.
			KeyStoreCertificateSource ojContentKeyStore = new KeyStoreCertificateSource(CertificateStore.class.getClassLoader().getResourceAsStream("keystore.p12"), "PKCS12", "<keystore-password>".toCharArray());

			lotlSource.setSigningCertificatesAnnouncementPredicate(new OfficialJournalSchemeInformationURI("http://eur-lex.europa.eu/legal-content/EN/TXT/?uri=uriserv:OJ.C_.2016.233.01.0001.01.ENG"));
			lotlSource.setCertificateSource(ojContentKeyStore);

			tslValidationJob.setListOfTrustedListSources(lotlSource);
			tslValidationJob.setTrustedListCertificateSource(trustedListsCertificateSource);
			// Downloads and validates the lists over the network and blocks until done; the
			// results fill trustedListsCertificateSource, which becomes the trusted source.
			tslValidationJob.onlineRefresh();

			candidate = adjunctCertSource.addCertificate(new CertificateToken(certificate));

			certificateVerifier.setAdjunctCertSources(adjunctCertSource);
			certificateVerifier.setTrustedCertSources(trustedListsCertificateSource);

		} else {

			XadesFiles.options.getJksFileSigning();

			for (X509Certificate trustedCert : CertificateStore.loadTrustedCertificates()) {

				trustedCertificates.put(new CertificateToken(trustedCert), createServiceInfo());
			}

			candidate = adjunctCertSource.addCertificate(new CertificateToken(certificate));

			certificateVerifier.setAdjunctCertSources(adjunctCertSource);
			certificateVerifier.setTrustedCertSources(MilerexUtils.createTrustedSource(trustedCertificates));
		}

		// A null proxy config leaves the loaders below on direct connections.
		ProxyConfig proxyConfig = MilerexUtils.loadProxyConfig();

		/**
		 * Online Certificate revocation list(s)
		 */
		OnlineCRLSource onlineCRLSource = new OnlineCRLSource();

		CommonsDataLoader crlDataLoader = new CommonsDataLoader();

		if (proxyConfig != null) {

			crlDataLoader.setProxyConfig(proxyConfig);
		}

		onlineCRLSource.setDataLoader(crlDataLoader);

		certificateVerifier.setCrlSource(onlineCRLSource);

		/**
		 * Online Certificate on-line status protocol/service (OCSP)(s)
		 */
		OnlineOCSPSource onlineOCSPSource = new OnlineOCSPSource();

		/**
		 * OCSPDataLoader - this dataloader implements the OCSP over HTTP protocol
		 */
		OCSPDataLoader ocspDataLoader = new OCSPDataLoader();

		if (proxyConfig != null) {

			ocspDataLoader.setProxyConfig(proxyConfig);
		}

		onlineOCSPSource.setDataLoader(ocspDataLoader);

		certificateVerifier.setOcspSource(onlineOCSPSource);

		try {

			// Only new URL below can throw MalformedURLException, so a bad TSA address makes this
			// method fail only when TS security is also on.
			if (XadesFiles.options.isTsaSigning()) {

				/**
				 * Online TimeStamp Authority (TSA)
				 */
				tspSource = new OnlineTSPSource(XadesFiles.options.getTsaUrlSigning());
				CommonsDataLoader tspDataLoader = new CommonsDataLoader("application/timestamp-query");

				/**
				 * Authentication set for given host
				 */
				if (XadesFiles.options.isTsSecurity()) {

					// Credentials are bound to the TSA host for any port (-1) and any scheme
					// (null).
					tspDataLoader.addAuthentication(new URL(XadesFiles.options.getTsaUrlSigning()).getHost(), -1, null, XadesFiles.options.getTsUser(), XadesFiles.options.getTsPass().toCharArray());
				}

				tspSource.setDataLoader(tspDataLoader);
			}

		} catch (MalformedURLException e) {

			// Returning here skips validation and leaves certificateChain holding whatever an
			// earlier call put in it.
			logger.error(e.getMessage() + "Timestamp URL error.", e);

			return false;
		}

		// The context uses the verifier's sources to gather issuers and revocation data for the
		// candidate; the chain walk and the checks below read what it collected.
		final SignatureValidationContext svc = new SignatureValidationContext();
		svc.initialize(certificateVerifier);
		svc.addCertificateTokenForVerification(candidate);
		svc.validate();

		CertificateToken token = candidate;

		// The list is cleared before the rebuild, so it never mixes chains from two different
		// signers.
		certificateChain.clear();
		certificateChain.add(candidate);

		// Walks issuer by issuer until no issuer is found or a self-signed root has been added.
		// For signer, intermediate, root the list ends with three tokens, the root included.
		while ((token = MilerexUtils.getIssuerToken(svc, token)) != null) {

			certificateChain.add(token);

			if (token.isSelfSigned()) {
				break;
			}
		}

		logger.info(candidate);

		// isRevoked returns a Boolean; null means no revocation status could be obtained, and that
		// is treated like a revoked certificate.
		if ((MilerexUtils.isRevoked(svc, candidate) == null) || MilerexUtils.isRevoked(svc, candidate)) {

			isValid = false;

		} else if (MilerexUtils.isSignatureValid(svc, candidate) && candidate.isValidOn(Calendar.getInstance().getTime())) {

			isValid = true;
			logger.info("Signing certificate check is OK.");
		}

		return isValid;
	}

	/**
	 * Валидация и проверка за валидност на сертификатите на сигнатурата.
	 * 
	 * @return false - при грешен адрес на услугата за удостоверяване на време, true - в противен случай.
	 */
	public final boolean prepareVerifier() {

		// Sets up the trust sources, revocation sources and TSP source like
		// checkSigningCertificate but registers no candidate, so certificateChain is left as it
		// was.
		certificateVerifier = new CommonCertificateVerifier();
		certificateVerifier.setCheckRevocationForUntrustedChains(true);
		Map<CertificateToken, List<TrustProperties>> trustedCertificates = new HashMap<>();

		/**
         * CommonCertificateSource holds a list of all certificates used during the validation process
         */
		CommonCertificateSource adjunctCertSource = new CommonCertificateSource();

		if (XadesFiles.options.getTrustMethodSigning() == 1) {

			for (X509Certificate trustedCert : CertificateStore.loadWindowsRootCertificates()) {

				trustedCertificates.put(new CertificateToken(trustedCert), createServiceInfo());
			}

			for (X509Certificate trustedCert : CertificateStore.loadMsStoreCaCertificates()) {

				adjunctCertSource.addCertificate(new CertificateToken(trustedCert));
			}

			certificateVerifier.setTrustedCertSources(MilerexUtils.createTrustedSource(trustedCertificates));
			certificateVerifier.setAdjunctCertSources(adjunctCertSource);

		} else if (XadesFiles.options.getTrustMethodSigning() == 2) {

			/**
			 * European Union Trusted Lists (EUTL)
			 */
			LOTLSource lotlSource = new LOTLSource();

			TrustedListsCertificateSource trustedListsCertificateSource = new TrustedListsCertificateSource();

			TLValidationJob tslValidationJob = new TLValidationJob();
			FileCacheDataLoader onlineLoader = new FileCacheDataLoader(new CommonsDataLoader());
			onlineLoader.setCacheExpirationTime(0);
			tslValidationJob.setOnlineDataLoader(onlineLoader);

			lotlSource.setUrl("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");

			lotlSource.setPivotSupport(true);

			KeyStoreCertificateSource ojContentKeyStore = new KeyStoreCertificateSource(CertificateStore.class.getClassLoader().getResourceAsStream("keystore.p12"), "PKCS12", "<keystore-password>".toCharArray());

			lotlSource.setSigningCertificatesAnnouncementPredicate(new OfficialJournalSchemeInformationURI("http://eur-lex.europa.eu/legal-content/EN/TXT/?uri=uriserv:OJ.C_.2016.233.01.0001.01.ENG"));
			lotlSource.setCertificateSource(ojContentKeyStore);

			tslValidationJob.setListOfTrustedListSources(lotlSource);
			tslValidationJob.setTrustedListCertificateSource(trustedListsCertificateSource);
			tslValidationJob.onlineRefresh();

			certificateVerifier.setAdjunctCertSources(adjunctCertSource);
			certificateVerifier.setTrustedCertSources(trustedListsCertificateSource);

		} else {

			XadesFiles.options.getJksFileSigning();

			for (X509Certificate trustedCert : CertificateStore.loadTrustedCertificates()) {

				trustedCertificates.put(new CertificateToken(trustedCert), createServiceInfo());
			}

			// In this branch no adjunct source is set, so the verifier has trusted certificates
			// only.
			certificateVerifier.setTrustedCertSources(MilerexUtils.createTrustedSource(trustedCertificates));
		}

		ProxyConfig proxyConfig = MilerexUtils.loadProxyConfig();

		/**
		 * Online Certificate revocation list(s)
		 */
		OnlineCRLSource onlineCRLSource = new OnlineCRLSource();

		onlineCRLSource.setDataLoader(new CommonsDataLoader());

		certificateVerifier.setCrlSource(onlineCRLSource);

		/**
		 * Online Certificate on-line status protocol/service (OCSP)(s)
		 */
		OnlineOCSPSource onlineOCSPSource = new OnlineOCSPSource();

		/**
		 * OCSPDataLoader - this dataloader implements the OCSP over HTTP protocol
		 */
		OCSPDataLoader ocspDataLoader = new OCSPDataLoader();

		if (proxyConfig != null) {

			ocspDataLoader.setProxyConfig(proxyConfig);
		}

		onlineOCSPSource.setDataLoader(ocspDataLoader);

		certificateVerifier.setOcspSource(onlineOCSPSource);

		try {

			if (XadesFiles.options.isTsaSigning()) {

				/**
				 * Online TimeStamp Authority (TSA)
				 */
				tspSource = new OnlineTSPSource(XadesFiles.options.getTsaUrlSigning());
				CommonsDataLoader tspDataLoader = new CommonsDataLoader("application/timestamp-query");

				/**
				 * Authentication set for given host
				 */
				if (XadesFiles.options.isTsSecurity()) {

					tspDataLoader.addAuthentication(new URL(XadesFiles.options.getTsaUrlSigning()).getHost(), -1, null, XadesFiles.options.getTsUser(), XadesFiles.options.getTsPass().toCharArray());
				}

				tspSource.setDataLoader(tspDataLoader);
			}

		} catch (MalformedURLException e) {

			logger.error("Timestamp URL error.", e);

			return false;
		}
		// No token is added before validate, and its result is not read; on this path the method
		// returns true whatever validation finds.
		final SignatureValidationContext svc = new SignatureValidationContext();
		svc.initialize(certificateVerifier);
		svc.validate();

		return true;
	}

	/**
	 * Подписва с електронен подпис, в съответствие с XAdES формата.
	 * 
	 * @param toSignFile входящия файл за подписване.
	 * @param signedFile подписаният файл.
	 * @param signatureType XAdES формат одписване.
	 * @param zipSignature компресия на подписаният файл.
	 * @param claimedRole претендираната роля.
	 * @param level подписване с време.
	 */
	public final void sign(File toSignFile, File signedFile, String signatureType, boolean zipSignature, String claimedRole, String level, String digestAlgorithmName, int slotIndex, String pkcs11ModuleFullPath, KeyStore.PrivateKeyEntry selectedPrivateKeyEntry) {

		// Preparing parameters for the XAdES signature
		logger.info("START XADES SIGNING");

		try {

			// Wraps the entry the caller selected under an empty alias, so the token's sign call
			// can use it as the key entry.
			KSPrivateKeyEntry privateKey = new KSPrivateKeyEntry("", selectedPrivateKeyEntry);

			// Opens the PKCS#11 module on the given slot; the PIN is requested through
			// PinPromptCallback.
			Pkcs11SignatureToken token = MilerexUtils.createSignatureToken(pkcs11ModuleFullPath, new PinPromptCallback(), slotIndex);

			XAdESSignatureParameters params = new XAdESSignatureParameters();
			// Unrecognised level strings fall back to BASELINE_B; see parseSignatureLevel.
			params.setSignatureLevel(parseSignatureLevel(level));

			// Comparison ignores case; any value other than ENVELOPED or ENVELOPING gives
			// DETACHED, and a null signatureType throws, which the outer catch handles by deleting
			// signedFile.
			if (signatureType.equalsIgnoreCase("ENVELOPED")) {

				params.setSignaturePackaging(SignaturePackaging.ENVELOPED);

			} else if (signatureType.equalsIgnoreCase("ENVELOPING")) {

				params.setSignaturePackaging(SignaturePackaging.ENVELOPING);

			} else {

				params.setSignaturePackaging(SignaturePackaging.DETACHED);
			}

			// An unrecognised name makes forName throw, which ends in the outer catch and removes
			// signedFile.
			params.setDigestAlgorithm(DigestAlgorithm.forName(digestAlgorithmName));

			// The first element is the signer placed there by checkSigningCertificate; an empty
			// chain makes next() throw NoSuchElementException, so no output is written.
			CertificateToken signingCertificate = (CertificateToken) certificateChain.iterator().next();

			params.setSigningCertificate(signingCertificate);
			// The full chain, root included, is put into the signature's certificate values.
			params.setCertificateChain(certificateChain);

			BLevelParameters bLevel = params.bLevel();

			/**
			 * Set claimed roles.
			 */
			if (claimedRole != null) {

				// Exactly one claimed role is recorded; a null role leaves the B-level roles
				// unset.
				List roles = new ArrayList();
				roles.add(claimedRole);
				bLevel.setClaimedSignerRoles(roles);
			}

			/**
			 * Set signer location.
			 */
			SignerLocation signerLocation = new SignerLocation();
			// Each location field is parsed from the subject DN string, which is read again for
			// each of the four fields.
			signerLocation.setCountry(DistinguishedName.getCountry(signingCertificate.getCertificate().getSubjectX500Principal().toString()));
			signerLocation.setStateOrProvince(DistinguishedName.getState(signingCertificate.getCertificate().getSubjectX500Principal().toString()));
			signerLocation.setPostalCode(DistinguishedName.getPostalCode(signingCertificate.getCertificate().getSubjectX500Principal().toString()));
			signerLocation.setLocality(DistinguishedName.getLocality(signingCertificate.getCertificate().getSubjectX500Principal().toString()));

			bLevel.setSignerLocation(signerLocation);

			// Asks for external content only when a DETACHED signature is requested on an .xml
			// file whose root is ds:Signature with one ds:Object; cancelling the dialog leaves no
			// detached contents set.
			if (toSignFile.getName().endsWith(".xml") && isEnvelopedSignature(toSignFile) && signatureType.equalsIgnoreCase("DETACHED")) {

				JFileChooser fileChooser = new JFileChooser(toSignFile.getParentFile());
				fileChooser.setDialogTitle(messages.getString("msg1"));
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

				// A new, unshown JFrame serves as parent, and the call blocks until the user
				// closes the dialog.
				int result = fileChooser.showOpenDialog(new JFrame());

				if (result == JFileChooser.APPROVE_OPTION) {

					DSSDocument externalContent = new FileDocument(fileChooser.getSelectedFile());

					List detachedDocuments = new ArrayList();

					detachedDocuments.add(externalContent);

					params.setDetachedContents(detachedDocuments);
				}
			}

			/**
			 * We create an instance of the service capable of signing the document.
			 */
			XAdESService xadesService = new XAdESService(certificateVerifier);

			DSSDocument inputDocument = new FileDocument(toSignFile.getAbsolutePath());

			// tspSource may be null here when no TSA call has set it.
			xadesService.setTspSource(tspSource);
			// The same params object must reach both getDataToSign and signDocument, so the signed
			// attributes hashed here match those written into the final document.
			ToBeSigned dataToSign = xadesService.getDataToSign(inputDocument, params);

			// The token signs the data with the same digest algorithm put into params; with a
			// different one the signature value would not match the declared algorithm.
			SignatureValue signatureValue = token.sign(dataToSign, DigestAlgorithm.forName(digestAlgorithmName), privateKey);

			/**
			 * We invoke the xadesService to sign the document with the signature value obtained in the previous step.
			 */
			DSSDocument signedDocument = xadesService.signDocument(inputDocument, params, signatureValue);

			if (zipSignature) {

				// The archive holds one entry named after the input file, not after signedFile.
				try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(signedFile.getAbsolutePath()))) {

					zos.putNextEntry(new ZipEntry(toSignFile.getName()));

					InputStream in = signedDocument.openStream();

					// Copies the signed document in 4096-byte chunks until read returns -1.
					byte[] buffer = new byte[4096];

					int len;
					while ((len = in.read(buffer)) != -1) {
						zos.write(buffer, 0, len);
					}

					in.close();

					zos.closeEntry();
					zos.close();

				} catch (IOException e) {

					logger.error(e.getMessage(), e);
					// A partly written zip is removed when copying fails.
					signedFile.delete();
				}

			} else {

				// Without zipping, the signed document is written straight to signedFile.
				signedDocument.save(signedFile.getAbsolutePath());
			}

		} catch (Exception e) {

			logger.error(e.getMessage(), e);
			// no output is left: the callers take an output file as done
			signedFile.delete();
		}
	}

	/**
	 * Продължава подписването, в съответствие с XAdES формата.
	 * 
	 * @param toExtendFile валидираният файл.
	 * @param extendedFile удълженият файл.
	 * @param zipSignature компресия на подписаният файл.
	 * @param level подписване с време.
	 */
	public final void extend(File toExtendFile, File extendedFile, boolean zipSignature, String level) {

		logger.info("START XADES EXTENDING");

		try {

			XAdESSignatureParameters params = new XAdESSignatureParameters();
			// Only the target level is set; packaging and signer data come from the existing
			// signature.
			params.setSignatureLevel(parseSignatureLevel(level));

			// Unlike sign, no packaging condition applies here: any .xml file whose root is
			// ds:Signature with one ds:Object triggers the content dialog.
			if (toExtendFile.getName().endsWith(".xml") && isEnvelopedSignature(toExtendFile)) {

				JFileChooser fileChooser = new JFileChooser(toExtendFile.getParentFile());
				fileChooser.setDialogTitle(messages.getString("msg1"));
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

				int result = fileChooser.showOpenDialog(new JFrame());

				if (result == JFileChooser.APPROVE_OPTION) {

					DSSDocument externalContent = new FileDocument(fileChooser.getSelectedFile());

					List detachedDocuments = new ArrayList();

					detachedDocuments.add(externalContent);

					params.setDetachedContents(detachedDocuments);
				}
			}

			// Uses the verifier from the last checkSigningCertificate or prepareVerifier call,
			// which supplies the revocation data that LT and LTA levels embed.
			XAdESService xadesService = new XAdESService(certificateVerifier);
			xadesService.setTspSource(tspSource);

			DSSDocument documentToExtend = new FileDocument(toExtendFile.getAbsolutePath());

			// Returns a new document carrying the added timestamp or validation data; the input
			// file is not overwritten.
			DSSDocument signedDocument = xadesService.extendDocument(documentToExtend, params);

			if (zipSignature) {

				try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(extendedFile.getAbsolutePath()))) {

					zos.putNextEntry(new ZipEntry(toExtendFile.getName()));

					InputStream in = signedDocument.openStream();

					byte[] buffer = new byte[4096];

					int len;
					while ((len = in.read(buffer)) != -1) {

						zos.write(buffer, 0, len);
					}

					in.close();

					zos.closeEntry();

					zos.close();

				} catch (IOException e) {

					logger.error(e.getMessage(), e);
					extendedFile.delete();
				}

			} else {

				signedDocument.save(extendedFile.getAbsolutePath());
			}

		} catch (Exception e) {

			logger.error(e.getMessage(), e);
			// no output is left: the callers take an output file as done
			extendedFile.delete();
		}
	}

	/**
	 * Проверка за пликтене на подписване.
	 * 
	 * @param file входящ файл за валидация.
	 * 
	 * @return true - ако е пликтено подписване, false - в противен случай.
	 */
	private static boolean isEnvelopedSignature(File file) {

		boolean isEnvelopedSignature = false;

		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// getNodeName returns the qualified name, so the prefix must be exactly "ds": a root
			// written as ds:Signature matches, while Signature under a default namespace does not.
			dbf.setNamespaceAware(true);
			// External entities and DTDs are not resolved
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = dbf.newDocumentBuilder().parse(file);

			String rootElement = doc.getDocumentElement().getNodeName();

			// Exactly one ds:Object element must be present; zero or two give false.
			if ("ds:Signature".equalsIgnoreCase(rootElement) && doc.getElementsByTagName("ds:Object").getLength() == 1) {

				isEnvelopedSignature = true;
			}

		} catch (SAXException | IOException | ParserConfigurationException e) {

			// Any parse failure is logged and yields false, so callers show no content dialog for
			// unreadable files.
			logger.error(e.getMessage(), e);
		}

		return isEnvelopedSignature;
	}

	/**
	 * Извлича и връща ниво на подписване, според проследяването на време при подписване.
	 * 
	 * @param level ниво на подписване.
	 * 
	 * @return SignatureLevel обекта.
	 */
	private static SignatureLevel parseSignatureLevel(String level) {

		// BASELINE_B, unknown strings and any other value map to XAdES_BASELINE_B; a null level
		// throws NullPointerException.
		SignatureLevel signatureLevel = SignatureLevel.XAdES_BASELINE_B;

		if (level.equalsIgnoreCase("BASELINE_T")) {

			signatureLevel = SignatureLevel.XAdES_BASELINE_T;

		} else if (level.equalsIgnoreCase("BASELINE_LT")) {

			signatureLevel = SignatureLevel.XAdES_BASELINE_LT;

		} else if (level.equalsIgnoreCase("BASELINE_LTA")) {

			signatureLevel = SignatureLevel.XAdES_BASELINE_LTA;
		}

		return signatureLevel;
	}

	/**
	 * Създаване на обект за проследяване на удостоверителна услуга.
	 * 
	 * @return обекта, обвързан с TrustServiceProvider.
	 */
	private static List<TrustProperties> createServiceInfo() {

		/**
		 * Define here the type of the service from the trusted list
		 */
		final String type = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";

		/**
		 * define here the status of the service from the trusted list
		 */
		final String status = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision";

		// Builds synthetic trust properties so that certificates from local stores can be
		// registered as anchors in a trusted source; all values are fixed, apart from a start date
		// derived from the current time.
		final TrustServiceProvider currentService = new TrustServiceProvider();

		TrustServiceStatusAndInformationExtensions.TrustServiceStatusAndInformationExtensionsBuilder serviceBuilder = new TrustServiceStatusAndInformationExtensions.TrustServiceStatusAndInformationExtensionsBuilder().setNames(Collections.singletonMap("en", Collections.singletonList("SampleSign Qualified Validation Authority")));
		currentService.setNames(Collections.singletonMap("en", Collections.singletonList("Sample Provider Ltd")));
		currentService.setTradeNames(Collections.singletonMap("en", Collections.singletonList("SampleSign")));
		currentService.setPostalAddresses(Collections.singletonMap("en", "1000"));
		currentService.setTerritory("BG");
		currentService.setElectronicAddresses(Collections.singletonMap("en", Collections.singletonList("www.samplesign.example")));

		Calendar c = Calendar.getInstance();
		// The service start date is set 20 years before now, so the synthetic status already
		// covers certificates issued in that span.
		c.add(Calendar.YEAR, -20);

		MutableTimeDependentValues timeDependentValues = new MutableTimeDependentValues();
		List additionalInfo = new ArrayList();
		List qualifiers = new ArrayList();
		qualifiers.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures");
		qualifiers.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSeals");
		qualifiers.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForWebSiteAuthentication");
		// A single status entry is added; the three qualifier URIs go in as additional service
		// info URIs, with an empty list as conditions for qualifiers.
		timeDependentValues.addOldest(serviceBuilder.setType(type).setStatus(status).setConditionsForQualifiers(additionalInfo).setAdditionalServiceInfoUris(qualifiers).setStartDate(c.getTime()).build());

		// The TLInfo has only a territory, so the trust properties point to no downloaded trusted
		// list.
		return Collections.singletonList(new TrustProperties(new TLInfo(null, null, null, "BG"), currentService, timeDependentValues));
	}
}
