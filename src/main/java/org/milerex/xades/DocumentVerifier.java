/*
 * Validates the signed file given to setFilePath with the DSS library and exposes the results
 * through SignatureInfo. setFilePath builds a certificate verifier from the XadesFiles options:
 * one of three trust sources, plus optional online CRL and OCSP sources through the shared proxy
 * settings. It then asks the user for content when the file looks like a detached signature, and
 * runs validation. The resulting validator and reports are kept in fields, and every getter reads
 * them, so setFilePath must run before any getter.
 */
package org.milerex.xades;

import eu.europa.esig.dss.model.DSSDocument;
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
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.tsl.function.OfficialJournalSchemeInformationURI;
import eu.europa.esig.dss.tsl.job.TLValidationJob;
import eu.europa.esig.dss.tsl.source.LOTLSource;
import eu.europa.esig.dss.model.timedependent.MutableTimeDependentValues;
import eu.europa.esig.dss.spi.signature.AdvancedSignature;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.validation.reports.Reports;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.x509.CommonCertificateSource;
import eu.europa.esig.dss.spi.x509.KeyStoreCertificateSource;
import eu.europa.esig.dss.xades.validation.XAdESSignature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.apache.xml.security.signature.Reference;
import org.bouncycastle.util.encoders.Base64Encoder;
import org.milerex.certificates.CertificateStore;
import org.milerex.certificates.SignatureInfo;
import org.milerex.locale.LocaleProvider;
import org.milerex.progress.MilerexUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Callers first list signature ids with getSignatures, then pass an id to the per-signature
 * getters; those getters match ids exactly, while getSignatureScope and getSignerCertificate
 * ignore case.
 */
public class DocumentVerifier implements SignatureInfo {

    private static final Logger logger = Logger.getLogger(DocumentVerifier.class.getName());

    /**
     * Kept after validation because getSignerCertificate and getContentBytes need the parsed
     * signatures, which the reports do not hold.
     */
    private SignedDocumentValidator validator;
    /**
     * Null until setFilePath finishes, and replaced on each call, so the getters always describe
     * the most recently validated file.
     */
    private Reports reports;

    @Override
    public final void setFilePath(final String filePath) {
        // Create cert verifier
        CommonCertificateVerifier commonCertificateVerifier = new CommonCertificateVerifier();
        // Revocation data is fetched even for chains that do not end in a trusted anchor, so CRL
        // and OCSP results also show up for untrusted signers.
        commonCertificateVerifier.setCheckRevocationForUntrustedChains(true);

        // Create trusted and adjunct cert source
        Map<CertificateToken, List<TrustProperties>> trustedCertSource = new HashMap<>();
        CommonCertificateSource adjunctCertSource = new CommonCertificateSource();

        // Trust method 1 uses the root store as anchors plus other CA certificates for chain
        // building, method 2 uses the EU trusted lists, and any other value uses
        // CertificateStore.loadTrustedCertificates alone.
        if (XadesFiles.options.getTrustMethodValidating() == 1) {
            List<X509Certificate> trustedCertificates = CertificateStore.loadWindowsRootCertificates();
            for (X509Certificate cert : trustedCertificates) {
                // Every root gets the same synthetic trust properties from buildServiceInfo, so
                // the validation policy sees it as a supervised qualified CA service.
                trustedCertSource.put(new CertificateToken(cert), buildServiceInfo());
            }

            // add other ca certificates to adjunct cert. source
            List<X509Certificate> otherCertificates = CertificateStore.loadMsStoreCaCertificates();
            for (X509Certificate cert : otherCertificates) {
                // Adjunct certificates only fill gaps when chains are built; they are not trust
                // anchors.
                adjunctCertSource.addCertificate(new CertificateToken(cert));
            }

            // add sources to certificate verifier
            commonCertificateVerifier.setTrustedCertSources(MilerexUtils.createTrustedSource(trustedCertSource));
            commonCertificateVerifier.setAdjunctCertSources(adjunctCertSource);

        } else if (XadesFiles.options.getTrustMethodValidating() == 2) {

            // Trust the certificates from the EU trusted lists
            LOTLSource lotlSource = new LOTLSource();
            TrustedListsCertificateSource trustedListSource = new TrustedListsCertificateSource();

            TLValidationJob job = new TLValidationJob();
            // With a cache expiration time of zero, any cached file counts as expired, so
            // onlineRefresh downloads the lists again each time setFilePath runs.
            FileCacheDataLoader onlineLoader = new FileCacheDataLoader(new CommonsDataLoader());
            onlineLoader.setCacheExpirationTime(0);
            job.setOnlineDataLoader(onlineLoader);

            lotlSource.setUrl("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");
            // Pivot support lets the job follow the pivot lists announced by the list of trusted
            // lists to find its current signing certificates.
            lotlSource.setPivotSupport(true);
            // The PKCS12 keystore is read from the classpath and holds the certificates accepted
            // as signers of the list of trusted lists.
            KeyStoreCertificateSource ksCertSource = new KeyStoreCertificateSource(CertificateStore.class.getClassLoader().getResourceAsStream("keystore.p12"), "PKCS12", "KEYSTORE_PASSWORD".toCharArray());

            // Only signing certificate announcements that point to this Official Journal URI are
            // accepted.
            lotlSource.setSigningCertificatesAnnouncementPredicate(new OfficialJournalSchemeInformationURI("http://eur-lex.europa.eu/legal-content/EN/TXT/?uri=uriserv:OJ.C_.2016.233.01.0001.01.ENG"));
            lotlSource.setCertificateSource(ksCertSource);

            job.setListOfTrustedListSources(lotlSource);
            job.setTrustedListCertificateSource(trustedListSource);
            // Downloads and validates the lists on the calling thread and fills trustedListSource;
            // it must finish before the source is handed to the verifier, or no trusted-list
            // anchors would be present.
            job.onlineRefresh();

            commonCertificateVerifier.setTrustedCertSources(trustedListSource);

        } else {

            List<X509Certificate> trustedCertificates = CertificateStore.loadTrustedCertificates();

            for (X509Certificate cert : trustedCertificates) {
                trustedCertSource.put(new CertificateToken(cert), buildServiceInfo());

            }


            // add sources to certificate verifier
            commonCertificateVerifier.setTrustedCertSources(MilerexUtils.createTrustedSource(trustedCertSource));
        }

        // Load proxy configuration (if any)
        ProxyConfig proxyConfig = MilerexUtils.loadProxyConfig();

        // Set CRL source
        OnlineCRLSource onlineCRLSource = null;
        // Any nonzero CRL option turns on online CRL fetching; with zero the source stays null and
        // is still set, which leaves the verifier without a CRL source.
        if (XadesFiles.options.getCrlMethodValidating() != 0) {
            onlineCRLSource = new OnlineCRLSource();
            CommonsDataLoader commonsDataLoader = new CommonsDataLoader();
            if (proxyConfig != null) {
                commonsDataLoader.setProxyConfig(proxyConfig);
            }
            onlineCRLSource.setDataLoader(commonsDataLoader);

        }
        commonCertificateVerifier.setCrlSource(onlineCRLSource);




        // Set OCSP source
        OnlineOCSPSource ocspSource = null;
        // Works like the CRL branch but with an OCSPDataLoader; the same proxy settings, if any,
        // apply to both.
        if (XadesFiles.options.isOcspCheckValidating()) {
            ocspSource = new OnlineOCSPSource();
            OCSPDataLoader ocspDataLoader = new OCSPDataLoader();

            if (proxyConfig != null) {
                ocspDataLoader.setProxyConfig(proxyConfig);
            }

            ocspSource.setDataLoader(ocspDataLoader);


        }
        commonCertificateVerifier.setOcspSource(ocspSource);



        // Configure file to verify
        validator = SignedDocumentValidator.fromDocument(new FileDocument(filePath));

        // Handle detached contents
        if (isDetachedSignatureFile(filePath)) {
            // If the user cancels the chooser, the list is empty and validation runs without the
            // signed content.
            List<DSSDocument> detachedContents = chooseDetachedContents();
            validator.setDetachedContents(detachedContents);
        }

        // Create verifier and validate document
        validator.setCertificateVerifier(commonCertificateVerifier);
        // Validation happens here, after the verifier is attached; the resulting reports feed all
        // the getters.
        reports = validator.validateDocument();



    }

    @Override
    public final List getSignatures() {
        // Returns the ids in the order of the simple report; these are the keys the per-signature
        // getters expect.
        return reports.getSimpleReport().getSignatureIdList();
    }

    @Override
    public final String getSignatureFormat(final String SignatureId) {
        return reports.getSimpleReport().getSignatureFormat(SignatureId).toString();
    }

    @Override
    public final String getIndication(final String SignatureId) {
        Indication sigIndication = reports.getSimpleReport().getIndication(SignatureId);
        return sigIndication.toString();
    }

    @Override
    public final String getSignedBy(final String SignatureId) {
        return reports.getSimpleReport().getSignedBy(SignatureId);
    }

    @Override
    public final Date getSigningTime(final String SignatureId) {
        return reports.getSimpleReport().getSigningTime(SignatureId);
    }

    @Override
    public final String getSignatureScope(final String signatureId) {
        StringBuilder value = new StringBuilder();
        XmlSignature requestedSignature = null;

        // This list mixes signatures, timestamps and evidence records; the first token whose id
        // matches ignoring case is used and cast to XmlSignature.
        List<XmlToken> signatures = reports.getSimpleReport().getJaxbModel().getSignatureOrTimestampOrEvidenceRecord();
        for (XmlToken signature : signatures) {
            if (signature.getId().equalsIgnoreCase(signatureId)) {
                requestedSignature = (XmlSignature) signature;
                break;
            }
        }


        if (requestedSignature != null) {
            List<XmlSignatureScope> scopes = requestedSignature.getSignatureScope();
            for (XmlSignatureScope scope : scopes) {
                // Each scope adds "value (scope). ", e.g. scopes doc.xml/FULL and img.png/PARTIAL
                // give "doc.xml (FULL). img.png (PARTIAL)." once trimmed; an unknown id gives an
                // empty string.
                value.append(scope.getValue()).append(" (").append(scope.getScope()).append("). ");
            }
        }

        return value.toString().trim();
    }

    @Override
    public final String getPolicyName() {
        // The policy is the one in force for the whole run, not for a single signature.
        return reports.getSimpleReport().getJaxbModel().getValidationPolicy().getPolicyName();
    }

    @Override
    public final String getPolicyDescription() {
        return reports.getSimpleReport().getJaxbModel().getValidationPolicy().getPolicyDescription();
    }

    @Override
    public final String getWarnings(final String signatureId) {
        final StringBuilder message = new StringBuilder();
        // Each message ends with a newline, so two warnings give "w1\nw2\n" and none give an empty
        // string; getErrors builds its text the same way.
        for (Message warning : reports.getSimpleReport().getAdESValidationWarnings(signatureId)) {
            message.append(warning.getValue() + "\n");
        }
        return message.toString();
    }

    @Override
    public final String getErrors(final String signatureId) {
        final StringBuilder message = new StringBuilder();
        for (Message error : reports.getSimpleReport().getAdESValidationErrors(signatureId)) {
            message.append(error.getValue() + "\n");
        }
        return message.toString();
    }

    @Override
    public final boolean isSignatureValid() {

        // True only if at least one signature exists and all are valid: 3 of 3 gives true, 2 of 3
        // gives false, and a file with no signatures gives false.
        return reports.getSimpleReport().getSignaturesCount() > 0
                && reports.getSimpleReport().getValidSignaturesCount()
                == reports.getSimpleReport().getSignaturesCount();

    }

    @Override
    public final int getValidSignaturesCount() {
        return reports.getSimpleReport().getValidSignaturesCount();
    }

    @Override
    public final int getSignaturesCount() {
        return reports.getSimpleReport().getSignaturesCount();
    }

    @Override
    public final X509Certificate getSignerCertificate(final String signatureId) {
        X509Certificate certificate = null;
        // Searches the validator's parsed signatures rather than the reports, since only they
        // carry the certificate object; returns null when no id matches.
        for (AdvancedSignature signature : validator.getSignatures()) {
            if (signature.getId().equalsIgnoreCase(signatureId)) {
                certificate = signature.getSigningCertificateToken().getCertificate();
                break;
            }

        }

        return certificate;
    }

    @Override
    public final byte[] getContentBytes() {
        byte[] bytes = null;
        ByteArrayOutputStream result = new ByteArrayOutputStream();

        // Get signed content
        List<AdvancedSignature> signatures = validator.getSignatures();
        // Only the first signature and its first reference are used, and the signature is cast to
        // XAdESSignature.
        XAdESSignature signature = (XAdESSignature) signatures.get(0);
        List<Reference> references = signature.getReferences();
        Reference reference = references.get(0);
        Element element = reference.getElement();

        // Handle different content types (raw, xml)

        try {
            // An empty URI refers to the whole enclosing document, so the signed content is that
            // document with the Signature element removed.
            if ("".equalsIgnoreCase(element.getAttribute("URI"))) {
                // Non-detached signature
                Document doc = signature.getSignatureElement().getOwnerDocument();
                Element signatureNode = signature.getSignatureElement();
                Node rootNode = doc.getFirstChild();

                // This removes the node from the DOM held by the signature object itself, not from
                // a copy.
                rootNode.removeChild(signatureNode);
                TransformerFactory transformerFactory = TransformerFactory.newInstance();

                Transformer transformer = transformerFactory.newTransformer();
                DOMSource source = new DOMSource(doc);
                StreamResult streamResult = new StreamResult(result);
                // A transformer with no stylesheet copies the DOM as it is, so the bytes are the
                // serialized document without the signature.
                transformer.transform(source, streamResult);

                bytes = result.toByteArray();

            } else if (element.getAttribute("URI").startsWith("#")) {
                // Base64 content of the referenced element
                String id = element.getAttribute("URI").substring(1);

                // getElementById finds only elements whose attribute the parser registered as an
                // ID.
                Element contentElement = signature.getSignatureElement().getOwnerDocument().getElementById(id);

                Base64Encoder encoder = new Base64Encoder();
                encoder.decode(contentElement.getTextContent(), result);
                bytes = result.toByteArray();
            }


        } catch (TransformerException | DOMException | IOException e) {
            logger.error(e.getMessage(), e);
        }

        // Null when the first reference's URI is neither empty nor starts with "#", or when one of
        // the caught exceptions occurred.
        return bytes;
    }

    /**
     * Flags a file whose root is named ds:Signature (case ignored) and that holds exactly one
     * ds:Object; any parse failure is logged and gives false.
     */
    private static boolean isDetachedSignatureFile(String inputDoc) {
        boolean output = false;
        // Parse document
        Document doc;
        try {
            DocumentBuilderFactory dbf =
                    DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(inputDoc);
            String rootElementName = doc.getDocumentElement().getNodeName();
            // getElementsByTagName matches the literal qualified name, so an Object element with
            // another prefix is not counted.
            int objectsCount = doc.getElementsByTagName("ds:Object").getLength();

            if ("ds:Signature".equalsIgnoreCase(rootElementName)
                    && objectsCount == 1) {
                // This is a detached signature file
                output = true;
            }


        } catch (SAXException | IOException | ParserConfigurationException e) {
            logger.error(e.getMessage(), e);
        }
        return output;
    }

    /**
     * Shows a modal Swing dialog on the calling thread and returns either a single FileDocument or
     * an empty list.
     */
    private static List chooseDetachedContents() {
        // Add available files
        List<DSSDocument> detachedContents = null;
        JFileChooser chooser;

        ResourceBundle messagesBundle = null;
        LocaleProvider localeProvider = new LocaleProvider();

        Reader reader = null;
        try {
            // The path comes from the working directory and the locale language, e.g. language
            // "en" gives user.dir/languages/XadesMessages_en.properties; if reading fails, the
            // bundle stays null.
            reader = XadesFiles.openReader(System.getProperty("user.dir") + "/languages/" + "XadesMessages_" + localeProvider.getLocale().getLanguage() + ".properties");
            messagesBundle = new PropertyResourceBundle(reader);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        } finally {
            // The reader is closed whether or not the bundle loaded; a close failure is only
            // logged.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }

        // Without a bundle the chooser keeps its default title but still opens in the configured
        // working directory.
        chooser = new JFileChooser(XadesFiles.options.getWorkingDir());
        if (messagesBundle != null) {
            chooser.setDialogTitle(messagesBundle.getString("verifier_msg1"));
        }

        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // A null parent means the dialog is not tied to any application window.
        int option = chooser.showOpenDialog(null);

        if (option == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            detachedContents = new ArrayList<>();
            detachedContents.add(new FileDocument(file));
        } else {
            detachedContents = Collections.emptyList();
        }

        return detachedContents;
    }

    /**
     * Builds one synthetic trust entry describing a qualified CA service under supervision in
     * territory BG, so locally loaded roots look like trusted-list services to DSS. A new list is
     * built on each call.
     */
    private static List<TrustProperties> buildServiceInfo() {
        final String serviceType = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";
        final String status = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision";


        TrustServiceProvider info = new TrustServiceProvider();
        TrustServiceStatusAndInformationExtensions.TrustServiceStatusAndInformationExtensionsBuilder service = new TrustServiceStatusAndInformationExtensions.TrustServiceStatusAndInformationExtensionsBuilder().setNames(Collections.singletonMap("en", Collections.singletonList("Acme Sign Qualified Validation Authority")));
        info.setNames(Collections.singletonMap("en", Collections.singletonList("Acme Holding")));
        info.setTradeNames(Collections.singletonMap("en", Collections.singletonList("Acme Sign"))); // colloquial name of the TSP.
        info.setPostalAddresses(Collections.singletonMap("en", "0000"));
        info.setTerritory("BG");
        info.setElectronicAddresses(Collections.singletonMap("en", Collections.singletonList("www.acme-sign.example")));

        Calendar calendar = Calendar.getInstance();
        // The expired-certificates revocation info date is set 20 years before the current time.
        calendar.add(Calendar.YEAR, -20);

        MutableTimeDependentValues values = new MutableTimeDependentValues();

        List qualifiers = new ArrayList<>();
        List<String> criteria = new ArrayList<>();
        // These additional-service URIs cover signatures, seals and website authentication, so the
        // service is qualified for all three uses.
        criteria.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures");
        criteria.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSeals");
        criteria.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForWebSiteAuthentication");


        // addOldest records this single service state as the only time-dependent value in the
        // history.
        values.addOldest(service.setType(serviceType).setStatus(status).setConditionsForQualifiers(qualifiers).setAdditionalServiceInfoUris(criteria).setExpiredCertsRevocationInfo(calendar.getTime()).build());


        // The TLInfo carries only the territory; its other three fields are null.
        return Collections.singletonList(new TrustProperties(new TLInfo(null, null, null, "BG"), info, values));
    }

    @Override
    public final Reports getValidationReports() {
        // Returns null until setFilePath has run.
        return reports;
    }

    @Override
    public final String getDocumentName() {
        // Reads the document name that DSS records in the simple report for the validated file.
        return reports.getSimpleReport().getJaxbModel().getDocumentName();
    }
}
