/*
 * Checks a signing certificate, or sets up a certificate pool, against one of three configured
 * trust setups, then creates or extends CAdES signatures through DSS. A validate method must run
 * first. validateCertificate or validateContext builds the shared certificate verifier (trust
 * sources, online CRL and OCSP with an optional proxy) and, when enabled, the timestamp source.
 * validateCertificate also fills the certificate chain. signFile then reads that chain, signs
 * through a PKCS#11 token and writes the result as a plain file or a single-entry zip, while
 * extendFile raises an existing signature to a higher level. Both writers log failures and delete
 * the output file instead of throwing.
 */
package org.milerex.pkcs7;

import eu.europa.esig.dss.alert.LogOnStatusAlert;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESService;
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
import eu.europa.esig.dss.model.tsl.TrustServiceStatusAndInformationExtensions.TrustServiceStatusAndInformationExtensionsBuilder;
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
import eu.europa.esig.dss.spi.x509.CommonTrustedCertificateSource;
import eu.europa.esig.dss.spi.x509.KeyStoreCertificateSource;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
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

    /**
     * Built anew by each validate method and handed to every CAdESService that signFile and
     * extendFile create, so those methods rely on an earlier validation call.
     */
    private CertificateVerifier verifier;
    /**
     * Filled by validateCertificate from the signing certificate up through its issuers. signFile
     * takes the first element as the signing certificate. With an empty list, next() throws and
     * the signing attempt ends in the catch that deletes the output.
     */
    private List certificateChain = new ArrayList();
    /**
     * Fallback texts, kept when the localized properties file cannot be read in the constructor.
     */
    private ResourceBundle messages = FileUtil.KEYS;
    /**
     * Stays unset unless timestamping is enabled in the configuration when a validate method runs;
     * the instance created then serves all later sign and extend calls.
     */
    private OnlineTSPSource tspSource;

    public CadesSigner(){
        final LocaleProvider locale = new LocaleProvider();
        Reader reader = null;
        try{
            // The path is built from the working directory and the locale's language code, e.g.
            // language "bg" gives <user.dir>/languages/PKCS7Messages_bg.properties. A missing or
            // unreadable file only logs the error and leaves messages at its default.
            reader = FileUtil.openReader(System.getProperty("user.dir") + "/languages/PKCS7Messages_" + locale.getLocale().getLanguage() + ".properties");
            messages = new PropertyResourceBundle(reader);

        }catch (IOException e){
            LOG.error(e.getMessage(), e);
        }finally{

            // The reader is released whether or not the bundle loaded; a failure while closing is
            // only logged.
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
        // Revocation is also checked for chains that do not end at a trusted anchor. The alerts
        // below only log, so a missing CRL or OCSP response, a revoked certificate or a bad
        // timestamp does not throw during validation.
        verifier.setCheckRevocationForUntrustedChains(true);
        verifier.setAlertOnMissingRevocationData(new LogOnStatusAlert());
        verifier.setAlertOnRevokedCertificate(new LogOnStatusAlert());
        verifier.setAlertOnInvalidTimestamp(new LogOnStatusAlert());
        verifier.setAugmentationAlertOnSelfSignedCertificateChains(new LogOnStatusAlert());
        Map<CertificateToken, List<TrustProperties>> trustedCertificates = new HashMap<>();
        CommonTrustedCertificateSource trustedCertSource = new CommonTrustedCertificateSource();
        CommonCertificateSource adjunctCertSource = new CommonCertificateSource();
        CertificateToken certificateToken = null;
        // Trust method 1 uses the Windows certificate stores, 2 the European list of trusted lists
        // downloaded online, and any other value a local list of trusted certificates.
        if(FileUtil.config.getTrustMethodSigning() == 1) {
            // Windows root certificates become trust anchors, each carrying the same service
            // information built by createServiceInfo.
            List windowsCerts = CertificateStore.loadWindowsRootCertificates();
            Iterator it = windowsCerts.iterator();
            while(it.hasNext()) {
                trustedCertificates.put(new CertificateToken((X509Certificate) it.next()),createServiceInfo());
            }
            // CA certificates from the Windows store are added only as adjunct certificates. They
            // can help build a chain up to a root but do not count as trusted themselves.
            List msCerts = CertificateStore.loadMsStoreCaCertificates();
            Iterator it2 = msCerts.iterator();
            while(it2.hasNext()) {
                adjunctCertSource.addCertificate(new CertificateToken((X509Certificate) it2.next()));
            }
            // The client certificate also goes into the adjunct source. The returned token is the
            // one validated below and placed at the head of certificateChain.
            certificateToken = adjunctCertSource.addCertificate(new CertificateToken(clientCertificate));
            verifier.setTrustedCertSources(MilerexUtils.createTrustedSource(trustedCertificates));
            verifier.setAdjunctCertSources(adjunctCertSource);
        }else if(FileUtil.config.getTrustMethodSigning()  == 2){
            // The list of trusted lists is fetched from the network by onlineRefresh below, so
            // this branch blocks on downloads and needs connectivity. The announcement predicate
            // and the PKCS12 keystore loaded from the classpath supply the certificates accepted
            // as signers of the list.
            final LOTLSource tslRepository = new LOTLSource();
            final TrustedListsCertificateSource certificateSource = new TrustedListsCertificateSource();

            final TLValidationJob tslValidationJob = new TLValidationJob();
            FileCacheDataLoader onlineLoader = new FileCacheDataLoader(new CommonsDataLoader());
            onlineLoader.setCacheExpirationTime(0);
            tslValidationJob.setOnlineDataLoader(onlineLoader);

            tslRepository.setUrl("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");
            tslRepository.setPivotSupport(true);

            tslRepository.setSigningCertificatesAnnouncementPredicate(new OfficialJournalSchemeInformationURI("http://eur-lex.europa.eu/legal-content/EN/TXT/?uri=uriserv:OJ.C_.2016.233.01.0001.01.ENG"));
            tslRepository.setCertificateSource(new KeyStoreCertificateSource(
                    CertificateStore.class.getClassLoader().getResourceAsStream("keystore.p12"),
                    "PKCS12",
                    "<keystore-password>".toCharArray()));

            tslValidationJob.setListOfTrustedListSources(tslRepository);
            tslValidationJob.setTrustedListCertificateSource(certificateSource);
            // Fills certificateSource with the trust services found in the downloaded lists; this
            // has to happen before svc.validate runs against the verifier that receives this
            // source.
            tslValidationJob.onlineRefresh();
            certificateToken = adjunctCertSource.addCertificate(new CertificateToken(clientCertificate));

            verifier.setAdjunctCertSources(adjunctCertSource);
            verifier.setTrustedCertSources(certificateSource);
        }else{
            FileUtil.config.getJksFileSigning();
            // Local trusted certificates are added here as plain trust anchors, without the
            // service information used in the Windows branch.
            List trustedCerts = CertificateStore.loadTrustedCertificates();
            Iterator it = trustedCerts.iterator();
            while(it.hasNext()) {
                trustedCertSource.addCertificate(new CertificateToken((X509Certificate) it.next()));
            }
            certificateToken = adjunctCertSource.addCertificate(new CertificateToken(clientCertificate));
            verifier.setTrustedCertSources(trustedCertSource);
        }
        // A null proxy configuration means CRL and OCSP requests go out directly.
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
        /*
        *  OCSP
        */
        OnlineOCSPSource ocspSource = new OnlineOCSPSource();
        OCSPDataLoader ocspDataLoader = new OCSPDataLoader();
        if(proxyConfig != null){
            ocspDataLoader.setProxyConfig(proxyConfig);
        }
        ocspSource.setDataLoader(ocspDataLoader);
        verifier.setOcspSource(ocspSource);
        /*
        *  TSP
        */
        try{
            // Timestamping is configured only when enabled. The data loader posts requests with
            // the timestamp-query content type. With TS security on, it sends the configured user
            // and password for the host of the TSA URL, with port -1.
            if(FileUtil.config.isTsaSigning()) {
                tspSource = new OnlineTSPSource(FileUtil.config.getTsaUrlSigning());
                CommonsDataLoader tspDataLoader = new CommonsDataLoader("application/timestamp-query");
                if(FileUtil.config.isTsSecurity()){
                    tspDataLoader.addAuthentication(new URL(FileUtil.config.getTsaUrlSigning()).getHost(), -1, null, FileUtil.config.getTsUser(), FileUtil.config.getTsPass().toCharArray());
                }
                tspSource.setDataLoader(tspDataLoader);
            }
        }catch(MalformedURLException e){
            // An unparsable TSA URL makes validation return false, although the verifier is
            // already fully set up by this point.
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
        // Walks issuers upward until none is found or a self-signed certificate is reached.
        // Example: leaf, intermediate and self-signed root give a chain of three with the leaf
        // first; a leaf whose issuer is unknown gives a chain of one.
        CertificateToken issuerToken = certificateToken;
        certificateChain.add(certificateToken);
        while ((issuerToken = MilerexUtils.getIssuerToken(svc, issuerToken)) != null) {
            certificateChain.add(issuerToken);
            if(issuerToken.isSelfSigned()) {
                break;
            }
        }
        // These log lines evaluate the same checks that decide the result below.
        LOG.info("Is certificate revoked? " + MilerexUtils.isRevoked(svc, certificateToken));
        LOG.info("Is signature valid? " + MilerexUtils.isSignatureValid(svc, certificateToken));
        LOG.info("Is certificate valid in time period? " + certificateToken.isValidOn(Calendar.getInstance().getTime()));
        // A null result means the revocation status is unknown, and it does not fail the check;
        // only a definite revoked status returns false.
        Boolean revoked = MilerexUtils.isRevoked(svc, certificateToken);
        if(revoked != null && revoked.booleanValue()){
            LOG.error("Signing certificate is revoked.");
            return false;
        }
        if(!MilerexUtils.isSignatureValid(svc, certificateToken)){
            LOG.error("Signing certificate signature is not valid.");
            return false;
        }
        // Validity is checked against the current system time.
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
        verifier.setCheckRevocationForUntrustedChains(true);
        verifier.setAlertOnMissingRevocationData(new LogOnStatusAlert());
        verifier.setAlertOnRevokedCertificate(new LogOnStatusAlert());
        verifier.setAlertOnInvalidTimestamp(new LogOnStatusAlert());
        verifier.setAugmentationAlertOnSelfSignedCertificateChains(new LogOnStatusAlert());
        verifier.setAugmentationAlertOnHigherSignatureLevel(new LogOnStatusAlert());
        verifier.setAugmentationAlertOnSignatureWithoutCertificates(new LogOnStatusAlert());
        Map<CertificateToken, List<TrustProperties>> trustedCertificates = new HashMap<>();
        CommonCertificateSource adjunctCertSource = new CommonCertificateSource();
        // Same trust-method switch as validateCertificate, but no client certificate is added and
        // certificateChain is left untouched, so this setup serves extendFile and not signFile.
        if(FileUtil.config.getTrustMethodSigning()  == 1) {
            List windowsCerts = CertificateStore.loadWindowsRootCertificates();
            Iterator it = windowsCerts.iterator();
            while(it.hasNext()) {
                trustedCertificates.put(new CertificateToken((X509Certificate) it.next()),createServiceInfo());
            }
            List msCerts = CertificateStore.loadMsStoreCaCertificates();
            Iterator it2 = msCerts.iterator();
            while(it2.hasNext()) {
                adjunctCertSource.addCertificate(new CertificateToken((X509Certificate) it2.next()));
            }
            verifier.setTrustedCertSources(MilerexUtils.createTrustedSource(trustedCertificates));
            verifier.setAdjunctCertSources(adjunctCertSource);
        }else if(FileUtil.config.getTrustMethodSigning()  == 2){
            final LOTLSource tslRepository = new LOTLSource();
            final TrustedListsCertificateSource certificateSource = new TrustedListsCertificateSource();

            final TLValidationJob tslValidationJob = new TLValidationJob();
            FileCacheDataLoader onlineLoader = new FileCacheDataLoader(new CommonsDataLoader());
            onlineLoader.setCacheExpirationTime(0);
            tslValidationJob.setOnlineDataLoader(onlineLoader);

            tslRepository.setUrl("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");
            tslRepository.setPivotSupport(true);

            tslRepository.setSigningCertificatesAnnouncementPredicate(new OfficialJournalSchemeInformationURI("http://eur-lex.europa.eu/legal-content/EN/TXT/?uri=uriserv:OJ.C_.2016.233.01.0001.01.ENG"));
            tslRepository.setCertificateSource(new KeyStoreCertificateSource(
                    CertificateStore.class.getClassLoader().getResourceAsStream("keystore.p12"),
                    "PKCS12",
                    "<keystore-password>".toCharArray()));

            tslValidationJob.setListOfTrustedListSources(tslRepository);
            tslValidationJob.setTrustedListCertificateSource(certificateSource);
            tslValidationJob.onlineRefresh();

            verifier.setAdjunctCertSources(adjunctCertSource);
            verifier.setTrustedCertSources(certificateSource);
        }else{
            FileUtil.config.getJksFileSigning();
            List trustedCerts = CertificateStore.loadTrustedCertificates();
            Iterator it = trustedCerts.iterator();
            while(it.hasNext()) {
                // Unlike validateCertificate, the local trusted certificates here carry the
                // service information from createServiceInfo.
                trustedCertificates.put(new CertificateToken((X509Certificate) it.next()), createServiceInfo());
            }
            verifier.setTrustedCertSources(MilerexUtils.createTrustedSource(trustedCertificates));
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
        /*
        *  OCSP
        */
        OnlineOCSPSource ocspSource = new OnlineOCSPSource();
        OCSPDataLoader ocspDataLoader = new OCSPDataLoader();
        if(proxyConfig != null){
            ocspDataLoader.setProxyConfig(proxyConfig);
        }
        ocspSource.setDataLoader(ocspDataLoader);
        verifier.setOcspSource(ocspSource);
        /*
        *  TSP
        */
        try{
            if(FileUtil.config.isTsaSigning()) {
                tspSource = new OnlineTSPSource(FileUtil.config.getTsaUrlSigning());
                CommonsDataLoader tspDataLoader = new CommonsDataLoader("application/timestamp-query");
                if(FileUtil.config.isTsSecurity()){
                    tspDataLoader.addAuthentication(new URL(FileUtil.config.getTsaUrlSigning()).getHost(), -1, null, FileUtil.config.getTsUser(), FileUtil.config.getTsPass().toCharArray());
                }
                tspSource.setDataLoader(tspDataLoader);
            }
        }catch(MalformedURLException e){
            // This is the only path that returns false; every other path returns true.
            LOG.error("Timestamp URL error. " + e.getMessage(), e);
            return false;
        }
        // No certificate is added to the context and the outcome of validate is not inspected, so
        // the return value depends only on the setup above.
        SignatureValidationContext svc = new SignatureValidationContext();
        svc.initialize(verifier);
        svc.validate();
        return true;
    }

    /**
     * Signs the file through the PKCS#11 token and writes the signature, optionally zipped.
     * When signing fails, no signed file is left: the callers look for it.
     */
    public void signFile(File fileToSign, File signedFile, boolean zipOutput, boolean enveloping, String signatureLevel,
                         String digestAlgorithm, int timeout, String libPath, KeyStore.PrivateKeyEntry clientEntry){
        LOG.info("START CADES SIGNING");
        try{
            // Wraps the client's private key entry with an empty alias; sign below uses it to pick
            // the key on the PKCS#11 token.
            final KSPrivateKeyEntry key = new KSPrivateKeyEntry("", clientEntry);
            // The token asks for the PIN through the callback; the library path and timeout are
            // passed on as given.
            Pkcs11SignatureToken signatureTokenConnection = MilerexUtils.createSignatureToken(libPath, new PinPromptCallback(), timeout);
            CAdESSignatureParameters parameters = new CAdESSignatureParameters();
            // An unknown level name falls back to BASELINE_B. Enveloping packaging embeds the file
            // in the signature, while detached packaging keeps the file outside it.
            parameters.setSignatureLevel(toSignatureLevel(signatureLevel));
            parameters.setSignaturePackaging(enveloping ? SignaturePackaging.ENVELOPING: SignaturePackaging.DETACHED);
            // DigestAlgorithm.forName throws for a name it does not know; that ends in the outer
            // catch, which deletes the output file.
            parameters.setDigestAlgorithm(DigestAlgorithm.forName(digestAlgorithm));
            parameters.setSigningCertificate((CertificateToken) certificateChain.iterator().next());
            parameters.setCertificateChain(certificateChain);
            // For a detached signature over a file whose name ends in "p7s" (case-sensitive, dot
            // not required), the user is asked for the signed content. If the dialog is cancelled,
            // no detached contents are set and signing continues without them.
            if(fileToSign.getName().endsWith("p7s") && !enveloping){
                // The new JFrame is never shown and only owns the dialog; showOpenDialog blocks
                // this thread until the user answers.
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
            // DSS signs in three steps with one parameter object. getDataToSign builds the bytes
            // to sign, the token signs them, and signDocument assembles the signature from the
            // same parameters. Changing the parameters between these calls would leave the
            // signature value not matching the assembled attributes.
            ToBeSigned dataToSign = service.getDataToSign(document, parameters);
            // The digest algorithm given here must be the one set in the parameters, since the
            // service records that algorithm in the signature.
            SignatureValue signatureValue = signatureTokenConnection.sign(dataToSign, DigestAlgorithm.forName(digestAlgorithm), key);
            DSSDocument signedDocument = service.signDocument(document, parameters, signatureValue);
            // Zip output holds a single entry. Files whose names already end in p7s or p7m keep
            // their name; others get ".p7m" for enveloping or ".p7s" for detached, e.g. report.pdf
            // signed enveloping becomes the entry report.pdf.p7m.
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
                    // Copies the signed bytes in 4096-byte chunks; closeEntry and close then
                    // finish the archive so the zip on disk is complete.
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
                    // A write failure removes the partial zip, so it is never taken for a signed
                    // file.
                    signedFile.delete();
                }
            }else{
                // Prints heap figures in whole megabytes to standard output, e.g. a total of 256
                // MB with 64 MB free prints Used Memory:192.
                Runtime runtime = Runtime.getRuntime();
                System.out.println("##### Heap utilization statistics [MB] #####");
                System.out.println("Used Memory:" + (runtime.totalMemory() - runtime.freeMemory()) / (1024*1024));
                System.out.println("Free Memory:" + runtime.freeMemory() / (1024*1024));
                System.out.println("Total Memory:" + runtime.totalMemory() / (1024*1024));
                System.out.println("Max Memory:" + runtime.maxMemory() / (1024*1024));
                signedDocument.save(signedFile.getAbsolutePath());
            }
        } catch(Exception e){
            // Catches every exception, including runtime ones such as a null level name or an
            // empty certificate chain, and logs it.
            LOG.error(e.getMessage(), e);
            signedFile.delete();
        }
    }

    /**
     * Extends an existing signature to the given level and writes it, optionally zipped.
     * When extending fails, no extended file is left: the callers look for it.
     */
    public void extendFile(File fileToExtend, File extendedFile, boolean zipOutput, String signatureLevel){
        LOG.info("START CADES SIGNING");
        try{
            CAdESSignatureParameters parameters = new CAdESSignatureParameters();
            // As in signFile, level names match case-insensitively and unknown names give
            // BASELINE_B; a null name throws and ends in the outer catch.
            parameters.setSignatureLevel(toSignatureLevel(signatureLevel));
            // Any input name ending in "p7s" triggers the prompt for the detached content.
            // Cancelling leaves no detached contents set, and extending goes on without them.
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
            // Uses the verifier and timestamp source from the last validate call, which the
            // service draws on when adding timestamps and revocation data for levels above
            // BASELINE_B.
            CAdESService service = new CAdESService(verifier);
            service.setTspSource(tspSource);
            DSSDocument document = new FileDocument(fileToExtend.getAbsolutePath());
            DSSDocument signedDocument = service.extendDocument(document, parameters);
            if(zipOutput){
                try{
                    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(extendedFile.getAbsolutePath()));
                    // The zip entry always keeps the input file's own name, unlike signFile, which
                    // may append an extension.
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
                    // The partial zip is removed, so a caller that checks whether the output
                    // exists and is non-empty does not count it.
                    extendedFile.delete();
                }
            }else{
                signedDocument.save(extendedFile.getAbsolutePath());
            }
        } catch(Exception e){
            LOG.error(e.getMessage(), e);
            extendedFile.delete();
        }
    }

    /**
     * Maps the configured level name to a CAdES level; BASELINE_B is the default.
     */
    private static SignatureLevel toSignatureLevel(String signatureLevel){
        // Matching ignores case: "baseline_lt" maps to CAdES_BASELINE_LT, while "LT" or any other
        // unrecognized text stays CAdES_BASELINE_B. A null argument throws NullPointerException at
        // the first comparison.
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
    private static List<TrustProperties> createServiceInfo(){
        // Builds identical trust properties on each call: one provider with fixed names and
        // territory, and one service of type CA/QC with status under supervision, tagged for
        // signatures, seals and website authentication.
        String serviceName = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";
        String status = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision";
        TrustServiceProvider serviceInfo = new TrustServiceProvider();
        TrustServiceStatusAndInformationExtensionsBuilder service = new TrustServiceStatusAndInformationExtensionsBuilder().setNames(Collections.singletonMap("en", Collections.singletonList("B-Trust Qualified Validation Authority")));
        serviceInfo.setNames(Collections.singletonMap("en", Collections.singletonList("BORICA AD")));
        serviceInfo.setTradeNames(Collections.singletonMap("en", Collections.singletonList("B-Trust")));
        serviceInfo.setPostalAddresses(Collections.singletonMap("en", "1612"));
        serviceInfo.setTerritory("BG");
        serviceInfo.setElectronicAddresses(Collections.singletonMap("en", Collections.singletonList("www.b-trust.org")));
        // The service's start date is set twenty years before the call, so the status covers
        // certificates checked at any time within that span.
        Calendar mydate = Calendar.getInstance();
        mydate.add(Calendar.YEAR, -20);
        MutableTimeDependentValues timeDependentValues = new MutableTimeDependentValues();
        List additionalInfo = new ArrayList();
        List<String> extensions = new ArrayList<String>();
        extensions.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures");
        extensions.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSeals");
        extensions.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForWebSiteAuthentication");
        // addOldest records this single entry as the only status period of the service.
        timeDependentValues.addOldest(service.setType(serviceName).setStatus(status).setConditionsForQualifiers(additionalInfo).setAdditionalServiceInfoUris(extensions).setStartDate(mydate.getTime()).build());
        // The trusted list info carries only the territory code; its other three fields are left
        // null.
        return Collections.singletonList(new TrustProperties(new TLInfo(null, null, null, "BG"), serviceInfo, timeDependentValues));
    }
}
