package org.milerex.app;

import eu.europa.esig.dss.FileDocument;
import eu.europa.esig.dss.client.crl.OnlineCRLSource;
import eu.europa.esig.dss.client.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.client.http.commons.OCSPDataLoader;
import eu.europa.esig.dss.client.http.proxy.ProxyConfig;
import eu.europa.esig.dss.client.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.jaxb.simplereport.XmlSignature;
import eu.europa.esig.dss.jaxb.simplereport.XmlSignatureScope;
import eu.europa.esig.dss.tsl.ServiceInfo;
import eu.europa.esig.dss.tsl.ServiceInfoStatus;
import eu.europa.esig.dss.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.tsl.service.TSLRepository;
import eu.europa.esig.dss.tsl.service.TSLValidationJob;
import eu.europa.esig.dss.util.MutableTimeDependentValues;
import eu.europa.esig.dss.validation.AdvancedSignature;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;
import eu.europa.esig.dss.x509.CertificateToken;
import eu.europa.esig.dss.x509.CommonCertificateSource;
import eu.europa.esig.dss.x509.CommonTrustedCertificateSource;
import eu.europa.esig.dss.x509.KeyStoreCertificateSource;
import eu.europa.esig.dss.x509.crl.ListCRLSource;
import eu.europa.esig.dss.x509.ocsp.ListOCSPSource;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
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

	@Override
	public void setFilePath(String filePath){
		CommonCertificateVerifier getCertificateVerifier = new CommonCertificateVerifier();

		CommonTrustedCertificateSource trustedCertSource = new CommonTrustedCertificateSource();
		CommonCertificateSource adjunctCertSource = new CommonCertificateSource();
		if (ParamsReaders.params.getTrustMethodValidating() == 1) {
			List<X509Certificate> trustedCerts = CertificateStore.loadWindowsRootCertificates();
			for (X509Certificate x509Certificate : trustedCerts) {
				trustedCertSource.addCertificate(new CertificateToken(x509Certificate), createServiceInfo());
			}
			List<X509Certificate> intermediateCerts = CertificateStore.loadMsStoreCaCertificates();
			for (X509Certificate x509Certificate : intermediateCerts) {
				adjunctCertSource.addCertificate(new CertificateToken(x509Certificate));
			}
			getCertificateVerifier.setTrustedCertSource(trustedCertSource);
			getCertificateVerifier.setAdjunctCertSource(adjunctCertSource);
		} else if (ParamsReaders.params.getTrustMethodValidating() == 2) {
			TSLRepository tslRepository = new TSLRepository();

			TrustedListsCertificateSource tslCertificateSource = new TrustedListsCertificateSource();
			tslRepository.setTrustedListsCertificateSource(tslCertificateSource);

			// Initialize the TSL validation job with the required parameters
			TSLValidationJob tslValidationJob = new TSLValidationJob();
			tslValidationJob.setDataLoader(new CommonsDataLoader());
			tslValidationJob.setCheckLOTLSignature(true);
			tslValidationJob.setCheckTSLSignatures(true);

			// LOTL location
			tslValidationJob.setLotlUrl("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");
			// LOTL root scheme
			tslValidationJob.setLotlCode("EU");
			tslValidationJob.setLotlRootSchemeInfoUri(
					"https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl.html");
			KeyStoreCertificateSource ksCertSource = new KeyStoreCertificateSource(
					CertificateStore.class.getClassLoader().getResourceAsStream("keystore.p12"), "PKCS12", "dss-password");
			tslValidationJob.setOjUrl("http://eur-lex.europa.eu/legal-content/EN/TXT/?uri=uriserv:OJ.C_.2016.233.01.0001.01.ENG");
			tslValidationJob.setOjContentKeyStore(ksCertSource);
			tslValidationJob.setRepository(tslRepository);

			tslValidationJob.refresh();
			getCertificateVerifier.setTrustedCertSource(tslCertificateSource);
		} else {
			List<X509Certificate> trustedCerts = CertificateStore.loadTrustedCertificates();
			for (X509Certificate x509Certificate : trustedCerts) {
				trustedCertSource.addCertificate(new CertificateToken(x509Certificate), createServiceInfo());
			}
			getCertificateVerifier.setTrustedCertSource(trustedCertSource);
		}

		ProxyConfig proxyConfig = MilerexUtils.loadProxyConfig();
		OnlineCRLSource onlineCRLSource = null;
		if (ParamsReaders.params.getCrlMethodValidating() != 0) {
			onlineCRLSource = new OnlineCRLSource();

			CommonsDataLoader crlLoader = new CommonsDataLoader();
			if (proxyConfig != null) {
				crlLoader.setProxyConfig(proxyConfig);
			}
			onlineCRLSource.setDataLoader(crlLoader);
		}
		getCertificateVerifier.setCrlSource(onlineCRLSource);
		getCertificateVerifier.setSignatureCRLSource(new ListCRLSource());

		OnlineOCSPSource onlineOCSPSource = null;
		if (ParamsReaders.params.isOcspCheckValidating()) {
			onlineOCSPSource = new OnlineOCSPSource();

			OCSPDataLoader ocspDataLoader = new OCSPDataLoader();
			if (proxyConfig != null) {
				ocspDataLoader.setProxyConfig(proxyConfig);
			}

			ocspDataLoader.setContentType("application/ocsp-request");

			onlineOCSPSource.setDataLoader(ocspDataLoader);
		}
		getCertificateVerifier.setOcspSource(onlineOCSPSource);
		getCertificateVerifier.setSignatureOCSPSource(new ListOCSPSource());

		// Create an instance of a validator and validate your file

		// init document validator
		documentValidator = SignedDocumentValidator.fromDocument(new FileDocument(filePath));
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
    public String getFileName() {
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
    public String getSubjectField(String signature) {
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
    public String getIssuerField(String signature) {
        return reports.getSimpleReport().getIndication(signature).toString();
    }

    /**
     * 
     * This method retrieves the description of the validation policy.
     *
     * @return Policy description
     */
    @Override
    public String getSignatureFormat2() {
        return reports.getSimpleReport().getJaxbModel().getPolicy().getPolicyDescription();
    }

    /**
     * This method determines if all signatures are valid.
     *
     * @return True if every signature is valid, otherwise false
     */
    @Override
    public boolean isSignatureValid() {
    	boolean result = false;
    	int validSignaturesCount = reports.getSimpleReport().getValidSignaturesCount();
    	int signaturesCount = reports.getSimpleReport().getSignaturesCount();
    	if (validSignaturesCount == signaturesCount) {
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
    public String getOidValue(String signature) {
        StringBuilder sb = new StringBuilder();
        XmlSignature sig = null;
        for (XmlSignature signat : reports.getSimpleReport().getJaxbModel().getSignature()) {
			if (signat.getId().equalsIgnoreCase(signature)) {
				sig = signat;
				break;
			}
		}
        
        if (sig != null) {
        	for (XmlSignatureScope scope :  sig.getSignatureScope()) {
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
    public String getPolicyValue(String signature) {
        StringBuilder sb = new StringBuilder();
        for (String warning : reports.getSimpleReport().getWarnings(signature) ) {
        	if (!warning.toLowerCase().contains("certificate is not supported by sscd")) {
        		sb.append(warning + "\n");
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
    public String getSerialValue(String signature) {
        StringBuilder sb = new StringBuilder();
        for (String error : reports.getSimpleReport().getErrors(signature)) {
        	sb.append(error + "\n");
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
    public String getAttributeValue() {
        return reports.getSimpleReport().getJaxbModel().getPolicy().getPolicyName();
    }

    /**
     * 
     * This method retrieves the format of the given signature.
     *
     * @param signature Signature id
     * @return Signature format
     */
    @Override
    public String getSigningTime2(String signature) {
        return reports.getSimpleReport().getSignatureFormat(signature);
    }

    /**
     * This method retrieves the signing time of the given signature.
     *
     * @param signature Signature id
     * @return Signing time
     */
    @Override
    public Date getSignatureLevel(String signature) {
        return reports.getSimpleReport().getSigningTime(signature);
    }

    /**
     * This method retrieves the number of valid signatures.
     *
     * @return Valid signature count
     */
    @Override
    public int getRevocationCount() {
        return reports.getSimpleReport().getValidSignaturesCount();
    }

    /**
     * This method retrieves the signature count.
     *
     * @return Signature count
     */
    @Override
    public int getSignatureCount() {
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
			if (advancedSignature.getId().equalsIgnoreCase(signature)) {
				cert = advancedSignature.getSigningCertificateToken().getCertificate();
				break;
			}
		}
        return cert;
    }

    /**
     * This method always returns an empty array.
     *
     * @return Empty array
     */
    @Override
    public byte[] getContentBytes() {
        return new byte[0];
    }

    @Override
    public Reports getValidationReports() {
    	return reports;
    }
    
    private static ServiceInfo createServiceInfo() {
		String policyOid = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";
		String statusUri = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision";

		ServiceInfo serviceInfo = new ServiceInfo();
		serviceInfo.setServiceName("Example Validation Service");
		serviceInfo.setTspName("Example Provider Ltd");
		serviceInfo.setTspTradeName("ExampleCA");
		serviceInfo.setTspPostalAddress("0000");
		serviceInfo.setTlCountryCode("BG");
		serviceInfo.setTspElectronicAddress("www.ca-provider.example");
		Calendar oldDate = Calendar.getInstance();
		oldDate.add(Calendar.YEAR, -20);
		MutableTimeDependentValues<ServiceInfoStatus> historicalStatus = new MutableTimeDependentValues<>();
		Map<String, List<String>> qualificationsMap = new HashMap<>();
		List<String> qualifiers = new ArrayList<String>();
		qualifiers.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures");
		qualifiers.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSeals");
		qualifiers.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForWebSiteAuthentication");
		historicalStatus.addOldest(new ServiceInfoStatus(policyOid, statusUri, qualificationsMap, qualifiers, null, null,
				oldDate.getTime(), null));
		serviceInfo.setStatus(historicalStatus);
		return serviceInfo;
	}
 }
