package org.milerex.signing;

import eu.europa.esig.dss.FileDocument;
import eu.europa.esig.dss.client.crl.OnlineCRLSource;
import eu.europa.esig.dss.client.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.client.http.commons.OCSPDataLoader;
import eu.europa.esig.dss.client.http.proxy.ProxyConfig;
import eu.europa.esig.dss.client.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.jaxb.simplereport.XmlSignature;
import eu.europa.esig.dss.jaxb.simplereport.XmlSignatureScope;
import eu.europa.esig.dss.pades.validation.PAdESSignature;
import eu.europa.esig.dss.pdf.PdfSignatureInfo;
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

import org.apache.log4j.Logger;
import org.milerex.certificates.CertificateStore;
import org.milerex.certificates.SignatureInfo;
import org.milerex.progress.NetworkUtils;

/**
 * Implementation of {@link SignatureInfo} for the validation of PDF documents.
 */
public class PdfValidator implements SignatureInfo {
    
    private static final Logger logger = Logger.getLogger(PdfValidator.class.getName());
    
    private SignedDocumentValidator validator;
    
    private Reports reports;
    
    
    @Override
    public final void setFilePath(final String path) {
        logger.info("Start pdf validation...");
        CommonCertificateVerifier commonCertificateVerifier = new CommonCertificateVerifier();
        
        CommonTrustedCertificateSource trustedCertSource = new CommonTrustedCertificateSource();
        CommonCertificateSource adjunctCertSource = new CommonCertificateSource();

        if (SigningSettings.getTrustSourceType() == 1) {
            /* Trusted root and intermediate certificates from the certificate store. */
            
            logger.info("Trust certs size: " + CertificateStore.loadWindowsRootCertificates().size());
            for (X509Certificate cert : CertificateStore.loadWindowsRootCertificates()) {
                trustedCertSource.addCertificate(
                        new CertificateToken(cert), createServiceInfo());
            }
            
            logger.info("Mid certs size: " + CertificateStore.loadMsStoreCaCertificates().size());
             for (X509Certificate cert : CertificateStore.loadMsStoreCaCertificates()) {
                adjunctCertSource.addCertificate(new CertificateToken(cert));
            }
             
             
            commonCertificateVerifier.setTrustedCertSource(trustedCertSource);
            commonCertificateVerifier.setAdjunctCertSource(adjunctCertSource);
            
            
        } else if (SigningSettings.getTrustSourceType() == 2) {
                /* This will use EuropeanLOTL CA certificates over HTTPS */
            TSLRepository tslRepository = new TSLRepository();
            TrustedListsCertificateSource trustedListsCertificateSource = new TrustedListsCertificateSource();
            tslRepository.setTrustedListsCertificateSource(trustedListsCertificateSource);
            TSLValidationJob job = new TSLValidationJob();
            job.setDataLoader(new CommonsDataLoader());
            job.setCheckLOTLSignature(true);
            job.setCheckTSLSignatures(true);

            job.setLotlUrl("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");
            job.setLotlCode("EU");
            job.setLotlRootSchemeInfoUri("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl.html");

            KeyStoreCertificateSource ksCertSource = new KeyStoreCertificateSource(CertificateStore.class.getClassLoader().getResourceAsStream("keystore.p12"), "PKCS12", "dss-password");
            job.setOjUrl("http://eur-lex.europa.eu/legal-content/EN/TXT/?uri=uriserv:OJ.C_.2016.233.01.0001.01.ENG");
            job.setOjContentKeyStore(ksCertSource);
           
            
            job.setRepository(tslRepository);
            job.refresh();

            // Configured certificate verifier, including list of EU trusted Certificate
            commonCertificateVerifier.setTrustedCertSource(trustedListsCertificateSource);
            
        } else {
            /* Trusted certificates from the local trust store. */
            List<X509Certificate> certificates = CertificateStore.loadTrustedCertificates();
            for (X509Certificate cert : certificates) {
                trustedCertSource.addCertificate(new CertificateToken(cert), createServiceInfo());
            }
            commonCertificateVerifier.setTrustedCertSource(trustedCertSource);
        }
        
        CommonsDataLoader dataLoader = null;
        
        ProxyConfig proxyConfig = NetworkUtils.loadProxyConfig();
        
        // Here, we configure the CRLSource.
        OnlineCRLSource onlineCRLSource = null;
        if(SigningSettings.getCrlCheckMode() != 0) {
            onlineCRLSource = new OnlineCRLSource();
            dataLoader = new CommonsDataLoader();
            if(proxyConfig != null)
                dataLoader.setProxyConfig(proxyConfig);
            onlineCRLSource.setDataLoader(dataLoader);
        }
        commonCertificateVerifier.setCrlSource(onlineCRLSource);

        ListCRLSource listCRLSource = new ListCRLSource();
        commonCertificateVerifier.setSignatureCRLSource(listCRLSource);
        
        
        // Here, we configure the OCSPSource.
        OnlineOCSPSource onlineOCSPSource = null;
        if(SigningSettings.isOcspEnabled()) {
            onlineOCSPSource = new OnlineOCSPSource();
            OCSPDataLoader ocspDataLoader = new OCSPDataLoader();
            if(proxyConfig != null)
                ocspDataLoader.setProxyConfig(proxyConfig);
            ocspDataLoader.setContentType("application/ocsp-request");
            onlineOCSPSource.setDataLoader(ocspDataLoader);
        }
        commonCertificateVerifier.setOcspSource(onlineOCSPSource);

        ListOCSPSource listOCSPSource = new ListOCSPSource();
        commonCertificateVerifier.setSignatureOCSPSource(listOCSPSource);
        
        this.validator = SignedDocumentValidator.fromDocument(new FileDocument(path));
        this.validator.setCertificateVerifier(commonCertificateVerifier);
        this.reports = this.validator.validateDocument();
    }
    
    
    @Override
    public final List getSignatures() {
        return this.reports.getSimpleReport().getSignatureIdList();
    }

    
    @Override
    public final String getSignatureFormat(final String signatureId) {
        return this.reports.getSimpleReport().getSignatureFormat(signatureId);
    }

    
    @Override
    public final String getIssuerField(final String signatureId) {
        return this.reports.getSimpleReport().getIndication(signatureId).toString();
    }

    
    @Override
    public final String getOidValue(final String signatureId) {
        return this.reports.getSimpleReport().getSignedBy(signatureId);
    }

    
    @Override
    public final Date getSigningTime2(final String signatureId) {
        return this.reports.getSimpleReport().getSigningTime(signatureId);
    }

    
    @Override
    public final String getAttributeValue(final String signatureId) {
        StringBuilder result = new StringBuilder();
        XmlSignature sig = null;
        for (XmlSignature tmp : this.reports.getSimpleReport().getJaxbModel().getSignature()) {
            if (tmp.getId().equalsIgnoreCase(signatureId)) {
                sig = tmp;
                break;
            }
        }
        if (sig != null) {
            for (XmlSignatureScope scope : sig.getSignatureScope()) {
                result.append(scope.getValue());
                result.append(" (");
                result.append(scope.getScope());
                result.append("). ");
            }
        }
        return result.toString().trim();
    }

    
    @Override
    public final String getFileName() {
        return this.reports.getSimpleReport().getJaxbModel().getPolicy().getPolicyName();
    }

    
    @Override
    public final String getSignatureFormat2() {
        return this.reports.getSimpleReport().getJaxbModel().getPolicy().getPolicyDescription();
    }

    
    @Override
    public final String getPolicyValue(final String signatureId) {
        StringBuilder result = new StringBuilder();
        for (String value : this.reports.getSimpleReport().getWarnings(signatureId)) {
            result.append(value + "\n");
        }
        return result.toString();
    }

    
    @Override
    public final String getSerialValue(final String signatureId) {
        StringBuilder result = new StringBuilder();
        for (String value : this.reports.getSimpleReport().getErrors(signatureId)) {
            result.append(value + "\n");
        }
        return result.toString();
    }

    
    @Override
    public final boolean isSignatureValid() {
        return (this.reports.getSimpleReport().getValidSignaturesCount()
                    == this.reports.getSimpleReport().getSignaturesCount());
    }

    
    @Override
    public final int getSignatureCount() {
        return this.reports.getSimpleReport().getValidSignaturesCount();
    }

    
    @Override
    public final int getRevocationCount() {
        return this.reports.getSimpleReport().getSignaturesCount();
    }

    
    @Override
    public final X509Certificate getSignerCertificate(final String signatureId) {
        X509Certificate cert = null;
        for (AdvancedSignature sig : this.validator.getSignatures()) {
            if (sig.getId().equalsIgnoreCase(signatureId)) {
                cert = sig.getSigningCertificateToken().getCertificate();
                break;
            }
        }
        return cert;
    }

    
    @Override
    public final byte[] getContentBytes() {
        List<AdvancedSignature> sigs = this.validator.getSignatures();
        PAdESSignature sig = (PAdESSignature)sigs.get(0);
        PdfSignatureInfo info = sig.getPdfSignatureInfo();
        return info.getOriginalBytes();
    }

    
    @Override
    public final Reports getValidationReports() {
        return this.reports;
    }

    
    @Override
    public final String getSignatureLevel() {
        return this.reports.getSimpleReport().getJaxbModel().getDocumentName();
    }
    
    
    private static ServiceInfo createServiceInfo()
    {
            String svcType = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";
            String status = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision";

            ServiceInfo serviceInfo = new ServiceInfo();

            serviceInfo.setServiceName("Example Qualified Validation Authority");
            serviceInfo.setTspName("Example Provider Ltd");
            serviceInfo.setTspTradeName("ExampleSign");
            serviceInfo.setTspPostalAddress("9999");
            serviceInfo.setTlCountryCode("BG");
            serviceInfo.setTspElectronicAddress("www.provider.example");

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.YEAR, -20);

            MutableTimeDependentValues currentTimeDependentValues = new MutableTimeDependentValues();
            HashMap qualifiers = new HashMap();

            List<String> capabilities = new ArrayList<String>();
            capabilities.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures");
            capabilities.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSeals");
            capabilities.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForWebSiteAuthentication");

            currentTimeDependentValues.addOldest(new ServiceInfoStatus(svcType, status, qualifiers, capabilities, null, null, cal.getTime(), null));
            serviceInfo.setStatus(currentTimeDependentValues);
            
            return serviceInfo;
    }
    
}
