/*
 * Builds the verification panel: a one-row table holding the chosen signed XML file, a text pane
 * listing each signature's details, a valid or invalid icon, and buttons for the status, saved
 * content and a detailed PDF report. A file arrives through the add button or by drag and drop;
 * for a zip archive, its first entry is used. The file's absolute path is kept as the table's
 * tooltip text, which validateFile and the save actions read back. validateFile runs the verifier,
 * keeps the result in validationResult and enables the buttons that depend on it. Texts come from
 * language files, which are reread on each language change.
 */
package org.milerex.xades;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.security.cert.CertificateEncodingException;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.log4j.Logger;
import org.milerex.certificates.SignatureInfo;
import org.milerex.locale.LocaleProvider;
import org.milerex.locale.Localizable;
import org.milerex.progress.ZipFileExtractor;
import org.milerex.report.ValidationPdfWriter;

public class VerifyPanel extends JPanel implements Localizable {

	private static final long serialVersionUID = 1L;
	final static Logger logger = Logger.getLogger(VerifyPanel.class.getName());

	private final JScrollPane tableScrollPane = new JScrollPane();
	final JTable fileTable = new JTable();
	private final JButton addButton = new JButton("Добави");
	private final JScrollPane resultScrollPane = new JScrollPane();
	private final JTextPane resultPane = new JTextPane();
	private final JLabel iconLabel = new JLabel("");
	private final JButton statusButton = new JButton("Статус");
	private final JButton contentButton = new JButton("Съдържание");
	private final JButton detailedReportButton = new JButton("Detailed Report");
	
	/**
	 * Message bundle for the current language; validateFile, addFile, saveContent and the report
	 * writer look up their texts here, so it must be loaded before any of them runs.
	 */
	ResourceBundle messages;
	/**
	 * Result of the last validation; it is null until validateFile runs, which is why the buttons
	 * that read it start disabled.
	 */
	SignatureInfo validationResult;

	public VerifyPanel() {
		// Replaces the shared static options each time a panel is built; addFile and saveContent
		// take their starting directory from it.
		XadesFiles.options = new XadesOptions(System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "xades_params.ini");
		this.setPreferredSize(new Dimension(730, 430));
		this.setFont(new Font("Arial", Font.PLAIN, 14));
		setLayout(null);
		
		// files table
		tableScrollPane.setFont(new Font("Arial", Font.PLAIN, 14));
		tableScrollPane.setBounds(5, 5, 620, 44);
		add(tableScrollPane);
		
		// One empty row is created up front because addFile always overwrites row 0 instead of
		// adding rows.
		fileTable.setModel(new SignatureTableModel(
			new Object[][] { { null, null },},
			new String[] { "Име на файла", "Размер (KB)" }));
		fileTable.getColumnModel().getColumn(0).setPreferredWidth(400);
		fileTable.getColumnModel().getColumn(1).setPreferredWidth(100);
		fileTable.setFont(new Font("Arial", Font.PLAIN, 14));
		tableScrollPane.setViewportView(fileTable);
		
		addButton.addActionListener(new AddFileListener(this));
		addButton.setMargin(new Insets(0, 0, 0, 0));
		addButton.setFont(new Font("Arial", Font.PLAIN, 14));
		addButton.setBounds(630, 15, 80, 25);
		add(addButton);
		
		resultScrollPane.setBounds(5, 70, 550, 200);
		add(resultScrollPane);
		
		resultPane.setFont(new Font("Arial", Font.PLAIN, 14));
		resultScrollPane.setViewportView(resultPane);
		
		iconLabel.setBounds(580, 70, 128, 128);
		add(iconLabel);
		
		// Stays disabled until a validation has filled validationResult.
		statusButton.setEnabled(false);
		statusButton.addActionListener(new StatusPdfListener(this));
		statusButton.setMargin(new Insets(0, 0, 0, 0));
		statusButton.setFont(new Font("Arial", Font.PLAIN, 14));
		statusButton.setBounds(570, 230, 100, 25);
		add(statusButton);
		
		contentButton.setEnabled(false);
		contentButton.addActionListener(e -> saveContent());
		contentButton.setMargin(new Insets(0, 0, 0, 0));
		contentButton.setFont(new Font("Arial", Font.PLAIN, 14));
		contentButton.setBounds(570, 260, 115, 25);
		add(contentButton);
		
		detailedReportButton.addActionListener(e -> saveDetailedReport());
		detailedReportButton.setToolTipText("Create detailed report in PDF");
		detailedReportButton.setMargin(new Insets(0, 0, 0, 0));
		detailedReportButton.setFont(new Font("Arial", Font.PLAIN, 14));
		detailedReportButton.setEnabled(false);
		detailedReportButton.setBounds(570, 290, 140, 25);
		add(detailedReportButton);
		
		// Files dropped on the table area are handed to FileDropHandler together with this panel.
		tableScrollPane.setDropTarget(new DropTarget(tableScrollPane, new FileDropHandler(this)));
		
		// Runs last so the localized texts replace the Bulgarian defaults set above.
		loadMessages();
	}

	/**
	 * Signature validation
	 * 
	 */
	final void validateFile() {
		logger.info("Validating...");
		// The finally block restores the normal cursor even if verification throws.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			statusButton.setEnabled(true);
			contentButton.setEnabled(true);
			detailedReportButton.setEnabled(true);
			validationResult = new DocumentVerifier();
			// The file path is read back from the table tooltip, where addFile stored it.
			validationResult.setFilePath(fileTable.getToolTipText());
			if (validationResult.isSignatureValid()) {
				iconLabel.setIcon(new ImageIcon(getClass().getResource("/org/milerex/resource/valid.png")));
			} else {
				iconLabel.setIcon(new ImageIcon(getClass().getResource("/org/milerex/resource/notvalid.png")));
			}
			
			// Clearing the pane first means each validation shows only the latest file's
			// signatures.
			resultPane.setText("");
			Document doc = resultPane.getDocument();
			SimpleAttributeSet green = new SimpleAttributeSet();
			StyleConstants.setForeground(green, new Color(0, 130, 0));
			StyleConstants.setBold(green, true);
			SimpleAttributeSet blue = new SimpleAttributeSet();
			StyleConstants.setForeground(blue, Color.BLUE);
			StyleConstants.setBold(blue, true);
			SimpleAttributeSet red = new SimpleAttributeSet();
			StyleConstants.setForeground(red, Color.RED);
			StyleConstants.setBold(red, true);
			
			// Bulgarian and all other languages use separate layouts whose padding suits each
			// language's labels; the Bulgarian layout leaves out warnings.
			String locale = new LocaleProvider().getLocale().getLanguage();
			if (locale.equalsIgnoreCase("bg")) {
				for (String key : (List<String>) validationResult.getSignatures()) {
					// Each signature gets a button labelled with its signer, and its action
					// command carries the signature id so the shared listener opens that
					// signature's certificate.
					JButton btn = new JButton(validationResult.getSignedBy(key));
					btn.setActionCommand(key);
					btn.addActionListener( e -> openCertificate(e.getActionCommand()) );
					try {
						// signature's id, signature format, signer name, signing time, signature scope, status of signature
						doc.insertString(doc.getLength(), messages.getString("signature_id") + "   " + key + "\n", null);
						doc.insertString(doc.getLength(), messages.getString("signature_fmt") + "                " + (validationResult.getSignatureFormat(key)) + "\n", null);
						doc.insertString(doc.getLength(), messages.getString("signer") + "                           ", null); resultPane.insertComponent(btn); doc.insertString(doc.getLength(), "\n", null);
						doc.insertString(doc.getLength(), messages.getString("signing_time") + "             " + (validationResult.getSigningTime(key)) + "\n", null);
						doc.insertString(doc.getLength(), messages.getString("signature_scope") + "                  " + (validationResult.getSignatureScope(key)) + "\n", null);
						// Only the indication total_passed, compared ignoring case, is shown in
						// green; every other indication is shown in red.
						doc.insertString(doc.getLength(), messages.getString("status") + "                                      " + (validationResult.getIndication(key)) + "\n", (validationResult.getIndication(key).equalsIgnoreCase("total_passed")) ? green : red);
						// warnings are not listed in this layout
						validationResult.getWarnings(key);
						String errors = validationResult.getErrors(key);
						if (errors != null && (!errors.equalsIgnoreCase(""))) {
							doc.insertString(doc.getLength(), messages.getString("error") + "                                    " + errors, red); }
						doc.insertString(doc.getLength(), "-----------------------------------------------------------------------------------------\n\n", null);
					} catch (BadLocationException e) { logger.error(e.getMessage(), e); }
				}

			} else {
				for (String key : (List<String>) validationResult.getSignatures()) {
					JButton btn = new JButton(validationResult.getSignedBy(key));
					btn.setActionCommand(key);
					btn.addActionListener( e -> openCertificate(e.getActionCommand()) );
					try {
						// signature's id, signature format, signer name, signing time, signature scope, status of signature
						doc.insertString(doc.getLength(), messages.getString("signature_id") + "           " + key + "\n", null);
						doc.insertString(doc.getLength(), messages.getString("signature_fmt") + "    " + (validationResult.getSignatureFormat(key)) + "\n", null);
						doc.insertString(doc.getLength(), messages.getString("signer") + ":              ", null); resultPane.insertComponent(btn); doc.insertString(doc.getLength(), "\n", null);
						doc.insertString(doc.getLength(), messages.getString("signing_time") + "           " + (validationResult.getSigningTime(key)) + "\n", null);
						doc.insertString(doc.getLength(), messages.getString("signature_scope") + "     " + (validationResult.getSignatureScope(key)) + "\n", null);
						doc.insertString(doc.getLength(), messages.getString("status") + "                    " + (validationResult.getIndication(key)) + "\n", (validationResult.getIndication(key).equalsIgnoreCase("total_passed")) ? green : red);
						String warnings = validationResult.getWarnings(key);
						// Warnings arrive as one string, and splitting on LF or CRLF gives one
						// blue line per warning; empty pieces are skipped, so "A\r\n\nB" shows
						// just A and B.
						String[] terms = warnings.split("\\r?\\n");
						for (String term : terms) {
							if (term != null && (!term.equalsIgnoreCase(""))) {
								doc.insertString(doc.getLength(), messages.getString("warning") + "                  " + term + "\n", blue); }
						}
						String errors = validationResult.getErrors(key);
						// Errors are printed only when non-empty, as one red block.
						if (errors != null && (!errors.equalsIgnoreCase(""))) {
							doc.insertString(doc.getLength(), messages.getString("error") + "                                    " + errors, red); }
						doc.insertString(doc.getLength(), "-----------------------------------------------------------------------------------------\n\n", null);
					} catch (BadLocationException e) { logger.error(e.getMessage(), e); }
				}
			}
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Localization for validation panel
	 * 
	 */
	private void loadMessages() {
		LocaleProvider lp = new LocaleProvider();
		ResourceBundle rb = null;
		Reader r = null;
		try {
			// Two bundles are read, both under user.dir/languages: Xades_<language> for control
			// labels and XadesMessages_<language> for message texts, for example
			// Xades_de.properties for German.
			String path = System.getProperty("user.dir") + "/languages/Xades_" + lp.getLocale().getLanguage() + ".properties";
			r = XadesFiles.openReader(path);
			rb = new PropertyResourceBundle(r);
			// Closed here because r is reassigned to the second file; the finally block closes
			// only the reader held last.
			r.close();

			path = System.getProperty("user.dir") + "/languages/XadesMessages_" + lp.getLocale().getLanguage() + ".properties";
			r = XadesFiles.openReader(path);
			messages = new PropertyResourceBundle(r);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (r != null) r.close();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
		// If the first file fails, the exception skips the second one as well, so neither bundle
		// is replaced and the controls keep their current texts.
		if (rb != null) {
			addButton.setText(rb.getString("verify_btnAdd"));
			statusButton.setText(rb.getString("verify_btn_status"));
			contentButton.setText(rb.getString("verify_btn_content"));
			detailedReportButton.setText(rb.getString("verify_btn_detail"));
			fileTable.getColumnModel().getColumn(0).setHeaderValue(rb.getString("verify_table1col1"));
			fileTable.getColumnModel().getColumn(1).setHeaderValue(rb.getString("verify_table1col4"));
		}
	}

	@Override
	public final void reloadLanguage() {
		// Called on a language switch; it rereads both bundles, so the result pane keeps its old
		// texts until the next validation.
		loadMessages();
	}

	/**
	 * Puts the given file into the files table; without a file the user
	 * chooses one, which is then validated at once.
	 * 
	 */
	boolean addFile(File src) {
		// accepted reports whether a passed-in file was taken; the chooser path returns false even
		// when it loads and validates a file.
		boolean accepted = false;
		if (src != null) {
			// A zip is replaced by its first extracted entry, which must itself end in .xml to be
			// accepted.
			if (src.getName().toLowerCase().endsWith(".zip")) {
				src = ZipFileExtractor.extractFirstEntry(src);
			}
			if (src.getName().toLowerCase().endsWith(".xml")) {
				fileTable.setValueAt(src.getName(), 0, 0);
				// Size is shown in whole kilobytes by integer division, so 1500 bytes shows as 1
				// and files under 1024 bytes show as 0.
				fileTable.setValueAt(src.length()/1024, 0, 1);
				// The absolute path is kept in the tooltip, the only place where validateFile and
				// the save actions find the current file.
				fileTable.setToolTipText(src.getAbsolutePath());
				accepted = true;
			} else {
				accepted = false;
			}
		} else {
			// Without a file, the user picks one, starting in the configured working directory;
			// the filter offers .xml names, but a .zip chosen anyway is still unpacked.
			JFileChooser fileChooser = new JFileChooser(XadesFiles.options.getWorkingDir());
			fileChooser.setDialogTitle(messages.getString("msg32"));
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			FileFilter xmlFileFilter = new FileNameExtensionFilter("xml file", "xml");
			fileChooser.setFileFilter(xmlFileFilter);
			int returnVal = fileChooser.showOpenDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = fileChooser.getSelectedFile();
				if (file.getName().toLowerCase().endsWith(".zip")) {
					file = ZipFileExtractor.extractFirstEntry(file);
				}
				if (file.getName().toLowerCase().endsWith(".xml")) {
					fileTable.setValueAt(file.getName(), 0, 0);
					fileTable.setValueAt(file.length()/1024, 0, 1);
					fileTable.setToolTipText(file.getAbsolutePath());
					// Unlike a passed-in file, a file picked here is validated at once.
					validateFile();
				}
			}
		}
		return accepted;
	}

	/**
	 * Saves the signed content of the validated document
	 * 
	 */
	void saveContent() {
		// Nothing happens when the verifier returned no content.
		byte[] content = validationResult.getContentBytes();
		FileOutputStream out = null;
		if (content != null) {
			try {
				JFileChooser fileChooser = new JFileChooser(XadesFiles.options.getWorkingDir());
				fileChooser.setDialogTitle(messages.getString("msg46"));
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				File file = new File(fileTable.getToolTipText());
				// The suggested name drops every "signed" and every underscore, so doc_signed.xml
				// becomes doc.xml, placed in the same folder as the validated file.
				fileChooser.setSelectedFile(new File(file.getParentFile(), file.getName().replace("signed", "").replace("_", "")));
				int returnVal = fileChooser.showSaveDialog(this);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File target = fileChooser.getSelectedFile();
					// An existing target file is overwritten.
					out = new FileOutputStream(target);
					out.write(content);
					out.flush();
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						logger.error(e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Saves the detailed validation report as PDF
	 * 
	 */
	void saveDetailedReport() {
		File file = new File(fileTable.getToolTipText());
		JFileChooser fileChooser = new JFileChooser(file.getParentFile());
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter pdfFileFilter = new FileNameExtensionFilter("PDF files", "pdf");
		fileChooser.setFileFilter(pdfFileFilter);
		// The suggested name keeps the text before the first dot, so contract.v2.xml gives
		// contract_DetailedReport.pdf; the chooser starts in the validated file's folder.
		fileChooser.setSelectedFile(new File(file.getName().substring(0, file.getName().indexOf('.')) + "_DetailedReport.pdf"));
		int returnVal = fileChooser.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File target = fileChooser.getSelectedFile();
			ValidationPdfWriter validationPdfWriter = new ValidationPdfWriter(validationResult, messages);
			LocaleProvider lp = new LocaleProvider();
			// The Bulgarian locale gets the localized report, and the return keeps the generic
			// report from also being written.
			if (lp.getLocale().getLanguage().equalsIgnoreCase("bg")) {
				validationPdfWriter.writeLocalizedDetailedReport(target);
				return;
			}
			validationPdfWriter.writeDetailedReport(target);
		}
	}

	/**
	 * Writes the signer's certificate to a temporary file and opens it
	 * 
	 */
	void openCertificate(String signatureId) {
		FileOutputStream out = null;
		try {
			// The encoded certificate is written to a temporary .cer file whose name starts with
			// the signature id, and the desktop's default handler then opens it.
			byte[] encoded = validationResult.getSignerCertificate(signatureId).getEncoded();
			File file = File.createTempFile(signatureId, ".cer");
			out = new FileOutputStream(file);
			out.write(encoded);
			out.flush();
			Desktop.getDesktop().open(file);
		} catch (CertificateEncodingException | IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					logger.error(e.getMessage());
				}
			}
		}
	}
}
