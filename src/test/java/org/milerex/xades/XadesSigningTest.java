/*
 * Exercises XAdES signing, extension and directory jobs on small XML files. sign() checks the card
 * certificate and signs enveloped at BASELINE_B; verify() and format() read a result back through
 * DocumentVerifier. The directory tests call run() on SignatureCountWorker, SigningThread and
 * BatchExtendWorker directly, against an XadesSignPanel. The TSA server is started once for the
 * class and stopped in stop(). Each test gets fresh XadesOptions with time-stamping off, and
 * useTsa() turns it on towards the local server. XadesVerifyTest reuses sign, xml and verify.
 */
package org.milerex.xades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AuthProvider;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.zip.ZipFile;

import javax.security.auth.x500.X500Principal;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.milerex.Dialogs;
import org.milerex.TestCard;
import org.milerex.signer.CardConnector;
import org.milerex.signer.ErrorMessages;

import com.sun.net.httpserver.HttpServer;

import tsa.TsaServer;

/**
 * The XAdES signing jobs through the classes the sign panels call (XadesSignatureService, SigningThread,
 * SignatureCountWorker, BatchExtendWorker), with the card stand-in and a local time-stamp server.
 */
class XadesSigningTest {

	/**
	 * Bound to port 0 so the system picks a free port; tsaUrl holds the one it got.
	 */
	private static HttpServer tsaServer;

	private static String tsaUrl;

	@TempDir
	Path dir;

	@BeforeAll
	static void card() throws Exception {
		File cardDir = TestCard.make();
		tsaServer = TsaServer.start(0, new TsaServer(new File(cardDir, "card/tsa.p12").getPath(), "1234".toCharArray()));
		tsaUrl = "http://127.0.0.1:" + tsaServer.getAddress().getPort() + "/";
		Dialogs.answer();
	}

	@AfterAll
	static void stop() {
		Dialogs.stop();
		tsaServer.stop(0);
	}

	@BeforeEach
	void settings() throws Exception {
		TestCard.make();
		XadesFiles.options = new XadesOptions(TestCard.DIR + "/DesktopSignerParams/xades_params.ini");
		// With time-stamping off, BASELINE_B signing needs no server;
		// levelAboveBWithoutTsaWritesNothing relies on this.
		XadesFiles.options.disableTsaSigning();
	}

	static String lib() {
		return TestCard.DIR + "/p11_lib/libcvP11.so";
	}

	static File xml(Path dir, String name) throws Exception {
		// Files.write returns the path it wrote, so the file is made and handed back in one step,
		// in UTF-8 to match the text checks.
		return Files.write(dir.resolve(name), "<doc><item>Test</item></doc>".getBytes(StandardCharsets.UTF_8)).toFile();
	}

	static File sign(File file, File signed, boolean zip) throws Exception {
		XadesSignatureService xades = new XadesSignatureService();
		assertTrue(xades.checkSigningCertificate(TestCard.certificate()));
		// ENVELOPED places the signature inside the XML; with zip true the signed XML goes into an
		// archive under the input's name.
		xades.sign(file, signed, "ENVELOPED", zip, "ПОДПИСАН ОТ", "BASELINE_B", "SHA256", 0, lib(), TestCard.key());
		return signed;
	}

	static DocumentVerifier verify(File file) {
		DocumentVerifier verifier = new DocumentVerifier();
		verifier.setFilePath(file.getPath());
		return verifier;
	}

	static String format(File file) {
		DocumentVerifier verifier = verify(file);
		// The validity assert comes first, so a format is only read from a signature that passed.
		assertTrue(verifier.isSignatureValid());
		return verifier.getSignatureFormat((String) verifier.getSignatures().get(0));
	}

	private void useTsa() {
		XadesFiles.options.setTsaSigning(true);
		XadesFiles.options.setTsaUrlSigning(tsaUrl);
	}

	@Test
	void initTestWindowHoldsBothSignTabs() throws Exception {
		InitTest.main(new String[0]);

		JFrame window = null;
		// Polls up to 100 times, 100 ms apart (about ten seconds), for the titled window to show;
		// the sleep is in the loop's update part, so the first check comes at once.
		for (int i = 0; window == null && i < 100; i++, Thread.sleep(100)) {
			for (Frame frame : Frame.getFrames()) {
				if ("Test Window for Xades".equals(frame.getTitle()) && frame.isShowing()) {
					window = (JFrame) frame;
				}
			}
		}
		JTabbedPane tabs = Dialogs.find(window, JTabbedPane.class);
		// Tab 0 is the generic signer and tab 1 the XAdES one.
		assertTrue(tabs.getComponentAt(0) instanceof SignerPanel && tabs.getComponentAt(1) instanceof XadesSignPanel);
		window.dispose();
	}

	@Test
	void signOneFileIntoZip() throws Exception {
		File signed = sign(xml(dir, "doc.xml"), dir.resolve("doc_signed.zip").toFile(), true);

		try (ZipFile zip = new ZipFile(signed)) {
			// The archive's first entry keeps the input's name, and its XML holds the original
			// item, the ds:Signature and the signer text.
			assertEquals("doc.xml", zip.entries().nextElement().getName());
			String text = new String(zip.getInputStream(zip.getEntry("doc.xml")).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(text.contains("<item>Test</item>") && text.contains("ds:Signature")
					&& text.contains("ПОДПИСАН ОТ"));
		}
	}

	@Test
	void extendOneSignatureToT() throws Exception {
		File signed = sign(xml(dir, "doc.xml"), dir.resolve("doc_signed.xml").toFile(), false);
		useTsa();

		XadesSignatureService xades = new XadesSignatureService();
		assertTrue(xades.prepareVerifier());
		File extended = dir.resolve("doc_extended.xml").toFile();
		// Extends the B signature to T with a time-stamp from the local server.
		xades.extend(signed, extended, false, "BASELINE_T");

		assertEquals("XAdES-BASELINE-T", format(extended));
	}

	@Test
	void signDirectoryCountsAndSkipsSignedFiles() throws Exception {
		File source = Files.createDirectory(dir.resolve("in")).toFile();
		File output = Files.createDirectory(dir.resolve("out")).toFile();
		xml(source.toPath(), "a.xml");
		xml(source.toPath(), "a.b.xml"); // the same name up to its first dot
		// The b.xml in the source folder already carries a signature, so the directory jobs treat
		// it apart from a.xml and a.b.xml.
		sign(xml(dir, "b.xml"), new File(source, "b.xml"), false);
		Files.write(source.toPath().resolve("c.txt"), "text".getBytes());
		Files.write(source.toPath().resolve("README"), "text".getBytes()); // a name without a dot
		XadesSignPanel panel = new XadesSignPanel();
		PropertyResourceBundle messages = new PropertyResourceBundle(new InputStreamReader(
				Files.newInputStream(TestCard.DIR.toPath().resolve("languages/XadesMessages_bg.properties")),
				StandardCharsets.UTF_8));

		// With false only XML files count: cell 1 reads 1 for the signed b.xml and cell 2 reads 3;
		// with true cell 2 counts all five files, c.txt and README included.
		new SignatureCountWorker(source, panel, messages, false).run();
		assertEquals("1", Dialogs.cell(panel, 1));
		assertEquals("3", Dialogs.cell(panel, 2));
		new SignatureCountWorker(source, panel, messages, true).run();
		assertEquals("5", Dialogs.cell(panel, 2));

		// the provider and key as the panel makes them; the thread removes the provider at the end
		Provider provider = Security.getProvider("SunPKCS11")
				.configure("--name=SmartCard\nlibrary=" + lib() + "\nslotListIndex=0");
		Security.addProvider(provider);
		KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
		// PIN 1234 logs the key store in; the null stream is how a PKCS#11 key store is loaded, as
		// it has no file.
		keyStore.load(null, "1234".toCharArray());
		String alias = Collections.list(keyStore.aliases()).get(0);
		Dialogs.answered();
		// Runs on the calling thread with out as the output folder and the first alias's key
		// entry.
		new SigningThread(source, output.getPath(), "", false, false, false, "ENVELOPED", panel, null,
				TestCard.certificate(), provider, "BASELINE_B", "SHA256", 0, lib(),
				(KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null), new CardConnector()).run();

		List<String> summary = Dialogs.answered();
		assertEquals(1, summary.size());
		// The one summary gives 5, 1 and 2 in that order, lines joined by \n\r; they match the
		// five files, the already signed b.xml and the two files signed now.
		assertTrue(summary.get(0).matches("(?s).*\\. 5\n\r.*\\. 1\n\r.*\\. 2"), summary.get(0));
		assertEquals("XAdES-BASELINE-B", format(new File(output, "a.xml")));
		assertEquals("XAdES-BASELINE-B", format(new File(output, "a.b.xml")));
		// The already signed b.xml gets no copy in the output.
		assertFalse(new File(output, "b.xml").exists());
		// The thread removed the provider it was given, so a lookup by its name now finds nothing.
		assertEquals(null, Security.getProvider(provider.getName()));
	}

	@Test
	void extendDirectoryToLt() throws Exception {
		File source = Files.createDirectory(dir.resolve("in")).toFile();
		sign(xml(dir, "a.xml"), new File(source, "a.xml"), false);
		xml(source.toPath(), "b.xml");
		useTsa();
		XadesSignPanel panel = new XadesSignPanel();
		Dialogs.answered();

		// The output is the source folder itself; extended copies get an _extended suffix there.
		new BatchExtendWorker(panel, source, source.getPath(), "", false, "BASELINE_LT", false).run();

		List<String> summary = Dialogs.answered();
		assertEquals(1, summary.size());
		// 2 then 1: the two XML files, then a.xml, the only one with a signature to extend.
		assertTrue(summary.get(0).matches("(?s).*\\. 2\n\r.*\\. 1"), summary.get(0));
		assertEquals("XAdES-BASELINE-LT", format(new File(source, "a_extended.xml")));
		// b.xml has no signature, so no extended copy is made.
		assertFalse(new File(source, "b_extended.xml").exists());
	}

	@Test
	void certificateWithoutRevocationStatusIsRefusedAndNotKept() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Principal name = new X500Principal("CN=Self Signed");
		// Self-issued and valid from a day before to a day after now (86400000 ms each side), so
		// it has no issuer to give a revocation status.
		X509Certificate selfSigned = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				name, BigInteger.ONE, new Date(System.currentTimeMillis() - 86400000L),
				new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
						.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

		XadesSignatureService xades = new XadesSignatureService();
		assertFalse(xades.checkSigningCertificate(selfSigned));

		// the next check's certificate signs, not the refused one
		assertTrue(xades.checkSigningCertificate(TestCard.certificate()));
		File signed = dir.resolve("doc_signed.xml").toFile();
		// A null signer text is accepted, and the result is still a valid B signature made with
		// the card key.
		xades.sign(xml(dir, "doc.xml"), signed, "ENVELOPED", false, null, "BASELINE_B", "SHA256", 0, lib(), TestCard.key());
		assertEquals("XAdES-BASELINE-B", format(signed));
	}

	@Test
	void writeErrorLeavesNoOutput() throws Exception {
		// a full disk: the output is a link to /dev/full
		for (boolean zip : new boolean[] { true, false }) {
			// Each round makes its own link, named for a zip or a plain XML output.
			Path output = Files.createSymbolicLink(dir.resolve(zip ? "doc.zip" : "doc_signed.xml"), Paths.get("/dev/full"));
			sign(xml(dir, "doc.xml"), output.toFile(), zip);
			// sign does not throw here; NOFOLLOW_LINKS tests the link itself, so passing means the
			// failed write took the output away instead of leaving it.
			assertFalse(Files.exists(output, LinkOption.NOFOLLOW_LINKS), output.toString());
		}
	}

	@Test
	void wrongPinStartsNoDirectorySigning() throws Exception {
		File source = Files.createDirectory(dir.resolve("in")).toFile();
		xml(source.toPath(), "a.xml");
		XadesSignPanel panel = new XadesSignPanel();
		panel.addFile(source);
		Dialogs.choose = dir.toFile();
		// The ... button takes Dialogs.choose as the output folder.
		Dialogs.click(panel, "...");
		Dialogs.answered();

		((AuthProvider) TestCard.provider()).logout(); // the card asks for its PIN again
		// Queued for the PIN prompt the logged-out card raises.
		Dialogs.pins.add("4321");
		Dialogs.click(panel, "Подпиши");

		// The only message is error 24 with its text; the job does not go on to sign.
		assertEquals(List.of("[24]" + ErrorMessages.errorMessages[24]), Dialogs.answered());
	}

	@Test
	void levelAboveBWithoutTsaWritesNothing() throws Exception {
		File signed = sign(xml(dir, "doc.xml"), dir.resolve("doc_signed.xml").toFile(), false);

		XadesSignatureService xades = new XadesSignatureService();
		assertTrue(xades.prepareVerifier());
		File extended = dir.resolve("doc_extended.xml").toFile();
		xades.extend(signed, extended, false, "BASELINE_T");

		// Without a TSA, extending to T leaves no output file, and extend returns without
		// throwing.
		assertFalse(extended.exists());
	}
}
