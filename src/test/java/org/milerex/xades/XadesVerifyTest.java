/*
 * Verifies XAdES files signed with XadesSigningTest's helpers, through VerifyPanel and directly
 * through DocumentVerifier. VerifyPanel accepts a file, validates it and keeps the SignatureInfo
 * in validationResult. Each test rebuilds the static options with time-stamping off and CRL
 * validation method 1.
 */
package org.milerex.xades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.milerex.TestCard;
import org.milerex.certificates.SignatureInfo;
import org.milerex.report.ValidationPdfWriter;

/**
 * The XAdES verify job through VerifyPanel and DocumentVerifier, on files signed with the card stand-in.
 */
class XadesVerifyTest {

	@TempDir
	Path dir;

	@BeforeEach
	void settings() throws Exception {
		TestCard.make();
		XadesFiles.options = new XadesOptions(TestCard.DIR + "/DesktopSignerParams/xades_params.ini");
		XadesFiles.options.disableTsaSigning();
		// Method 1 is the one the CRL dialog sets with its distribution-point tick in
		// XadesSettingsTest.
		XadesFiles.options.setCrlMethodValidating(1);
	}

	@Test
	void verifyZipShowsResultSignerContentAndReports() throws Exception {
		// Signed into a zip, so the panel has to unpack it before validating.
		File signed = XadesSigningTest.sign(XadesSigningTest.xml(dir, "doc.xml"), dir.resolve("doc.zip").toFile(), true);
		VerifyPanel panel = new VerifyPanel();

		assertTrue(panel.addFile(signed));
		panel.validateFile();

		SignatureInfo result = panel.validationResult;
		assertTrue(result.isSignatureValid());
		String id = (String) result.getSignatures().get(0);
		assertEquals("TOTAL_PASSED", result.getIndication(id));
		assertEquals("XAdES-BASELINE-B", result.getSignatureFormat(id));
		assertEquals(TestCard.certificate(), result.getSignerCertificate(id));
		// The content bytes are the signed XML, still holding the original item.
		assertTrue(new String(result.getContentBytes(), StandardCharsets.UTF_8).contains("<item>Test</item>"));

		File status = dir.resolve("status.pdf").toFile();
		File detailed = dir.resolve("detailed.pdf").toFile();
		// The report writer uses the panel's own message bundle.
		new ValidationPdfWriter(result, panel.messages).writeSummaryReport(status);
		new ValidationPdfWriter(result, panel.messages).writeLocalizedDetailedReport(detailed);
		// Only non-empty output is checked here, not that the reports read back as PDFs.
		assertTrue(status.length() > 0 && detailed.length() > 0);
	}

	@Test
	void changedContentIsNotValid() throws Exception {
		File signed = XadesSigningTest.sign(XadesSigningTest.xml(dir, "doc.xml"), dir.resolve("doc_signed.xml").toFile(),
				false);
		String text = new String(Files.readAllBytes(signed.toPath()), StandardCharsets.UTF_8);
		// One letter changed inside the signed element keeps the XML well formed, so the signature
		// is still found and listed.
		Files.write(signed.toPath(), text.replace("<item>Test</item>", "<item>Tost</item>").getBytes(StandardCharsets.UTF_8));

		DocumentVerifier verifier = XadesSigningTest.verify(signed);

		assertFalse(verifier.isSignatureValid());
		// Any indication other than TOTAL_PASSED is accepted, whether failed or indeterminate.
		assertNotEquals("TOTAL_PASSED", verifier.getIndication((String) verifier.getSignatures().get(0)));
	}

	@Test
	void fileWithoutSignaturesIsNotValid() throws Exception {
		assertFalse(XadesSigningTest.verify(XadesSigningTest.xml(dir, "doc.xml")).isSignatureValid());
	}

	@Test
	void onlyXmlFilesAreTaken() throws Exception {
		File text = Files.write(dir.resolve("doc.txt"), "text".getBytes()).toFile();

		// A .txt file is refused when added, before any validation.
		assertFalse(new VerifyPanel().addFile(text));
	}
}
