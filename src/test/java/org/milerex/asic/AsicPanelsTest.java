/*
 * Exercises the ASiC Swing panels and their settings dialogs by reaching private components
 * through reflection and clicking them on the event dispatch thread. Each test then checks the
 * shared settings in ParamsReaders.params, the table contents or the files written. Before and
 * after every test the settings are reset to defaults, Dialogs.answer() is called and every open
 * window is disposed, so a dialog left open by one test cannot be picked up by shown() in the
 * next. Warnings and confirmations are counted through Dialogs.messages. The class is skipped
 * without a display.
 */
package org.milerex.asic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.milerex.Dialogs;
import org.milerex.TestCard;
import org.milerex.certificates.CertificateStore;

/**
 * The ASiC panels as the user works them: drop a file to sign, verify a container and write its reports, and the
 * signing and validation settings (each dialog opened from its panel's button).
 */
class AsicPanelsTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void card() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the panels need a display");
		AsicSigningTest.card();
	}

	@AfterAll
	static void leaveDialogs() {
		Dialogs.stop();
	}

	@BeforeEach
	@AfterEach
	void settings() throws Exception {
		new AsicSigningTest().settings();
		Dialogs.answer();
		// Disposes every window AWT knows of, including any that a failing test left showing.
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	/**
	 * Looks the field up on the owner's own class only; getDeclaredField does not search
	 * superclasses, so an inherited field throws NoSuchFieldException. The cast is unchecked, so a
	 * wrong type only surfaces as a ClassCastException where the caller assigns the result.
	 */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	/**
	 * Clicks the named button on the event dispatch thread and waits, so the click's listeners
	 * have run by the time this returns.
	 */
	static void click(Object owner, String button) throws Exception {
		AbstractButton b = field(owner, button);
		SwingUtilities.invokeAndWait(b::doClick);
	}

	/**
	 * Returns the first showing window whose class is exactly the given type; subclasses do not
	 * match, and hidden or disposed windows are passed over.
	 */
	static <T extends Window> T shown(Class<T> type) {
		for (Window window : Window.getWindows()) {
			if (window.getClass() == type && window.isShowing()) {
				return type.cast(window);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	@Test
	void aFileDroppedOnTheSignPanelBecomesTheFileToSign() throws Exception {
		File file = AsicSigningTest.write(dir, "dropped.txt");
		AsicSignPanel panel = new AsicSignPanel();
		DropTarget target = ((Component) field(panel, "filePanel")).getDropTarget();
		// Minimal transferable that offers only the file-list flavour and returns the one file
		// whatever flavour is requested.
		Transferable files = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return List.of(file);
			}
		};

		// Delivers the drop straight to the panel's drop target. The event overrides
		// getTransferable to hand over the files and acceptDrop to do nothing, so no real drag
		// session is needed.
		target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY,
				DnDConstants.ACTION_COPY) {
			public Transferable getTransferable() {
				return files;
			}

			public void acceptDrop(int action) {
			}
		});

		JTable table = field(panel, "fileTable");
		assertEquals("dropped.txt", table.getValueAt(0, 0));
		// The cell shows only the file name, while the table's tooltip holds the full path.
		assertEquals(file.getAbsolutePath(), table.getToolTipText());
		assertTrue(((AbstractButton) field(panel, "browseButton")).isEnabled());
	}

	@Test
	void aLevelAboveBWithoutTimestampServerIsWarnedOf() throws Exception {
		AsicSignPanel panel = new AsicSignPanel();
		JComboBox<?> level = field(panel, "levelCombo");

		// Index 1 is selected while time-stamping is off, and index 2 after it is turned on. A
		// count of exactly one message shows that only the first selection warns.
		SwingUtilities.invokeAndWait(() -> level.setSelectedIndex(1));
		ParamsReaders.params.setTsaSigning(true);
		SwingUtilities.invokeAndWait(() -> level.setSelectedIndex(2));

		assertEquals(1, Dialogs.messages.size());
	}

	@Test
	void verifiesAContainerAndWritesItsReports() throws Exception {
		File container = AsicSigningTest.sign(AsicSigningTest.write(dir, "doc.txt"), dir.resolve("doc.asics").toFile());
		SignatureVerifyPanel panel = new SignatureVerifyPanel();

		// Setting the file runs validation straight away; the icon and the details pane are
		// expected to be filled as soon as this call returns.
		panel.setFile(container);

		assertNotNull(((JLabel) field(panel, "iconLabel")).getIcon());
		String details = ((JTextPane) field(panel, "detailsPane")).getText();
		assertTrue(details.contains("TOTAL_PASSED"), details);
		assertTrue(details.contains("CAdES-BASELINE-B"), details);

		// Status and Detailed report offer <name>_status.pdf and <name>_DetailedReport.pdf beside the container
		click(panel, "statusButton");
		click(panel, "reportButton");
		assertTrue(dir.resolve("doc_status.pdf").toFile().length() > 0);
		assertTrue(dir.resolve("doc_DetailedReport.pdf").toFile().length() > 0);
	}

	@Test
	void signingSettingsKeepTheTimestampServerAndTrustMethod() throws Exception {
		SigningSettingsPanel panel = new SigningSettingsPanel();

		click(panel, "timestampButton");
		TimestampDialog timestamp = shown(TimestampDialog.class);
		click(timestamp, "addTimestampRadio");
		((JTextField) field(timestamp, "urlField")).setText("http://127.0.0.1:3180/tsa");
		// Ticking the secure box opens a plain JFrame for credentials. Its content pane holds the
		// entry fields at index 0 and the confirming button at index 1, so changing that layout
		// breaks this test.
		click(timestamp, "secureCheckBox");
		JFrame credentials = shown(JFrame.class);
		Container entry = (Container) credentials.getContentPane().getComponent(0);
		((JTextField) field(entry, "usernameField")).setText("user");
		((JTextField) field(entry, "passwordField")).setText("secret");
		SwingUtilities.invokeAndWait(((AbstractButton) credentials.getContentPane().getComponent(1))::doClick);
		// OK copies the dialog's values into ParamsReaders.params, which the assertions below
		// read.
		click(timestamp, "okButton");

		assertTrue(ParamsReaders.params.isTsaSigning());
		assertEquals("http://127.0.0.1:3180/tsa", ParamsReaders.params.getTsaUrlSigning());
		assertTrue(ParamsReaders.params.isTsSecurity());
		assertEquals("user", ParamsReaders.params.getTsUser());
		assertEquals("secret", ParamsReaders.params.getTsPass());

		click(panel, "certificatesButton");
		CertificateDialog certificates = shown(CertificateDialog.class);
		click(certificates, "euTrustRadio");
		click(certificates, "okButton");
		// The EU trust choice is stored as method 2 for signing only; validation keeps its default
		// of 3, so the dialog opened from the signing panel changes only the signing setting.
		assertEquals(2, ParamsReaders.params.getTrustMethodSigning());
		assertEquals(3, ParamsReaders.params.getTrustMethodValidating());
	}

	@Test
	void validationSettingsKeepOcspCrlAndTrustMethod() throws Exception {
		ValidationPanel panel = new ValidationPanel();

		click(panel, "ocspButton");
		OcspSettingsFrame ocsp = shown(OcspSettingsFrame.class);
		click(ocsp, "checkButton");
		click(ocsp, "okButton");
		click(panel, "crlButton");
		CrlDialog crl = shown(CrlDialog.class);
		// noCheckRadio stores CRL method 0, while the default is 1, as
		// resetRestoresTheDefaultSettings shows.
		click(crl, "noCheckRadio");
		click(crl, "okButton");
		click(panel, "certificatesButton");
		CertificateDialog certificates = shown(CertificateDialog.class);
		click(certificates, "microsoftStoreRadio");
		click(certificates, "okButton");

		assertTrue(ParamsReaders.params.isOcspCheckValidating());
		assertEquals(0, ParamsReaders.params.getCrlMethodValidating());
		// The Microsoft store is trust method 1 and applies to validation only; signing keeps its
		// default of 3.
		assertEquals(1, ParamsReaders.params.getTrustMethodValidating());
		assertEquals(3, ParamsReaders.params.getTrustMethodSigning());
	}

	@Test
	void theSettingsFramesOpenWithoutTheirLanguageFile() throws Exception {
		// Points user.dir at an empty temporary directory so that no language file can be found
		// relative to it, and restores it in finally so later tests see the real directory. The
		// test passes as long as neither constructor throws.
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.toString());
		try {
			new CrlDialog(ParamsReaders.params).dispose();
			new OcspSettingsFrame(ParamsReaders.params).dispose();
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}

	@Test
	void theTrustedCertificatesListIsTheStoreThatAddAndRemoveChange() throws Exception {
		// Works on a copy of TrustedCerts.jks from the working directory, so the store shared by
		// other tests is left unchanged.
		Path store = Files.copy(Path.of("TrustedCerts.jks"), dir.resolve("signing.jks"));
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		for (String name : new String[] { "signer.pem", "tsa.pem" }) {
			CertificateStore.addCertificate((X509Certificate) factory.generateCertificate(
					Files.newInputStream(TestCard.DIR.toPath().resolve("card/" + name))), store.toString());
		}
		Path ini = Path.of(TestCard.make().getPath(), "DesktopSignerParams", "asic_params.ini");
		// Rewrites the jks_file_signing line to point at the copy, keeping the key, any spaces and
		// the '=' and replacing the rest of the line. The settings are then reloaded so the dialog
		// reads the copy.
		Files.writeString(ini, Files.readString(ini).replaceFirst("(jks_file_signing\\s*=).*", "$1 " + store));
		ParamsReaders.params = new AsicParams(ini.toString());

		CertificateDialog certificates = new CertificateDialog(ParamsReaders.params, "signing");
		JTable table = field(certificates, "certificateTable");
		assertEquals(2, table.getRowCount());

		// Selects the first row on the event thread, because Remove acts on the current selection.
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
		click(certificates, "removeButton");
		List<X509Certificate> listed = field(certificates, "certificates");
		assertEquals(1, table.getRowCount());
		assertEquals(1, listed.size());
		// The remaining row's first column must appear as the CN of the one certificate left in
		// the dialog's list, which ties the table to that list.
		assertTrue(listed.get(0).getSubjectX500Principal().getName().contains("CN=" + table.getValueAt(0, 0)));
		// Reloading the store from disk shows the removal was saved to the file and not only
		// dropped from the table.
		assertEquals(1, CertificateStore.loadTrustedCertificates(store.toString()).size());
		certificates.dispose();
	}

	@Test
	void resetRestoresTheDefaultSettings() throws Exception {
		ParamsReaders.params.setTsaSigning(true);
		ParamsReaders.params.setCrlMethodValidating(0);

		// Reset is expected to raise two dialog messages and to bring time-stamping back to off
		// and the CRL method back to 1.
		click(new SigningSettingsPanel(), "resetButton");

		assertFalse(ParamsReaders.params.isTsaSigning());
		assertEquals(1, ParamsReaders.params.getCrlMethodValidating());
		assertEquals(2, Dialogs.messages.size());
	}
}
