/*
 * Checks PKCS#7 verification, reports, content extraction and the verify settings against one file
 * signed in setup. The @BeforeAll method signs "letter.txt" with the Pkcs7SignTest helpers, loads
 * it into a single shared SignatureVerifierPanel and keeps its first signature id for the tests to
 * read. Report and content tests set Dialogs.choose before firing a save listener with a null
 * event, then inspect the written file. The settings test drives the CRL, OCSP and
 * trusted-certificate dialogs and reads the options back from the parameter file.
 */
package org.milerex.pkcs7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JRadioButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.milerex.Dialogs;
import org.milerex.asic.ParamsReaders;

/**
 * PKCS#7 verifying jobs: verify, Status, Detailed report, Content, the verify settings.
 */
class Pkcs7VerifyTest {

	/**
	 * Set once in verify and shared read-only by every test; reassigning them in a test would
	 * affect the others.
	 */
	static File signed;
	static SignatureVerifierPanel panel;
	static String id;

	@BeforeAll
	static void verify() throws Exception {
		// The card setup runs before any signing in this class.
		Pkcs7SignTest.card();
		File in = Pkcs7SignTest.file(Pkcs7SignTest.work, "letter.txt", "hello");
		// The signed output goes beside the input in the shared work directory, with a .p7m
		// suffix.
		signed = Pkcs7SignTest.sign(in, new File(Pkcs7SignTest.work, "letter.txt.p7m"), false, true);
		panel = new SignatureVerifierPanel();
		panel.loadAndVerify(signed);
		// getSignatures returns an untyped list, hence the cast; verifySignedFile checks there is
		// exactly one entry.
		id = (String) panel.verifyResult.getSignatures().get(0);
	}

	@AfterAll
	static void stop() {
		Pkcs7SignTest.stop();
	}

	@Test
	void verifySignedFile() {
		// The file table's tooltip carries the loaded file's absolute path.
		assertEquals(signed.getAbsolutePath(), panel.fileTable.getToolTipText());
		assertEquals(1, panel.verifyResult.getSignatures().size());
		assertEquals(Pkcs7SignTest.cert, panel.verifyResult.getSignerCertificate(id));
		assertEquals("TOTAL_PASSED", panel.verifyResult.getIndication(id));
		assertTrue(panel.verifyResult.isSignatureValid());
	}

	@Test
	void onlySignedFilesAreVerified() throws Exception {
		SignatureVerifierPanel other = new SignatureVerifierPanel();
		other.loadAndVerify(Pkcs7SignTest.file(Pkcs7SignTest.work, "plain.txt", "plain"));
		// An unsigned file leaves verifyResult null rather than holding a failed result, so
		// readers must check for null.
		assertNull(other.verifyResult);
	}

	@Test
	void statusReport() throws Exception {
		File pdf = new File(Pkcs7SignTest.work, "status.pdf");
		// The save dialog returns this preset file, so the listener writes here without user
		// input.
		Dialogs.choose = pdf;
		new SaveStatusPdfListener(panel).actionPerformed(null);
		// ISO-8859-1 maps every byte to one char, so binary PDF data reads without decoding
		// errors; only the header is checked.
		assertTrue(Files.readString(pdf.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
	}

	@Test
	void detailedReport() throws Exception {
		File pdf = new File(Pkcs7SignTest.work, "detailed.pdf");
		Dialogs.choose = pdf;
		new SaveDetailedReportListener(panel).actionPerformed(null);
		assertTrue(Files.readString(pdf.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
	}

	@Test
	void signedContent() throws Exception {
		File content = new File(Pkcs7SignTest.work, "letter-content.txt");
		Dialogs.choose = content;
		new SaveSignedFileListener(panel).actionPerformed(null);
		assertEquals("hello", Files.readString(content.toPath()));
	}

	@Test
	void verifySettings() throws Exception {
		ValidationSettingsPanel settings = new ValidationSettingsPanel();
		try {
			// Buttons are found by their exact label, so the trusted-certificates button must be
			// matched with its HTML markup.
			Dialogs.click(settings, "CRL");
			CrlCheckDialog crl = Dialogs.window(CrlCheckDialog.class);
			other(crl, crl.noCrlRadio).setSelected(true);
			new CrlOkListener(crl).actionPerformed(null);

			Dialogs.click(settings, "OCSP");
			OcspSettingsFrame ocsp = Dialogs.window(OcspSettingsFrame.class);
			other(ocsp, ocsp.noCheckButton).setSelected(true);
			new OcspOkListener(ocsp).actionPerformed(null);

			Dialogs.click(settings, "<html>Trusted<br>certificates</html>");
			CertificateDialog trusted = Dialogs.window(CertificateDialog.class);
			trusted.europeanRadio.setSelected(true);
			new OkButtonListener(trusted).actionPerformed(null);

			// Reading from the parameter file proves each OK listener saved, not just changed
			// memory.
			Pkcs7Options saved = new Pkcs7Options(Pkcs7SignTest.params());
			assertEquals(1, saved.getCrlMethodValidating());
			assertTrue(saved.isOcspCheckValidating());
			assertEquals(2, saved.getTrustMethodValidating());
			assertEquals(3, saved.getTrustMethodSigning());

			// the verifier reads what was set here
			FileUtil.config.setTrustMethodValidating(3);
			// A fresh verify loads the saved options into ParamsReaders.params, which must then
			// show the CRL and OCSP choices made above.
			new SignatureVerifierPanel().loadAndVerify(signed);
			assertEquals(1, ParamsReaders.params.getCrlMethodValidating());
			assertTrue(ParamsReaders.params.isOcspCheckValidating());
		} finally {
			// Restores CRL checking and OCSP in the shared config even if an assertion fails.
			FileUtil.config.setCrlMethodValidating(0);
			FileUtil.config.disableOcspCheck();
		}
	}

	/** The radio button of the dialog that is not the given one. */
	private static JRadioButton other(java.awt.Container container, JRadioButton radio) {
		// Searches depth-first in component order and returns the first radio button other than
		// the given one, or null if there is none.
		for (java.awt.Component child : container.getComponents()) {
			if (child instanceof JRadioButton && child != radio) {
				return (JRadioButton) child;
			}
			JRadioButton found = child instanceof java.awt.Container ? other((java.awt.Container) child, radio) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
