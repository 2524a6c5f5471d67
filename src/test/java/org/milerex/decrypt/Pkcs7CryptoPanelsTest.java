/*
 * Drives the PKCS#7 encrypt and decrypt panels and their background tasks as a user would, then
 * checks the output independently by opening the CMS envelopes with the card's software key copy
 * rather than through the panels. card() builds the test card once and starts answering dialogs,
 * and restore() undoes both, because one test points user.dir at a temporary folder. Each test
 * reads its outcome from the dialog texts through Dialogs.last, Dialogs.await or Dialogs.answered,
 * compared with the panels' own resource bundles. The private helpers write plain files, make
 * envelopes through FileCrypto.encryptFile, read certificates and unpack zip archives.
 */
package org.milerex.decrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.milerex.Dialogs;
import org.milerex.TestCard;
import org.milerex.app.SignatureValidator;
import org.milerex.asic.AsicParams;
import org.milerex.asic.ParamsReaders;
import org.milerex.pkcs7.CadesSigner;
import org.milerex.pkcs7.FileUtil;
import org.milerex.pkcs7.Pkcs7Options;
import org.milerex.progress.ConfigDefaults;

/**
 * The PKCS#7 encrypt/decrypt jobs through their panels: encrypt for the card stand-in's certificate (one file, a
 * directory), decrypt with the card's key (one file, a directory), and the refusals the panels check. Runs with a
 * display (xvfb): the dialogs are answered as a user would (OK, PIN 1234, the first certificate of the list).
 */
class Pkcs7CryptoPanelsTest {

	/**
	 * user.dir as it was before any test, put back by restore() because
	 * panelsOpenWithoutLanguageFiles redirects it to a temporary folder.
	 */
	static String repoDir;

	/**
	 * Certificate file of the test card: the panels encrypt for it, encrypted() addresses
	 * envelopes to it, and decryptWithCardKey looks up the recipient entry by it.
	 */
	static File recipient;

	/**
	 * A new folder for each test method, so names such as out, in or letter.txt can be reused in
	 * every test without clashing.
	 */
	@TempDir
	Path tmp;

	@BeforeAll
	static void card() throws Exception {
		repoDir = System.getProperty("user.dir");
		TestCard.make();
		recipient = TestCard.certificateFile();
		// From here on the dialogs the panels raise are answered without a user, and their texts
		// are recorded for the assertions.
		Dialogs.answer();
	}

	@AfterAll
	static void restore() {
		// Undoes card() in reverse order: dialog answering stops first, then user.dir is reset.
		Dialogs.stop();
		System.setProperty("user.dir", repoDir);
	}

	@Test
	void encryptOneFileForTheCardCertificate() throws Exception {
		// The panel proposes encrypt_ plus the source name plus .enc in the same folder, so
		// letter.txt leads to encrypt_letter.txt.enc, the file decrypted below.
		File source = file(tmp.resolve("letter.txt"), "one file");
		EncryptFilePanel panel = new EncryptFilePanel();
		assertTrue(panel.selectFile(source));
		panel.setCertificateFile(recipient);
		panel.proposeOutputFile(source);
		// The assertions that follow expect the job to be finished and its message shown once
		// doClick returns.
		panel.encryptButton.doClick();

		assertEquals(panel.bundle.getString("encPKCS7one_msg13"), Dialogs.last());
		// Decrypted outside the panels, so an envelope made for the wrong recipient fails here
		// instead of passing through matching encrypt and decrypt code.
		assertEquals("one file", decryptWithCardKey(tmp.resolve("encrypt_letter.txt.enc").toFile()));

		// "New encryption" clears the form
		panel.newEncryptButton.doClick();
		// Once the table is emptied, its first cell holds null, not an empty string.
		assertNull(panel.fileTable.getValueAt(0, 0));
		assertEquals("", panel.certField.getText());
		assertEquals("", panel.outputField.getText());
	}

	@Test
	void encryptDirectoryForTheCardCertificate() throws Exception {
		File src = Files.createDirectory(tmp.resolve("src")).toFile();
		File out = Files.createDirectory(tmp.resolve("out")).toFile();
		file(src.toPath().resolve("a.txt"), "a");
		file(src.toPath().resolve("b.txt"), "b");
		// An empty subfolder: the file count of 2 expected below shows that folders are skipped.
		Files.createDirectory(src.toPath().resolve("sub"));
		new EncryptFilePanel();
		EncryptDirectoryPanel panel = new EncryptDirectoryPanel();
		assertTrue(EncryptDirectoryPanel.loadDroppedDirectory(panel, src));
		EncryptDirectoryPanel.setDroppedOutputDirectory(panel, out);
		EncryptDirectoryPanel.setDroppedCertificate(panel, recipient);
		// Output names are the prefix, an underscore, the file name and .enc, so a.txt is written
		// as p_a.txt.enc.
		panel.prefixField.setText("p");
		// the scanner counts the files (the folder is skipped) and the encrypted ones among them
		for (int i = 0; i < 100 && "-".equals(panel.table.getValueAt(0, 2)); i++) {
			// Polls at most 100 times at 100 ms, about ten seconds, until the background scanner
			// replaces the placeholder "-" in the encrypted-count column.
			Thread.sleep(100);
		}
		// Column 1 holds the file count: a.txt and b.txt, with sub left out.
		assertEquals(2, panel.table.getValueAt(0, 1));
		// Column 2 holds how many of those files are already encrypted, which is none here.
		assertEquals(0, panel.table.getValueAt(0, 2));
		panel.encryptButton.doClick();

		// The directory job runs in the background, so this waits for the dialog with the summary
		// title and returns its text.
		String summary = Dialogs.await(panel.messages.getString("encPKCS7dir_msg8"));
		// The summary must end with the processed-files label, then any spaces or dots, then 2;
		// (?s) lets .* run across the lines before it.
		assertTrue(summary.matches("(?s).*" + panel.messages.getString("encPKCS7dir_msg10") + "[ .]*2"), summary);
		assertEquals("a", decryptWithCardKey(new File(out, "p_a.txt.enc")));
		assertEquals("b", decryptWithCardKey(new File(out, "p_b.txt.enc")));
	}

	/** Archives named after the whole file name; a file that can't be written is neither counted nor deleted. */
	@Test
	void encryptDirectoryLosesNoFile() throws Exception {
		File src = Files.createDirectory(tmp.resolve("src")).toFile();
		File out = Files.createDirectory(tmp.resolve("out")).toFile();
		file(src.toPath().resolve("a.txt"), "text");
		file(src.toPath().resolve("a.pdf"), "pdf");
		// Only the file panel's bundle is wanted; the directory task takes it as its messages.
		ResourceBundle messages = new EncryptFilePanel().bundle;
		// run() is called on this thread, so the outputs can be checked as soon as it returns; the
		// output argument is a folder path ending in a separator, so no prefix is added.
		new EncryptDirectoryTask(new EncryptDirectoryPanel(), messages, src, true, true, true, out + File.separator,
				certificate(recipient)).run();
		// a.txt and a.pdf share a base name; separate archives named a.txt.zip and a.pdf.zip show
		// that the whole file name is used, so neither archive overwrites the other.
		assertEquals("text", decryptWithCardKey(unzipped(new File(out, "a.txt.zip"), tmp.resolve("t.enc"))));
		assertEquals("pdf", decryptWithCardKey(unzipped(new File(out, "a.pdf.zip"), tmp.resolve("p.enc"))));

		// Added after the first run, so the second run has a third file that it must leave in
		// place.
		File kept = file(src.toPath().resolve("b.txt"), "b");
		// Read and discarded so that the next call returns only the dialogs of the run below.
		Dialogs.answered();
		// The folder gone does not exist, so every write to gone/x_... fails.
		new EncryptDirectoryTask(new EncryptDirectoryPanel(), messages, src, false, true, true,
				tmp.resolve("gone") + File.separator + "x_", certificate(recipient)).run();
		assertTrue(kept.exists());
		List<String> texts = Dialogs.answered();
		// First comes the bundle's encPKCS7dir_msg13 text, then a summary that ends in a count of
		// 0, since nothing was written.
		assertEquals(messages.getString("encPKCS7dir_msg13"), texts.get(0));
		assertTrue(texts.get(1).matches("(?s).*[ .]0"), texts.get(1));
	}

	@Test
	void decryptOneFileWithTheCard() throws Exception {
		// encrypted() leaves only report.txt.enc in the in folder and deletes its plain temporary
		// copy.
		File enc = encrypted(Files.createDirectory(tmp.resolve("in")).resolve("report.txt.enc"), "secret one");
		File out = Files.createDirectory(tmp.resolve("out")).toFile();
		DecryptFilePanel panel = new DecryptFilePanel();
		assertTrue(DecryptFilePanel.addFile(panel, enc));
		// Given a file path, the panel takes the file's parent folder as the output, as the next
		// assertion shows.
		DecryptFilePanel.setOutputFromFile(panel, new File(out, "dropped"));
		assertEquals(out.getAbsolutePath(), panel.outputField.getText());
		// Ticks the checkbox by its label; the last assertion expects the .enc file to be gone.
		Dialogs.click(panel, "Изтрий оригиналния файл"); // "Delete the original file"
		panel.decryptButton.doClick();

		assertEquals(panel.bundle.getString("decPKCS7one_msg11"), Dialogs.last());
		// The output drops .enc, so report.txt.enc decrypts to report.txt.
		assertEquals("secret one", Files.readString(new File(out, "report.txt").toPath()));
		assertFalse(enc.exists());
	}

	@Test
	void decryptDirectoryWithTheCardIntoArchives() throws Exception {
		File in = Files.createDirectory(tmp.resolve("in")).toFile();
		File out = Files.createDirectory(tmp.resolve("out")).toFile();
		encrypted(in.toPath().resolve("a.txt.enc"), "secret a");
		encrypted(in.toPath().resolve("b.txt.enc"), "secret b");
		file(in.toPath().resolve("plain.txt"), "plain");
		// other.txt.enc is addressed to the CA certificate, which has no key on the card, so it
		// must be left out of the count of 2.
		FileCrypto.encryptFile(certificate(new File(System.getProperty("user.dir"), "card/ca.pem")),
				file(tmp.resolve("other.txt"), "x"), in.toPath().resolve("other.txt.enc").toFile(), false);
		new DecryptFilePanel();
		DecryptDirectoryPanel panel = new DecryptDirectoryPanel();
		assertTrue(panel.openDirectory(in));
		panel.setOutputDirectory(out);
		// With archiving on and prefix p, a.txt.enc becomes p_a.txt.zip holding one entry named
		// a.txt.
		panel.archiveCheck.setSelected(true);
		panel.prefixField.setText("p");
		panel.decryptButton.doClick();

		// the card stays usable until the task has decrypted every .enc file; one made for another recipient isn't counted
		String summary = Dialogs.await(panel.bundle.getString("decPKCS7dir_msg4"));
		assertTrue(summary.matches("(?s).*" + panel.bundle.getString("decPKCS7dir_msg6") + "[ .]*2"), summary);
		assertEquals("secret a", unzip(new File(out, "p_a.txt.zip"), "a.txt"));
		assertEquals("secret b", unzip(new File(out, "p_b.txt.zip"), "b.txt"));
		// plain.txt has no .enc ending, so it is not decrypted and gets no archive.
		assertFalse(new File(out, "p_plain.txt.zip").exists());
	}

	@Test
	void panelsRefuseWhatTheyCannotWorkOn() throws Exception {
		EncryptFilePanel encrypt = new EncryptFilePanel();
		// A directory is refused as the single file to encrypt, and the message is the bundle text
		// followed by the path.
		assertFalse(encrypt.selectFile(tmp.toFile()));
		assertEquals(encrypt.bundle.getString("encPKCS7one_msg2") + tmp.toFile().getAbsolutePath(), Dialogs.last());

		// the target exists and "Overwrite" is off
		File source = file(tmp.resolve("letter.txt"), "letter");
		// A previous result already sits at the name the panel would propose.
		file(tmp.resolve("encrypt_letter.txt.enc"), "earlier result");
		// With overwrite off, the name clash raises encPKCS7one_msg12 and leaves the output field
		// empty.
		encrypt.overwriteCheck.setSelected(false);
		encrypt.selectFile(source);
		encrypt.proposeOutputFile(source);
		assertEquals(encrypt.bundle.getString("encPKCS7one_msg12"), Dialogs.last());
		assertEquals("", encrypt.outputField.getText());

		// a directory is not encrypted without a certificate, nor into a file
		EncryptDirectoryPanel encryptDir = new EncryptDirectoryPanel();
		EncryptDirectoryPanel.loadDroppedDirectory(encryptDir, tmp.toFile());
		// A plain file given as the output directory is refused with encPKCS7dir_msg5.
		EncryptDirectoryPanel.setDroppedOutputDirectory(encryptDir, source);
		assertEquals(encryptDir.messages.getString("encPKCS7dir_msg5"), Dialogs.last());
		// No certificate has been chosen yet, so the start is refused with encPKCS7dir_msg6.
		EncryptDirectoryPanel.startEncryption(encryptDir, null);
		assertEquals(encryptDir.messages.getString("encPKCS7dir_msg6"), Dialogs.last());
		// A file that does not parse as a certificate is refused when encryption starts, and the
		// message ends with its path.
		EncryptDirectoryPanel.setDroppedCertificate(encryptDir, file(tmp.resolve("not.cer"), "not a certificate"));
		EncryptDirectoryPanel.startEncryption(encryptDir, null);
		assertEquals(encryptDir.messages.getString("encPKCS7dir_msg18") + tmp.resolve("not.cer"), Dialogs.last());

		// only .enc files are decrypted, into a new archive unless "Overwrite" is on
		DecryptFilePanel decrypt = new DecryptFilePanel();
		// letter.txt has no .enc ending and is refused.
		assertFalse(DecryptFilePanel.addFile(decrypt, source));
		assertEquals(decrypt.bundle.getString("decPKCS7one_msg3"), Dialogs.last());
		File enc = file(tmp.resolve("letter.txt.enc"), "x");
		// The name proposed for archiving letter.txt.enc is decrypt_letter.zip, with both .enc and
		// .txt dropped; it exists, which causes the refusal below.
		file(tmp.resolve("decrypt_letter.zip"), "earlier result");
		DecryptFilePanel.addFile(decrypt, enc);
		decrypt.archiveCheck.setSelected(true);
		decrypt.overwriteCheck.setSelected(false);
		DecryptFilePanel.setOutputFromFile(decrypt, enc);
		assertEquals(decrypt.bundle.getString("decPKCS7one_msg8"), Dialogs.last());
		assertEquals("", decrypt.outputField.getText());

		DecryptDirectoryPanel decryptDir = new DecryptDirectoryPanel();
		// A plain file is refused as the folder to decrypt.
		assertFalse(decryptDir.openDirectory(source));
		assertEquals(decryptDir.bundle.getString("decPKCS7dir_msg2"), Dialogs.last());
	}

	/** Without language files the panels keep their built-in texts, and their messages show the texts' keys. */
	@Test
	void panelsOpenWithoutLanguageFiles() throws Exception {
		// Only the default ini files are written into the empty temporary folder, so the panels
		// find settings but no language texts.
		System.setProperty("user.dir", tmp.toString());
		ConfigDefaults.createDefaultIniFiles();
		try {
			EncryptFilePanel encrypt = new EncryptFilePanel();
			assertFalse(encrypt.selectFile(tmp.toFile()));
			// The message is the bare key followed by the path.
			assertEquals("encPKCS7one_msg2" + tmp.toFile().getAbsolutePath(), Dialogs.last());
			EncryptDirectoryPanel encryptDir = new EncryptDirectoryPanel();
			EncryptDirectoryPanel.setDroppedOutputDirectory(encryptDir, tmp.resolve("none").toFile());
			assertEquals("encPKCS7dir_msg5", Dialogs.last());
			new DecryptDirectoryPanel();
			new DecryptFilePanel();
		} finally {
			// In finally, so the card files are rebuilt even when an assertion above fails.
			TestCard.make();
		}
	}

	@Test
	void theCardCannotDecryptForAnotherRecipient() throws Exception {
		File enc = tmp.resolve("in.txt.enc").toFile();
		// The envelope is addressed to the CA certificate, for which the card holds no key.
		FileCrypto.encryptFile(certificate(new File(System.getProperty("user.dir"), "card/ca.pem")),
				file(tmp.resolve("plain.txt"), "x"), enc, false);
		DecryptFilePanel panel = new DecryptFilePanel();
		DecryptFilePanel.addFile(panel, enc);
		DecryptFilePanel.setOutputFromFile(panel, Files.createDirectory(tmp.resolve("out")).resolve("x").toFile());
		panel.decryptButton.doClick();

		// A failure reports decPKCS7one_msg11_1, not the success text decPKCS7one_msg11.
		assertEquals(panel.bundle.getString("decPKCS7one_msg11_1"), Dialogs.last());
	}

	/** Encrypting and decrypting leave the signing library's BouncyCastle provider installed: a signed file that
	 * verified before still verifies after. */
	@Test
	void signaturesStillVerifyAfterEncryptionAndDecryption() throws Exception {
		String params = System.getProperty("user.dir") + "/DesktopSignerParams/pkcs7_params.ini";
		// The options and the ASiC params are loaded from the same pkcs7_params.ini before signing
		// and validating, as in CadesSignerTest.
		FileUtil.config = new Pkcs7Options(params);
		ParamsReaders.params = new AsicParams(params);
		File signed = tmp.resolve("letter.txt.p7m").toFile();
		CadesSigner signer = new CadesSigner();
		assertTrue(signer.validateCertificate(TestCard.certificate()));
		// Enveloping (zip off, content embedded) BASELINE_B SHA256 signature made with the card's
		// PKCS#11 library and key.
		signer.signFile(file(tmp.resolve("letter.txt"), "signed"), signed, false, true, "BASELINE_B", "SHA256", 0,
				TestCard.DIR + "/p11_lib/libcvP11.so", TestCard.key());
		// Baseline indication, taken before any decryption runs.
		assertEquals("TOTAL_PASSED", indication(signed));

		DecryptFilePanel panel = new DecryptFilePanel();
		DecryptFilePanel.addFile(panel, encrypted(tmp.resolve("secret.txt.enc"), "secret"));
		DecryptFilePanel.setOutputFromFile(panel, Files.createDirectory(tmp.resolve("out")).resolve("x").toFile());
		panel.decryptButton.doClick();
		assertEquals(panel.bundle.getString("decPKCS7one_msg11"), Dialogs.last());
		// The same indication must hold after the decrypt job.
		assertEquals("TOTAL_PASSED", indication(signed));
	}

	/**
	 * Validates the file and returns the indication of its first signature, for example
	 * TOTAL_PASSED; getSignatures returns the ids that getIndication takes.
	 */
	private static String indication(File signed) {
		SignatureValidator validator = new SignatureValidator();
		validator.setFilePath(signed.getPath());
		return validator.getIndication((String) validator.getSignatures().get(0));
	}

	private static File file(Path path, String text) throws Exception {
		// Files.writeString writes UTF-8 and replaces any existing file; the written path comes
		// back as a File.
		return Files.writeString(path, text).toFile();
	}

	/** A file encrypted for the card's certificate, as the encrypt panels make it. */
	private static File encrypted(Path path, String text) throws Exception {
		// The plain copy is a uniquely named temporary file in the target folder, deleted as soon
		// as the envelope exists.
		File plain = file(Files.createTempFile(path.getParent(), "plain", ".tmp"), text);
		FileCrypto.encryptFile(certificate(recipient), plain, path.toFile(), false);
		plain.delete();
		return path.toFile();
	}

	private static X509Certificate certificate(File file) throws Exception {
		try (FileInputStream in = new FileInputStream(file)) {
			// CertificateFactory for X.509 reads either PEM or DER and returns the first
			// certificate in the stream.
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	/** Opens CMS enveloped data made for the card's certificate with the card's soft key copy. */
	private static String decryptWithCardKey(File file) throws Exception {
		// PKCS#8 DER software copy of the card's RSA key, the pair of recipient's certificate.
		byte[] der = Files.readAllBytes(new File(System.getProperty("user.dir"), "card/signer.key.der").toPath());
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
		// Selects the recipient entry that matches the card certificate; if the envelope has no
		// such entry, get returns null and the next line throws.
		RecipientInformation recipientInfo = new CMSEnvelopedData(Files.readAllBytes(file.toPath()))
				.getRecipientInfos().get(new JceKeyTransRecipientId(certificate(recipient)));
		// Unwraps the content key with the RSA key, decrypts the content and reads it as UTF-8.
		return new String(recipientInfo.getContent(new JceKeyTransEnvelopedRecipient(key)), "UTF-8");
	}

	private static File unzipped(File zip, Path to) throws Exception {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			// Only the first entry is read, and its name is not checked, unlike in unzip.
			in.getNextEntry();
			return Files.write(to, in.readAllBytes()).toFile();
		}
	}

	private static String unzip(File zip, String name) throws Exception {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			// The first entry must be named after the decrypted file, for example a.txt for
			// a.txt.enc.
			ZipEntry entry = in.getNextEntry();
			assertEquals(name, entry.getName());
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
