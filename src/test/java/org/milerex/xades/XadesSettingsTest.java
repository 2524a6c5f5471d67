/*
 * Drives the XAdES settings windows by clicking their buttons by label through Dialogs, then reads
 * the outcome back from the shared static XadesFiles.options. Before each test, the
 * xades_params.ini under TestCard.DIR gets absolute trust-store paths and a new XadesOptions is
 * loaded from it. Dialogs.answer() and Dialogs.stop() bracket the whole class. Dialogs.answered()
 * is called once to clear the texts recorded so far and again to collect those an action raised.
 */
package org.milerex.xades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.milerex.Dialogs;
import org.milerex.TestCard;
import org.milerex.asic.OcspSettingsFrame;
import org.milerex.progress.ConfigFile;

/**
 * The XAdES signing and validation settings through their tabs (SettingsPanel, ValidationPanel) and the windows
 * their buttons open.
 */
class XadesSettingsTest {

	private static final String PARAMS = "/DesktopSignerParams/xades_params.ini";

	@BeforeAll
	static void user() {
		Dialogs.answer();
	}

	@AfterAll
	static void stop() {
		Dialogs.stop();
	}

	@BeforeEach
	void settings() throws Exception {
		TestCard.make();
		// the trust store by its full path: the program runs where its files are, the tests do not
		ConfigFile ini = new ConfigFile(TestCard.DIR + PARAMS);
		ini.setValue("TRUST_METHOD", "jks_file_signing", TestCard.DIR + "/TrustedCerts.jks", "TRUSTED CERTIFICATES FILE NAME");
		ini.setValue("TRUST_METHOD", "jks_file_validating", TestCard.DIR + "/TrustedCerts.jks", "TRUSTED CERTIFICATES FILE NAME");
		ini.save();
		// Loaded after save() so the options see the rewritten trust-store paths.
		XadesFiles.options = new XadesOptions(TestCard.DIR + PARAMS);
	}

	@Test
	void signingSettingsTimestampTrustedCertsAndReset() throws Exception {
		SettingsPanel panel = new SettingsPanel();

		Dialogs.click(panel, "Timestamp");
		TimestampSettingsFrame timestamp = Dialogs.window(TimestampSettingsFrame.class);
		Dialogs.click(timestamp, "Добави удостоверено време към подписа");
		// The text field is set on the Swing event thread through invokeAndWait, which returns
		// only once the text is in place.
		SwingUtilities.invokeAndWait(() -> timestamp.tsaUrlField.setText("http://127.0.0.1:3180/"));
		Dialogs.click(timestamp, "Добре");
		assertTrue(XadesFiles.options.isTsaSigning());
		assertEquals("http://127.0.0.1:3180/", XadesFiles.options.getTsaUrlSigning());

		Dialogs.click(panel, "<html>Trusted<br>certificates</html>");
		CertificateDialog certificates = Dialogs.window(CertificateDialog.class);
		JTable table = certificates.certTable;
		int rows = table.getRowCount();
		Dialogs.choose = new File(TestCard.DIR, "card/signer.cer");
		Dialogs.click(certificates, "Добави");
		// Adding signer.cer adds exactly one row; its place is then found by the subject name in
		// column 0 instead of assuming it is last.
		assertEquals(rows + 1, table.getRowCount());
		int added = 0;
		while (!"Test Signer".equals(table.getValueAt(added, 0))) {
			added++;
		}
		int row = added;
		// Selecting the row, again on the event thread, is what tells Премахни which certificate
		// to remove.
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(row, row));
		Dialogs.click(certificates, "Премахни");
		assertEquals(rows, table.getRowCount());
		Dialogs.click(certificates, "Вземи удостоверените сертификати на Европейския съюз");
		Dialogs.click(certificates, "Добре");
		// Choosing the EU trusted certificates and confirming leaves signing trust method 2.
		assertEquals(2, XadesFiles.options.getTrustMethodSigning());

		// Clears earlier messages so the count below covers only Reset.
		Dialogs.answered();
		Dialogs.click(panel, "Reset");
		// Reset records two messages and puts back the defaults: time-stamping off and signing
		// trust method 3.
		assertEquals(2, Dialogs.answered().size());
		assertFalse(XadesFiles.options.isTsaSigning());
		assertEquals(3, XadesFiles.options.getTrustMethodSigning());
	}

	@Test
	void validationSettingsOcspCrlAndTrustedCerts() throws Exception {
		ValidationPanel panel = new ValidationPanel();
		// OCSP off and CRL method 0 first, so the ticks below are what switch them on.
		XadesFiles.options.disableOcspCheck();
		XadesFiles.options.setCrlMethodValidating(0);

		Dialogs.click(panel, "OCSP");
		OcspSettingsFrame ocsp = Dialogs.window(OcspSettingsFrame.class);
		Dialogs.click(ocsp, "OCSP проверка на статуса на сертификата");
		Dialogs.click(ocsp, "Добре");
		assertTrue(XadesFiles.options.isOcspCheckValidating());

		Dialogs.click(panel, "CRL");
		CrlSettingsDialog crl = Dialogs.window(CrlSettingsDialog.class);
		Dialogs.click(crl, "Вземи CRL файла от CRL Distribution point на сертификата");
		Dialogs.click(crl, "Добре");
		assertEquals(1, XadesFiles.options.getCrlMethodValidating());

		// Trust method 2 first, so picking the listed certificates shows as a change to 3, with
		// rows in the table.
		XadesFiles.options.setTrustMethodValidating(2);
		Dialogs.click(panel, "<html>Trusted<br>certificates</html>");
		CertificateDialog certificates = Dialogs.window(CertificateDialog.class);
		Dialogs.click(certificates, "Посочи удостоверени сертификати");
		assertTrue(certificates.certTable.getRowCount() > 0);
		Dialogs.click(certificates, "Добре");
		assertEquals(3, XadesFiles.options.getTrustMethodValidating());
		XadesFiles.options.disableOcspCheck();
	}
}
