/*
 * Supplies the shared setup and helpers that the other ASiC test classes reuse, and tests
 * single-file signing, extension and certificate checking. card() builds the card files and starts
 * one time-stamp server on a free port, held in static fields for the whole JVM. settings() copies
 * the default settings over the working settings file and reloads ParamsReaders.params. The
 * helpers write sample files, sign a file at BASELINE_B with SHA256 after verifying the
 * certificate, open a validator on a container and list its zip entries.
 */
package org.milerex.asic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.milerex.TestCard;
import org.milerex.app.SignatureValidator;

import com.sun.net.httpserver.HttpServer;

import tsa.TsaServer;

/**
 * The ASiC signing jobs through SigningService, the class the sign panels call, with the card stand-in and a local
 * time-stamp server.
 */
class AsicSigningTest {

	/**
	 * Null until the first card() call; every later call reuses the server already running.
	 */
	private static HttpServer tsaServer;

	/**
	 * Base URL of that server, built from the port it was given.
	 */
	static String tsaUrl;

	@TempDir
	Path dir;

	/**
	 * Synchronized and null-checked so that several test classes calling it, even in parallel,
	 * share a single server.
	 */
	@BeforeAll
	static synchronized void card() throws Exception {
		File cardDir = TestCard.make();
		if (tsaServer == null) {
			// Port 0 lets the system choose a free port, which the next line reads back.
			tsaServer = TsaServer.start(0, new TsaServer(new File(cardDir, "card/tsa.p12").getPath(), "1234".toCharArray()));
			tsaUrl = "http://127.0.0.1:" + tsaServer.getAddress().getPort() + "/";
		}
	}

	/**
	 * Starts and ends each test with the default settings, as the Reset button makes them.
	 */
	@BeforeEach
	@AfterEach
	void settings() throws Exception {
		String params = TestCard.make() + File.separator + "DesktopSignerParams" + File.separator;
		// REPLACE_EXISTING is needed because the working file already exists after the first test.
		Files.copy(Path.of(params + "asic_default.ini"), Path.of(params + "asic_params.ini"), StandardCopyOption.REPLACE_EXISTING);
		ParamsReaders.params = new AsicParams(params + "asic_params.ini");
	}

	static String lib() {
		return TestCard.DIR + "/p11_lib/libcvP11.so";
	}

	static File write(Path dir, String name) throws Exception {
		// The content is "content of " followed by the name, so differently named files hold
		// different bytes; an existing file is truncated and overwritten.
		return Files.write(dir.resolve(name), ("content of " + name).getBytes()).toFile();
	}

	static File sign(File file, File dest) throws Exception {
		SigningService service = new SigningService();
		// The certificate must pass verification before signing, and the calling test fails here
		// if it does not.
		assertTrue(service.verifyCertificate(TestCard.certificate()));
		service.signFile(file, dest.getPath(), "BASELINE_B", "SHA256", TestCard.key(), lib(), 0);
		return dest;
	}

	static SignatureValidator validate(File container) {
		SignatureValidator validator = new SignatureValidator();
		validator.setFilePath(container.getPath());
		return validator;
	}

	static List<String> entries(File container) throws Exception {
		// The zip is closed before the entry names are returned in their stored order.
		try (ZipFile zip = new ZipFile(container)) {
			List<String> names = new ArrayList<>();
			Collections.list(zip.entries()).forEach(e -> names.add(e.getName()));
			return names;
		}
	}

	@Test
	void signsOneFileIntoAnAsicsContainer() throws Exception {
		File container = sign(write(dir, "doc.txt"), dir.resolve("doc_signed.asics").toFile());

		SignatureValidator validator = validate(container);
		assertTrue(validator.isSignatureValid());
		String signature = (String) validator.getSignatures().get(0);
		assertEquals("CAdES-BASELINE-B", validator.getSignatureFormat(signature));
		assertTrue(entries(container).contains("doc.txt"));
	}

	@Test
	void signsWithTheCertificateVerifiedLast() throws Exception {
		// A different certificate is verified first, to show that the later verification is the
		// one the signature uses.
		X509Certificate other = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
				.generateCertificate(Files.newInputStream(TestCard.DIR.toPath().resolve("card/tsa.pem")));
		SigningService service = new SigningService();
		service.verifyCertificate(other);
		assertTrue(service.verifyCertificate(TestCard.certificate()));
		File container = dir.resolve("doc.asics").toFile();
		service.signFile(write(dir, "doc.txt"), container.getPath(), "BASELINE_B", "SHA256", TestCard.key(), lib(), 0);

		assertTrue(validate(container).isSignatureValid());
	}

	@Test
	void extendsAContainerWithATimestamp() throws Exception {
		File container = sign(write(dir, "doc.txt"), dir.resolve("doc.asics").toFile());
		ParamsReaders.params.setTsaSigning(true);
		ParamsReaders.params.setTsaUrlSigning(tsaUrl);

		SigningService service = new SigningService();
		// The verifier is initialised, and must report success, before the container is extended.
		assertTrue(service.initVerifier());
		File extended = dir.resolve("doc_T.asics").toFile();
		service.extendSignature(container, extended.getPath(), "BASELINE_T");

		SignatureValidator validator = validate(extended);
		assertTrue(validator.isSignatureValid());
		assertEquals("CAdES-BASELINE-T", validator.getSignatureFormat((String) validator.getSignatures().get(0)));
	}

	@Test
	void refusesACertificateWithoutTrustedIssuer() throws Exception {
		// A fresh key pair and a certificate issued by itself, valid from one day before now to
		// one day after, so the untrusted issuer is the only reason verification can fail.
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name name = new X500Name("CN=Self Signed");
		long now = System.currentTimeMillis();
		X509Certificate selfSigned = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, new Date(now - 86400000L), new Date(now + 86400000L), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

		assertFalse(new SigningService().verifyCertificate(selfSigned));
	}
}
