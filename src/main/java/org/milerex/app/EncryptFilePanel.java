/*
 * Swing panel for encrypting one PDF with an X.509 certificate. The user picks a PDF through
 * addPdfFile, picks a .cer file through chooseCertificate, and sets a destination through
 * updateOutputPath; encrypt then passes all three to PdfCrypto.encryptPdf, writing either a PDF or
 * a zip. The panel's small listener classes route button clicks, field clicks and drops into these
 * methods. State is shared through row 0 of fileTable (the input path), certField, outputField and
 * lastDir. applyLanguage must have loaded messages before any method that shows a dialog runs.
 */
package org.milerex.app;

import com.itextpdf.text.pdf.PdfReader;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.milerex.locale.LocaleProvider;
import org.milerex.locale.Localizable;

public class EncryptFilePanel extends JPanel implements Localizable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Package-visible so the panel's listener classes can log through the same logger.
	 */
	final static Logger log = Logger.getLogger(EncryptFilePanel.class.getName());

	private final JPanel filePanel = new JPanel();
	private final JScrollPane tableScroll = new JScrollPane();
	/**
	 * Row 0 holds the input PDF's absolute path in column 0 and its size in KB in column 1; the
	 * constructor and clearTable leave exactly one row.
	 */
	final JTable fileTable = new JTable();
	private final JButton addButton = new JButton("Add");
	final JButton removeButton = new JButton("Remove");
	private final JPanel settingsPanel = new JPanel();
	final JCheckBox overwriteBox = new JCheckBox("Overwrite");
	final JCheckBox archiveBox = new JCheckBox("Archive");
	private final JLabel certLabel = new JLabel("Encrypting certificate");
	final JTextField certField = new JTextField();
	private final JSeparator separator = new JSeparator();
	private final JLabel saveLabel = new JLabel("Save result in");
	final JTextField outputField = new JTextField();
	final JButton outputBrowseButton = new JButton("...");
	final JButton encryptButton = new JButton("Encrypt");

	/**
	 * Source of every dialog title and message text; filled by applyLanguage from the PDFMessages
	 * properties file.
	 */
	ResourceBundle messages;
	/**
	 * Start directory for all three file choosers; it moves to the folder of each accepted pick
	 * and is saved into the options by encrypt.
	 */
	String lastDir;

	/**
	 * Create the panel.
	 */
	public EncryptFilePanel() {
		this.setFont(new Font("Arial", Font.PLAIN, 14));
		// With absolute positioning, every child is placed by the pixel setBounds calls below, so
		// layout changes mean editing those numbers.
		setLayout(null);

		filePanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Encrypting file",
				TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		filePanel.setFont(new Font("Arial", Font.PLAIN, 14));
		filePanel.setBounds(5, 5, 760, 80);
		add(filePanel);
		filePanel.setLayout(null);

		tableScroll.setFont(new Font("Arial", Font.PLAIN, 14));
		tableScroll.setBounds(15, 20, 600, 45);
		filePanel.add(tableScroll);

		// Starting with one row of nulls ensures that row 0 exists for the setValueAt calls in
		// addPdfFile.
		fileTable.setModel(new FileTableModel(this, new Object[][] { { null, null }, },
				new String[] { "File", "Size (KB)" }));
		fileTable.getColumnModel().getColumn(0).setPreferredWidth(500);
		fileTable.getColumnModel().getColumn(1).setPreferredWidth(100);
		fileTable.setFont(new Font("Arial", Font.PLAIN, 14));
		tableScroll.setViewportView(fileTable);

		addButton.addActionListener(new BrowsePdfListener(this));
		addButton.setMargin(new Insets(0, 0, 0, 0));
		addButton.setFont(new Font("Arial", Font.PLAIN, 14));
		addButton.setBounds(630, 15, 100, 25);
		filePanel.add(addButton);

		removeButton.addActionListener(new RemoveActionListener(this));
		removeButton.setMargin(new Insets(0, 0, 0, 0));
		removeButton.setFont(new Font("Arial", Font.PLAIN, 14));
		removeButton.setBounds(630, 45, 100, 25);
		filePanel.add(removeButton);

		settingsPanel.setFont(new Font("Arial", Font.PLAIN, 14));
		settingsPanel.setBorder(new TitledBorder(null, "Settings", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		settingsPanel.setBounds(5, 95, 760, 130);
		add(settingsPanel);
		settingsPanel.setLayout(null);

		overwriteBox.setMargin(new Insets(0, 0, 0, 0));
		overwriteBox.setFont(new Font("Arial", Font.PLAIN, 14));
		overwriteBox.setBounds(10, 20, 300, 20);
		settingsPanel.add(overwriteBox);

		archiveBox.addActionListener(new EncryptFileArchiveListener(this));
		archiveBox.setMargin(new Insets(0, 0, 0, 0));
		archiveBox.setFont(new Font("Arial", Font.PLAIN, 14));
		archiveBox.setBounds(350, 20, 100, 20);
		settingsPanel.add(archiveBox);

		certLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		certLabel.setBounds(15, 52, 190, 15);
		settingsPanel.add(certLabel);

		certField.addMouseListener(new EncryptFileCertificateClickListener(this));
		certField.setMargin(new Insets(0, 0, 0, 0));
		certField.setFont(new Font("Arial", Font.PLAIN, 14));
		certField.setBounds(210, 48, 500, 27);
		certField.setColumns(10);
		settingsPanel.add(certField);

		separator.setBounds(30, 83, 700, 2);
		settingsPanel.add(separator);

		saveLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		saveLabel.setBounds(15, 97, 170, 15);
		settingsPanel.add(saveLabel);

		// The user cannot type an output path; updateOutputPath is the only writer of this field.
		outputField.setEnabled(false);
		outputField.setMargin(new Insets(0, 0, 0, 0));
		outputField.setFont(new Font("Arial", Font.PLAIN, 14));
		outputField.setBounds(210, 93, 480, 27);
		outputField.setColumns(10);
		settingsPanel.add(outputField);

		outputBrowseButton.addActionListener(new EncryptFileBrowseListener(this));
		outputBrowseButton.setMargin(new Insets(0, 0, 0, 0));
		outputBrowseButton.setFont(new Font("Arial", Font.PLAIN, 14));
		outputBrowseButton.setBounds(700, 96, 40, 25);
		settingsPanel.add(outputBrowseButton);

		encryptButton.addActionListener(new EncryptFileButtonListener(this));
		encryptButton.setMargin(new Insets(0, 0, 0, 0));
		encryptButton.setFont(new Font("Arial", Font.PLAIN, 14));
		encryptButton.setBounds(630, 230, 100, 25);
		add(encryptButton);

		// The options object is built from DesktopSignerParams/pdf_encrypt.ini under the working
		// directory and kept in a static field on SignatureValidator; the checkboxes and lastDir
		// are seeded from it.
		SignatureValidator.pdfOptions = new PdfOptions(
				System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator
						+ "pdf_encrypt.ini");
		archiveBox.setSelected(SignatureValidator.pdfOptions.isArchiveOneEnc());
		overwriteBox.setSelected(SignatureValidator.pdfOptions.isOverwriteOneEnc());
		this.lastDir = SignatureValidator.pdfOptions.getWorkingDir() != null ? SignatureValidator.pdfOptions.getWorkingDir()
				: System.getProperty("user.dir") + File.separator + "DesktopSignerParams";
		// Runs after all components exist because it replaces their English default texts; it also
		// loads messages, which later handlers depend on.
		applyLanguage();

		// Dropping a file on the file panel or on the certificate field goes through these
		// listeners instead of the choosers.
		filePanel.setDropTarget(new DropTarget(filePanel, new EncryptDropListener(this)));
		certField.setDropTarget(new DropTarget(certField, new EncryptFileCertificateDropListener(this)));
	}

	/***
	 * RESETEAR TABLA
	 ***/
	final void reset() {
		try {
			removeButton.setEnabled(false);
			outputBrowseButton.setEnabled(false);
			encryptButton.setEnabled(false);
			outputField.setText("");
			outputField.setEnabled(false);
			certField.setText("");
			clearTable(fileTable);
		} catch (ArrayIndexOutOfBoundsException e) {
			log.error("NOT SELECTED ITEM TO REMOVE");
			JOptionPane.showMessageDialog(this, messages.getString("encPDFone_msg8"), messages.getString("title2"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * The data vector is emptied in place and then one row is added. new Vector(numColumns) only
	 * sets capacity; DefaultTableModel pads the added row to the column count with nulls, so row 0
	 * exists again with empty cells.
	 */
	private static void clearTable(JTable table) {
		DefaultTableModel model = ((DefaultTableModel) table.getModel());
		final int numColumns = model.getColumnCount();
		model.getDataVector().clear();
		model.addRow(new Vector(numColumns));
	}

	/**
	 * Picks the output path in one of two ways. With null, a chooser opens, preselected with the
	 * input path with its extension swapped. With a file, the name is derived in that file's
	 * folder. For example, input C:\docs\report.pdf gives C:\docs\report_encrypt.pdf, or
	 * C:\docs\report.zip when Archive is ticked. Both results then pass the same checks before
	 * outputField is set.
	 */
	void updateOutputPath(File file) {
		String out;

		if (file == null) {
			JFileChooser salida = new JFileChooser(lastDir);

			salida.setFileSelectionMode(JFileChooser.FILES_ONLY);
			salida.setDialogTitle(messages.getString("encPDFone_msg9"));
			// Row 0 must already hold the input path, so this is only meaningful after addPdfFile
			// has filled the table.
			String encryptFile = fileTable.getValueAt(0, 0).toString();
			FileNameExtensionFilter filter;

			if (archiveBox.isSelected()) {
				filter = new FileNameExtensionFilter(messages.getString("encPDFone_msg10"), "zip");
				salida.setSelectedFile(
						new File(encryptFile.substring(0, encryptFile.lastIndexOf('.')) + ".zip"));
			} else {
				filter = new FileNameExtensionFilter(messages.getString("encPDFone_msg11"), "pdf");
				salida.setSelectedFile(
						new File(encryptFile.substring(0, encryptFile.lastIndexOf('.')) + ".pdf"));

			}

			salida.resetChoosableFileFilters();
			salida.setFileFilter(filter);
			salida.setAcceptAllFileFilterUsed(false);

			int returnVal = salida.showOpenDialog(this);

			if (returnVal != JFileChooser.APPROVE_OPTION)
				return;

			out = salida.getSelectedFile().getAbsolutePath();
			file = salida.getSelectedFile();
		} else {
			// Callers pass the input file itself here, so its parent is the input folder and the
			// output lands next to the input.
			File tableFile = new File(fileTable.getValueAt(0, 0).toString());
			File tableOutput;

			if (archiveBox.isSelected()) {
				tableOutput = new File(file.getParentFile(), tableFile.getName().substring(0,
						tableFile.getName().lastIndexOf('.')) + ".zip");
			} else {
				tableOutput = new File(file.getParentFile(), tableFile.getName().substring(0,
						tableFile.getName().lastIndexOf('.')) + "_encrypt.pdf");
			}

			out = tableOutput.getAbsolutePath();
		}

		//If output is the same than input
		if (out.equalsIgnoreCase(fileTable.getValueAt(0, 0).toString())) {
			JOptionPane.showMessageDialog(null, messages.getString("decPDFdir_msg16"), messages.getString("title2"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		//CHECK & ADD EXTENSION
		if (!file.getAbsolutePath().endsWith(".pdf") && !file.getAbsolutePath().endsWith(".zip")) {
			JOptionPane.showMessageDialog(null, messages.getString("encPDFone_msg12"), messages.getString("title2"),
					JOptionPane.ERROR_MESSAGE);
			outputField.setText("");
			return;
		} else {

			// A .pdf destination while Archive is ticked gets .zip appended, so out.pdf becomes
			// out.pdf.zip. Choosing a .zip destination ticks Archive instead.
			if (file.getAbsolutePath().endsWith(".pdf")) {
				if (archiveBox.isSelected() && !out.endsWith(".zip")) {
					out = out.concat(".zip");
				}
				outputField.setText(out);
			} else {
				archiveBox.setSelected(true);
				outputField.setText(out);

			}

			lastDir = file.getParent();

			File f = new File(out);

			// For an existing destination with Overwrite off, message encPDFone_msg15 is shown and
			// the field is cleared whatever the answer. With Overwrite on, an OK answer deletes
			// the old file at once, before any encryption runs; if the delete fails, message
			// encPDFone_msg14 is shown and the field is cleared.
			if (f.exists()) {

				int MsgSiNo = 0;

				if (!overwriteBox.isSelected()) {
					MsgSiNo = JOptionPane.showConfirmDialog(null, messages.getString("encPDFone_msg15"),
							messages.getString("title1"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
					outputField.setText("");
					return;
				} else {
					MsgSiNo = JOptionPane.showConfirmDialog(null, messages.getString("encPDFone_msg13"),
							messages.getString("title1"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
				}

				if (MsgSiNo == JOptionPane.OK_OPTION) {
					if (f.delete()) {
						outputField.setText(f.getAbsolutePath());
					} else {
						JOptionPane.showConfirmDialog(null, messages.getString("encPDFone_msg14"),
								messages.getString("title1"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
						outputField.setText("");
						return;
					}
				} else {
					outputField.setText("");
					return;
				}

			}

			// The Encrypt button is switched on once both the output and certificate fields hold
			// text; chooseCertificate repeats this check, so the two can be filled in either
			// order.
			if (outputField.getText() != null && !outputField.getText().equalsIgnoreCase("")
					&& certField.getText() != null && !certField.getText().equalsIgnoreCase("")) {
				encryptButton.setEnabled(true);
			}
		}

		return;
	}

	/***
	 * APPLY LANGUAGE
	 ***/
	private void applyLanguage() {

		LocaleProvider locProv = new LocaleProvider();
		ResourceBundle labelsBundle = null;

		Reader propReader = null;
		try {

			String cadFich = System.getProperty("user.dir") + "/languages/PDF_" + locProv.getLocale().getLanguage()
					+ ".properties";

			propReader = new BufferedReader(
					new InputStreamReader(new FileInputStream(cadFich), Charset.forName("UTF-8")));

			labelsBundle = new PropertyResourceBundle(propReader);
			propReader.close();

			cadFich = System.getProperty("user.dir") + "/languages/PDFMessages_" + locProv.getLocale().getLanguage()
					+ ".properties";

			propReader = new BufferedReader(
					new InputStreamReader(new FileInputStream(cadFich), Charset.forName("UTF-8")));

			messages = new PropertyResourceBundle(propReader);

		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				if (propReader != null)

					propReader.close();
			} catch (IOException e) {
				log.error(e.getMessage());
			}
		}

		if (labelsBundle != null) {
			overwriteBox.setText(labelsBundle.getString("enc1_cbOverwrite"));
			archiveBox.setText(labelsBundle.getString("enc1_cbArchive"));
			addButton.setText(labelsBundle.getString("enc1_BtnAdd"));
			removeButton.setText(labelsBundle.getString("enc1_BtnRem"));
			encryptButton.setText(labelsBundle.getString("enc1_BtnEncrypt"));
			certLabel.setText(labelsBundle.getString("enc1_label1"));
			saveLabel.setText(labelsBundle.getString("enc1_label2"));
			fileTable.getColumnModel().getColumn(0).setHeaderValue(labelsBundle.getString("enc1_table1col1"));
			fileTable.getColumnModel().getColumn(1).setHeaderValue(labelsBundle.getString("enc1_table1col2"));
			TitledBorder fileTitle = ((TitledBorder) filePanel.getBorder());
			fileTitle.setTitle(labelsBundle.getString("enc1_panel1"));
			TitledBorder exportTitle = ((TitledBorder) settingsPanel.getBorder());
			exportTitle.setTitle(labelsBundle.getString("enc1_panel2"));
		}

	}

	@Override
	public final void reloadLanguage() {
		applyLanguage();

	};

	/**
	 * Loads the input PDF. With null, a .pdf-filtered chooser is shown and the pick is checked by
	 * parsing it; a dropped file is checked for existence, a case-insensitive .pdf ending and then
	 * parsability. On success, the form is reset, row 0 is filled and updateOutputPath(file)
	 * proposes the default output next to the input.
	 */
	void addPdfFile(File choosedFile) {
		File file = choosedFile;
		String path;
		if (choosedFile == null) {
			JFileChooser dlgFile;
			dlgFile = new JFileChooser(this.lastDir);
			dlgFile.setDialogTitle(messages.getString("encPDFone_msg1"));
			dlgFile.setFileSelectionMode(JFileChooser.FILES_ONLY);
			FileNameExtensionFilter filtro = new FileNameExtensionFilter(messages.getString("encPDFone_msg2"), "pdf");
			dlgFile.resetChoosableFileFilters();
			dlgFile.setFileFilter(filtro);
			dlgFile.setAcceptAllFileFilterUsed(false);
			int returnVal = dlgFile.showOpenDialog(this);

			if (returnVal != JFileChooser.APPROVE_OPTION)
				return;
			file = dlgFile.getSelectedFile();
			path = file.getAbsolutePath();

			// IS IT CORRECT PDF FILE?
			try {
				// The PdfReader is built only as a validity probe; an IOException means the file
				// is not a readable PDF.
				new PdfReader(path);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(this, messages.getString("encPDFone_msg4"), messages.getString("title2"),
						JOptionPane.ERROR_MESSAGE);
				log.error(e.getMessage(), e);
				return;
			}

			// DOES IT EXISTS?
			if (!file.exists()) {
				JOptionPane.showMessageDialog(this, messages.getString("encPDFone_msg5") + path,
						messages.getString("title1"), JOptionPane.ERROR_MESSAGE);
				return;
			}

		} else {
			path = choosedFile.getAbsolutePath();
			// DOES IT EXIST?
			if (!choosedFile.exists()) {
				JOptionPane.showMessageDialog(this, messages.getString("encPDFone_msg5") + path,
						messages.getString("title1"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			// IS IT PDF FILE?
			if (!path.toLowerCase().endsWith(".pdf")) {
				JOptionPane.showMessageDialog(this, messages.getString("encPDFone_msg3"), messages.getString("title2"),
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			// IS IT CORRECT PDF?
			try {
				new PdfReader(path);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(this, messages.getString("encPDFone_msg4"), messages.getString("title2"),
						JOptionPane.ERROR_MESSAGE);
				log.error(e.getMessage(), e);
				return;
			}
		}

		if (file != null)
			this.lastDir = file.getParent();

		// reset also clears the certificate and output fields, so the user has to choose the
		// certificate again after changing the input file.
		reset();

		if (file != null) {
			fileTable.setValueAt(file.getAbsolutePath(), 0, 0);
			// Integer division truncates the size: a 5000-byte file is shown as 4.
			fileTable.setValueAt(file.length() / 1024, 0, 1);
		} else {
			log.info("The file is null");
		}
		updateOutputPath(file);
		removeButton.setEnabled(true);
		outputBrowseButton.setEnabled(true);
	}

	/**
	 * Blanks the Encrypt button's label; the button's enabled state is left unchanged.
	 */
	void clearEncryptButtonText() {
		encryptButton.setText("");
	}

	/**
	 * Sets certField from a chooser pick or a dropped file, keeping only paths that end in ".cer"
	 * (case-sensitive). Other files are ignored without a message, although a chooser pick still
	 * moves lastDir.
	 */
	void chooseCertificate(File cer) {
		if (cer == null) {
			JFileChooser dlgCert = new JFileChooser(this.lastDir);
			dlgCert.setFileFilter(new FileNameExtensionFilter("Only Certificates", "cer"));
			dlgCert.setAcceptAllFileFilterUsed(false);
			dlgCert.setDialogTitle(messages.getString("encPDFone_msg17"));
			int returnVal = dlgCert.showOpenDialog(this);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				this.lastDir = dlgCert.getSelectedFile().getParent();
				if (dlgCert.getSelectedFile().getAbsolutePath().endsWith(".cer"))
					certField.setText(dlgCert.getSelectedFile().getAbsolutePath());
			}
		} else if (cer.getAbsolutePath().endsWith(".cer")) {
			certField.setText(cer.getAbsolutePath());
		}

		if (outputField.getText() != null && !outputField.getText().equalsIgnoreCase("") && certField.getText() != null
				&& !certField.getText().equalsIgnoreCase("")) {
			encryptButton.setEnabled(true);
		}
	}

	/**
	 * Saves the checkbox states and lastDir into the shared options, then parses the certificate
	 * file as X.509 and encrypts the row 0 input into the outputField path. The success message
	 * appears only if the output exists and is non-empty.
	 */
	void encrypt() {
		SignatureValidator.pdfOptions.setArchiveOneEnc(archiveBox.isSelected());
		SignatureValidator.pdfOptions.setOverwriteOneEnc(overwriteBox.isSelected());
		SignatureValidator.pdfOptions.setWorkingDir(lastDir);

		File encFile = new File(outputField.getText());

		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) cf.generateCertificate(new FileInputStream(certField.getText()));

			BouncyCastleProvider bp = new BouncyCastleProvider();
			// addProvider returns -1 when a provider with the same name is already installed, so
			// installed is true only when this call added Bouncy Castle.
			boolean installed = Security.addProvider(bp) != -1;

			PdfCrypto.encryptPdf(cert, new File(fileTable.getValueAt(0, 0).toString()), encFile, archiveBox.isSelected());

			// The provider is removed only when this call registered it, so a Bouncy Castle
			// provider installed elsewhere is left in place.
			if (installed)
				Security.removeProvider(bp.getName());

			if (encFile.exists() && encFile.getAbsoluteFile().length() > 0) {
				JOptionPane.showMessageDialog(this, messages.getString("encPDFone_msg16"), messages.getString("title3"),
						JOptionPane.INFORMATION_MESSAGE);
			}

		} catch (FileNotFoundException | CertificateException e) {
			// A missing certificate file or an unparsable certificate is reported with message
			// encPDFdir_msg18.
			log.error(e.getMessage(), e);
			JOptionPane.showMessageDialog(this, messages.getString("encPDFdir_msg18"), messages.getString("title2"),
					JOptionPane.ERROR_MESSAGE);
		} catch (Exception e1) {
			// For any other failure, the output file is deleted so no partial result is left at
			// the destination.
			encFile.delete();
			log.error(e1.getMessage(), e1);
			JOptionPane.showMessageDialog(null, messages.getString("encPDFone_msg18"), messages.getString("title2"),
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
