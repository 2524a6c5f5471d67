package org.milerex.signing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.milerex.Dialogs;
import org.milerex.TestCard;
import org.milerex.progress.ConfigFile;
import org.milerex.progress.DistinguishedName;
import org.milerex.progress.MilerexUtils;

import com.sun.net.httpserver.HttpServer;

import tsa.TsaServer;

/**
 * Sign and extend a directory (the threads the "sign directory" panel starts), and the signing and validation
 * settings dialogs, with a stand-in user who answers every message box with OK.
 */
class PdfDirectoryAndSettingsTest {

	private static String tsaUrl;

	@TempDir
	File dir;

	@BeforeAll
	static void user() throws Exception {
		TestCard.make();
		// Port 0 lets the system pick a free port, which the URL then uses.
		HttpServer tsa = TsaServer.start(0,
				new TsaServer(new File(TestCard.DIR, "card/tsa.p12").getPath(), "1234".toCharArray()));
		tsaUrl = "http://127.0.0.1:" + tsa.getAddress().getPort() + "/";
		// Every message box is answered with OK until Dialogs.stop().
		Dialogs.answer();
	}

	@AfterAll
	static void stop() {
		Dialogs.stop();
	}

	@BeforeEach
	void settings() throws Exception {
		// Fresh card files each test, and pdf_params.ini copied from the defaults, so each test
		// starts from default settings.
		TestCard.make();
		String params = System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator;
		MilerexUtils.copyFile(params + "pdf_default.ini", params + "pdf_params.ini");
		ReaderFactory.settings = new SignerOptions(params + "pdf_params.ini");
		Security.addProvider(TestCard.provider());
		// Clears the recorded messages, so the checks only see this test's.
		Dialogs.messages.clear();
	}

	/**
	 * Reads a private field of a panel or dialog by reflection.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The directory signing thread, with oversign off: the signed file is left, the other is signed. */
	@Test
	void signDirectory() throws Exception {
		File source = new File(dir, "in");
		File out = new File(dir, "out");
		source.mkdir();
		out.mkdir();
		PdfSigningTest.pdf(source, "a.pdf");
		PdfSigningTest.sign(PdfSigningTest.pdf(dir, "b.pdf"), new File(source, "b.pdf"), false);

		// Oversign off, "s" as suffix: a.pdf becomes a_s.pdf and the signed b.pdf is skipped.
		DirectorySigningThread thread = new DirectorySigningThread(new SignerPanel(), source, out.getPath(), TestCard.provider(), "s",
				"ПОДПИСАН ОТ", false, false, false, TestCard.certificate(), "BASELINE_B", "SHA256", 0,
				new File(TestCard.DIR, "p11_lib/libcvP11.so").getPath(), TestCard.key(), null);
		thread.start();
		// Waits up to two minutes; the checks run even if the thread has not finished.
		thread.join(120000);

		assertTrue(PdfSigningTest.validate(new File(out, "a_s.pdf")).isSignatureValid());
		assertFalse(new File(out, "b_s.pdf").exists());
		assertTrue(Dialogs.messages.toString().contains("1\n"), Dialogs.messages.toString()); // the summary: 1 signed
	}

	/** The directory extending thread: only the signed files are extended, to the level chosen. */
	@Test
	void extendDirectory() throws Exception {
		File source = new File(dir, "in");
		File out = new File(dir, "out");
		source.mkdir();
		out.mkdir();
		PdfSigningTest.sign(PdfSigningTest.pdf(dir, "a.pdf"), new File(source, "a.pdf"), false);
		PdfSigningTest.pdf(source, "c.pdf");
		ReaderFactory.settings.setTsaUrlSigning(tsaUrl);
		ReaderFactory.settings.setTsaSigning(true);

		DirectoryExtendingThread thread = new DirectoryExtendingThread(new SignerPanel(), source, out.getPath(), "", false,
				"BASELINE_T", false);
		thread.start();
		thread.join(120000);

		PdfValidator validator = PdfSigningTest.validate(new File(out, "a.pdf"));
		assertEquals("PAdES-BASELINE-T", validator.getSignatureFormat((String) validator.getSignatures().get(0)));
		// c.pdf is not signed, so nothing is written for it.
		assertFalse(new File(out, "c.pdf").exists());
	}

	/** The directory extending thread from a folder that can't be listed: the summary tells no file, the thread goes on to it. */
	@Test
	void extendADirectoryThatCannotBeListed() throws Exception {
		// The "gone" folder does not exist, so listing it gives no files.
		DirectoryExtendingThread thread = new DirectoryExtendingThread(new SignerPanel(), new File(dir, "gone"), dir.getPath(), "",
				false, "BASELINE_B", false);
		thread.start();
		thread.join(120000);

		ResourceBundle messages = (ResourceBundle) field(thread, "messages");
		// The summary is msg44 followed by a count of 0.
		assertTrue(Dialogs.messages.get(0).startsWith(messages.getString("msg44") + "0\n"), Dialogs.messages.toString());
	}

	/** Signing one file through the panel: a result that can't be written (a folder of that name) or not signed isn't told saved. */
	@Test
	void signPanelTellsAResultThatCannotBeWritten() throws Exception {
		PdfSignPanel panel = new PdfSignPanel();
		panel.addFile(PdfSigningTest.pdf(dir, "a.pdf"));
		File folder = new File(dir, "a_signed.pdf");
		// A folder with the result's name, so the signed file can't be written.
		folder.mkdir();
		((JTextField) field(panel, "outputField")).setText(folder.getPath());
		((AbstractButton) field(panel, "overwriteCheck")).setSelected(true);
		((AbstractButton) field(panel, "extendCheck")).setSelected(false);
		AbstractButton sign = (AbstractButton) field(panel, "signButton");
		// A disabled button ignores doClick, so it is enabled first.
		sign.setEnabled(true);
		sign.doClick();

		ResourceBundle messages = (ResourceBundle) field(panel, "messages");
		assertTrue(Dialogs.last().startsWith(messages.getString("msg22")), Dialogs.messages.toString());

		// an earlier result is there and the certificate is refused: not "saved"
		ReaderFactory.settings.setTrustMethodSigning(1);
		((JTextField) field(panel, "outputField")).setText(PdfSigningTest.pdf(dir, "earlier.pdf").getPath());
		sign.doClick();
		// With an earlier result in place, the refusal must show msg17_1, not a "saved" message.
		assertEquals(messages.getString("msg17_1"), Dialogs.last());
	}

	/** The timestamp dialog stores the server, the trusted list shows TrustedCerts.jks, Reset restores. */
	@Test
	void signingSettings() throws Exception {
		TimestampDialog timestamp = new TimestampDialog(ReaderFactory.settings);
		((AbstractButton) field(timestamp, "addTimestampButton")).setSelected(true);
		((JTextField) field(timestamp, "urlField")).setText(tsaUrl);
		((AbstractButton) field(timestamp, "okButton")).doClick();
		assertTrue(ReaderFactory.settings.isTsaSigning());
		assertEquals(tsaUrl, ReaderFactory.settings.getTsaUrlSigning());

		CertificateDialog certificates = new CertificateDialog(ReaderFactory.settings, "signing");
		JTable table = (JTable) field(certificates, "certificateTable");
		assertTrue(table.getRowCount() > 0 && String.valueOf(table.getValueAt(0, 0)).contains("Test CA"),
				String.valueOf(table.getValueAt(0, 0)));
		certificates.dispose();

		new SettingsResetListener(new PdfSettingsPanel()).actionPerformed(null);
		// Reset restores the defaults, in which time-stamping is off.
		assertFalse(ReaderFactory.settings.isTsaSigning());
	}

	/** The trusted list is the store the settings name, which Add and Remove change; Remove keeps its rows. */
	@Test
	void trustedListOfTheStoreInTheSettings() throws Exception {
		File jks = new File(dir, "mine.jks");
		KeyStore store = KeyStore.getInstance("JKS");
		store.load(null, null);
		for (X509Certificate cert : List.of(MilerexUtils.loadCertificate(new File(TestCard.DIR, "card/ca.pem")),
				TestCard.certificate())) {
			// Each certificate is stored under its common name as alias.
			store.setCertificateEntry(DistinguishedName.getCommonName(cert.getSubjectX500Principal().toString()), cert);
		}
		try (FileOutputStream out = new FileOutputStream(jks)) {
			store.store(out, "1234".toCharArray());
		}
		ConfigFile ini = new ConfigFile(PdfSigningTest.params());
		ini.setValue("TRUST_METHOD", "jks_file_signing", jks.getPath(), "TRUSTED CERTIFICATES FILE NAME");
		ini.save();
		ReaderFactory.settings = new SignerOptions(PdfSigningTest.params());
		// Method 3 reads the JKS file named by jks_file_signing.
		ReaderFactory.settings.setTrustMethodSigning(3);

		CertificateDialog dialog = new CertificateDialog(ReaderFactory.settings, "signing");
		JTable table = (JTable) field(dialog, "certificateTable");
		assertEquals(2, table.getRowCount());
		table.setRowSelectionInterval(0, 0);
		((AbstractButton) field(dialog, "removeButton")).doClick();
		// After Remove, the first certificate left in the list must match the table's first row.
		X509Certificate left = (X509Certificate) ((List<?>) field(dialog, "certificates")).get(0);
		assertEquals(table.getValueAt(0, 0), DistinguishedName.getCommonName(left.getSubjectX500Principal().toString()));
		dialog.dispose();
	}

	/** With CRL checking off (the CRL dialog) the signer's revocation is unknown, so the PDF does not pass. */
	@Test
	void validationSettings() throws Exception {
		File signed = PdfSigningTest.sign(PdfSigningTest.pdf(dir, "a.pdf"), new File(dir, "a_signed.pdf"), false);
		CrlDialog crl = new CrlDialog(ReaderFactory.settings);
		crl.noCheckRadio.setSelected(true);
		((AbstractButton) field(crl, "okButton")).doClick();
		assertEquals(0, ReaderFactory.settings.getCrlMethodValidating());
		// The CRL check is off, so the revocation is unknown and validation fails.
		assertFalse(PdfSigningTest.validate(signed).isSignatureValid());

		new ValidationResetListener(new PdfValidationPanel()).actionPerformed(null);
		// Reset turns CRL checking back on (method 1), and the same file validates.
		assertEquals(1, ReaderFactory.settings.getCrlMethodValidating());
		assertTrue(PdfSigningTest.validate(signed).isSignatureValid());
	}
}
