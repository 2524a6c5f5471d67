package org.milerex.pkcs7;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.FileDocument;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignaturePackaging;
import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.ToBeSigned;
import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESService;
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
import eu.europa.esig.dss.x509.CertificatePool;
import eu.europa.esig.dss.x509.CertificateToken;
import eu.europa.esig.dss.x509.CommonCertificateSource;
import eu.europa.esig.dss.x509.CommonTrustedCertificateSource;
import eu.europa.esig.dss.x509.KeyStoreCertificateSource;
import eu.europa.esig.dss.x509.crl.ListCRLSource;
import eu.europa.esig.dss.x509.ocsp.ListOCSPSource;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import org.apache.log4j.Logger;

import org.milerex.asic.PinPromptCallback;
import org.milerex.certificates.CertificateStore;
import org.milerex.locale.LocaleProvider;
import org.milerex.progress.MilerexUtils;

/**
 * Signs and extends CAdES signatures with the DSS library.
 */
public class CadesSigner {

    private static final Logger LOG = Logger.getLogger(CadesSigner.class.getName());

    private CertificateVerifier verifier;
    private List certificateChain = new ArrayList();
    private PropertyResourceBundle messages;
    private OnlineTSPSource tspSource;

    public CadesSigner(){
        final LocaleProvider locale = new LocaleProvider();
        Reader reader = null;
        try{
            reader = FileUtil.openReader(System.getProperty("user.dir") + "/languages/PKCS7Messages_" + locale.getLocale().getLanguage() + ".properties");
            messages = new PropertyResourceBundle(reader);

        }catch (IOException e){
            LOG.error(e.getMessage(), e);
        }finally{

            try{
                if(reader != null){
                    reader.close();
                }
            }catch (IOException e){
                LOG.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Sets up the certificate verifier and collects the chain of the given signing certificate.
     */
    public boolean validateCertificate(X509Certificate clientCertificate){
        LOG.info("Start CAdES certificate validating");
        /*
        *  Certificate store
        */
        verifier = new CommonCertificateVerifier();
        CommonTrustedCertificateSource trustedCertSource = new CommonTrustedCertificateSource();
        CommonCertificateSource adjunctCertSource = new CommonCertificateSource();
        CertificateToken certificateToken = null;
        if(FileUtil.config.getTrustStoreMode() == 1) {
            List windowsCerts = CertificateStore.loadWindowsRootCertificates();
            Iterator it = windowsCerts.iterator();
            while(it.hasNext()) {
                trustedCertSource.addCertificate(new CertificateToken((X509Certificate) it.next()),createServiceInfo());
            }
            List msCerts = CertificateStore.loadMsStoreCaCertificates();
            Iterator it2 = msCerts.iterator();
            while(it2.hasNext()) {
                adjunctCertSource.addCertificate(new CertificateToken((X509Certificate) it2.next()));
            }
            certificateToken = adjunctCertSource.addCertificate(new CertificateToken(clientCertificate));
            verifier.setTrustedCertSource(trustedCertSource);
            verifier.setAdjunctCertSource(adjunctCertSource);
        }else if(FileUtil.config.getTrustStoreMode()  == 2){
            final TSLRepository tslRepository = new TSLRepository();
            final TrustedListsCertificateSource certificateSource = new TrustedListsCertificateSource();
            tslRepository.setTrustedListsCertificateSource(certificateSource);

            final TSLValidationJob tslValidationJob = new TSLValidationJob();
            tslValidationJob.setDataLoader(new CommonsDataLoader());

            tslValidationJob.setCheckLOTLSignature(true);
            tslValidationJob.setCheckTSLSignatures(true);

            tslValidationJob.setLotlUrl("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");
            tslValidationJob.setLotlCode("EU");
            tslValidationJob.setLotlRootSchemeInfoUri("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl.html");

            tslValidationJob.setOjUrl("http://eur-lex.europa.eu/legal-content/EN/TXT/?uri=uriserv:OJ.C_.2016.233.01.0001.01.ENG");
            tslValidationJob.setOjContentKeyStore(new KeyStoreCertificateSource(
                    CertificateStore.class.getClassLoader().getResourceAsStream("keystore.p12"),
                    "PKCS12",
                    "<keystore-password>"));

            tslValidationJob.setRepository(tslRepository);
            tslValidationJob.refresh();
            certificateToken = adjunctCertSource.addCertificate(new CertificateToken(clientCertificate));

            verifier.setAdjunctCertSource(adjunctCertSource);
            verifier.setTrustedCertSource(certificateSource);
        }else{
            FileUtil.config.prepareTrustStore();
            List trustedCerts = CertificateStore.loadTrustedCertificates();
            Iterator it = trustedCerts.iterator();
            while(it.hasNext()) {
                trustedCertSource.addCertificate(new CertificateToken((X509Certificate) it.next()));
            }
            certificateToken = adjunctCertSource.addCertificate(new CertificateToken(clientCertificate));
            verifier.setTrustedCertSource(trustedCertSource);
        }
        ProxyConfig proxyConfig = MilerexUtils.loadProxyConfig();
        /*
        *  CRL
        */
        OnlineCRLSource crlSource = new OnlineCRLSource();
        CommonsDataLoader cdl = new CommonsDataLoader();
        if(proxyConfig != null){
            cdl.setProxyConfig(proxyConfig);
        }
        crlSource.setDataLoader(cdl);
        verifier.setCrlSource(crlSource);
        verifier.setSignatureCRLSource(new ListCRLSource());
        /*
        *  OCSP
        */
        OnlineOCSPSource ocspSource = new OnlineOCSPSource();
        OCSPDataLoader ocspDataLoader = new OCSPDataLoader();
        if(proxyConfig != null){
            ocspDataLoader.setProxyConfig(proxyConfig);
        }
        ocspDataLoader.setContentType("application/ocsp-request");
        ocspSource.setDataLoader(ocspDataLoader);
        verifier.setOcspSource(ocspSource);
        verifier.setSignatureOCSPSource(new ListOCSPSource());
        /*
        *  TSP
        */
        try{
            if(FileUtil.config.isTimestampEnabled()) {
                tspSource = new OnlineTSPSource(FileUtil.config.getTimestampUrl());
                CommonsDataLoader tspDataLoader = new CommonsDataLoader("application/timestamp-query");
                if(FileUtil.config.isTimestampAuthEnabled()){
                    tspDataLoader.addAuthentication(new URL(FileUtil.config.getTimestampUrl()).getHost(), -1, null, FileUtil.config.getTimestampUser(), FileUtil.config.getTimestampPassword());
                }
                tspSource.setDataLoader(tspDataLoader);
            }
        }catch(MalformedURLException e){
            LOG.error("Timestamp URL error.", e);
            return false;
        }
        /*
        * Certificate validation
        */
        SignatureValidationContext svc = new SignatureValidationContext();
        svc.initialize(verifier);
        svc.addCertificateTokenForVerification(certificateToken);
        svc.validate();
        CertificateToken issuerToken = certificateToken;
        certificateChain.add(certificateToken);
        while ((issuerToken = issuerToken.getIssuerToken()) != null) {
            certificateChain.add(issuerToken);
            if(issuerToken.isSelfSigned()) {
                break;
            }
        }
        LOG.info("Is certificate revoked? " + certificateToken.isRevoked());
        LOG.info("Is signature valid? " + certificateToken.isSignatureValid());
        LOG.info("Is certificate valid in time period? " + certificateToken.isValidOn(Calendar.getInstance().getTime()));
        Boolean revoked = certificateToken.isRevoked();
        if(revoked != null && revoked.booleanValue()){
            LOG.error("Signing certificate is revoked.");
            return false;
        }
        if(!certificateToken.isSignatureValid()){
            LOG.error("Signing certificate signature is not valid.");
            return false;
        }
        if(!certificateToken.isValidOn(Calendar.getInstance().getTime())){
            LOG.error("Signing certificate is not valid in time period.");
            return false;
        }
        LOG.info("Signing certificate check is OK.");
        return true;
    }

    /**
     * Sets up the certificate verifier and validates the pool of configured certificates.
     */
    public boolean validateContext(){
        LOG.info("Start CAdES certificate validating");
        /*
        *  Certificate store
        */
        verifier = new CommonCertificateVerifier();
        CommonTrustedCertificateSource trustedCertSource = new CommonTrustedCertificateSource();
        CommonCertificateSource adjunctCertSource = new CommonCertificateSource();
        if(FileUtil.config.getTrustStoreMode()  == 1) {
            List windowsCerts = CertificateStore.loadWindowsRootCertificates();
            Iterator it = windowsCerts.iterator();
            while(it.hasNext()) {
                trustedCertSource.addCertificate(new CertificateToken((X509Certificate) it.next()),createServiceInfo());
            }
            List msCerts = CertificateStore.loadMsStoreCaCertificates();
            Iterator it2 = msCerts.iterator();
            while(it2.hasNext()) {
                adjunctCertSource.addCertificate(new CertificateToken((X509Certificate) it2.next()));
            }
            verifier.setTrustedCertSource(trustedCertSource);
            verifier.setAdjunctCertSource(adjunctCertSource);
        }else if(FileUtil.config.getTrustStoreMode()  == 2){
            final TSLRepository tslRepository = new TSLRepository();
            final TrustedListsCertificateSource certificateSource = new TrustedListsCertificateSource();
            tslRepository.setTrustedListsCertificateSource(certificateSource);

            final TSLValidationJob tslValidationJob = new TSLValidationJob();
            tslValidationJob.setDataLoader(new CommonsDataLoader());

            tslValidationJob.setCheckLOTLSignature(true);
            tslValidationJob.setCheckTSLSignatures(true);

            tslValidationJob.setLotlUrl("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");
            tslValidationJob.setLotlCode("EU");
            tslValidationJob.setLotlRootSchemeInfoUri("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl.html");

            tslValidationJob.setOjUrl("http://eur-lex.europa.eu/legal-content/EN/TXT/?uri=uriserv:OJ.C_.2016.233.01.0001.01.ENG");
            tslValidationJob.setOjContentKeyStore(new KeyStoreCertificateSource(
                    CertificateStore.class.getClassLoader().getResourceAsStream("keystore.p12"),
                    "PKCS12",
                    "<keystore-password>"));

            tslValidationJob.setRepository(tslRepository);
            tslValidationJob.refresh();

            verifier.setAdjunctCertSource(adjunctCertSource);
            verifier.setTrustedCertSource(certificateSource);
        }else{
            FileUtil.config.prepareTrustStore();
            List trustedCerts = CertificateStore.loadTrustedCertificates();
            Iterator it = trustedCerts.iterator();
            while(it.hasNext()) {
                trustedCertSource.addCertificate(new CertificateToken((X509Certificate) it.next()), createServiceInfo());
            }
            verifier.setTrustedCertSource(trustedCertSource);
        }
        ProxyConfig proxyConfig = MilerexUtils.loadProxyConfig();
        /*
        *  CRL
        */
        OnlineCRLSource crlSource = new OnlineCRLSource();
        CommonsDataLoader cdl = new CommonsDataLoader();
        if(proxyConfig != null){
            cdl.setProxyConfig(proxyConfig);
        }
        crlSource.setDataLoader(cdl);
        verifier.setCrlSource(crlSource);
        verifier.setSignatureCRLSource(new ListCRLSource());
        /*
        *  OCSP
        */
        OnlineOCSPSource ocspSource = new OnlineOCSPSource();
        OCSPDataLoader ocspDataLoader = new OCSPDataLoader();
        if(proxyConfig != null){
            ocspDataLoader.setProxyConfig(proxyConfig);
        }
        ocspDataLoader.setContentType("application/ocsp-request");
        ocspSource.setDataLoader(ocspDataLoader);
        verifier.setOcspSource(ocspSource);
        verifier.setSignatureOCSPSource(new ListOCSPSource());
        /*
        *  TSP
        */
        try{
            if(FileUtil.config.isTimestampEnabled()) {
                tspSource = new OnlineTSPSource(FileUtil.config.getTimestampUrl());
                CommonsDataLoader tspDataLoader = new CommonsDataLoader("application/timestamp-query");
                if(FileUtil.config.isTimestampAuthEnabled()){
                    tspDataLoader.addAuthentication(new URL(FileUtil.config.getTimestampUrl()).getHost(), -1, null, FileUtil.config.getTimestampUser(), FileUtil.config.getTimestampPassword());
                }
                tspSource.setDataLoader(tspDataLoader);
            }
        }catch(MalformedURLException e){
            LOG.error("Timestamp URL error. " + e.getMessage(), e);
            return false;
        }
        CertificatePool validationPool = verifier.createValidationPool();
        SignatureValidationContext svc = new SignatureValidationContext(validationPool);
        svc.initialize(verifier);
        svc.validate();
        return true;
    }

    /**
     * Signs the file through the PKCS#11 token and writes the signature, optionally zipped.
     */
    public void signFile(File fileToSign, File signedFile, boolean zipOutput, boolean enveloping, String signatureLevel,
                         String digestAlgorithm, int timeout, String libPath, KeyStore.PrivateKeyEntry clientEntry){
        LOG.info("START CADES SIGNING");
        try{
            final KSPrivateKeyEntry key = new KSPrivateKeyEntry("", clientEntry);
            Pkcs11SignatureToken signatureTokenConnection = new Pkcs11SignatureToken(libPath, new PinPromptCallback(), timeout);
            CAdESSignatureParameters parameters = new CAdESSignatureParameters();
            parameters.setSignatureLevel(toSignatureLevel(signatureLevel));
            parameters.setSignaturePackaging(enveloping ? SignaturePackaging.ENVELOPING: SignaturePackaging.DETACHED);
            parameters.setDigestAlgorithm(DigestAlgorithm.forName(digestAlgorithm));
            parameters.setSigningCertificate((CertificateToken) certificateChain.iterator().next());
            parameters.setCertificateChain(certificateChain);
            if(fileToSign.getName().endsWith("p7s") && !enveloping){
                JFileChooser fc = new JFileChooser(fileToSign.getParentFile());
                fc.setDialogTitle(messages.getString("msg00"));
                fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                JFrame frame = new JFrame();
                int returnVal = fc.showOpenDialog(frame);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    FileDocument detachedDocument = new FileDocument(fc.getSelectedFile());
                    List<DSSDocument> documents = new ArrayList<DSSDocument>();
                    documents.add(detachedDocument);
                    parameters.setDetachedContents(documents);
                }
            }
            FileDocument document = new FileDocument(fileToSign.getAbsolutePath());
            CAdESService service = new CAdESService(verifier);
            service.setTspSource(tspSource);
            ToBeSigned dataToSign = service.getDataToSign(document, parameters);
            SignatureValue signatureValue = signatureTokenConnection.sign(dataToSign, DigestAlgorithm.forName(digestAlgorithm), key);
            DSSDocument signedDocument = service.signDocument(document, parameters, signatureValue);
            if(zipOutput){
                try{
                    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(signedFile.getAbsolutePath()));
                    if(fileToSign.getName().endsWith("p7s") || fileToSign.getName().endsWith("p7m")){
                        ZipEntry ze = new ZipEntry(fileToSign.getName());
                        out.putNextEntry(ze);
                    }else{
                        ZipEntry ze = new ZipEntry(fileToSign.getName() + (enveloping ? ".p7m" : ".p7s"));
                        out.putNextEntry(ze);
                    }
                    InputStream signedDocumentStream = signedDocument.openStream();
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = signedDocumentStream.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    signedDocumentStream.close();
                    out.closeEntry();
                    out.close();
                }catch(IOException e){
                    LOG.error(e.getMessage(), e);
                }
            }else{
                Runtime runtime = Runtime.getRuntime();
                System.out.println("##### Heap utilization statistics [MB] #####");
                System.out.println("Used Memory:" + (runtime.totalMemory() - runtime.freeMemory()) / (1024*1024));
                System.out.println("Free Memory:" + runtime.freeMemory() / (1024*1024));
                System.out.println("Total Memory:" + runtime.totalMemory() / (1024*1024));
                System.out.println("Max Memory:" + runtime.maxMemory() / (1024*1024));
                signedDocument.save(signedFile.getAbsolutePath());
            }
        } catch(Exception e){
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Extends an existing signature to the given level and writes it, optionally zipped.
     */
    public void extendFile(File fileToExtend, File extendedFile, boolean zipOutput, String signatureLevel){
        LOG.info("START CADES SIGNING");
        try{
            CAdESSignatureParameters parameters = new CAdESSignatureParameters();
            parameters.setSignatureLevel(toSignatureLevel(signatureLevel));
            if(fileToExtend.getName().endsWith("p7s")){
                JFileChooser fc = new JFileChooser(fileToExtend.getParentFile());
                fc.setDialogTitle(messages.getString("msg00"));
                fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                JFrame frame = new JFrame();
                int returnVal = fc.showOpenDialog(frame);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    FileDocument detachedDocument = new FileDocument(fc.getSelectedFile());
                    List<DSSDocument> documents = new ArrayList<DSSDocument>();
                    documents.add(detachedDocument);
                    parameters.setDetachedContents(documents);
                }
            }
            CAdESService service = new CAdESService(verifier);
            service.setTspSource(tspSource);
            DSSDocument document = new FileDocument(fileToExtend.getAbsolutePath());
            DSSDocument signedDocument = service.extendDocument(document, parameters);
            if(zipOutput){
                try{
                    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(extendedFile.getAbsolutePath()));
                    ZipEntry ze = new ZipEntry(fileToExtend.getName());
                    out.putNextEntry(ze);
                    InputStream signedDocumentStream = signedDocument.openStream();
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = signedDocumentStream.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    signedDocumentStream.close();
                    out.closeEntry();
                    out.close();
                }catch(IOException e){
                    LOG.error(e.getMessage(), e);
                }
            }else{
                signedDocument.save(extendedFile.getAbsolutePath());
            }
        } catch(Exception e){
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Maps the configured level name to a CAdES level; BASELINE_B is the default.
     */
    private static SignatureLevel toSignatureLevel(String signatureLevel){
        SignatureLevel level = SignatureLevel.CAdES_BASELINE_B;
        if(signatureLevel.equalsIgnoreCase("BASELINE_T")){
            level = SignatureLevel.CAdES_BASELINE_T;
        }else if(signatureLevel.equalsIgnoreCase("BASELINE_LT")){
            level = SignatureLevel.CAdES_BASELINE_LT;
        }else if(signatureLevel.equalsIgnoreCase("BASELINE_LTA")){
            level = SignatureLevel.CAdES_BASELINE_LTA;
        }
        return level;
    }

    /**
     * Service information attached to the trusted certificates of the local store.
     */
    private static ServiceInfo createServiceInfo(){
        String serviceName = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";
        String status = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision";
        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.setServiceName("B-Trust Qualified Validation Authority");
        serviceInfo.setTspName("BORICA AD");
        serviceInfo.setTspTradeName("B-Trust");
        serviceInfo.setTspPostalAddress("1612");
        serviceInfo.setTlCountryCode("BG");
        serviceInfo.setTspElectronicAddress("www.b-trust.org");
        Calendar mydate = Calendar.getInstance();
        mydate.add(Calendar.YEAR, -20);
        MutableTimeDependentValues timeDependentValues = new MutableTimeDependentValues();
        Map additionalInfo = new HashMap();
        List<String> extensions = new ArrayList<String>();
        extensions.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures");
        extensions.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSeals");
        extensions.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForWebSiteAuthentication");
        ServiceInfoStatus s = new ServiceInfoStatus(serviceName, status, additionalInfo, extensions, null, null, mydate.getTime(), null);
        timeDependentValues.addOldest(s);
        serviceInfo.setStatus(timeDependentValues);
        return serviceInfo;
    }
}
