/*
 * Checks a chosen signing certificate against one of three trust models. It then uses the DSS
 * library to build CAdES-signed ASiC containers with that certificate, or to extend signatures
 * already in a container. verifyCertificate and initVerifier each rebuild the shared
 * certificateVerifier, with CRL, OCSP and optional proxy settings, and the optional timestamp
 * client tspSource; verifyCertificate also fills certificateChain, signing certificate first and
 * issuers after it. signFile and signDirectory read all three fields, so verifyCertificate must
 * run first; extendSignature needs only the verifier and timestamp client, which initVerifier sets
 * without a signing certificate. getTrustMethodSigning picks the model: 1 uses the Windows
 * certificate stores, 2 the EU trusted lists, any other value a local trusted store.
 */
package org.milerex.asic;

import eu.europa.esig.dss.enumerations.ASiCContainerType;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.asic.cades.ASiCWithCAdESSignatureParameters;
import eu.europa.esig.dss.asic.cades.signature.ASiCWithCAdESService;
import eu.europa.esig.dss.service.crl.OnlineCRLSource;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.service.http.commons.OCSPDataLoader;
import eu.europa.esig.dss.service.http.proxy.ProxyConfig;
import eu.europa.esig.dss.service.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.service.tsp.OnlineTSPSource;
import eu.europa.esig.dss.token.KSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;
import eu.europa.esig.dss.model.tsl.TrustProperties;
import eu.europa.esig.dss.model.tsl.TrustServiceProvider;
import eu.europa.esig.dss.model.tsl.TLInfo;
import eu.europa.esig.dss.model.tsl.TrustServiceStatusAndInformationExtensions;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.tsl.source.LOTLSource;
import eu.europa.esig.dss.tsl.function.OfficialJournalSchemeInformationURI;
import eu.europa.esig.dss.service.http.commons.FileCacheDataLoader;
import eu.europa.esig.dss.tsl.job.TLValidationJob;
import eu.europa.esig.dss.model.timedependent.MutableTimeDependentValues;
import eu.europa.esig.dss.spi.validation.CertificateVerifier;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.spi.validation.SignatureValidationContext;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.x509.CommonCertificateSource;
import eu.europa.esig.dss.spi.x509.CommonTrustedCertificateSource;
import eu.europa.esig.dss.spi.x509.KeyStoreCertificateSource;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.milerex.certificates.CertificateStore;
import org.milerex.progress.MilerexUtils;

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
		// Stays false unless the chain walk below runs and every certificate check passes; a
		// timestamp URL that cannot be parsed returns false earlier.
		boolean result = false;
		// A fresh verifier replaces whatever an earlier verifyCertificate or initVerifier call
		// left, so settings from a previous trust model never carry over; revocation is checked
		// even for chains that reach no trust anchor.
		certificateVerifier = new CommonCertificateVerifier();
		certificateVerifier.setCheckRevocationForUntrustedChains(true);
		// Emptied so that a repeated call does not append a second chain behind the first one,
		// which signFile and signDirectory read from the front.
		certificateChain.clear();
		CertificateToken validationToken = null;

		// Trust anchors go in the trusted source, and certificates that only help build the chain
		// go in the adjunct source; the map is filled only by the trusted store model.
		CommonTrustedCertificateSource trustedCertSource = new CommonTrustedCertificateSource();
		CommonCertificateSource adjunctCertSource = new CommonCertificateSource();
		Map<CertificateToken, List<TrustProperties>> trustedCertificates = new HashMap<>();

		// Select the correct trust model and add the certificates to their
		// respective certificate chains
		if (ParamsReaders.params.getTrustMethodSigning() == 1) {
			// Windows model: root store certificates become trust anchors directly, without
			// trust-service properties attached.
			List trustStoreCerts = CertificateStore.loadWindowsRootCertificates();
			for (Iterator i = trustStoreCerts.iterator(); i.hasNext();) {
				X509Certificate cert = (X509Certificate) i.next();
				trustedCertSource.addCertificate(new CertificateToken(cert));
			}
			// CA store certificates serve only as candidate issuers while the chain is built,
			// never as anchors.
			List caStoreCerts = CertificateStore.loadMsStoreCaCertificates();
			for (Iterator i = caStoreCerts.iterator(); i.hasNext();) {
				X509Certificate cert = (X509Certificate) i.next();
				adjunctCertSource.addCertificate(new CertificateToken(cert));
			}

			// To add the signing certificate to the ca store
			validationToken = adjunctCertSource.addCertificate(new CertificateToken(signingCert));
			certificateVerifier.setTrustedCertSources(trustedCertSource);
			certificateVerifier.setAdjunctCertSources(adjunctCertSource);
			
		} else if (ParamsReaders.params.getTrustMethodSigning() == 2) { // EU trust model

			// EU model: the job downloads the list of trusted lists, checks it and the national
			// lists it points to, and loads their anchors into trustedListSource.
			LOTLSource lotlSource = new LOTLSource();
			TrustedListsCertificateSource trustedListSource = new TrustedListsCertificateSource();
			TLValidationJob validationJob = new TLValidationJob();
			FileCacheDataLoader onlineLoader = new FileCacheDataLoader(new CommonsDataLoader());
			// An expiration time of zero makes cached copies count as stale, so each refresh
			// downloads the lists again instead of reusing the file cache.
			onlineLoader.setCacheExpirationTime(0);
			validationJob.setOnlineDataLoader(onlineLoader);
			lotlSource.setUrl("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");
			// Pivot support lets the job follow earlier lists of trusted lists, so a list signed
			// with an older announced certificate can still be checked.
			lotlSource.setPivotSupport(true);
			// default is PKCS12 p12 at resources
			KeyStoreCertificateSource ojContentKeyStore = new KeyStoreCertificateSource(CertificateStore.class.getClassLoader().getResourceAsStream("keystore.p12"), "PKCS12", "dss-password".toCharArray());
			lotlSource.setSigningCertificatesAnnouncementPredicate(new OfficialJournalSchemeInformationURI("http://eur-lex.europa.eu/legal-content/EN/TXT/?uri=uriserv:OJ.C_.2016.233.01.0001.01.ENG"));
			lotlSource.setCertificateSource(ojContentKeyStore);
			validationJob.setListOfTrustedListSources(lotlSource);
			validationJob.setTrustedListCertificateSource(trustedListSource);
			// Blocking network call that fills trustedListSource from the downloaded lists before
			// it is handed to the verifier.
			validationJob.onlineRefresh();
			// The signing certificate only helps chain building here; the anchors come solely from
			// the trusted lists.
			validationToken = adjunctCertSource.addCertificate(new CertificateToken(signingCert));
			certificateVerifier.setAdjunctCertSources(adjunctCertSource);
			certificateVerifier.setTrustedCertSources(trustedListSource);
		} else { // Trusted store model
			ParamsReaders.params.getJksFileSigning();
			// Trusted store model: each certificate from the local store is mapped to the preset
			// qualified-CA properties from createServiceInfo, and the map becomes the trusted
			// source.
			List trustStoreCerts = CertificateStore.loadTrustedCertificates();
			for (Iterator i = trustStoreCerts.iterator(); i.hasNext();) {
				X509Certificate cert = (X509Certificate) i.next();
				trustedCertificates.put(new CertificateToken(cert), createServiceInfo());
			}
			// To add the signing certificate to the ca store
			validationToken = adjunctCertSource.addCertificate(new CertificateToken(signingCert));
			// No adjunct source is set in this model, so the signing certificate placed in
			// adjunctCertSource is reached only through validationToken, registered below.
			certificateVerifier.setTrustedCertSources(MilerexUtils.createTrustedSource(trustedCertificates));
		}
		// A null proxy configuration leaves the CRL and OCSP loaders connecting directly.
		ProxyConfig proxyConfig = MilerexUtils.loadProxyConfig();

		// The CRL and OCSP sources give validate() the revocation data that the final check reads.
		OnlineCRLSource onlineCrlSource = new OnlineCRLSource();
		CommonsDataLoader crlDataLoader = new CommonsDataLoader();
		if (proxyConfig != null) {
			crlDataLoader.setProxyConfig(proxyConfig);
		}
		onlineCrlSource.setDataLoader(crlDataLoader);
		certificateVerifier.setCrlSource(onlineCrlSource);

		OnlineOCSPSource onlineOcspSource = new OnlineOCSPSource();
		OCSPDataLoader ocspDataLoader = new OCSPDataLoader();
		if (proxyConfig != null) {
			ocspDataLoader.setProxyConfig(proxyConfig);
		}
		onlineOcspSource.setDataLoader(ocspDataLoader);
		certificateVerifier.setOcspSource(onlineOcspSource);

		// Timestamping client configuration
		try {
			// The timestamp client is created only when timestamping is enabled; otherwise
			// tspSource keeps its previous value, which is null until first set.
			if (ParamsReaders.params.isTsaSigning()) {
				tspSource = new OnlineTSPSource(ParamsReaders.params.getTsaUrlSigning());
				// RFC 3161 timestamp requests are sent with the timestamp-query content type.
				CommonsDataLoader dataLoader = new CommonsDataLoader("application/timestamp-query");
				if (ParamsReaders.params.isTsSecurity()) {
					// The host is taken from the TSA URL so the credentials are scoped to that
					// host; port -1 and a null scheme match any port and scheme.
					URL url = new URL(ParamsReaders.params.getTsaUrlSigning());
					String host = url.getHost();
					dataLoader.addAuthentication(host, -1, null, ParamsReaders.params.getTsUser(), ParamsReaders.params.getTsPass().toCharArray());
				}
				tspSource.setDataLoader(dataLoader);
			}
		} catch (MalformedURLException e) {
			// Reached only when the URL is parsed for authentication; the verifier is already
			// configured, but no chain is built and certificateChain stays empty.
			logger.error("Timestamp URL error.", e);
			return false;
		}

		// Initialized only after every source is set on the verifier, since the context takes its
		// trust, adjunct, CRL and OCSP sources from it.
		SignatureValidationContext context = new SignatureValidationContext();
		context.initialize(certificateVerifier);
		// Register the signing certificate for verification
		context.addCertificateTokenForVerification(validationToken);
		// Builds the chain and fetches revocation data through the sources above; the helper calls
		// below then read the outcome from the context.
		context.validate();

		if (validationToken != null) {
			// The walk starts at the signing certificate; each step asks the context for the
			// issuer of the last certificate added.
			CertificateToken issuer = validationToken;
			// Fills the certificateChain with the signing certificate
			certificateChain.add(validationToken);
			// Fills the certificateChain with the remaining certificates
			while ((issuer = MilerexUtils.getIssuerToken(context, issuer)) != null) {
				// Example: a leaf issued by an intermediate, itself issued by a self-signed root,
				// gives a list of three with the root last; a chain with no self-signed end stops
				// when no issuer is found.
				certificateChain.add(issuer);
				// A self-signed root is its own issuer, so stopping here keeps the loop from
				// adding it again.
				if (issuer.isSelfSigned())
					break;
			}
			// Certificate validation (includes revocation check)
			if (MilerexUtils.isRevoked(context, validationToken) != null && !MilerexUtils.isRevoked(context, validationToken) && MilerexUtils.isSignatureValid(context, validationToken) && validationToken.isValidOn(java.util.Calendar.getInstance().getTime())) {
				// Reached only with a known revocation status (a null from isRevoked fails), not
				// revoked, a valid signature on the certificate and the current time inside its
				// validity period; the chain is kept even when a check fails.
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
		// Rebuilds the verifier like verifyCertificate, but with no signing certificate and
		// without touching certificateChain, so a chain from an earlier verifyCertificate call
		// stays as it was.
		certificateVerifier = new CommonCertificateVerifier();
		certificateVerifier.setCheckRevocationForUntrustedChains(true);

		CommonTrustedCertificateSource trustedCertSource = new CommonTrustedCertificateSource();
		CommonCertificateSource adjunctCertSource = new CommonCertificateSource();
		Map<CertificateToken, List<TrustProperties>> trustedCertificates = new HashMap<>();
		if (ParamsReaders.params.getTrustMethodSigning() == 1) {
			// Unlike in verifyCertificate, the root store certificates are wrapped with the preset
			// properties from createServiceInfo before becoming anchors.
			List trustStoreCerts = CertificateStore.loadWindowsRootCertificates();
			for (Iterator i = trustStoreCerts.iterator(); i.hasNext();) {
				X509Certificate cert = (X509Certificate) i.next();
				trustedCertificates.put(new CertificateToken(cert), createServiceInfo());
			}
			List caStoreCerts = CertificateStore.loadMsStoreCaCertificates();
			for (Iterator i = caStoreCerts.iterator(); i.hasNext();) {
				X509Certificate cert = (X509Certificate) i.next();
				adjunctCertSource.addCertificate(new CertificateToken(cert));
			}
			certificateVerifier.setTrustedCertSources(MilerexUtils.createTrustedSource(trustedCertificates));
			certificateVerifier.setAdjunctCertSources(adjunctCertSource);
		} else if (ParamsReaders.params.getTrustMethodSigning() == 2) { // EU trust model

			// Same list download and check as in verifyCertificate, repeated on every call.
			LOTLSource lotlSource = new LOTLSource();
			TrustedListsCertificateSource trustedListSource = new TrustedListsCertificateSource();
			TLValidationJob validationJob = new TLValidationJob();
			FileCacheDataLoader onlineLoader = new FileCacheDataLoader(new CommonsDataLoader());
			onlineLoader.setCacheExpirationTime(0);
			validationJob.setOnlineDataLoader(onlineLoader);
			lotlSource.setUrl("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");
			lotlSource.setPivotSupport(true);

			KeyStoreCertificateSource ojContentKeyStore = new KeyStoreCertificateSource(CertificateStore.class.getClassLoader().getResourceAsStream("keystore.p12"), "PKCS12", "dss-password".toCharArray());
			lotlSource.setSigningCertificatesAnnouncementPredicate(new OfficialJournalSchemeInformationURI("http://eur-lex.europa.eu/legal-content/EN/TXT/?uri=uriserv:OJ.C_.2016.233.01.0001.01.ENG"));
			lotlSource.setCertificateSource(ojContentKeyStore);
			validationJob.setListOfTrustedListSources(lotlSource);
			validationJob.setTrustedListCertificateSource(trustedListSource);
			validationJob.onlineRefresh();
			// Nothing is added to this adjunct source, so it is empty in this model.
			certificateVerifier.setAdjunctCertSources(adjunctCertSource);
			certificateVerifier.setTrustedCertSources(trustedListSource);
		} else { // Trusted store model
			ParamsReaders.params.getJksFileSigning();
			// Local store anchors get the same preset qualified-CA properties as in
			// verifyCertificate.
			List trustStoreCerts = CertificateStore.loadTrustedCertificates();
			for (Iterator i = trustStoreCerts.iterator(); i.hasNext();) {
				X509Certificate cert = (X509Certificate) i.next();
				trustedCertificates.put(new CertificateToken(cert), createServiceInfo());
			}
			certificateVerifier.setTrustedCertSources(MilerexUtils.createTrustedSource(trustedCertificates));
		}

		// Revocation and timestamp setup mirrors verifyCertificate, so signing or extending with
		// this verifier has the same sources.
		ProxyConfig proxyConfig = MilerexUtils.loadProxyConfig();

		OnlineCRLSource onlineCrlSource = new OnlineCRLSource();
		CommonsDataLoader crlDataLoader = new CommonsDataLoader();
		if (proxyConfig != null) {
			crlDataLoader.setProxyConfig(proxyConfig);
		}
		onlineCrlSource.setDataLoader(crlDataLoader);
		certificateVerifier.setCrlSource(onlineCrlSource);

		OnlineOCSPSource onlineOcspSource = new OnlineOCSPSource();
		OCSPDataLoader ocspDataLoader = new OCSPDataLoader();
		if (proxyConfig != null) {
			ocspDataLoader.setProxyConfig(proxyConfig);
		}
		onlineOcspSource.setDataLoader(ocspDataLoader);
		certificateVerifier.setOcspSource(onlineOcspSource);

		try {
			if (ParamsReaders.params.isTsaSigning()) {
				tspSource = new OnlineTSPSource(ParamsReaders.params.getTsaUrlSigning());
				CommonsDataLoader dataLoader = new CommonsDataLoader("application/timestamp-query");
				if (ParamsReaders.params.isTsSecurity()) {
					URL url = new URL(ParamsReaders.params.getTsaUrlSigning());
					String host = url.getHost();
					dataLoader.addAuthentication(host, -1, null, ParamsReaders.params.getTsUser(), ParamsReaders.params.getTsPass().toCharArray());
				}
				tspSource.setDataLoader(dataLoader);
			}
		} catch (MalformedURLException e) {
			logger.error("Timestamp URL error.", e);
			return false;
		}

		// No certificate is registered before validate() and its outcome is not read; the return
		// value depends only on the timestamp URL step.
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

		// Only IOException is caught; other failures from the token or the DSS service propagate
		// to the caller.
		try {
			KSPrivateKeyEntry ksEntry = new KSPrivateKeyEntry("", key);
			// Opens a PKCS#11 token from the driver library at libPath on the given slot, with a
			// PinPromptCallback supplying the PIN.
			Pkcs11SignatureToken signingToken = MilerexUtils.createSignatureToken(libPath, new PinPromptCallback(), slotIndex);

			ASiCWithCAdESSignatureParameters signatureParameters = new ASiCWithCAdESSignatureParameters();
			// Unknown level strings fall back to CAdES baseline B; see toSignatureLevel.
			signatureParameters.setSignatureLevel(SigningService.toSignatureLevel(signatureLevel));
			// forName throws for a digest name DSS does not know, before anything is written.
			signatureParameters.setDigestAlgorithm(DigestAlgorithm.forName(digestAlgo));
			// ASiC-S holds exactly one signed document, which fits a single file.
			signatureParameters.aSiC().setContainerType(ASiCContainerType.ASiC_S);
			// The first chain element is the signing certificate, as verifyCertificate adds it
			// first; on an empty chain iterator().next() throws NoSuchElementException.
			signatureParameters.setSigningCertificate((CertificateToken) certificateChain.iterator().next());
			signatureParameters.setCertificateChain(certificateChain);
			
			ASiCWithCAdESService service = new ASiCWithCAdESService(certificateVerifier);
			FileDocument toSignDocument = new FileDocument(file);
			service.setTspSource(tspSource);
			// Computes the bytes to sign from the file and parameters; only these go to the token,
			// not the whole file.
			ToBeSigned dataToSign = service.getDataToSign(toSignDocument, signatureParameters);
			// The token signs with the same digest algorithm set in the parameters, so the value
			// matches what the service computed.
			SignatureValue signatureValue = signingToken.sign(dataToSign, DigestAlgorithm.forName(digestAlgo), ksEntry);
			// Closed once the signature value exists; assembling the container needs no further
			// token access.
			signingToken.close();
			// Builds the container from the external signature value, adding a timestamp from
			// tspSource when the level calls for one.
			DSSDocument signedDocument = service.signDocument(toSignDocument, signatureParameters, signatureValue);
			// Writes to the path containerName; an IOException here leads to the delete below.
			signedDocument.save(containerName);

		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			// the container was not saved: no partial file is left for the caller to take as signed
			new File(containerName).delete();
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
			// Only the target level is set; the signing certificate and digest come from the
			// signature already in the container.
			ASiCWithCAdESSignatureParameters signatureParameters = new ASiCWithCAdESSignatureParameters();
			signatureParameters.setSignatureLevel(SigningService.toSignatureLevel(signatureLevel));

			// certificateVerifier and tspSource must already be set by initVerifier or
			// verifyCertificate; the LT and LTA levels use the verifier's revocation sources, and
			// T and above use the timestamp client.
			ASiCWithCAdESService service = new ASiCWithCAdESService(certificateVerifier);
			service.setTspSource(tspSource);
			// Example: a container signed at BASELINE_B and extended with "BASELINE_T" gets a
			// signature timestamp from tspSource, and the result is written to containerName.
			DSSDocument extendedDocument = service.extendDocument(new FileDocument(file), signatureParameters);
			extendedDocument.save(containerName);

		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			// the container was not saved: no partial file is left for the caller to take as signed
			new File(containerName).delete();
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
			Pkcs11SignatureToken signingToken = MilerexUtils.createSignatureToken(libPath, new PinPromptCallback(), slotIndex);

			ASiCWithCAdESSignatureParameters signatureParameters = new ASiCWithCAdESSignatureParameters();
			signatureParameters.setSignatureLevel(toSignatureLevel(signatureLevel));
			signatureParameters.setDigestAlgorithm(DigestAlgorithm.forName(digestAlgo));
			// With the ZIP comment enabled, DSS writes the container's mime type into the ZIP
			// comment.
			signatureParameters.aSiC().setZipComment(true);
			// ASiC-E holds several documents under one signature covering all of them.
			signatureParameters.aSiC().setContainerType(ASiCContainerType.ASiC_E);
			signatureParameters.setSigningCertificate((CertificateToken) certificateChain.iterator().next());
			signatureParameters.setCertificateChain(certificateChain);

			ASiCWithCAdESService service = new ASiCWithCAdESService(certificateVerifier);

			FileDocument toSignDocument = null;
			List<DSSDocument> toSignDocuments = new ArrayList<DSSDocument>();
			// Only entries that NonDirectoryFilter accepts are signed, so subdirectories are not
			// entered; listFiles returns null when directory is not a readable directory.
			File files[] = directory.listFiles(new NonDirectoryFilter());
			if (files != null && files.length > 0) {
				// toSignDocument only marks that at least one file was found; every file, the
				// first included, goes into toSignDocuments.
				toSignDocument = new FileDocument(files[0]);
				for (File f : files) toSignDocuments.add(new FileDocument(f));
			} else {
				// An empty or unreadable directory is only logged, and no container is written.
				logger.error("Files array is empty");
			}

			if (toSignDocument != null) {
				service.setTspSource(tspSource);
				// One data-to-sign value covers every document in the list, so a single token
				// signature signs the whole directory.
				ToBeSigned dataToSign = service.getDataToSign(toSignDocuments, signatureParameters);
				SignatureValue signatureValue = signingToken.sign(dataToSign, DigestAlgorithm.forName(digestAlgo), ksEntry);
				// Closed before assembly, as in signFile.
				signingToken.close();
				DSSDocument signedDocument = service.signDocument(toSignDocuments, signatureParameters, signatureValue);
				signedDocument.save(containerName);
			}

		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			// the container was not saved: no partial file is left for the caller to take as signed
			new File(containerName).delete();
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
		// The default for any string that matches none of the names below, including "BASELINE_B";
		// a null string throws NullPointerException at the first comparison.
		SignatureLevel signatureLevel = SignatureLevel.CAdES_BASELINE_B;
		// Matching ignores case: "baseline_lt" gives CAdES_BASELINE_LT, while "LT" or
		// "CAdES-BASELINE-T" gives baseline B.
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
	private static List<TrustProperties> createServiceInfo() {
		// Service type and status URIs that mark a certificate as a qualified-certificate CA under
		// supervision.
		final String TRUSTED_CA_QC = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";
		final String TL_STATUS_UNDERSUPERVISION = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision";

		TrustServiceProvider serviceInfo = new TrustServiceProvider();
		// Fixed names keyed by the language code "en", as DSS stores multilingual text.
		TrustServiceStatusAndInformationExtensions.TrustServiceStatusAndInformationExtensionsBuilder service = new TrustServiceStatusAndInformationExtensions.TrustServiceStatusAndInformationExtensionsBuilder().setNames(Collections.singletonMap("en", Collections.singletonList("Example Qualified Validation Authority")));
		serviceInfo.setNames(Collections.singletonMap("en", Collections.singletonList("Example Provider")));
		serviceInfo.setTradeNames(Collections.singletonMap("en", Collections.singletonList("Example TSP")));
		serviceInfo.setPostalAddresses(Collections.singletonMap("en", "0000"));
		// The same country code is given to the TLInfo below, so provider and list agree on
		// territory.
		serviceInfo.setTerritory("BG");
		serviceInfo.setElectronicAddresses(Collections.singletonMap("en", Collections.singletonList("www.tsp.example")));

		// The service period starts twenty years before the call, so certificates issued within
		// that span fall inside a supervised period; a call today dates the start to the same day
		// twenty years back.
		Calendar historicalDate = Calendar.getInstance();
		historicalDate.add(Calendar.YEAR, -20);
		MutableTimeDependentValues serviceHistory = new MutableTimeDependentValues();
		// Left empty, so no conditions limit the qualifiers below.
		final List CriteriaList = new ArrayList();
		final List<String> qualifiers = new ArrayList<String>();
		// These three extension URIs declare the service as issuing certificates for signatures,
		// seals and website authentication.
		qualifiers.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures");
		qualifiers.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSeals");
		qualifiers.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForWebSiteAuthentication");

		// addOldest makes this the only history entry, with a start date and no end date set.
		serviceHistory.addOldest(service.setType(TRUSTED_CA_QC).setStatus(TL_STATUS_UNDERSUPERVISION).setConditionsForQualifiers(CriteriaList).setAdditionalServiceInfoUris(qualifiers).setStartDate(historicalDate.getTime()).build());
		// Each call builds new objects, so every trusted certificate gets its own list; the TLInfo
		// carries only the territory, with no list URL or other data.
		return Collections.singletonList(new TrustProperties(new TLInfo(null, null, null, "BG"), serviceInfo, serviceHistory));
	}
}
