/*
 * Validates the signatures of a PDF file with the DSS library and exposes the results through the
 * SignatureInfo getters. setFilePath does all the work: it builds a certificate verifier whose
 * trust anchors come from one of three sources picked by a setting, adds optional online CRL and
 * OCSP lookups, validates the file, and keeps the validator and its reports in two fields. Every
 * other public method only reads those two fields, so setFilePath must run first on an instance or
 * the getters fail with a NullPointerException.
 */
package org.milerex.signing;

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
import eu.europa.esig.dss.pades.validation.PAdESSignature;
import eu.europa.esig.dss.pdf.PdfSignatureRevision;
import eu.europa.esig.dss.model.tsl.TLInfo;
import eu.europa.esig.dss.model.tsl.TrustProperties;
import eu.europa.esig.dss.model.tsl.TrustServiceProvider;
import eu.europa.esig.dss.model.tsl.TrustServiceStatusAndInformationExtensions;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.tsl.function.OfficialJournalSchemeInformationURI;
import eu.europa.esig.dss.tsl.job.TLValidationJob;
import eu.europa.esig.dss.tsl.source.LOTLSource;
import eu.europa.esig.dss.model.timedependent.MutableTimeDependentValues;
import eu.europa.esig.dss.spi.DSSUtils;
import eu.europa.esig.dss.spi.signature.AdvancedSignature;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.x509.CommonCertificateSource;
import eu.europa.esig.dss.spi.x509.KeyStoreCertificateSource;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.milerex.certificates.CertificateStore;
import org.milerex.certificates.SignatureInfo;
import org.milerex.progress.MilerexUtils;

/**
 * Implementation of {@link SignatureInfo} for the validation of PDF documents.
 */
public class PdfValidator implements SignatureInfo {
    
    private static final Logger logger = Logger.getLogger(PdfValidator.class.getName());
    
    /**
     * Kept after validation so getSignerCertificate and getContentBytes can reach the parsed
     * signature objects, which the reports do not carry.
     */
    private SignedDocumentValidator validator;
    
    /**
     * Reports from the last validateDocument call; most getters read its simple report.
     */
    private Reports reports;
    
    
    /**
     * Runs the whole validation synchronously, and in trust modes 2 and CRL/OCSP modes it makes
     * network calls. Calling it again replaces both fields with results for the new path.
     */
    @Override
    public final void setFilePath(final String path) {
        logger.info("Start pdf validation...");
        CommonCertificateVerifier commonCertificateVerifier = new CommonCertificateVerifier();
        // Revocation is checked even for chains that do not end at a trust anchor, so untrusted
        // signers still get CRL/OCSP results in the reports.
        commonCertificateVerifier.setCheckRevocationForUntrustedChains(true);
        // Maps each trust anchor to the trust-service properties built by createServiceInfo; used
        // by modes 1 and the local-store fallback.
        Map<CertificateToken, List<TrustProperties>> trustedCertSource = new HashMap<>();
        CommonCertificateSource adjunctCertSource = new CommonCertificateSource();

        // Trust-method value 1 uses the operating system root store as anchors and its CA store as
        // intermediates, 2 downloads the EU trusted lists, and any other value falls back to the
        // local trust store.
        if (ReaderFactory.settings.getTrustMethodValidating() == 1) {
            /* Trusted root and intermediate certificates from the certificate store. */
            
            logger.info("Trust certs size: " + CertificateStore.loadWindowsRootCertificates().size());
            for (X509Certificate cert : CertificateStore.loadWindowsRootCertificates()) {
                trustedCertSource.put(
                        new CertificateToken(cert), createServiceInfo());
            }
            
            logger.info("Mid certs size: " + CertificateStore.loadMsStoreCaCertificates().size());
             // Intermediate CAs go into the adjunct source, not the trusted map, so they help
             // build chains but are not anchors themselves.
             for (X509Certificate cert : CertificateStore.loadMsStoreCaCertificates()) {
                adjunctCertSource.addCertificate(new CertificateToken(cert));
            }
             
             
            commonCertificateVerifier.setTrustedCertSources(MilerexUtils.createTrustedSource(trustedCertSource));
            commonCertificateVerifier.setAdjunctCertSources(adjunctCertSource);
            
            
        } else if (ReaderFactory.settings.getTrustMethodValidating() == 2) {
                /* This will use EuropeanLOTL CA certificates over HTTPS */
            LOTLSource lotlSource = new LOTLSource();
            TrustedListsCertificateSource trustedListsCertificateSource = new TrustedListsCertificateSource();
            TLValidationJob job = new TLValidationJob();
            // The file-cache loader wraps a plain HTTP loader and is given a zero cache expiration
            // time before the job uses it.
            FileCacheDataLoader onlineLoader = new FileCacheDataLoader(new CommonsDataLoader());
            onlineLoader.setCacheExpirationTime(0);
            job.setOnlineDataLoader(onlineLoader);

            lotlSource.setUrl("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");
            // Pivot support lets the job follow pivot lists when working out which certificates
            // may sign the list of trusted lists.
            lotlSource.setPivotSupport(true);

            // The certificates allowed to sign the list of trusted lists are read from a PKCS12
            // keystore on the classpath, loaded through CertificateStore's class loader.
            KeyStoreCertificateSource ksCertSource = new KeyStoreCertificateSource(CertificateStore.class.getClassLoader().getResourceAsStream("keystore.p12"), "PKCS12", "dss-password".toCharArray());
            // The official-journal predicate tells the job where the currently announced signing
            // certificates are published, so it can accept them.
            lotlSource.setSigningCertificatesAnnouncementPredicate(new OfficialJournalSchemeInformationURI("http://eur-lex.europa.eu/legal-content/EN/TXT/?uri=uriserv:OJ.C_.2016.233.01.0001.01.ENG"));
            lotlSource.setCertificateSource(ksCertSource);
           
            
            job.setListOfTrustedListSources(lotlSource);
            job.setTrustedListCertificateSource(trustedListsCertificateSource);
            // Downloads and validates the lists and fills trustedListsCertificateSource; it must
            // finish before that source is handed to the verifier below.
            job.onlineRefresh();

            // Configured certificate verifier, including list of EU trusted Certificate
            commonCertificateVerifier.setTrustedCertSources(trustedListsCertificateSource);
            
        } else {
            /* Trusted certificates from the local trust store. */
            List<X509Certificate> certificates = CertificateStore.loadTrustedCertificates();
            // Each locally trusted certificate becomes an anchor with the same synthetic service
            // properties as in mode 1.
            for (X509Certificate cert : certificates) {
                trustedCertSource.put(new CertificateToken(cert), createServiceInfo());
            }
            commonCertificateVerifier.setTrustedCertSources(MilerexUtils.createTrustedSource(trustedCertSource));
        }
        
        // Only created in the CRL branch below; the OCSP branch uses its own loader.
        CommonsDataLoader dataLoader = null;
        
        // When this returns null, neither loader gets a proxy and requests go out directly.
        ProxyConfig proxyConfig = MilerexUtils.loadProxyConfig();
        
        // Here, we configure the CRLSource.
        OnlineCRLSource onlineCRLSource = null;
        // A CRL setting of 0 leaves the source null, so no CRLs are fetched.
        if(ReaderFactory.settings.getCrlMethodValidating() != 0) {
            onlineCRLSource = new OnlineCRLSource();
            dataLoader = new CommonsDataLoader();
            if(proxyConfig != null)
                dataLoader.setProxyConfig(proxyConfig);
            onlineCRLSource.setDataLoader(dataLoader);
        }
        // Set even when null, which turns off CRL lookups for this verifier.
        commonCertificateVerifier.setCrlSource(onlineCRLSource);
        
        
        // Here, we configure the OCSPSource.
        OnlineOCSPSource onlineOCSPSource = null;
        // When OCSP checking is off, the null source passed below disables OCSP lookups.
        if(ReaderFactory.settings.isOcspCheckValidating()) {
            onlineOCSPSource = new OnlineOCSPSource();
            OCSPDataLoader ocspDataLoader = new OCSPDataLoader();
            if(proxyConfig != null)
                ocspDataLoader.setProxyConfig(proxyConfig);
            onlineOCSPSource.setDataLoader(ocspDataLoader);
        }
        commonCertificateVerifier.setOcspSource(onlineOCSPSource);
        
        // The validator type is chosen from the file's content. validateDocument runs with the
        // library's default validation policy, since none is supplied.
        this.validator = SignedDocumentValidator.fromDocument(new FileDocument(path));
        this.validator.setCertificateVerifier(commonCertificateVerifier);
        this.reports = this.validator.validateDocument();
    }
    
    
    @Override
    public final List getSignatures() {
        // The returned ids are the keys that every per-signature getter below expects.
        return this.reports.getSimpleReport().getSignatureIdList();
    }

    
    @Override
    public final String getSignatureFormat(final String signatureId) {
        return this.reports.getSimpleReport().getSignatureFormat(signatureId).toString();
    }

    
    @Override
    public final String getIndication(final String signatureId) {
        return this.reports.getSimpleReport().getIndication(signatureId).toString();
    }

    
    @Override
    public final String getSignedBy(final String signatureId) {
        return this.reports.getSimpleReport().getSignedBy(signatureId);
    }

    
    @Override
    public final Date getSigningTime(final String signatureId) {
        return this.reports.getSimpleReport().getSigningTime(signatureId);
    }

    
    @Override
    public final String getSignatureScope(final String signatureId) {
        StringBuilder result = new StringBuilder();
        XmlSignature sig = null;
        // Scans all tokens in the simple report, skipping timestamps and other non-signature
        // entries, and matches the id ignoring case.
        for (XmlToken tmp : this.reports.getSimpleReport().getJaxbModel().getSignatureOrTimestampOrEvidenceRecord()) {
            if (tmp instanceof XmlSignature && tmp.getId().equalsIgnoreCase(signatureId)) {
                sig = (XmlSignature) tmp;
                break;
            }
        }
        // An unknown id leaves sig null and yields an empty string.
        if (sig != null) {
            // Each scope is written as "value (scope). ", so a single scope with value A and scope
            // FULL becomes "A (FULL)." once trim drops the trailing space.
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
    public final String getPolicyName() {
        return this.reports.getSimpleReport().getJaxbModel().getValidationPolicy().getPolicyName();
    }

    
    @Override
    public final String getPolicyDescription() {
        return this.reports.getSimpleReport().getJaxbModel().getValidationPolicy().getPolicyDescription();
    }

    
    @Override
    public final String getWarnings(final String signatureId) {
        StringBuilder result = new StringBuilder();
        // Each message ends with a newline, and a signature with no warnings gives an empty
        // string.
        for (Message value : this.reports.getSimpleReport().getAdESValidationWarnings(signatureId)) {
            result.append(value.getValue() + "\n");
        }
        return result.toString();
    }

    
    @Override
    public final String getErrors(final String signatureId) {
        StringBuilder result = new StringBuilder();
        // Same format as getWarnings: one error message per line.
        for (Message value : this.reports.getSimpleReport().getAdESValidationErrors(signatureId)) {
            result.append(value.getValue() + "\n");
        }
        return result.toString();
    }

    
    @Override
    public final boolean isSignatureValid() {
        // A file with no signatures counts as invalid. With 3 signatures of which 2 are valid, 2
        // != 3 gives false; only when every signature is valid is the result true.
        return this.reports.getSimpleReport().getSignaturesCount() > 0
                && (this.reports.getSimpleReport().getValidSignaturesCount()
                    == this.reports.getSimpleReport().getSignaturesCount());
    }

    
    @Override
    public final int getValidSignaturesCount() {
        return this.reports.getSimpleReport().getValidSignaturesCount();
    }

    
    @Override
    public final int getSignaturesCount() {
        return this.reports.getSimpleReport().getSignaturesCount();
    }

    
    @Override
    public final X509Certificate getSignerCertificate(final String signatureId) {
        X509Certificate cert = null;
        // Matches ids ignoring case, as getSignatureScope does; returns null when no signature has
        // the given id.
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
        // Uses only the first signature, which must be a PAdES one: an empty list throws
        // IndexOutOfBoundsException and any other signature type throws ClassCastException.
        PAdESSignature sig = (PAdESSignature)sigs.get(0);
        PdfSignatureRevision info = sig.getPdfRevision();
        // The signed data of that signature's revision is cut to the byte range's first-part end,
        // so only the leading bytes are kept. Arrays.copyOf would pad with zeros if that end were
        // past the data's length.
        return Arrays.copyOf(DSSUtils.toByteArray(info.getSignedData()), info.getByteRange().getFirstPartEnd());
    }

    
    @Override
    public final Reports getValidationReports() {
        return this.reports;
    }

    
    @Override
    public final String getDocumentName() {
        return this.reports.getSimpleReport().getJaxbModel().getDocumentName();
    }
    
    
    /**
     * Builds a single trust-service entry given to every anchor in trust modes 1 and the local
     * fallback. It has a CA/QC service type, an under-supervision status and fixed descriptive
     * names, and is tied to a trusted-list info whose only set field is the territory.
     */
    private static List<TrustProperties> createServiceInfo()
    {
            String svcType = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";
            String status = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision";

            TrustServiceProvider serviceInfo = new TrustServiceProvider();

            TrustServiceStatusAndInformationExtensions.TrustServiceStatusAndInformationExtensionsBuilder service = new TrustServiceStatusAndInformationExtensions.TrustServiceStatusAndInformationExtensionsBuilder().setNames(Collections.singletonMap("en", Collections.singletonList("Example Qualified Validation Authority")));
            serviceInfo.setNames(Collections.singletonMap("en", Collections.singletonList("Example Provider Ltd")));
            serviceInfo.setTradeNames(Collections.singletonMap("en", Collections.singletonList("ExampleSign")));
            serviceInfo.setPostalAddresses(Collections.singletonMap("en", "9999"));
            serviceInfo.setTerritory("BG");
            serviceInfo.setElectronicAddresses(Collections.singletonMap("en", Collections.singletonList("www.provider.example")));

            // The service start date is set twenty years before now, so the entry already applies
            // to signing times anywhere in that span.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.YEAR, -20);

            MutableTimeDependentValues currentTimeDependentValues = new MutableTimeDependentValues();
            ArrayList qualifiers = new ArrayList();

            List<String> capabilities = new ArrayList<String>();
            capabilities.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures");
            capabilities.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSeals");
            capabilities.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForWebSiteAuthentication");

            // addOldest puts this as the only, and therefore earliest, state in the time-dependent
            // history. Its qualifier list is empty, and its three extension URIs mark the service
            // for e-signatures, e-seals and website authentication.
            currentTimeDependentValues.addOldest(service.setType(svcType).setStatus(status).setConditionsForQualifiers(qualifiers).setAdditionalServiceInfoUris(capabilities).setStartDate(cal.getTime()).build());
            
            return Collections.singletonList(new TrustProperties(new TLInfo(null, null, null, "BG"), serviceInfo, currentTimeDependentValues));
    }
    
}
