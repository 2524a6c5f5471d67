/*
 * Builds a DSS certificate verifier and an optional timestamp source, then uses them to produce or
 * extend PAdES signatures on PDF files. Either checkSigningCertificate or prepareVerifier must run
 * first, because signPdf and extendPdf read the verifier and tspSource fields they set. signPdf
 * also reads certificateChain, which only checkSigningCertificate fills, with the signing
 * certificate first and its issuers after it. The trust setting picks the anchors: 1 uses
 * certificates from CertificateStore's root and CA lists, 2 downloads and validates trusted lists
 * online, and any other value uses CertificateStore.loadTrustedCertificates. The result is saved
 * either as the PDF itself or as a ZIP holding one entry named after the input file.
 */
package org.milerex.signing;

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
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.milerex.asic.PinPromptCallback;
import org.milerex.certificates.CertificateStore;
import org.milerex.progress.MilerexUtils;
import org.milerex.progress.DistinguishedName;

/**
 * <p>
 * The PdfSigner class signs and extends existing PDF documents using the eu.europa DSS library.
 * </p>
 *
 */
public class PdfSigner {
    private static final Logger logger = Logger.getLogger(PdfSigner.class.getName());
    /**
     * Replaced by each call to checkSigningCertificate or prepareVerifier, and passed to every
     * PAdESService this class creates.
     */
    private CertificateVerifier verifier;
    /**
     * Raw list of CertificateToken. It is only appended to, so its first element stays the token
     * added by the first checkSigningCertificate call on this instance.
     */
    private List certificateChain = new ArrayList();
    /**
     * Stays null on a fresh instance unless TSA signing is enabled. When it is null, it is handed
     * to PAdESService as null.
     */
    private OnlineTSPSource tspSource;

    /**
     * <p>
     * Checks the signing certificate and collects its certificate chain.
     * </p>
     */
    public final boolean checkSigningCertificate(X509Certificate signingCertificate) {
        // Becomes true only if the revocation, signature and validity-period checks at the end all
        // pass.
        boolean result = false;

        // A fresh verifier drops any trust sources and revocation sources set by an earlier call.
        verifier = new CommonCertificateVerifier();
        // Revocation data is requested even when the chain does not reach a trusted anchor, so the
        // isRevoked check below has a status to read in that case too.
        verifier.setCheckRevocationForUntrustedChains(true);
        Map<CertificateToken, List<TrustProperties>> trustedCertificates = new HashMap<>();
        // Collects certificates that help build the chain without being trusted themselves. The
        // signing certificate is also added here in every branch.
        CommonCertificateSource aki = new CommonCertificateSource();
        CertificateToken cert;

        // Trust method 1: the root list becomes the trust anchors, and the CA list only feeds
        // chain building.
        if (ReaderFactory.settings.getTrustMethodSigning() == 1) {
            List<X509Certificate> certs = CertificateStore.loadWindowsRootCertificates();
            Iterator<X509Certificate> iter = certs.iterator();

            while (iter.hasNext()) {
                X509Certificate x = iter.next();
                // Every anchor gets the same synthetic service description, built anew by
                // createServiceInfo for each certificate.
                trustedCertificates.put(new CertificateToken(x), createServiceInfo());
            }
            certs = CertificateStore.loadMsStoreCaCertificates();
            iter = certs.iterator();
            while (iter.hasNext()) {
                X509Certificate x = iter.next();
                aki.addCertificate(new CertificateToken(x));
            }

            // addCertificate returns the token the source keeps, and that token is the one
            // validated and walked below.
            cert = aki.addCertificate(new CertificateToken(signingCertificate));
            verifier.setTrustedCertSources(MilerexUtils.createTrustedSource(trustedCertificates));
            verifier.setAdjunctCertSources(aki);
        } else if (ReaderFactory.settings.getTrustMethodSigning() == 2) {
            LOTLSource lotlSource = new LOTLSource();
            TrustedListsCertificateSource trustedListSource = new TrustedListsCertificateSource();

            TLValidationJob tslValidationJob = new TLValidationJob();
            FileCacheDataLoader onlineLoader = new FileCacheDataLoader(new CommonsDataLoader());
            // With a cache expiration of zero, cached copies count as stale, so onlineRefresh
            // downloads the lists again.
            onlineLoader.setCacheExpirationTime(0);
            tslValidationJob.setOnlineDataLoader(onlineLoader);
            // List of trusted lists URL
            lotlSource.setUrl("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");
            // Pivot support lets the job follow pivot lists from the current list of trusted lists
            // back to earlier ones.
            lotlSource.setPivotSupport(true);
            // The classpath keystore supplies the certificates used to verify the signature of the
            // list of trusted lists.
            InputStream ksInputStream = CertificateStore.class.getClassLoader().getResourceAsStream("keystore.p12");
            KeyStoreCertificateSource keyStoreCertificateSource = new KeyStoreCertificateSource(ksInputStream, "PKCS12", "dss-password".toCharArray());
            // Lets signing certificates announced at the given Official Journal URI be accepted as
            // signers of the list of trusted lists.
            lotlSource.setSigningCertificatesAnnouncementPredicate(new OfficialJournalSchemeInformationURI("http://eur-lex.europa.eu/legal-content/EN/TXT/?uri=uriserv:OJ.C_.2016.233.01.0001.01.ENG"));
            lotlSource.setCertificateSource(keyStoreCertificateSource);
            tslValidationJob.setListOfTrustedListSources(lotlSource);
            tslValidationJob.setTrustedListCertificateSource(trustedListSource);
            // Performs network downloads and blocks until trustedListSource is filled. Its
            // certificates become the verifier's trust anchors.
            tslValidationJob.onlineRefresh();
            cert = aki.addCertificate(new CertificateToken(signingCertificate));
            verifier.setAdjunctCertSources(aki);
            verifier.setTrustedCertSources(trustedListSource);
        } else {
            ReaderFactory.settings.getJksFileSigning();
            List certs = CertificateStore.loadTrustedCertificates();
            Iterator iterator = certs.iterator();

            while (iterator.hasNext()) {
                X509Certificate x = (X509Certificate) iterator.next();
                trustedCertificates.put(new CertificateToken(x), createServiceInfo());
            }

            // Here aki is not registered with the verifier, so the signing token reaches
            // validation only through addCertificateTokenForVerification below.
            cert = aki.addCertificate(new CertificateToken(signingCertificate));
            verifier.setTrustedCertSources(MilerexUtils.createTrustedSource(trustedCertificates));
        }

        // A null config means the CRL and OCSP loaders below connect without a proxy.
        ProxyConfig proxyConfig = MilerexUtils.loadProxyConfig();

        OnlineCRLSource crlSource = new OnlineCRLSource();
        CommonsDataLoader loaderCrl = new CommonsDataLoader();
        if (proxyConfig != null) {
            loaderCrl.setProxyConfig(proxyConfig);
        }
        crlSource.setDataLoader(loaderCrl);
        // CRL and OCSP sources are both attached so that validate() can fetch revocation data for
        // the chain online.
        verifier.setCrlSource(crlSource);

        OnlineOCSPSource ocspSource = new OnlineOCSPSource();
        OCSPDataLoader loaderOcsp = new OCSPDataLoader();
        if (proxyConfig != null) {
            loaderOcsp.setProxyConfig(proxyConfig);
        }
        ocspSource.setDataLoader(loaderOcsp);
        verifier.setOcspSource(ocspSource);

        try {
            // When TSA signing is off, tspSource keeps whatever value it already had.
            if (ReaderFactory.settings.isTsaSigning()) {
                tspSource = new OnlineTSPSource(ReaderFactory.settings.getTsaUrlSigning());

                // Timestamp requests are sent with the RFC 3161 timestamp-query content type.
                CommonsDataLoader timestampDataLoader = new CommonsDataLoader("application/timestamp-query");

                if (ReaderFactory.settings.isTsSecurity()) {
                    // The URL is parsed only to get its host for the credentials. A malformed URL
                    // ends the method with false before any validation runs.
                    URL signerUrl = new URL(ReaderFactory.settings.getTsaUrlSigning());

                    // Port -1 and a null scheme register the login for that host on any port and
                    // under any authentication scheme.
                    timestampDataLoader.addAuthentication(signerUrl.getHost(), -1, null,
                            ReaderFactory.settings.getTsUser(), ReaderFactory.settings.getTsPass().toCharArray());
                }

                tspSource.setDataLoader(timestampDataLoader);
            }


        } catch (MalformedURLException e) {
            logger.error("Timestamp URL error.", e);
            return false;
        }

        // Validating the context fetches issuers and revocation data through the verifier's
        // sources. The issuer walk and the checks below read their results from it.
        SignatureValidationContext svContext = new SignatureValidationContext();
        svContext.initialize(verifier);
        svContext.addCertificateTokenForVerification(cert);
        svContext.validate();

        // Walks upward from the leaf. For a leaf, an intermediate and a self-signed root, the
        // chain ends as [leaf, intermediate, root]. If no issuer is found, the loop stops with the
        // part found so far.
        CertificateToken issuer = cert;
        certificateChain.add(cert);

        do {
            issuer = MilerexUtils.getIssuerToken(svContext, issuer);
            if (issuer != null) {
                certificateChain.add(issuer);
            }
        } while (issuer != null && !issuer.isSelfSigned());

        // A null revocation result means the status is unknown and counts as failure. The
        // certificate must also have a valid signature and be within its validity period at the
        // current time.
        if (MilerexUtils.isRevoked(svContext, cert) == null || MilerexUtils.isRevoked(svContext, cert) || !MilerexUtils.isSignatureValid(svContext, cert) || !cert.isValidOn(Calendar.getInstance().getTime())) {
            result = false;
        } else {
            logger.info("Signing certificate check is OK.");
            result = true;
        }

        return result;
    }

    /**
     * <p>
     * Prepares the certificate verifier and the timestamp source without a signing certificate.
     * </p>
     */
    public final boolean prepareVerifier() {

        // Same trust, revocation and timestamp setup as checkSigningCertificate, except no signing
        // certificate is added and certificateChain is left unchanged.
        verifier = new CommonCertificateVerifier();
        verifier.setCheckRevocationForUntrustedChains(true);
        Map<CertificateToken, List<TrustProperties>> trustedCertificates = new HashMap<>();
        CommonCertificateSource aki = new CommonCertificateSource();
        List certs;

        if (ReaderFactory.settings.getTrustMethodSigning() == 1) {
            certs = CertificateStore.loadWindowsRootCertificates();
            Iterator iterator = certs.iterator();

            X509Certificate x;
            while (iterator.hasNext()) {
                x = (X509Certificate) iterator.next();
                trustedCertificates.put(new CertificateToken(x), createServiceInfo());
            }
            certs = CertificateStore.loadMsStoreCaCertificates();
            iterator = certs.iterator();
            while (iterator.hasNext()) {
                x = (X509Certificate) iterator.next();
                aki.addCertificate(new CertificateToken(x));
            }

            // As in method 1 above, roots are trust anchors and CA certificates only help chain
            // building.
            verifier.setTrustedCertSources(MilerexUtils.createTrustedSource(trustedCertificates));
            verifier.setAdjunctCertSources(aki);
        } else if (ReaderFactory.settings.getTrustMethodSigning() == 2) {
            LOTLSource lotlSource = new LOTLSource();
            TrustedListsCertificateSource trustedListSource = new TrustedListsCertificateSource();

            TLValidationJob tslValidationJob = new TLValidationJob();
            FileCacheDataLoader onlineLoader = new FileCacheDataLoader(new CommonsDataLoader());
            onlineLoader.setCacheExpirationTime(0);
            tslValidationJob.setOnlineDataLoader(onlineLoader);
            // List of trusted lists URL
            lotlSource.setUrl("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");
            lotlSource.setPivotSupport(true);
            InputStream ksInputStream = CertificateStore.class.getClassLoader().getResourceAsStream("keystore.p12");
            KeyStoreCertificateSource keyStoreCertificateSource = new KeyStoreCertificateSource(ksInputStream, "PKCS12", "dss-password".toCharArray());
            lotlSource.setSigningCertificatesAnnouncementPredicate(new OfficialJournalSchemeInformationURI("http://eur-lex.europa.eu/legal-content/EN/TXT/?uri=uriserv:OJ.C_.2016.233.01.0001.01.ENG"));
            lotlSource.setCertificateSource(keyStoreCertificateSource);
            tslValidationJob.setListOfTrustedListSources(lotlSource);
            tslValidationJob.setTrustedListCertificateSource(trustedListSource);
            // Blocks on the network while the trusted lists are downloaded and validated into
            // trustedListSource.
            tslValidationJob.onlineRefresh();

            verifier.setAdjunctCertSources(aki);
            verifier.setTrustedCertSources(trustedListSource);
        } else {
            ReaderFactory.settings.getJksFileSigning();
            certs = CertificateStore.loadTrustedCertificates();
            Iterator iterator = certs.iterator();

            while (iterator.hasNext()) {
                X509Certificate x = (X509Certificate) iterator.next();
                trustedCertificates.put(new CertificateToken(x), createServiceInfo());
            }

            // In this branch no adjunct source is set, so chains can be built only from the
            // trusted certificates and what validation fetches.
            verifier.setTrustedCertSources(MilerexUtils.createTrustedSource(trustedCertificates));
        }
        ProxyConfig proxyConfig = MilerexUtils.loadProxyConfig();

        OnlineCRLSource crlSource = new OnlineCRLSource();
        CommonsDataLoader loaderCrl = new CommonsDataLoader();
        if (proxyConfig != null) {
            loaderCrl.setProxyConfig(proxyConfig);
        }
        crlSource.setDataLoader(loaderCrl);
        verifier.setCrlSource(crlSource);

        OnlineOCSPSource ocspSource = new OnlineOCSPSource();
        OCSPDataLoader loaderOcsp = new OCSPDataLoader();
        if (proxyConfig != null) {
            loaderOcsp.setProxyConfig(proxyConfig);
        }
        ocspSource.setDataLoader(loaderOcsp);
        verifier.setOcspSource(ocspSource);

        // Returns false only on a malformed TSA URL. Otherwise the method reaches the final true.
        try {
            if (ReaderFactory.settings.isTsaSigning()) {
                tspSource = new OnlineTSPSource(ReaderFactory.settings.getTsaUrlSigning());

                CommonsDataLoader timestampDataLoader = new CommonsDataLoader("application/timestamp-query");

                if (ReaderFactory.settings.isTsSecurity()) {
                    URL signerUrl = new URL(ReaderFactory.settings.getTsaUrlSigning());

                    timestampDataLoader.addAuthentication(signerUrl.getHost(), -1, null,
                            ReaderFactory.settings.getTsUser(), ReaderFactory.settings.getTsPass().toCharArray());
                }

                tspSource.setDataLoader(timestampDataLoader);
            }
        } catch (MalformedURLException e) {
            logger.error("Timestamp URL error.", e);
            return false;
        }

        // No certificate tokens are added, so validate() runs on an empty context that has only
        // been initialised with the verifier.
        SignatureValidationContext svContext = new SignatureValidationContext();
        svContext.initialize(verifier);
        svContext.validate();

        return true;
    }

    /**
     * <p>
     * Signs the PDF with the key of the PKCS#11 token.
     * </p>
     *
     * @throws IOException if the signed file cannot be written
     */
    public final void signPdf(File toSignFile, File signedFile, boolean createSignedPackage, String reason, String signatureLevel, String hashAlgorithm, int slot, String libraryPath, KeyStore.PrivateKeyEntry keyEntry) throws IOException {

        // Precondition: certificateChain must hold at least one token. If it is empty,
        // iterator().next() below throws NoSuchElementException.
        logger.info("START PDF SIGNING");

        // The JCA key entry is wrapped under an empty alias so the PKCS#11 token can sign with it.
        KSPrivateKeyEntry privateKeyEntry = new KSPrivateKeyEntry("", keyEntry);
        // The token is opened from the library path and slot, and its PIN is requested through the
        // callback.
        Pkcs11SignatureToken signingToken = MilerexUtils.createSignatureToken(libraryPath, new PinPromptCallback(), slot);

        PAdESSignatureParameters parameters = new PAdESSignatureParameters();
        SignatureLevel level = parseSignatureLevel(signatureLevel);
        parameters.setSignatureLevel(level);
        parameters.setSignaturePackaging(SignaturePackaging.ENVELOPED);

        // The same digest algorithm is set in the parameters and passed to the token, so the hash
        // the token signs matches the one DSS expects.
        DigestAlgorithm digestAlgorithm = DigestAlgorithm.forName(hashAlgorithm);
        parameters.setDigestAlgorithm(digestAlgorithm);
        parameters.setReason(reason);

        // checkSigningCertificate adds the leaf certificate first, so the first element is the
        // signing certificate.
        CertificateToken signingCertificate = (CertificateToken) certificateChain.iterator().next();
        parameters.setSigningCertificate(signingCertificate);
        parameters.setCertificateChain(certificateChain);

        BLevelParameters bl = parameters.bLevel();

        // A non-null reason is used both as the PDF signing reason and as the single claimed
        // signer role. A null reason skips the role.
        if (reason != null) {
            ArrayList claimedSignerRoles = new ArrayList();
            claimedSignerRoles.add(reason);
            bl.setClaimedSignerRoles(claimedSignerRoles);
        }

        SignerLocation signerLocation = new SignerLocation();
        // Country, state, postal code and locality are each taken from the signing certificate's
        // subject distinguished name string.
        signerLocation.setCountry(DistinguishedName.getCountry(signingCertificate.getCertificate().getSubjectX500Principal().toString()));
        signerLocation.setStateOrProvince(DistinguishedName.getState(signingCertificate.getCertificate().getSubjectX500Principal().toString()));
        signerLocation.setPostalCode(DistinguishedName.getPostalCode(signingCertificate.getCertificate().getSubjectX500Principal().toString()));
        signerLocation.setLocality(DistinguishedName.getLocality(signingCertificate.getCertificate().getSubjectX500Principal().toString()));
        bl.setSignerLocation(signerLocation);

        PAdESService service = new PAdESService(verifier);
        FileDocument fileToSign = new FileDocument(toSignFile.getAbsolutePath());

        // Timestamps for the signature come from tspSource.
        service.setTspSource(tspSource);

        try {
            // The whole input file is read into memory to build the visible signature image. Any
            // failure is logged and signing continues without an image.
            parameters.setImageParameters(SignatureImageFactory.createSignatureImage(
                    Files.readAllBytes(toSignFile.toPath()), signingCertificate.getCertificate(), System.currentTimeMillis()));
        } catch (Exception e) {
            logger.error("Error while trying to add signer image.", e);
        }

        // DSS signing takes three steps: compute the data to be signed, sign it on the token, then
        // embed the value. The parameters must stay the same between getDataToSign and
        // signDocument.
        ToBeSigned dataToSign = service.getDataToSign(fileToSign, parameters);
        SignatureValue signatureValue = signingToken.sign(dataToSign, digestAlgorithm, privateKeyEntry);

        // The token is needed only for the raw signature value, so it is closed before the
        // document is assembled.
        signingToken.close();

        DSSDocument signedDocument = service.signDocument(fileToSign, parameters, signatureValue);

        // Package mode writes a ZIP with one entry that has the input file's name and the signed
        // PDF bytes as its content.
        if (createSignedPackage) {
            try (
                    ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(signedFile.getAbsolutePath()));
            ) {
                zout.putNextEntry(new ZipEntry(toSignFile.getName()));

                // The signed document is copied into the entry in 4096-byte chunks until read
                // returns -1.
                byte[] bytes = new byte[4096];
                int size;
                InputStream from = signedDocument.openStream();

                while ((size = from.read(bytes)) != -1) {
                    zout.write(bytes, 0, size);
                }

                from.close();
                zout.closeEntry();
                zout.close();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                // The exception is logged and then rethrown, so the caller still sees the write
                // failure.
                throw e;
            }
        } else {
            try {
                signedDocument.save(signedFile.getAbsolutePath());
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                throw e;
            }
        }

    }

    /**
     * <p>
     * Extends PDF.
     * </p>
     *
     * @throws IOException if the extended file cannot be written
     */
    public final void extendPdf(File toExtendFile, File extendedFile, boolean createSignedPackage, String signatureLevel) throws IOException {
        // No signing certificate is involved. Existing signatures are raised to the requested
        // level using verifier and tspSource, so one of the setup methods must run first.
        PAdESSignatureParameters parameters = new PAdESSignatureParameters();

        SignatureLevel level = parseSignatureLevel(signatureLevel);

        parameters.setSignatureLevel(level);
        parameters.setSignaturePackaging(SignaturePackaging.ENVELOPED);

        PAdESService service = new PAdESService(verifier);

        service.setTspSource(tspSource);

        FileDocument fileToExtend = new FileDocument(toExtendFile.getAbsolutePath());
        // The extended document is built before any output file is opened, so a failure here
        // leaves extendedFile untouched.
        DSSDocument extendedDocument = service.extendDocument(fileToExtend, parameters);

        if (createSignedPackage) {
            // The ZIP holds one entry named after the input file. try-with-resources closes the
            // stream, which also finishes the archive.
            try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(extendedFile.getAbsolutePath()));) {
                zout.putNextEntry(new ZipEntry(toExtendFile.getName()));

                byte[] bytes = new byte[4096];
                int size;
                InputStream from = extendedDocument.openStream();

                while ((size = from.read(bytes)) != -1) {
                    zout.write(bytes, 0, size);
                }

                from.close();
                zout.closeEntry();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                throw e;
            }
        } else {
            try {
                extendedDocument.save(extendedFile.getAbsolutePath());
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                // Logged and rethrown, as in signPdf.
                throw e;
            }
        }

    }

    /**
     * Evaluates signature level
     */
    private static SignatureLevel parseSignatureLevel(String signatureLevel) {
        // The match ignores case and any unmatched text falls back to BASELINE_B. For example,
        // "baseline_lt" gives PAdES_BASELINE_LT, while "LTA" without the prefix gives B. A null
        // argument throws NullPointerException.
        SignatureLevel level = SignatureLevel.PAdES_BASELINE_B;

        if (signatureLevel.equalsIgnoreCase("BASELINE_T")) {
            level = SignatureLevel.PAdES_BASELINE_T;
        } else if (signatureLevel.equalsIgnoreCase("BASELINE_LT")) {
            level = SignatureLevel.PAdES_BASELINE_LT;
        } else if (signatureLevel.equalsIgnoreCase("BASELINE_LTA")) {
            level = SignatureLevel.PAdES_BASELINE_LTA;
        }

        return level;
    }

    /**
     * Builds the service information attached to locally trusted certificates.
     */
    private static List<TrustProperties> createServiceInfo() {
        // Describes a CA/QC service under supervision, so locally chosen certificates are attached
        // to the same kind of trust data that trusted lists would supply.
        String serviceTypeIdentifier = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";
        String serviceStatus = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision";
        TrustServiceProvider info = new TrustServiceProvider();
        TrustServiceStatusAndInformationExtensions.TrustServiceStatusAndInformationExtensionsBuilder service = new TrustServiceStatusAndInformationExtensions.TrustServiceStatusAndInformationExtensionsBuilder().setNames(Collections.singletonMap("en", Collections.singletonList("Acme Sign Service")));
        info.setNames(Collections.singletonMap("en", Collections.singletonList("Acme Services Ltd")));
        info.setTradeNames(Collections.singletonMap("en", Collections.singletonList("Acme Sign")));
        info.setPostalAddresses(Collections.singletonMap("en", "9999"));
        info.setTerritory("BG");
        info.setElectronicAddresses(Collections.singletonMap("en", Collections.singletonList("www.acme-sign.example")));
        // The start date is set to the current time minus 20 years, so the status applies to
        // certificates issued within that span.
        Calendar additionalServiceInfoCalendar = Calendar.getInstance();
        additionalServiceInfoCalendar.add(Calendar.YEAR, -20);
        MutableTimeDependentValues mutableTimeDependentValues = new MutableTimeDependentValues();
        // The conditions-for-qualifiers list stays empty. Only the three additional service
        // information URIs are set.
        List qualifiersAndCriteria = new ArrayList();
        List qualifiers = new ArrayList();

        qualifiers.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures");
        qualifiers.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSeals");
        qualifiers.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForWebSiteAuthentication");

        // addOldest records a single status period that begins at the start date and has no later
        // entries.
        mutableTimeDependentValues.addOldest(service.setType(serviceTypeIdentifier).setStatus(serviceStatus)
                .setConditionsForQualifiers(qualifiersAndCriteria).setAdditionalServiceInfoUris(qualifiers)
                .setStartDate(additionalServiceInfoCalendar.getTime()).build());

        // A new single-element list is built on each call, holding a TLInfo with only its
        // territory code set.
        return Collections.singletonList(new TrustProperties(new TLInfo(null, null, null, "BG"), info, mutableTimeDependentValues));
    }
}
