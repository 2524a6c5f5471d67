/*
 * Drives the PDF signing code end to end: each test builds a one-paragraph PDF with iText, signs
 * it through PdfSigner with the card key, then reads the result back through PdfValidator,
 * SignatureValidator, PdfVerifyPanel or ValidationPdfWriter. Shared state lives in statics.
 * ReaderFactory.settings is rebuilt before every test from a fresh copy of pdf_default.ini. The
 * time-stamp server is started once for the class and reached through tsaUrl. To extend to
 * BASELINE_T, a test sets the TSA URL and flag on those settings and calls prepareVerifier before
 * extendPdf.
 */
package org.milerex.signing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.Security;
import java.util.PropertyResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.milerex.TestCard;
import org.milerex.app.SignatureValidator;
import org.milerex.asic.AsicParams;
import org.milerex.asic.ParamsReaders;
import org.milerex.progress.MilerexUtils;
import org.milerex.report.ValidationPdfWriter;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpServer;

import tsa.TsaServer;

/**
 * The PDF jobs through the code the panels call: sign one, extend one, sign and extend a directory, the signing and
 * validation settings, verify with its reports; with the card stand-in (PIN 1234) and the time-stamp stand-in.
 */
class PdfSigningTest {

	/**
	 * Bound to port 0 so the system picks a free port; tsaUrl is built from the port it actually
	 * got.
	 */
	private static HttpServer tsa;

	private static String tsaUrl;

	/**
	 * JUnit gives each test a new empty folder here, so tests can reuse names such as a.pdf and
	 * a_signed.pdf without clashing.
	 */
	@TempDir
	File dir;

	@BeforeAll
	static void card() throws Exception {
		// The TSA key store card/tsa.p12 is read from TestCard.DIR, so the card files have to be
		// made before the server is built.
		TestCard.make();
		tsa = TsaServer.start(0, new TsaServer(new File(TestCard.DIR, "card/tsa.p12").getPath(), "1234".toCharArray()));
		tsaUrl = "http://127.0.0.1:" + tsa.getAddress().getPort() + "/";
	}

	@BeforeEach
	void settings() throws Exception {
		TestCard.make();
		String params = System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator;
		// Copying the defaults over pdf_params.ini drops any setting an earlier test changed, such
		// as the trust method or TSA, so each test starts from the defaults.
		MilerexUtils.copyFile(params + "pdf_default.ini", params + "pdf_params.ini");
		ReaderFactory.settings = new SignerOptions(params());
		// Security.addProvider does nothing when a provider of that name is already installed, so
		// repeating this before every test leaves a single copy.
		Security.addProvider(TestCard.provider());
	}

	/**
	 * The same file settings() copied the defaults to; its folder is also where pkcs7_params.ini
	 * is looked up.
	 */
	static String params() {
		return System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "pdf_params.ini";
	}

	/**
	 * Writes a one-page PDF whose only text names the file; the folder has to exist already.
	 */
	static File pdf(File folder, String name) throws Exception {
		File file = new File(folder, name);
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(file));
		document.open();
		document.add(new Paragraph("Test document " + name));
		document.close();
		return file;
	}

	/** The "sign one" panel's path (check the card's certificate, then sign with the card's key). */
	static File sign(File in, File out, boolean archive) throws Exception {
		PdfSigner signer = new PdfSigner();
		// The certificate check runs before signPdf, in the same order as the panel; a false
		// result fails the test before any file is written.
		assertTrue(signer.checkSigningCertificate(TestCard.certificate()));
		// With archive true the signed PDF goes into a zip, see signIntoArchive; the level is
		// BASELINE_B with SHA256, and the library path is the card's PKCS#11 module.
		signer.signPdf(in, out, archive, "ПОДПИСАН ОТ", "BASELINE_B", "SHA256", 0,
				new File(TestCard.DIR, "p11_lib/libcvP11.so").getPath(), TestCard.key());
		return out;
	}

	/**
	 * Only sets the path; callers run the checks on the returned validator.
	 */
	static PdfValidator validate(File file) {
		PdfValidator validator = new PdfValidator();
		validator.setFilePath(file.getPath());
		return validator;
	}

	@Test
	void signOnePdfAndVerifyIt() throws Exception {
		File signed = sign(pdf(dir, "a.pdf"), new File(dir, "a_signed.pdf"), false);

		PdfValidator validator = validate(signed);
		assertTrue(validator.isSignatureValid());
		// getSignatures returns an untyped list, hence the cast; the file was signed once, so
		// entry 0 is its signature.
		String id = (String) validator.getSignatures().get(0);
		assertEquals("PAdES-BASELINE-B", validator.getSignatureFormat(id));
		assertEquals("TOTAL_PASSED", validator.getIndication(id));
		assertEquals(TestCard.certificate(), validator.getSignerCertificate(id));
	}

	@Test
	void alteredSignedPdfDoesNotPass() throws Exception {
		File signed = sign(pdf(dir, "a.pdf"), new File(dir, "a_signed.pdf"), false);
		try (RandomAccessFile file = new RandomAccessFile(signed, "rw")) {
			file.seek(10); // a byte of the header's binary comment: inside the signed range, the PDF still reads
			int b = file.read();
			file.seek(10);
			// XOR with 1 flips the lowest bit, so the byte always changes, e.g. 0xE2 becomes 0xE3.
			file.write(b ^ 1);
		}
		PdfValidator validator = validate(signed);
		// The signature is still found and listed, but its indication is TOTAL_FAILED because a
		// byte in its signed range changed.
		assertEquals("TOTAL_FAILED", validator.getIndication((String) validator.getSignatures().get(0)));
		assertFalse(validator.isSignatureValid());
	}

	@Test
	void signingRefusesACertificateWithoutTrustedIssuer() throws Exception {
		// settings() restores the default trust method before the next test, so this change stays
		// local.
		ReaderFactory.settings.setTrustMethodSigning(1); // the Windows store: nothing on this host
		assertFalse(new PdfSigner().checkSigningCertificate(TestCard.certificate()));
	}

	@Test
	void signIntoArchive() throws Exception {
		File zip = sign(pdf(dir, "a.pdf"), new File(dir, "a_signed.zip"), true);
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			// The first entry carries the input's name, a.pdf, not the archive's name.
			ZipEntry entry = in.getNextEntry();
			assertEquals("a.pdf", entry.getName());
			File unpacked = new File(dir, "unpacked.pdf");
			Files.write(unpacked.toPath(), in.readAllBytes());
			assertTrue(validate(unpacked).isSignatureValid());
		}
	}

	/** A PDF with no signature is not reported valid, a password-protected one is encrypted. */
	@Test
	void unsignedPdfIsNotValidAndLockedPdfIsEncrypted() throws Exception {
		File plain = pdf(dir, "a.pdf");
		assertFalse(validate(plain).isSignatureValid());
		// ParamsReaders.params is pointed at pkcs7_params.ini, next to pdf_params.ini, before the
		// generic SignatureValidator is built.
		ParamsReaders.params = new AsicParams(new File(params()).getParent() + File.separator + "pkcs7_params.ini");
		SignatureValidator validator = new SignatureValidator();
		validator.setFilePath(plain.getPath());
		assertFalse(validator.isSignatureValid());

		File locked = new File(dir, "locked.pdf");
		PdfStamper stamper = new PdfStamper(new PdfReader(plain.getPath()), new FileOutputStream(locked));
		stamper.setEncryption("user".getBytes(), "owner".getBytes(), PdfWriter.ALLOW_PRINTING,
				PdfWriter.ENCRYPTION_AES_128);
		stamper.close();
		// The user password plus AES-128 makes the copy encrypted, which is what isPdfEncrypted
		// reports.
		assertTrue(PdfInspector.isPdfEncrypted(locked.getPath()));
	}

	/** Signing or extending into a path that can't be written (a folder) fails, not returns as if saved. */
	@Test
	void outputThatCannotBeWrittenIsAnError() throws Exception {
		File signed = sign(pdf(dir, "a.pdf"), new File(dir, "a_signed.pdf"), false);
		File folder = new File(dir, "taken.pdf");
		folder.mkdir();
		// Opening a directory for writing fails, so sign has to throw IOException rather than
		// return as if the file was saved.
		assertThrows(IOException.class, () -> sign(pdf(dir, "b.pdf"), folder, false));

		ReaderFactory.settings.setTsaUrlSigning(tsaUrl);
		ReaderFactory.settings.setTsaSigning(true);
		PdfSigner signer = new PdfSigner();
		// The TSA is configured first so extending gets as far as writing its output.
		assertTrue(signer.prepareVerifier());
		assertThrows(IOException.class, () -> signer.extendPdf(signed, folder, false, "BASELINE_T"));
	}

	/** The "extend" tick of the same panel. */
	@Test
	void extendOneSignedPdfToT() throws Exception {
		File signed = sign(pdf(dir, "a.pdf"), new File(dir, "a_signed.pdf"), false);
		ReaderFactory.settings.setTsaUrlSigning(tsaUrl);
		ReaderFactory.settings.setTsaSigning(true);

		PdfSigner signer = new PdfSigner();
		// The TSA settings are in place before the signer is built and prepareVerifier runs, since
		// a T-level extension needs a time-stamp from tsaUrl.
		assertTrue(signer.prepareVerifier());
		File extended = new File(dir, "a_extended.pdf");
		signer.extendPdf(signed, extended, false, "BASELINE_T");

		PdfValidator validator = validate(extended);
		assertEquals("PAdES-BASELINE-T", validator.getSignatureFormat((String) validator.getSignatures().get(0)));
		assertTrue(validator.isSignatureValid());
	}

	/** Verify (a zip is unpacked to its PDF), with the Status, Content and detailed reports. */
	@Test
	void verifyPanelWithReports() throws Exception {
		File original = pdf(dir, "a.pdf");
		File zip = sign(original, new File(dir, "a_signed.zip"), true);
		PdfVerifyPanel panel = new PdfVerifyPanel();

		assertTrue(panel.loadFile(zip));
		panel.verifySignatures();
		// verifier is the panel's own field, filled by verifySignatures from the PDF unpacked out
		// of the zip.
		assertTrue(panel.verifier.isSignatureValid());

		byte[] content = panel.verifier.getContentBytes();
		// The content handed back is the PDF itself: its first four bytes are the %PDF header,
		// read as ISO-8859-1 so each byte maps to one char.
		assertEquals("%PDF", new String(content, 0, 4, "ISO-8859-1"));

		ValidationPdfWriter writer = new ValidationPdfWriter(panel.verifier, new PropertyResourceBundle(
				ReaderFactory.openReader(System.getProperty("user.dir") + "/languages/PDFMessages_bg.properties")));
		File status = new File(dir, "status.pdf");
		writer.writeSummaryReport(status);
		// A result of 1 from checkPdfValidity is taken as the written report reading back as a
		// PDF.
		assertTrue(PdfInspector.checkPdfValidity(status.getPath()) == 1);
		File detailed = new File(dir, "detailed.pdf");
		writer.writeLocalizedDetailedReport(detailed);
		assertTrue(PdfInspector.checkPdfValidity(detailed.getPath()) == 1);
	}
}
