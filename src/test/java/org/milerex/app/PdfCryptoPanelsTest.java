/*
 * Drives the PDF encryption and decryption panels end to end with the test card from TestCard,
 * while Dialogs answers every modal box and records its text. Each test builds fixtures in a fresh
 * temporary directory, triggers a panel through its button or static helpers, and checks the
 * dialog texts (looked up by the panel's own message keys) and the files produced. Single-file
 * tests read Dialogs.last right after the click, while directory tests wait for the summary with
 * Dialogs.await. The helpers make plain and certificate-encrypted PDFs and check results with the
 * card's key.
 */
package org.milerex.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.milerex.Dialogs;
import org.milerex.TestCard;
import org.milerex.signing.PdfSigner;
import org.milerex.signing.PdfValidator;
import org.milerex.signing.ReaderFactory;
import org.milerex.signing.SignerOptions;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

/**
 * The PDF encrypt/decrypt jobs through their panels: encrypt for the card stand-in's certificate (one file, a
 * directory), decrypt with the card's key (one file, a directory), and the refusals the panels check. Runs with a
 * display (xvfb): the dialogs are answered as a user would (OK, PIN 1234, the first certificate of the list).
 */
class PdfCryptoPanelsTest {

	/**
	 * Saved before TestCard switches user.dir to the card folder, and restored after all tests.
	 */
	static String repoDir;

	/**
	 * The card's DER certificate, used as the encryption recipient.
	 */
	static File recipient;

	/**
	 * JUnit gives each test method a new directory, so fixtures and outputs of one test never meet
	 * another's.
	 */
	@TempDir
	Path tmp;

	@BeforeAll
	static void card() throws Exception {
		repoDir = System.getProperty("user.dir");
		// Also makes the card and sets user.dir to its folder, so the panels find their language
		// files and default ini files there.
		recipient = TestCard.certificateFile();
		// From here on, boxes are answered: OK, PIN 1234, and the first certificate of a list.
		Dialogs.answer();
	}

	@AfterAll
	static void restore() {
		Dialogs.stop();
		System.setProperty("user.dir", repoDir);
	}

	@Test
	void encryptOneFileForTheCardCertificate() throws Exception {
		File pdf = pdf(tmp.resolve("letter.pdf"), "one file");
		EncryptFilePanel panel = new EncryptFilePanel();
		panel.addPdfFile(pdf);
		panel.chooseCertificate(recipient);
		// No output path was chosen, so the result lands beside the input as letter_encrypt.pdf.
		panel.encryptButton.doClick();

		assertEquals(panel.messages.getString("encPDFone_msg16"), Dialogs.last());
		File out = tmp.resolve("letter_encrypt.pdf").toFile();
		// Opening without the key must fail, which shows the file is encrypted; isForTheCard then
		// shows that the card's key opens it.
		assertThrows(IOException.class, () -> new PdfReader(out.getPath()));
		assertTrue(isForTheCard(out));
	}

	@Test
	void encryptDirectoryForTheCardCertificate() throws Exception {
		File src = Files.createDirectory(tmp.resolve("src")).toFile();
		File out = Files.createDirectory(tmp.resolve("out")).toFile();
		pdf(src.toPath().resolve("a.pdf"), "a");
		pdf(src.toPath().resolve("b.pdf"), "b");
		// The text file must be left out, so the summary counts exactly two.
		Files.writeString(src.toPath().resolve("notes.txt"), "not a pdf");
		new EncryptFilePanel();
		EncryptDirectoryPanel panel = new EncryptDirectoryPanel();
		EncryptDirectoryPanel.addDirectory(panel, src);
		EncryptDirectoryPanel.selectOutputPath(panel, out);
		EncryptDirectoryPanel.selectCertificate(panel, recipient);
		panel.encryptButton.doClick();

		String summary = Dialogs.await(panel.messages.getString("encPDFdir_msg8"));
		// count reads the number ending the summary line labelled encPDFdir_msg10; with a.pdf and
		// b.pdf it must be 2.
		assertEquals(2, count(summary, panel.messages.getString("encPDFdir_msg10")), summary);
		// Directory outputs keep their source names, unlike the single-file _encrypt suffix.
		assertTrue(isForTheCard(new File(out, "a.pdf")));
		assertTrue(isForTheCard(new File(out, "b.pdf")));
	}

	@Test
	void decryptOneFileWithTheCard() throws Exception {
		File enc = encrypted(Files.createDirectory(tmp.resolve("in")).resolve("report.pdf"), "secret one");
		File out = Files.createDirectory(tmp.resolve("out")).toFile();
		DecryptFilePanel panel = new DecryptFilePanel();
		AddButtonListener.addFile(panel, enc);
		panel.chooseOutputFile(new File(out, "report.pdf"));
		panel.decryptButton.doClick();

		assertEquals(panel.messages.getString("decPDFone_msg13"), Dialogs.last());
		assertEquals("secret one", text(new File(out, "report.pdf")));
	}

	@Test
	void decryptDirectoryWithTheCard() throws Exception {
		File in = Files.createDirectory(tmp.resolve("in")).toFile();
		File out = Files.createDirectory(tmp.resolve("out")).toFile();
		encrypted(in.toPath().resolve("a.pdf"), "secret a");
		encrypted(in.toPath().resolve("b.pdf"), "secret b");
		// plain.pdf is a readable but unencrypted PDF, so it must not be decrypted or written out.
		pdf(in.toPath().resolve("plain.pdf"), "plain");
		new DecryptFilePanel();
		DecryptDirectoryPanel panel = new DecryptDirectoryPanel();
		DecryptDirectoryPanel.addDirectory(panel, in);
		DecryptDirectoryPanel.selectOutputDirectory(panel, out);
		panel.decryptButton.doClick();

		String summary = Dialogs.await(panel.messages.getString("decPDFdir_msg3"));
		// These counts match the fixture of one plain file and two encrypted ones.
		assertEquals(1, count(summary, panel.messages.getString("decPDFdir_msg4")), summary);
		assertEquals(2, count(summary, panel.messages.getString("decPDFdir_msg5")), summary);
		assertEquals("secret a", text(new File(out, "a.pdf")));
		assertEquals("secret b", text(new File(out, "b.pdf")));
		assertFalse(new File(out, "plain.pdf").exists());
	}

	@Test
	void panelsRefuseWhatTheyCannotWorkOn() throws Exception {
		EncryptFilePanel encrypt = new EncryptFilePanel();
		encrypt.addPdfFile(Files.writeString(tmp.resolve("notes.txt"), "text").toFile());
		assertEquals(encrypt.messages.getString("encPDFone_msg3"), Dialogs.last());
		encrypt.addPdfFile(Files.writeString(tmp.resolve("broken.pdf"), "not a pdf").toFile());
		assertEquals(encrypt.messages.getString("encPDFone_msg4"), Dialogs.last());

		// the target exists and "Overwrite" is off
		File pdf = pdf(tmp.resolve("letter.pdf"), "letter");
		Files.writeString(tmp.resolve("letter_encrypt.pdf"), "earlier result");
		encrypt.overwriteBox.setSelected(false);
		encrypt.addPdfFile(pdf);
		assertEquals(encrypt.messages.getString("encPDFone_msg15"), Dialogs.last());
		// The refusal also leaves the output field empty, so no target is proposed.
		assertEquals("", encrypt.outputField.getText());

		// a directory cannot be encrypted without a certificate
		EncryptDirectoryPanel encryptDir = new EncryptDirectoryPanel();
		EncryptDirectoryPanel.addDirectory(encryptDir, tmp.toFile());
		EncryptDirectoryPanel.encryptDirectory(encryptDir);
		assertEquals(encryptDir.messages.getString("encPDFdir_msg6"), Dialogs.last());

		// only files encrypted for a certificate can be decrypted
		DecryptFilePanel decrypt = new DecryptFilePanel();
		AddButtonListener.addFile(decrypt, pdf);
		assertEquals(decrypt.messages.getString("decPDFone_msg2"), Dialogs.last());
		File locked = tmp.resolve("locked.pdf").toFile();
		// AES-128 with user and owner passwords; the panel must tell this apart from the
		// unencrypted file above, so a different message is expected.
		PdfStamper stamper = new PdfStamper(new PdfReader(pdf.getPath()), new FileOutputStream(locked));
		stamper.setEncryption("user".getBytes(), "owner".getBytes(), PdfWriter.ALLOW_PRINTING,
				PdfWriter.ENCRYPTION_AES_128);
		stamper.close();
		AddButtonListener.addFile(decrypt, locked);
		assertEquals(decrypt.messages.getString("decPDFone_msg3"), Dialogs.last());
	}

	@Test
	void theCardCannotDecryptForAnotherRecipient() throws Exception {
		// ca.pem in the card folder (user.dir at this point) is a different recipient, so the
		// card's key cannot open the result.
		File other = new File(System.getProperty("user.dir"), "card/ca.pem");
		File enc = encrypted(tmp.resolve("in.pdf"), "x", other);
		DecryptFilePanel panel = new DecryptFilePanel();
		AddButtonListener.addFile(panel, enc);
		panel.chooseOutputFile(Files.createDirectory(tmp.resolve("out")).resolve("x.pdf").toFile());
		panel.decryptButton.doClick();

		assertEquals(panel.messages.getString("decPDFone_msg14"), Dialogs.last());
	}

	@Test
	void archiveOutputOfANameWithDots() throws Exception {
		EncryptFilePanel encrypt = new EncryptFilePanel();
		encrypt.archiveBox.setSelected(true);
		encrypt.addPdfFile(pdf(tmp.resolve("my.report.pdf"), "x"));
		// Only the .pdf extension is replaced: "my.report.pdf" gives "my.report.zip", not
		// "my.zip".
		assertEquals(tmp.resolve("my.report.zip").toString(), encrypt.outputField.getText());

		DecryptFilePanel decrypt = new DecryptFilePanel();
		decrypt.archiveCheckBox.setSelected(true);
		AddButtonListener.addFile(decrypt, encrypted(tmp.resolve("my.letter.pdf"), "y"));
		assertEquals(tmp.resolve("my.letter.zip").toString(), decrypt.outputField.getText());
	}

	@Test
	void encryptDirectoryIntoArchivesNamedAfterTheFiles() throws Exception {
		File src = Files.createDirectory(tmp.resolve("src")).toFile();
		File out = Files.createDirectory(tmp.resolve("out")).toFile();
		pdf(src.toPath().resolve("apdf.pdf"), "a");
		// "apdf.pdf" must give "apdf.zip", keeping the "pdf" inside the name, and the upper-case
		// "B.PDF" must give "B.zip".
		pdf(src.toPath().resolve("B.PDF"), "b");
		new EncryptFilePanel();
		EncryptDirectoryPanel panel = new EncryptDirectoryPanel();
		EncryptDirectoryPanel.addDirectory(panel, src);
		EncryptDirectoryPanel.selectOutputPath(panel, out);
		EncryptDirectoryPanel.selectCertificate(panel, recipient);
		panel.archiveBox.setSelected(true);
		EncryptDirectoryPanel.encryptDirectory(panel);

		Dialogs.await(panel.messages.getString("encPDFdir_msg8"));
		assertTrue(new File(out, "apdf.zip").isFile());
		assertTrue(new File(out, "B.zip").isFile());
	}

	/** A bad certificate or an output that can't be written is told, and the file is not counted as encrypted. */
	@Test
	void encryptionFailuresAreTold() throws Exception {
		File bad = Files.writeString(tmp.resolve("bad.cer"), "not a certificate").toFile();
		EncryptFilePanel encrypt = new EncryptFilePanel();
		encrypt.addPdfFile(pdf(tmp.resolve("letter.pdf"), "letter"));
		encrypt.chooseCertificate(bad);
		encrypt.encryptButton.doClick();
		assertEquals(encrypt.messages.getString("encPDFdir_msg18"), Dialogs.last());
		encrypt.chooseCertificate(recipient);
		// A path inside a directory that doesn't exist makes the write fail after the certificate
		// was accepted.
		encrypt.outputField.setText(tmp.resolve("gone").resolve("letter.pdf").toString());
		encrypt.encryptButton.doClick();
		assertEquals(encrypt.messages.getString("encPDFone_msg18"), Dialogs.last());

		File src = Files.createDirectory(tmp.resolve("src")).toFile();
		File out = Files.createDirectory(tmp.resolve("out")).toFile();
		pdf(src.toPath().resolve("a.pdf"), "a");
		EncryptDirectoryPanel panel = new EncryptDirectoryPanel();
		EncryptDirectoryPanel.addDirectory(panel, src);
		EncryptDirectoryPanel.selectOutputPath(panel, out);
		EncryptDirectoryPanel.selectCertificate(panel, bad);
		EncryptDirectoryPanel.encryptDirectory(panel);
		assertEquals(panel.messages.getString("encPDFdir_msg18"), Dialogs.last());
		EncryptDirectoryPanel.selectCertificate(panel, recipient);
		// Removing the empty output directory makes each write fail, so no file is counted and the
		// per-file error text encPDFdir_msg13 must be among the texts kept.
		out.delete();
		EncryptDirectoryPanel.encryptDirectory(panel);
		String summary = Dialogs.await(panel.messages.getString("encPDFdir_msg8"));
		assertEquals(0, count(summary, panel.messages.getString("encPDFdir_msg10")), summary);
		assertTrue(Dialogs.messages.contains(panel.messages.getString("encPDFdir_msg13")), Dialogs.messages.toString());
	}

	/** Names with two dots keep apart; upper-case .PDF is a PDF; a file for another recipient is not decrypted. */
	@Test
	void decryptDirectoryOfNamesWithDots() throws Exception {
		File in = Files.createDirectory(tmp.resolve("in")).toFile();
		File out = Files.createDirectory(tmp.resolve("out")).toFile();
		encrypted(in.toPath().resolve("a.b.pdf"), "secret b");
		encrypted(in.toPath().resolve("a.c.pdf"), "secret c");
		encrypted(in.toPath().resolve("other.pdf"), "x", new File(System.getProperty("user.dir"), "card/ca.pem"));
		pdf(in.toPath().resolve("D.PDF"), "plain");
		Files.writeString(in.toPath().resolve("notes_pdf"), "not a pdf");
		new DecryptFilePanel();
		DecryptDirectoryPanel panel = new DecryptDirectoryPanel();
		DecryptDirectoryPanel.addDirectory(panel, in);
		// The counts fill in on another thread; this waits up to 10 s (100 looks, 100 ms apart)
		// for column 2 to leave its "-" placeholder.
		for (int i = 0; i < 100 && "-".equals(panel.table.getValueAt(0, 2)); i++) {
			Thread.sleep(100);
		}
		assertEquals(1, panel.table.getValueAt(0, 1));
		// Column 2 must be 4: the three lower-case .pdf files and D.PDF, while notes_pdf has no
		// .pdf extension.
		assertEquals(4, panel.table.getValueAt(0, 2));
		DecryptDirectoryPanel.selectOutputDirectory(panel, out);
		panel.decryptButton.doClick();

		String summary = Dialogs.await(panel.messages.getString("decPDFdir_msg3"));
		// Only a.b.pdf and a.c.pdf count: other.pdf is for another recipient and D.PDF is not
		// encrypted.
		assertEquals(2, count(summary, panel.messages.getString("decPDFdir_msg5")), summary);
		// Each output keeps its full name, so the two don't collide on the part before the first
		// dot.
		assertEquals("secret b", text(new File(out, "a.b.pdf")));
		assertEquals("secret c", text(new File(out, "a.c.pdf")));
	}

	@Test
	void decryptADirectoryThatCannotBeListed() throws Exception {
		File in = Files.createDirectory(tmp.resolve("in")).toFile();
		new DecryptFilePanel();
		DecryptDirectoryPanel panel = new DecryptDirectoryPanel();
		DecryptDirectoryPanel.addDirectory(panel, in);
		DecryptDirectoryPanel.selectOutputDirectory(panel, Files.createDirectory(tmp.resolve("out")).toFile());
		// The input directory is removed after it was chosen, so listing it fails when the job
		// runs.
		in.delete();
		panel.decryptButton.doClick();

		String summary = Dialogs.await(panel.messages.getString("decPDFdir_msg3"));
		// The summary's first line begins with the decPDFdir_msg3 text itself, so count reads the
		// number ending that line, which must be 0.
		assertEquals(0, count(summary, panel.messages.getString("decPDFdir_msg3")), summary);
	}

	/** Encrypting and decrypting leave the signing library's BouncyCastle provider installed: a signed PDF that
	 * verified before still verifies after. */
	@Test
	void signaturesStillVerifyAfterEncryptionAndDecryption() throws Exception {
		// Points ReaderFactory.settings at the default pdf_params.ini created by TestCard.make
		// before signing.
		ReaderFactory.settings = new SignerOptions(System.getProperty("user.dir") + "/DesktopSignerParams/pdf_params.ini");
		File in = Files.createDirectory(tmp.resolve("in")).toFile();
		File signed = new File(in, "signed.pdf");
		PdfSigner signer = new PdfSigner();
		assertTrue(signer.checkSigningCertificate(TestCard.certificate()));
		// Signs at level BASELINE_B with SHA256, using the card's key in slot 0 and its PKCS#11
		// library; the file must verify before any encryption runs.
		signer.signPdf(pdf(tmp.resolve("a.pdf"), "signed"), signed, false, "reason", "BASELINE_B", "SHA256", 0,
				TestCard.DIR + "/p11_lib/libcvP11.so", TestCard.key());
		assertEquals("TOTAL_PASSED", indication(signed));

		EncryptFilePanel encrypt = new EncryptFilePanel();
		File encrypted = Files.createDirectory(tmp.resolve("enc")).toFile();
		EncryptDirectoryPanel encryptDir = new EncryptDirectoryPanel();
		EncryptDirectoryPanel.addDirectory(encryptDir, in);
		EncryptDirectoryPanel.selectOutputPath(encryptDir, encrypted);
		EncryptDirectoryPanel.selectCertificate(encryptDir, recipient);
		// The directory job runs while in holds only signed.pdf; the single-file job that follows
		// writes signed_encrypt.pdf beside it, and that file is decrypted next.
		encryptDir.encryptButton.doClick();
		Dialogs.await(encryptDir.messages.getString("encPDFdir_msg8"));
		encrypt.addPdfFile(signed);
		encrypt.chooseCertificate(recipient);
		encrypt.encryptButton.doClick();
		assertEquals(encrypt.messages.getString("encPDFone_msg16"), Dialogs.last());
		DecryptFilePanel decrypt = new DecryptFilePanel();
		AddButtonListener.addFile(decrypt, new File(in, "signed_encrypt.pdf"));
		decrypt.chooseOutputFile(tmp.resolve("decrypted.pdf").toFile());
		decrypt.decryptButton.doClick();
		assertEquals(decrypt.messages.getString("decPDFone_msg13"), Dialogs.last());
		DecryptDirectoryPanel decryptDir = new DecryptDirectoryPanel();
		DecryptDirectoryPanel.addDirectory(decryptDir, encrypted);
		DecryptDirectoryPanel.selectOutputDirectory(decryptDir, Files.createDirectory(tmp.resolve("dec")).toFile());
		decryptDir.decryptButton.doClick();
		Dialogs.await(decryptDir.messages.getString("decPDFdir_msg3"));
		// Checked again after all four jobs ran in this JVM.
		assertEquals("TOTAL_PASSED", indication(signed));
	}

	/**
	 * Validates the file and returns the indication of its first signature, so the file must hold
	 * at least one.
	 */
	private static String indication(File signed) {
		PdfValidator validator = new PdfValidator();
		validator.setFilePath(signed.getPath());
		return validator.getIndication((String) validator.getSignatures().get(0));
	}

	/**
	 * Writes a one-page PDF holding the text as a single paragraph at the path given.
	 */
	private static File pdf(Path path, String text) throws Exception {
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(path.toFile()));
		document.open();
		document.add(new Paragraph(text));
		document.close();
		return path.toFile();
	}

	/** A PDF encrypted for the card's certificate, as the encrypt panels make it. */
	private static File encrypted(Path path, String text) throws Exception {
		return encrypted(path, text, recipient);
	}

	private static File encrypted(Path path, String text, File cer) throws Exception {
		// The plain source is a temporary file in the target's own directory and is deleted once
		// encrypted, so directory tests see only the encrypted file.
		File plain = pdf(Files.createTempFile(path.getParent(), "plain", ".tmp"), text);
		BouncyCastleProvider bc = new BouncyCastleProvider();
		// addProvider returns -1 when a BouncyCastle provider is already registered; only one
		// added here is removed, so an existing registration stays in place.
		boolean installed = Security.addProvider(bc) != -1;
		PdfCrypto.encryptPdf(certificate(cer), plain, path.toFile(), false);
		if (installed)
			Security.removeProvider(bc.getName());
		plain.delete();
		return path.toFile();
	}

	private static X509Certificate certificate(File file) throws Exception {
		try (FileInputStream in = new FileInputStream(file)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	/**
	 * Reads the text of page 1; an output that is still encrypted fails to open here.
	 */
	private static String text(File file) throws Exception {
		PdfReader reader = new PdfReader(file.getPath());
		String text = PdfTextExtractor.getTextFromPage(reader, 1);
		reader.close();
		return text;
	}

	/** The file is a PDF encrypted for the card's certificate: the card's key opens it. */
	private static boolean isForTheCard(File file) throws Exception {
		BouncyCastleProvider bc = new BouncyCastleProvider();
		boolean installed = Security.addProvider(bc) != -1;
		try {
			// Opens with the card's certificate and private key through
			// CertificateDecryptionProcess; an exception propagates and fails the test instead of
			// returning false.
			PdfReader reader = new PdfReader(file.getPath(), TestCard.certificate(),
					new CertificateDecryptionProcess(TestCard.certificate(), TestCard.key().getPrivateKey(),
							TestCard.provider()));
			// pdf() writes exactly one page, so one page means the content was decrypted and
			// parsed.
			boolean open = reader.getNumberOfPages() == 1;
			reader.close();
			return open;
		} finally {
			if (installed)
				Security.removeProvider(bc.getName());
		}
	}

	/** The number on the summary line that starts with the label. */
	private static int count(String summary, String label) {
		// Splits on the two-character sequence of newline then carriage return and takes the
		// digits after the last space, e.g. a line "label 2" gives 2; a missing label fails the
		// test.
		for (String line : summary.split("\n\r")) {
			if (line.startsWith(label)) {
				return Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
			}
		}
		throw new AssertionError("no line \"" + label + "\" in " + summary);
	}
}
