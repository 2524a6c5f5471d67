package org.milerex.signing;

import eu.europa.esig.dss.BLevelParameters;
import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.FileDocument;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignaturePackaging;
import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.SignerLocation;
import eu.europa.esig.dss.ToBeSigned;
import eu.europa.esig.dss.client.crl.OnlineCRLSource;
import eu.europa.esig.dss.client.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.client.http.commons.OCSPDataLoader;
import eu.europa.esig.dss.client.http.proxy.ProxyConfig;
import eu.europa.esig.dss.client.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.client.tsp.OnlineTSPSource;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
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
    private CertificateVerifier verifier;
    private List certificateChain = new ArrayList();
    private OnlineTSPSource tspSource;

    /**
     * <p>
     * Checks the signing certificate and collects its certificate chain.
     * </p>
     */
    public final boolean checkSigningCertificate(X509Certificate signingCertificate) {
        boolean result = false;

        verifier = new CommonCertificateVerifier();
        CommonTrustedCertificateSource trustedCertificateSource = new CommonTrustedCertificateSource();
        CommonCertificateSource aki = new CommonCertificateSource();
        CertificateToken cert;

        if (SigningSettings.instance.getCertificateSourceType() == 1) {
            List<X509Certificate> certs = CertificateStore.loadWindowsRootCertificates();
            Iterator<X509Certificate> iter = certs.iterator();

            while (iter.hasNext()) {
                X509Certificate x = iter.next();
                trustedCertificateSource.addCertificate(new CertificateToken(x), createServiceInfo());
            }
            certs = CertificateStore.loadMsStoreCaCertificates();
            iter = certs.iterator();
            while (iter.hasNext()) {
                X509Certificate x = iter.next();
                aki.addCertificate(new CertificateToken(x));
            }

            cert = aki.addCertificate(new CertificateToken(signingCertificate));
            verifier.setTrustedCertSource(trustedCertificateSource);
            verifier.setAdjunctCertSource(aki);
        } else if (SigningSettings.instance.getCertificateSourceType() == 2) {
            TSLRepository tslRepository = new TSLRepository();
            TrustedListsCertificateSource trustedListSource = new TrustedListsCertificateSource();
            tslRepository.setTrustedListsCertificateSource(trustedListSource);

            TSLValidationJob tslValidationJob = new TSLValidationJob();
            tslValidationJob.setDataLoader(new CommonsDataLoader());
            tslValidationJob.setCheckLOTLSignature(true);
            tslValidationJob.setCheckTSLSignatures(true);
            // List of trusted lists URL
            tslValidationJob.setLotlUrl("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");
            tslValidationJob.setLotlCode("EU");
            tslValidationJob.setLotlRootSchemeInfoUri("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl.html");
            InputStream ksInputStream = CertificateStore.class.getClassLoader().getResourceAsStream("keystore.p12");
            KeyStoreCertificateSource keyStoreCertificateSource = new KeyStoreCertificateSource(ksInputStream, "PKCS12", "dss-password");
            tslValidationJob.setOjUrl("http://eur-lex.europa.eu/legal-content/EN/TXT/?uri=uriserv:OJ.C_.2016.233.01.0001.01.ENG");
            tslValidationJob.setOjContentKeyStore(keyStoreCertificateSource);
            tslValidationJob.setRepository(tslRepository);
            tslValidationJob.refresh();
            cert = aki.addCertificate(new CertificateToken(signingCertificate));
            verifier.setAdjunctCertSource(aki);
            verifier.setTrustedCertSource(trustedListSource);
        } else {
            SigningSettings.instance.getTrustStorePath();
            List certs = CertificateStore.loadTrustedCertificates();
            Iterator iterator = certs.iterator();

            while (iterator.hasNext()) {
                X509Certificate x = (X509Certificate) iterator.next();
                trustedCertificateSource.addCertificate(new CertificateToken(x), createServiceInfo());
            }

            cert = aki.addCertificate(new CertificateToken(signingCertificate));
            verifier.setTrustedCertSource(trustedCertificateSource);
        }

        ProxyConfig proxyConfig = MilerexUtils.loadProxyConfig();

        OnlineCRLSource crlSource = new OnlineCRLSource();
        CommonsDataLoader loaderCrl = new CommonsDataLoader();
        if (proxyConfig != null) {
            loaderCrl.setProxyConfig(proxyConfig);
        }
        crlSource.setDataLoader(loaderCrl);
        verifier.setCrlSource(crlSource);
        verifier.setSignatureCRLSource(new ListCRLSource());

        OnlineOCSPSource ocspSource = new OnlineOCSPSource();
        OCSPDataLoader loaderOcsp = new OCSPDataLoader();
        if (proxyConfig != null) {
            loaderOcsp.setProxyConfig(proxyConfig);
        }
        loaderOcsp.setContentType("application/ocsp-request");
        ocspSource.setDataLoader(loaderOcsp);
        verifier.setOcspSource(ocspSource);
        verifier.setSignatureOCSPSource(new ListOCSPSource());

        try {
            if (SigningSettings.instance.isTimestampEnabled()) {
                tspSource = new OnlineTSPSource(SigningSettings.instance.getTimestampUrl());

                CommonsDataLoader timestampDataLoader = new CommonsDataLoader("application/timestamp-query");

                if (SigningSettings.instance.isTimestampAuthenticationEnabled()) {
                    URL signerUrl = new URL(SigningSettings.instance.getTimestampUrl());

                    timestampDataLoader.addAuthentication(signerUrl.getHost(), -1, null,
                            SigningSettings.instance.getTimestampUsername(), SigningSettings.instance.getTimestampPassword());
                }

                tspSource.setDataLoader(timestampDataLoader);
            }


        } catch (MalformedURLException e) {
            logger.error("Timestamp URL error.", e);
            return false;
        }

        SignatureValidationContext svContext = new SignatureValidationContext();
        svContext.initialize(verifier);
        svContext.addCertificateTokenForVerification(cert);
        svContext.validate();

        CertificateToken issuer = cert;
        certificateChain.add(cert);

        do {
            issuer = issuer.getIssuerToken();
            if (issuer != null) {
                certificateChain.add(issuer);
            }
        } while (issuer != null && !issuer.isSelfSigned());

        if (cert.isRevoked() == null || cert.isRevoked() || !cert.isSignatureValid() || !cert.isValidOn(Calendar.getInstance().getTime())) {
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

        verifier = new CommonCertificateVerifier();
        CommonTrustedCertificateSource trustedCertificateSource = new CommonTrustedCertificateSource();
        CommonCertificateSource aki = new CommonCertificateSource();
        List certs;

        if (SigningSettings.instance.getCertificateSourceType() == 1) {
            certs = CertificateStore.loadWindowsRootCertificates();
            Iterator iterator = certs.iterator();

            X509Certificate x;
            while (iterator.hasNext()) {
                x = (X509Certificate) iterator.next();
                trustedCertificateSource.addCertificate(new CertificateToken(x), createServiceInfo());
            }
            certs = CertificateStore.loadMsStoreCaCertificates();
            iterator = certs.iterator();
            while (iterator.hasNext()) {
                x = (X509Certificate) iterator.next();
                aki.addCertificate(new CertificateToken(x));
            }

            verifier.setTrustedCertSource(trustedCertificateSource);
            verifier.setAdjunctCertSource(aki);
        } else if (SigningSettings.instance.getCertificateSourceType() == 2) {
            TSLRepository tslRepository = new TSLRepository();
            TrustedListsCertificateSource trustedListSource = new TrustedListsCertificateSource();
            tslRepository.setTrustedListsCertificateSource(trustedListSource);

            TSLValidationJob tslValidationJob = new TSLValidationJob();
            tslValidationJob.setDataLoader(new CommonsDataLoader());
            tslValidationJob.setCheckLOTLSignature(true);
            tslValidationJob.setCheckTSLSignatures(true);
            // List of trusted lists URL
            tslValidationJob.setLotlUrl("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");
            tslValidationJob.setLotlCode("EU");
            tslValidationJob.setLotlRootSchemeInfoUri("https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl.html");
            InputStream ksInputStream = CertificateStore.class.getClassLoader().getResourceAsStream("keystore.p12");
            KeyStoreCertificateSource keyStoreCertificateSource = new KeyStoreCertificateSource(ksInputStream, "PKCS12", "dss-password");
            tslValidationJob.setOjUrl("http://eur-lex.europa.eu/legal-content/EN/TXT/?uri=uriserv:OJ.C_.2016.233.01.0001.01.ENG");
            tslValidationJob.setOjContentKeyStore(keyStoreCertificateSource);
            tslValidationJob.setRepository(tslRepository);
            tslValidationJob.refresh();

            verifier.setAdjunctCertSource(aki);
            verifier.setTrustedCertSource(trustedListSource);
        } else {
            SigningSettings.instance.getTrustStorePath();
            certs = CertificateStore.loadTrustedCertificates();
            Iterator iterator = certs.iterator();

            while (iterator.hasNext()) {
                X509Certificate x = (X509Certificate) iterator.next();
                trustedCertificateSource.addCertificate(new CertificateToken(x), createServiceInfo());
            }

            verifier.setTrustedCertSource(trustedCertificateSource);
        }
        ProxyConfig proxyConfig = MilerexUtils.loadProxyConfig();

        OnlineCRLSource crlSource = new OnlineCRLSource();
        CommonsDataLoader loaderCrl = new CommonsDataLoader();
        if (proxyConfig != null) {
            loaderCrl.setProxyConfig(proxyConfig);
        }
        crlSource.setDataLoader(loaderCrl);
        verifier.setCrlSource(crlSource);
        verifier.setSignatureCRLSource(new ListCRLSource());

        OnlineOCSPSource ocspSource = new OnlineOCSPSource();
        OCSPDataLoader loaderOcsp = new OCSPDataLoader();
        if (proxyConfig != null) {
            loaderOcsp.setProxyConfig(proxyConfig);
        }
        loaderOcsp.setContentType("application/ocsp-request");
        ocspSource.setDataLoader(loaderOcsp);
        verifier.setOcspSource(ocspSource);
        verifier.setSignatureOCSPSource(new ListOCSPSource());

        try {
            if (SigningSettings.instance.isTimestampEnabled()) {
                tspSource = new OnlineTSPSource(SigningSettings.instance.getTimestampUrl());

                CommonsDataLoader timestampDataLoader = new CommonsDataLoader("application/timestamp-query");

                if (SigningSettings.instance.isTimestampAuthenticationEnabled()) {
                    URL signerUrl = new URL(SigningSettings.instance.getTimestampUrl());

                    timestampDataLoader.addAuthentication(signerUrl.getHost(), -1, null,
                            SigningSettings.instance.getTimestampUsername(), SigningSettings.instance.getTimestampPassword());
                }

                tspSource.setDataLoader(timestampDataLoader);
            }
        } catch (MalformedURLException e) {
            logger.error("Timestamp URL error.", e);
            return false;
        }

        CertificatePool validationPool = verifier.createValidationPool();
        SignatureValidationContext svContext = new SignatureValidationContext(validationPool);
        svContext.initialize(verifier);
        svContext.validate();

        return true;
    }

    /**
     * <p>
     * Signs the PDF with the key of the PKCS#11 token.
     * </p>
     */
    public final void signPdf(File toSignFile, File signedFile, boolean createSignedPackage, String reason, String signatureLevel, String hashAlgorithm, int slot, String libraryPath, KeyStore.PrivateKeyEntry keyEntry) {

        logger.info("START PDF SIGNING");

        KSPrivateKeyEntry privateKeyEntry = new KSPrivateKeyEntry("", keyEntry);
        Pkcs11SignatureToken signingToken = new Pkcs11SignatureToken(libraryPath, new PinPromptCallback(), slot);

        PAdESSignatureParameters parameters = new PAdESSignatureParameters();
        SignatureLevel level = parseSignatureLevel(signatureLevel);
        parameters.setSignatureLevel(level);
        parameters.setSignaturePackaging(SignaturePackaging.ENVELOPED);

        DigestAlgorithm digestAlgorithm = DigestAlgorithm.forName(hashAlgorithm);
        parameters.setDigestAlgorithm(digestAlgorithm);
        parameters.setReason(reason);

        CertificateToken signingCertificate = (CertificateToken) certificateChain.iterator().next();
        parameters.setSigningCertificate(signingCertificate);
        parameters.setCertificateChain(certificateChain);

        BLevelParameters bl = parameters.bLevel();

        if (reason != null) {
            ArrayList claimedSignerRoles = new ArrayList();
            claimedSignerRoles.add(reason);
            bl.setClaimedSignerRoles(claimedSignerRoles);
        }

        SignerLocation signerLocation = new SignerLocation();
        signerLocation.setCountry(DistinguishedName.getCountry(signingCertificate.getCertificate().getSubjectX500Principal().toString()));
        signerLocation.setStateOrProvince(DistinguishedName.getState(signingCertificate.getCertificate().getSubjectX500Principal().toString()));
        signerLocation.setPostalCode(DistinguishedName.getOrganizationIdentifier(signingCertificate.getCertificate().getSubjectX500Principal().toString()));
        signerLocation.setLocality(DistinguishedName.getLocality(signingCertificate.getCertificate().getSubjectX500Principal().toString()));
        bl.setSignerLocation(signerLocation);

        PAdESService service = new PAdESService(verifier);
        FileDocument fileToSign = new FileDocument(toSignFile.getAbsolutePath());

        service.setTspSource(tspSource);

        try {
            parameters.setSignatureImageParameters(SignatureImageFactory.createSignatureImage(
                    Files.readAllBytes(toSignFile.toPath()), signingCertificate.getCertificate(), System.currentTimeMillis()));
        } catch (Exception e) {
            logger.error("Error while trying to add signer image.", e);
        }

        ToBeSigned dataToSign = service.getDataToSign(fileToSign, parameters);
        SignatureValue signatureValue = signingToken.sign(dataToSign, digestAlgorithm, privateKeyEntry);

        signingToken.close();

        DSSDocument signedDocument = service.signDocument(fileToSign, parameters, signatureValue);

        if (createSignedPackage) {
            try (
                    ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(signedFile.getAbsolutePath()));
            ) {
                zout.putNextEntry(new ZipEntry(toSignFile.getName()));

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
            }
        } else {
            try {
                signedDocument.save(signedFile.getAbsolutePath());
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }

    }

    /**
     * <p>
     * Extends PDF.
     * </p>
     */
    public final void extendPdf(File toExtendFile, File extendedFile, boolean createSignedPackage, String signatureLevel) {
        PAdESSignatureParameters parameters = new PAdESSignatureParameters();

        SignatureLevel level = parseSignatureLevel(signatureLevel);

        parameters.setSignatureLevel(level);
        parameters.setSignaturePackaging(SignaturePackaging.ENVELOPED);

        PAdESService service = new PAdESService(verifier);

        service.setTspSource(tspSource);

        FileDocument fileToExtend = new FileDocument(toExtendFile.getAbsolutePath());
        DSSDocument extendedDocument = service.extendDocument(fileToExtend, parameters);

        if (createSignedPackage) {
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
            }
        } else {
            try {
                extendedDocument.save(extendedFile.getAbsolutePath());
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }

    }

    /**
     * Evaluates signature level
     */
    private static SignatureLevel parseSignatureLevel(String signatureLevel) {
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
    private static ServiceInfo createServiceInfo() {
        String serviceTypeIdentifier = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";
        String serviceStatus = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision";
        ServiceInfo info = new ServiceInfo();
        info.setServiceName("Acme Sign Service");
        info.setTspName("Acme Services Ltd");
        info.setTspTradeName("Acme Sign");
        info.setTspPostalAddress("9999");
        info.setTlCountryCode("BG");
        info.setTspElectronicAddress("www.acme-sign.example");
        Calendar additionalServiceInfoCalendar = Calendar.getInstance();
        additionalServiceInfoCalendar.add(Calendar.YEAR, -20);
        MutableTimeDependentValues mutableTimeDependentValues = new MutableTimeDependentValues();
        Map qualifiersAndCriteria = new HashMap();
        List qualifiers = new ArrayList();

        qualifiers.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures");
        qualifiers.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSeals");
        qualifiers.add("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForWebSiteAuthentication");

        mutableTimeDependentValues.addOldest(new ServiceInfoStatus(serviceTypeIdentifier, serviceStatus,
                qualifiersAndCriteria, qualifiers, null, null,
                additionalServiceInfoCalendar.getTime(), null));
        info.setStatus(mutableTimeDependentValues);

        return info;
    }
}
