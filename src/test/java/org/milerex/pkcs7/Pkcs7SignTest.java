/*
 * Runs the PKCS#7 signing jobs against the test card: CadesSigner for single files and extension,
 * BatchProcessor and SigningTask for folders, SignPanel and SignerPanel for the Sign buttons, and
 * the settings dialogs. card() makes the card, starts a local time-stamp server and sets up the
 * shared FileUtil.config through configure(). Tests that change settings, user.dir or the card
 * call configure() or TestCard.make again in finally, so the tests after them see the same state.
 * Results are checked by parsing the CMS output with BouncyCastle and verifying the signer against
 * the card certificate; timestamped is also used by CadesSignerTest.
 */
package org.milerex.pkcs7;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.zip.ZipFile;

import javax.swing.JPanel;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.milerex.Dialogs;
import org.milerex.TestCard;
import org.milerex.progress.ConfigDefaults;
import org.milerex.signer.CardConnector;

import com.sun.net.httpserver.HttpServer;

import tsa.TsaServer;

/**
 * PKCS#7 signing jobs: one file, extend, a directory, extend a directory, the signing settings.
 */
class Pkcs7SignTest {

	/**
	 * Folder inside the card home that holds the files these tests write.
	 */
	static File work;
	/**
	 * Path of the card's PKCS#11 library, passed to every signing call.
	 */
	static String lib;
	static X509Certificate cert;
	/**
	 * stop() stops the server and sets this field to null, so a later card() starts a new one.
	 */
	static HttpServer tsa;

	@BeforeAll
	static void card() throws Exception {
		File home = TestCard.make();
		cert = TestCard.certificate();
		lib = home + "/p11_lib/libcvP11.so";
		work = Files.createTempDirectory(home.toPath(), "pkcs7").toFile();
		// Starts a server only when none is running.
		if (tsa == null) {
			tsa = TsaServer.start(0, new TsaServer(home + "/card/tsa.p12", "1234".toCharArray()));
		}
		configure();
		Dialogs.answer();
	}

	@AfterAll
	static void stop() {
		Dialogs.stop();
		tsa.stop(0);
		tsa = null;
	}

	/** The settings the user makes: local trusted store, the time-stamp server. */
	static void configure() {
		FileUtil.config = new Pkcs7Options(params());
		// Trust method 3 for signing and for validating is the state the other tests expect;
		// untrustedSignerIsRefused sets signing to 1 and back.
		FileUtil.config.setTrustMethodSigning(3);
		FileUtil.config.setTrustMethodValidating(3);
		FileUtil.config.setTsaUrlSigning("http://127.0.0.1:" + tsa.getAddress().getPort() + "/");
		FileUtil.config.setTsaSigning(true);
	}

	static String params() {
		return System.getProperty("user.dir") + "/DesktopSignerParams/pkcs7_params.ini";
	}

	static File file(File dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	/** What SignPanel.sign does once it has the key from the card. */
	static File sign(File in, File out, boolean zip, boolean enveloping) throws Exception {
		CadesSigner signer = new CadesSigner();
		assertTrue(signer.validateCertificate(cert));
		// zip writes an archive holding name.p7s; enveloping embeds the content; every call here
		// uses BASELINE_B, SHA256 and 0.
		signer.signFile(in, out, zip, enveloping, "BASELINE_B", "SHA256", 0, lib, TestCard.key());
		return out;
	}

	static SignerInformation signer(byte[] cms) throws Exception {
		// Only the first signer is returned; the files made here carry one signer.
		return new CMSSignedData(cms).getSignerInfos().getSigners().iterator().next();
	}

	static boolean timestamped(File file) throws Exception {
		AttributeTable unsigned = signer(Files.readAllBytes(file.toPath())).getUnsignedAttributes();
		// Time-stamped means the signer's unsigned attributes hold a signature time-stamp token; a
		// level-B file has no unsigned attributes, which gives false.
		return unsigned != null && unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) != null;
	}

	@Test
	void signOneFile() throws Exception {
		File in = file(work, "doc.txt", "hello");
		File out = sign(in, new File(work, "doc_signed.txt.p7m"), false, true);
		CMSSignedData cms = new CMSSignedData(Files.readAllBytes(out.toPath()));
		// Enveloping: the embedded content is the original bytes.
		assertArrayEquals("hello".getBytes(), (byte[]) cms.getSignedContent().getContent());
		SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		assertEquals(NISTObjectIdentifiers.id_sha256.getId(), signer.getDigestAlgOID());
		// "archive": the signature goes into a zip, named after the file
		File zip = sign(in, new File(work, "doc_signed.zip"), true, false);
		try (ZipFile archive = new ZipFile(zip)) {
			// The detached signature in the zip is named after the input, doc.txt.p7s, and is
			// verified against the content supplied separately.
			byte[] p7s = archive.getInputStream(archive.getEntry("doc.txt.p7s")).readAllBytes();
			assertTrue(new CMSSignedData(new CMSProcessableByteArray("hello".getBytes()), p7s).getSignerInfos().getSigners()
					.iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		}
	}

	/** A signature or extension that fails leaves no file that the callers would count as signed. */
	@Test
	void failedSigningLeavesNoSignedFile() throws Exception {
		File in = file(work, "fail.txt", "fail");
		// An earlier result at the output path must be removed, not left to look signed.
		File out = file(work, "fail_signed.txt.p7m", "an earlier result");
		CadesSigner signer = new CadesSigner();
		assertTrue(signer.validateCertificate(cert));
		signer.signFile(in, out, false, true, "BASELINE_B", "SHA256", 0, lib, null); // no key from the card
		assertFalse(out.exists());
		File extended = file(work, "fail_T.txt.p7m", "an earlier result");
		signer.extendFile(in, extended, false, "BASELINE_T"); // not a signature
		assertFalse(extended.exists());
	}

	/** Without language files the windows keep their built-in texts, and their messages show the texts' keys. */
	@Test
	void windowsOpenWithoutLanguageFiles() throws Exception {
		File bare = Files.createTempDirectory(work.toPath(), "bare").toFile();
		// The bare folder stays user.dir until finally, where TestCard.make and configure()
		// restore the card state.
		System.setProperty("user.dir", bare.getPath());
		ConfigDefaults.createDefaultIniFiles();
		try {
			SignPanel.addFile(new SignPanel(), new File(bare, "none.txt"));
			// Adding a missing file raises msg1 followed by the file's path.
			assertEquals("msg1" + new File(bare, "none.txt").getAbsolutePath(), Dialogs.last());
			// The folder handed back when addFiles(null) opens a file chooser.
			Dialogs.choose = bare;
			new SignerPanel().addFiles(null);
			TimestampDialog timestamp = new TimestampDialog(FileUtil.config);
			timestamp.tsSecureCheck.doClick();
			timestamp.dispose();
			new OcspSettingsFrame(FileUtil.config).dispose();
			// A SigningTask over the bare folder ends with a message that starts with msg26.
			new SigningTask(new JPanel(), bare, bare.getPath(), "", false, "BASELINE_B", false).run();
			assertTrue(Dialogs.last().startsWith("msg26"), Dialogs.last());
		} finally {
			TestCard.make();
			configure();
			// Closes every window still open, including those the test did not close.
			for (java.awt.Window window : java.awt.Window.getWindows()) {
				window.dispose();
			}
		}
	}

	/** The Sign button's job, with a provider left under the card's name as a stopped job leaves it. */
	@Test
	void wrongPinIsAskedAgainAndEachJobAsksForThePin() throws Exception {
		new CardConnector().listCertificates("JCop", lib);
		CardConnector.closeAll(); // the card is logged out, as at the program's start
		// Registers a SunPKCS11 provider built from a name, the library path and slot index 0.
		Security.addProvider(Security.getProvider("SunPKCS11")
				.configure("--name=SmartCard\nlibrary=" + lib + "\nslotListIndex=0"));
		SignPanel panel = new SignPanel();
		SignPanel.addFile(panel, file(work, "pin.txt", "pin"));
		panel.levelCombo.setSelectedIndex(0);
		// Number of PIN prompts before the jobs, compared at the end.
		int pinBoxes = Dialogs.pinBoxes.get();
		// Queued as the first PIN answer; the test expects it to be rejected and asked again.
		Dialogs.pins.add("9999");
		Dialogs.answered();
		// Two jobs on one panel, each writing a new output file, and each file must verify.
		for (String name : new String[] { "pin1.txt.p7m", "pin2.txt.p7m" }) {
			File out = new File(work, name);
			panel.resultField.setText(out.getPath());
			SignPanel.sign(panel);
			assertTrue(signer(Files.readAllBytes(out.toPath())).verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		}
		// The first dialog text of the run starts with [18], raised after the rejected PIN.
		assertTrue(Dialogs.answered().get(0).startsWith("[18]"));
		assertEquals(pinBoxes + 3, Dialogs.pinBoxes.get()); // wrong and right, then the second job's
	}

	/** The Sign button of a directory stops with a message when the card's key can't be opened. */
	@Test
	void directoryIsNotSignedWithoutTheKey() throws Exception {
		File src = new File(work, "nokey");
		src.mkdirs();
		file(src, "a.txt", "a");
		SignerPanel panel = new SignerPanel();
		panel.addFiles(src);
		// The folder handed back by the chooser that the "..." button opens.
		Dialogs.choose = src;
		Dialogs.click(panel, "...");
		new CardConnector().listCertificates("JCop", lib);
		CardConnector.closeAll(); // the card is logged out, as at the program's start
		// The same PIN that the previous test sees rejected, so the key stays locked.
		Dialogs.pins.add("9999");
		Dialogs.answered();
		Dialogs.click(panel, "Подпиши"); // "Sign"
		// String.valueOf yields "null" instead of throwing if no dialog was recorded.
		assertTrue(String.valueOf(Dialogs.last()).startsWith("[24]"), Dialogs.last());
	}

	@Test
	void untrustedSignerIsRefused() {
		FileUtil.config.setTrustMethodSigning(1); // the Windows store, empty on this host
		try {
			assertFalse(new CadesSigner().validateCertificate(cert));
		} finally {
			FileUtil.config.setTrustMethodSigning(3);
		}
	}

	@Test
	void extendOneFile() throws Exception {
		File in = file(work, "memo.txt", "memo");
		File p7s = sign(in, new File(work, "memo.txt.p7s"), false, false);
		CadesSigner signer = new CadesSigner();
		// validateContext must succeed before the extension.
		assertTrue(signer.validateContext());
		Dialogs.choose = in; // a .p7s asks for the content it signs
		File out = new File(work, "memo_T.txt.p7s");
		// The extended copy at BASELINE_T must carry a time stamp from the local server.
		signer.extendFile(p7s, out, false, "BASELINE_T");
		assertTrue(timestamped(out));
	}

	@Test
	void signDirectory() throws Exception {
		File src = new File(work, "in");
		File dst = new File(work, "out");
		src.mkdirs();
		dst.mkdirs();
		file(src, "a.txt", "a");
		file(src, "old.p7m", "already signed");
		// A provider unrelated to the card, passed in the job's provider slot.
		Provider notTheCard = new Provider("Pkcs7TestProvider", "1", "") {
		};
		// Runs on this thread; with the empty second argument the output for a.txt is a.txt.p7m in
		// dst.
		new BatchProcessor(src, "", cert, notTheCard, true, false, false, false, dst.getPath(), new JPanel(), "BASELINE_B",
				"SHA256", 0, lib, TestCard.key(), null).run();
		assertArrayEquals("a".getBytes(), (byte[]) new CMSSignedData(Files.readAllBytes(new File(dst, "a.txt.p7m").toPath()))
				.getSignedContent().getContent());
		assertFalse(new File(dst, "old.p7m").exists()); // signed files are left alone unless "sign again" is ticked
	}

	@Test
	void extendDirectory() throws Exception {
		File src = new File(work, "signed");
		File dst = new File(work, "extended");
		src.mkdirs();
		dst.mkdirs();
		sign(file(work, "b.txt", "b"), new File(src, "b.txt.p7m"), false, true);
		sign(file(work, "c.txt", "c"), new File(src, "c.txt.p7m"), false, true);
		// Extension with suffix T turns c.txt.p7m into c.txt_T.p7m; this file already exists there
		// and must stay unchanged.
		file(dst, "c.txt_T.p7m", "kept");
		new SigningTask(new JPanel(), src, dst.getPath(), "T", false, "BASELINE_T", false).run();
		assertTrue(timestamped(new File(dst, "b.txt_T.p7m")));
		assertEquals("kept", Files.readString(new File(dst, "c.txt_T.p7m").toPath())); // no overwrite
	}

	@Test
	void signingSettings() throws Exception {
		SigningSettingsPanel panel = new SigningSettingsPanel();
		try {
			// Opens the time-stamp dialog, which is then found by its class.
			Dialogs.click(panel, "Timestamp");
			TimestampDialog timestamp = Dialogs.window(TimestampDialog.class);
			assertEquals(FileUtil.config.getTsaUrlSigning(), timestamp.tsUrlField.getText());
			timestamp.noTimestampRadio.setSelected(true);
			// The OK listener is run directly and saves to the params file, which is read back
			// fresh below.
			new TimestampOkListener(timestamp).actionPerformed(null);
			assertFalse(new Pkcs7Options(params()).isTsaSigning());

			Dialogs.click(panel, "<html>Trusted<br>certificates</html>");
			CertificateDialog trusted = Dialogs.window(CertificateDialog.class);
			// The first row comes from the local store that trust method 3 uses.
			assertEquals("Test CA", trusted.certTable.getValueAt(0, 0)); // the local store's certificates
			trusted.msStoreRadio.setSelected(true);
			new OkButtonListener(trusted).actionPerformed(null);
			// Choosing the other store's radio saves trust method 1.
			assertEquals(1, new Pkcs7Options(params()).getTrustMethodSigning());

			Dialogs.click(panel, "Reset"); // confirm, then the message: both answered OK
			String defaults = System.getProperty("user.dir") + "/DesktopSignerParams/pkcs7_default.ini";
			// After Reset, the params file's text equals the defaults file's text exactly.
			assertEquals(Files.readString(new File(defaults).toPath()), Files.readString(new File(params()).toPath()));
		} finally {
			// Restores the test settings, because the dialogs and Reset rewrote the params file.
			configure();
		}
	}
}
