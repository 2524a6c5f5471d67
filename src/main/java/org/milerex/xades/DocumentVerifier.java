package org.milerex.xades;

import eu.europa.esig.dss.DSSDocument;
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
import eu.europa.esig.dss.validation.policy.rules.Indication;
import eu.europa.esig.dss.validation.reports.Reports;
import eu.europa.esig.dss.x509.CertificateToken;
import eu.europa.esig.dss.x509.CommonCertificateSource;
import eu.europa.esig.dss.x509.CommonTrustedCertificateSource;
import eu.europa.esig.dss.x509.KeyStoreCertificateSource;
import eu.europa.esig.dss.x509.crl.ListCRLSource;
import eu.europa.esig.dss.x509.ocsp.ListOCSPSource;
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
import org.milerex.progress.ProxySettings;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DocumentVerifier implements SignatureInfo {

    private static final Logger logger = Logger.getLogger(DocumentVerifier.class.getName());

    private SignedDocumentValidator validator;
    private Reports reports;

    @Override
    public final void setFilePath(final String filePath) {
        // Create cert verifier
        CommonCertificateVerifier commonCertificateVerifier = new CommonCertificateVerifier();

        // Create trusted and adjunct cert source
        CommonTrustedCertificateSource trustedCertSource = new CommonTrustedCertificateSource();
        CommonCertificateSource adjunctCertSource = new CommonCertificateSource();

        if (AppSettings.config.getTrustSourceType() == 1) {
            List<X509Certificate> sslCertificates = CertificateStore.loadWindowsRootCertificates();
            for (X509Certificate cert : sslCertificates) {
                trustedCertSource.addCertificate(new CertificateToken(cert), buildServiceInfo());
            }

            // add other ca certificates to adjunct cert. source
            List<X509Certificate> otherCertificates = CertificateStore.loadMsStoreCaCertificates();
            for (X509Certificate cert : otherCertificates) {
                adjunctCertSource.addCertificate(new CertificateToken(cert));
            }

            // add sources to certificate verifier
            commonCertificateVerifier.setTrustedCertSource(trustedCertSource);
            commonCertificateVerifier.setAdjunctCertSource(adjunctCertSource);

        } else if (AppSettings.config.getTrustSourceType() == 2) {

            // Trust the certificates from the EU trusted lists
            TSLRepository tslRepository = new TSLRepository();
            TrustedListsCertificateSource trustedListSource = new TrustedListsCertificateSource();
            tslRepository.setTrustedListsCertificateSource(trustedListSource);

            TSLValidationJob job = new TSLValidationJob();
            job.setDataLoader(new CommonsDataLoader());

            job.setCheckLOTLSignature(true);
            job.setCheckTSLSignatures(true);

            job.setLotlUrl("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");
            job.setLotlCode("EU");
            job.setLotlRootSchemeInfoUri("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl.html");
            KeyStoreCertificateSource ksCertSource = new KeyStoreCertificateSource(CertificateStore.class.getClassLoader().getResourceAsStream("keystore.p12"), "PKCS12", "KEYSTORE_PASSWORD");

            job.setOjUrl("http://eur-lex.europa.eu/legal-content/EN/TXT/?uri=uriserv:OJ.C_.2016.233.01.0001.01.ENG");
            job.setOjContentKeyStore(ksCertSource);

            job.setRepository(tslRepository);
            job.refresh();

            commonCertificateVerifier.setTrustedCertSource(trustedListSource);

        } else {

            List<X509Certificate> sslCertificates = CertificateStore.loadTrustedCertificates();

            for (X509Certificate cert : sslCertificates) {
                trustedCertSource.addCertificate(new CertificateToken(cert), buildServiceInfo());

            }


            // add sources to certificate verifier
            commonCertificateVerifier.setTrustedCertSource(trustedCertSource);
        }

        // Load proxy configuration (if any)
        ProxyConfig proxyConfig = ProxySettings.loadProxyConfig();

        // Set CRL source
        OnlineCRLSource onlineCRLSource = null;
        if (AppSettings.config.getCrlCheckMode() != 0) {
            onlineCRLSource = new OnlineCRLSource();
            CommonsDataLoader commonsDataLoader = new CommonsDataLoader();
            if (proxyConfig != null) {
                commonsDataLoader.setProxyConfig(proxyConfig);
            }
            onlineCRLSource.setDataLoader(commonsDataLoader);

        }
        commonCertificateVerifier.setCrlSource(onlineCRLSource);


        commonCertificateVerifier.setSignatureCRLSource(new ListCRLSource());


        // Set OCSP source
        OnlineOCSPSource ocspSource = null;
        if (AppSettings.config.isOcspCheckEnabled()) {
            ocspSource = new OnlineOCSPSource();
            OCSPDataLoader ocspDataLoader = new OCSPDataLoader();

            if (proxyConfig != null) {
                ocspDataLoader.setProxyConfig(proxyConfig);
            }
            ocspDataLoader.setContentType("application/ocsp-request");

            ocspSource.setDataLoader(ocspDataLoader);


        }
        commonCertificateVerifier.setOcspSource(ocspSource);


        commonCertificateVerifier.setSignatureOCSPSource(new ListOCSPSource());

        // Configure file to verify
        validator = SignedDocumentValidator.fromDocument(new FileDocument(filePath));

        // Handle detached contents
        if (isDetachedSignatureFile(filePath)) {
            List<DSSDocument> detachedContents = chooseDetachedContents();
            validator.setDetachedContents(detachedContents);
        }

        // Create verifier and validate document
        validator.setCertificateVerifier(commonCertificateVerifier);
        reports = validator.validateDocument();



    }

    @Override
    public final List getSignatures() {
        return reports.getSimpleReport().getSignatureIdList();
    }

    @Override
    public final String getSignatureFormat2(final String SignatureId) {
        return reports.getSimpleReport().getSignatureFormat(SignatureId);
    }

    @Override
    public final String getIssuerField(final String SignatureId) {
        Indication sigIndication = reports.getSimpleReport().getIndication(SignatureId);
        return sigIndication.toString();
    }

    @Override
    public final String getOidValue(final String SignatureId) {
        return reports.getSimpleReport().getSignedBy(SignatureId);
    }

    @Override
    public final Date getSigningTime2(final String SignatureId) {
        return reports.getSimpleReport().getSigningTime(SignatureId);
    }

    @Override
    public final String getAttributeValue(final String signatureId) {
        StringBuilder value = new StringBuilder();
        XmlSignature requestedSignature = null;

        List<XmlSignature> signatures = reports.getSimpleReport().getJaxbModel().getSignature();
        for (XmlSignature signature : signatures) {
            if (signature.getId().equalsIgnoreCase(signatureId)) {
                requestedSignature = signature;
                break;
            }
        }


        if (requestedSignature != null) {
            List<XmlSignatureScope> scopes = requestedSignature.getSignatureScope();
            for (XmlSignatureScope scope : scopes) {
                value.append(scope.getValue()).append(" (").append(scope.getScope()).append("). ");
            }
        }

        return value.toString().trim();
    }

    @Override
    public final String getFileName() {
        return reports.getSimpleReport().getJaxbModel().getPolicy().getPolicyName();
    }

    @Override
    public final String getPolicyDescription() {
        return reports.getSimpleReport().getJaxbModel().getPolicy().getPolicyDescription();
    }

    @Override
    public final String getPolicyValue(final String signatureId) {
        final StringBuilder message = new StringBuilder();
        for (String warning : reports.getSimpleReport().getWarnings(signatureId)) {
            message.append(warning + "\n");
        }
        return message.toString();
    }

    @Override
    public final String getSerialValue(final String signatureId) {
        final StringBuilder message = new StringBuilder();
        for (String error : reports.getSimpleReport().getErrors(signatureId)) {
            message.append(error + "\n");
        }
        return message.toString();
    }

    @Override
    public final boolean isSignatureValid() {

        return reports.getSimpleReport().getValidSignaturesCount()
                == reports.getSimpleReport().getSignaturesCount();

    }

    @Override
    public final int getSignatureCount() {
        return reports.getSimpleReport().getValidSignaturesCount();
    }

    @Override
    public final int getRevocationCount() {
        return reports.getSimpleReport().getSignaturesCount();
    }

    @Override
    public final X509Certificate getSignerCertificate(final String signatureId) {
        X509Certificate certificate = null;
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
        XAdESSignature signature = (XAdESSignature) signatures.get(0);
        List<Reference> references = signature.getReferences();
        Reference reference = references.get(0);
        Element element = reference.getElement();

        // Handle different content types (raw, xml)

        try {
            if ("".equalsIgnoreCase(element.getAttribute("URI"))) {
                // Non-detached signature
                Document doc = signature.getSignatureElement().getOwnerDocument();
                Element signatureNode = signature.getSignatureElement();
                Node rootNode = doc.getFirstChild();

                rootNode.removeChild(signatureNode);
                TransformerFactory transformerFactory = TransformerFactory.newInstance();

                Transformer transformer = transformerFactory.newTransformer();
                DOMSource source = new DOMSource(doc);
                StreamResult streamResult = new StreamResult(result);
                transformer.transform(source, streamResult);

                bytes = result.toByteArray();

            } else if (element.getAttribute("URI").startsWith("#")) {
                // Base64 content of the referenced element
                String id = element.getAttribute("URI").substring(1);

                Element contentElement = signature.getSignatureElement().getOwnerDocument().getElementById(id);

                Base64Encoder encoder = new Base64Encoder();
                encoder.decode(contentElement.getTextContent(), result);
                bytes = result.toByteArray();
            }


        } catch (TransformerException | DOMException | IOException e) {
            logger.error(e.getMessage(), e);
        }

        return bytes;
    }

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

    private static List chooseDetachedContents() {
        // Add available files
        List<DSSDocument> detachedContents = null;
        JFileChooser chooser;

        ResourceBundle messagesBundle = null;
        LocaleProvider localeProvider = new LocaleProvider();

        Reader reader = null;
        try {
            reader = AppSettings.openReader(System.getProperty("user.dir") + "/languages/" + "XadesMessages_" + localeProvider.getLocale().getLanguage() + ".properties");
            messagesBundle = new PropertyResourceBundle(reader);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }

        chooser = new JFileChooser(AppSettings.config.getLastDirectory());
        if (messagesBundle != null) {
            chooser.setDialogTitle(messagesBundle.getString("verifier_msg1"));
        }

        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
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

    private static ServiceInfo buildServiceInfo() {
        final String serviceType = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";
        final String status = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision";


        ServiceInfo info = new ServiceInfo();
        info.setServiceName("Acme Sign Qualified Validation Authority");
        info.setTspName("Acme Holding");
        info.setTspTradeName("Acme Sign"); // colloquial name of the TSP.
        info.setTspPostalAddress("0000");
        info.setTlCountryCode("BG");
        info.setTspElectronicAddress("www.acme-sign.example");

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -20);

        MutableTimeDependentValues values = new MutableTimeDependentValues();

        Map qualifiers = new HashMap<>();
        List<String> criteria = new ArrayList<>();
        criteria.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures");
        criteria.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSeals");
        criteria.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForWebSiteAuthentication");


        values.addOldest(new ServiceInfoStatus(serviceType, status, qualifiers, criteria, null, calendar.getTime(), null, null));

        info.setStatus(values);


        return info;
    }

    @Override
    public final Reports getValidationReports() {
        return reports;
    }

    @Override
    public final String getDocumentName() {
        return reports.getSimpleReport().getJaxbModel().getDocumentName();
    }
}
