package org.milerex.app;

import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.service.crl.OnlineCRLSource;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.service.http.commons.FileCacheDataLoader;
import eu.europa.esig.dss.service.http.commons.OCSPDataLoader;
import eu.europa.esig.dss.service.http.proxy.ProxyConfig;
import eu.europa.esig.dss.service.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.jaxb.object.Message;
import eu.europa.esig.dss.simplereport.jaxb.XmlSignature;
import eu.europa.esig.dss.simplereport.jaxb.XmlSignatureScope;
import eu.europa.esig.dss.simplereport.jaxb.XmlToken;
import eu.europa.esig.dss.model.tsl.TLInfo;
import eu.europa.esig.dss.model.tsl.TrustProperties;
import eu.europa.esig.dss.model.tsl.TrustServiceProvider;
import eu.europa.esig.dss.model.tsl.TrustServiceStatusAndInformationExtensions;
import eu.europa.esig.dss.model.tsl.TrustServiceStatusAndInformationExtensions.TrustServiceStatusAndInformationExtensionsBuilder;
import eu.europa.esig.dss.spi.DSSUtils;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.tsl.function.OfficialJournalSchemeInformationURI;
import eu.europa.esig.dss.tsl.job.TLValidationJob;
import eu.europa.esig.dss.tsl.source.LOTLSource;
import eu.europa.esig.dss.model.timedependent.MutableTimeDependentValues;
import eu.europa.esig.dss.spi.signature.AdvancedSignature;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.x509.CommonCertificateSource;
import eu.europa.esig.dss.spi.x509.KeyStoreCertificateSource;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.milerex.asic.ParamsReaders;
import org.milerex.certificates.CertificateStore;
import org.milerex.certificates.SignatureInfo;
import org.milerex.decrypt.PkcsOptions;
import org.milerex.progress.MilerexUtils;

/**
  * 
  * Validates a signed document with DSS and exposes the results as {@link SignatureInfo}.
  * 
  */
 public class SignatureValidator implements SignatureInfo {
	 public static PdfOptions pdfOptions;
	 public static PkcsOptions helper;
	 
	private SignedDocumentValidator documentValidator;
	private Reports reports;

	/**
	 * Runs the whole validation. It builds a verifier with a trust source chosen by the trust
	 * method (1 = Windows roots, 2 = EU trusted lists, anything else = the application store),
	 * sets optional CRL and OCSP sources, then validates. Every getter reads the stored reports or
	 * validator, so this must be called first.
	 */
	@Override
	public void setFilePath(String filePath){
		CommonCertificateVerifier getCertificateVerifier = new CommonCertificateVerifier();
		// Revocation is also checked for chains that do not end at a trusted certificate.
		getCertificateVerifier.setCheckRevocationForUntrustedChains(true);

		Map<CertificateToken, List<TrustProperties>> trustedCertificates = new HashMap<>();
		CommonCertificateSource adjunctCertSource = new CommonCertificateSource();
		if (ParamsReaders.params.getTrustMethodValidating() == 1) {
			List<X509Certificate> trustedCerts = CertificateStore.loadWindowsRootCertificates();
			for (X509Certificate x509Certificate : trustedCerts) {
				// Each root gets the same generated trust-service properties, as if it came from a
				// trusted list.
				trustedCertificates.put(new CertificateToken(x509Certificate), createServiceInfo());
			}
			// Intermediate CAs are adjunct certificates. They help build chains but are not trust
			// anchors.
			List<X509Certificate> intermediateCerts = CertificateStore.loadMsStoreCaCertificates();
			for (X509Certificate x509Certificate : intermediateCerts) {
				adjunctCertSource.addCertificate(new CertificateToken(x509Certificate));
			}
			getCertificateVerifier.setTrustedCertSources(MilerexUtils.createTrustedSource(trustedCertificates));
			getCertificateVerifier.setAdjunctCertSources(adjunctCertSource);
		} else if (ParamsReaders.params.getTrustMethodValidating() == 2) {
			LOTLSource tslRepository = new LOTLSource();

			TrustedListsCertificateSource tslCertificateSource = new TrustedListsCertificateSource();

			// Initialize the TSL validation job with the required parameters
			TLValidationJob tslValidationJob = new TLValidationJob();
			// An expiration time of 0 makes the file cache stale at once, so every refresh
			// downloads the lists again.
			FileCacheDataLoader onlineLoader = new FileCacheDataLoader(new CommonsDataLoader());
			onlineLoader.setCacheExpirationTime(0);
			tslValidationJob.setOnlineDataLoader(onlineLoader);

			// LOTL location
			tslRepository.setUrl("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");
			// LOTL root scheme
			tslRepository.setPivotSupport(true);
			// This keystore holds the certificates accepted as signers of the list of trusted
			// lists. The predicate below limits signer announcements to that Official Journal
			// publication.
			KeyStoreCertificateSource ksCertSource = new KeyStoreCertificateSource(
					CertificateStore.class.getClassLoader().getResourceAsStream("keystore.p12"), "PKCS12", "dss-password".toCharArray());
			tslRepository.setSigningCertificatesAnnouncementPredicate(new OfficialJournalSchemeInformationURI("http://eur-lex.europa.eu/legal-content/EN/TXT/?uri=uriserv:OJ.C_.2016.233.01.0001.01.ENG"));
			tslRepository.setCertificateSource(ksCertSource);
			tslValidationJob.setListOfTrustedListSources(tslRepository);
			tslValidationJob.setTrustedListCertificateSource(tslCertificateSource);

			// The refresh blocks on the network and runs on every call. The trusted-list source is
			// filled only after it.
			tslValidationJob.onlineRefresh();
			getCertificateVerifier.setTrustedCertSources(tslCertificateSource);
		} else {
			List<X509Certificate> trustedCerts = CertificateStore.loadTrustedCertificates();
			for (X509Certificate x509Certificate : trustedCerts) {
				trustedCertificates.put(new CertificateToken(x509Certificate), createServiceInfo());
			}
			getCertificateVerifier.setTrustedCertSources(MilerexUtils.createTrustedSource(trustedCertificates));
		}

		ProxyConfig proxyConfig = MilerexUtils.loadProxyConfig();
		OnlineCRLSource onlineCRLSource = null;
		// Any non-zero CRL method enables online CRL fetching. With 0 the source stays null and no
		// CRLs are downloaded. The proxy is applied only when one is configured.
		if (ParamsReaders.params.getCrlMethodValidating() != 0) {
			onlineCRLSource = new OnlineCRLSource();

			CommonsDataLoader crlLoader = new CommonsDataLoader();
			if (proxyConfig != null) {
				crlLoader.setProxyConfig(proxyConfig);
			}
			onlineCRLSource.setDataLoader(crlLoader);
		}
		getCertificateVerifier.setCrlSource(onlineCRLSource);

		OnlineOCSPSource onlineOCSPSource = null;
		// OCSP follows the same rule: the source is null unless enabled, and the proxy is used
		// when present.
		if (ParamsReaders.params.isOcspCheckValidating()) {
			onlineOCSPSource = new OnlineOCSPSource();

			OCSPDataLoader ocspDataLoader = new OCSPDataLoader();
			if (proxyConfig != null) {
				ocspDataLoader.setProxyConfig(proxyConfig);
			}

			onlineOCSPSource.setDataLoader(ocspDataLoader);
		}
		getCertificateVerifier.setOcspSource(onlineOCSPSource);

		// Create an instance of a validator and validate your file

		// init document validator
		documentValidator = SignedDocumentValidator.fromDocument(new FileDocument(filePath));
		// The verifier must be set before validateDocument, or the trust and revocation settings
		// above are not used.
		documentValidator.setCertificateVerifier(getCertificateVerifier);

		// set report
		reports = documentValidator.validateDocument();

	}

    /**
     * This method retrieves the signature ids.
     *
     * @return List of signature ids
     */
    @Override
    public List getSignatures() {
        return reports.getSimpleReport().getSignatureIdList();
    }

    /**
     * This method retrieves the name of the validated document.
     *
     * @return Document name
     */
    @Override
    public String getDocumentName() {
        return reports.getSimpleReport().getJaxbModel().getDocumentName();
    }

    /**
     * 
     * This method retrieves who signed the given signature.
     *
     * @param signature Signature id
     * @return Signer
     */
    @Override
    public String getSignedBy(String signature) {
        return reports.getSimpleReport().getSignedBy(signature);
    }

    /**
     * 
     * This method retrieves the validation indication for the given signature.
     *
     * @param signature Signature id
     * @return Indication
     */
    @Override
    public String getIndication(String signature) {
        return reports.getSimpleReport().getIndication(signature).toString();
    }

    /**
     * 
     * This method retrieves the description of the validation policy.
     *
     * @return Policy description
     */
    @Override
    public String getPolicyDescription() {
        return reports.getSimpleReport().getJaxbModel().getValidationPolicy().getPolicyDescription();
    }

    /**
     * This method determines if all signatures are valid.
     *
     * @return True if the document has signatures and every one is valid, otherwise false
     */
    @Override
    public boolean isSignatureValid() {
    	boolean result = false;
    	int validSignaturesCount = reports.getSimpleReport().getValidSignaturesCount();
    	int signaturesCount = reports.getSimpleReport().getSignaturesCount();
    	// With zero signatures the result is false. With 2 of 3 valid it is also false.
    	if (signaturesCount > 0 && validSignaturesCount == signaturesCount) {
    		result = true;
    	} else {
    		result = false;
    	}
        return result;
    }

    /**
     * 
     * This method retrieves the scopes of the given signature.
     *
     * @param signature Signature id
     * @return Signature scopes
     */
    @Override
    public String getSignatureScope(String signature) {
        StringBuilder sb = new StringBuilder();
        XmlSignature sig = null;
        // The report list mixes signatures with other tokens. Ids are compared ignoring case, and
        // no match gives an empty string.
        for (XmlToken signat : reports.getSimpleReport().getJaxbModel().getSignatureOrTimestampOrEvidenceRecord()) {
			if (signat.getId().equalsIgnoreCase(signature)) {
				sig = (XmlSignature) signat;
				break;
			}
		}
        
        if (sig != null) {
        	for (XmlSignatureScope scope :  sig.getSignatureScope()) {
            	// Each scope is written as "value (scope). " and the trailing space is trimmed.
            	sb.append(scope.getValue()).append(" (").append(scope.getScope()).append("). ");
        	}
        }

        return sb.toString().trim();
    }

    /**
     * 
     * This method retrieves the warnings for the given signature.
     *
     * @param signature Signature id
     * @return Warnings, one per line
     */
    @Override
    public String getWarnings(String signature) {
        StringBuilder sb = new StringBuilder();
        for (Message warning : reports.getSimpleReport().getAdESValidationWarnings(signature) ) {
        	// Warnings whose text contains "certificate is not supported by sscd" (any case) are
        	// left out. The rest each end with "\n", and no warnings give "".
        	if (!warning.getValue().toLowerCase().contains("certificate is not supported by sscd")) {
        		sb.append(warning.getValue() + "\n");
        	}
		}
        return sb.toString();
    }

    /**
     * 
     * This method retrieves the errors for the given signature.
     *
     * @param signature Signature id
     * @return Errors, one per line
     */
    @Override
    public String getErrors(String signature) {
        StringBuilder sb = new StringBuilder();
        for (Message error : reports.getSimpleReport().getAdESValidationErrors(signature)) {
        	sb.append(error.getValue() + "\n");
		}
        return sb.toString();
    }

    /**
     * 
     * This method retrieves the name of the validation policy.
     *
     * @return Policy name
     */
    @Override
    public String getPolicyName() {
        return reports.getSimpleReport().getJaxbModel().getValidationPolicy().getPolicyName();
    }

    /**
     * 
     * This method retrieves the format of the given signature.
     *
     * @param signature Signature id
     * @return Signature format
     */
    @Override
    public String getSignatureFormat(String signature) {
        return reports.getSimpleReport().getSignatureFormat(signature).toString();
    }

    /**
     * This method retrieves the signing time of the given signature.
     *
     * @param signature Signature id
     * @return Signing time
     */
    @Override
    public Date getSigningTime(String signature) {
        return reports.getSimpleReport().getSigningTime(signature);
    }

    /**
     * This method retrieves the number of valid signatures.
     *
     * @return Valid signature count
     */
    @Override
    public int getValidSignaturesCount() {
        return reports.getSimpleReport().getValidSignaturesCount();
    }

    /**
     * This method retrieves the signature count.
     *
     * @return Signature count
     */
    @Override
    public int getSignaturesCount() {
        return reports.getSimpleReport().getSignaturesCount();
    }

    /**
     * 
     * This method retrieve the x509 certificate for a given signature.
     *
     * @param signature Signature id
     * @return Signer certificate
     */
    @Override
    public X509Certificate getSignerCertificate(String signature) {
        X509Certificate cert = null;
        List<AdvancedSignature> signatures = (List<AdvancedSignature>) documentValidator.getSignatures();
        for (AdvancedSignature advancedSignature : signatures) {
			// Ids are matched ignoring case. An id that matches no signature returns null.
			if (advancedSignature.getId().equalsIgnoreCase(signature)) {
				cert = advancedSignature.getSigningCertificateToken().getCertificate();
				break;
			}
		}
        return cert;
    }

    /**
     * This method retrieves the signed content.
     *
     * @return Signed content
     */
    @Override
    public byte[] getContentBytes() {
        // Only the first original document of the first signature is returned. A document without
        // signatures makes get(0) throw.
        return DSSUtils.toByteArray(documentValidator.getOriginalDocuments(documentValidator.getSignatures().get(0)).get(0));
    }

    @Override
    public Reports getValidationReports() {
    	return reports;
    }
    
    /**
     * Builds the trust properties given to store-loaded roots. They describe a CA/QC service under
     * supervision with qualifiers for e-signatures, e-seals and website authentication. The status
     * starts 20 years before the call, so it covers certificates used within that period.
     */
    private static List<TrustProperties> createServiceInfo() {
		String policyOid = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";
		String statusUri = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision";

		TrustServiceProvider serviceInfo = new TrustServiceProvider();
		TrustServiceStatusAndInformationExtensionsBuilder service = new TrustServiceStatusAndInformationExtensionsBuilder().setNames(Collections.singletonMap("en", Collections.singletonList("Example Validation Service")));
		serviceInfo.setNames(Collections.singletonMap("en", Collections.singletonList("Example Provider Ltd")));
		serviceInfo.setTradeNames(Collections.singletonMap("en", Collections.singletonList("ExampleCA")));
		serviceInfo.setPostalAddresses(Collections.singletonMap("en", "0000"));
		serviceInfo.setTerritory("BG");
		serviceInfo.setElectronicAddresses(Collections.singletonMap("en", Collections.singletonList("www.ca-provider.example")));
		Calendar oldDate = Calendar.getInstance();
		oldDate.add(Calendar.YEAR, -20);
		MutableTimeDependentValues<TrustServiceStatusAndInformationExtensions> historicalStatus = new MutableTimeDependentValues<>();
		List qualificationsMap = new ArrayList();
		List<String> qualifiers = new ArrayList<String>();
		qualifiers.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures");
		qualifiers.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSeals");
		qualifiers.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForWebSiteAuthentication");
		historicalStatus.addOldest(service.setType(policyOid).setStatus(statusUri).setConditionsForQualifiers(qualificationsMap).setAdditionalServiceInfoUris(qualifiers)
				.setStartDate(oldDate.getTime()).build());
		return Collections.singletonList(new TrustProperties(new TLInfo(null, null, null, "BG"), serviceInfo, historicalStatus));
	}
 }
