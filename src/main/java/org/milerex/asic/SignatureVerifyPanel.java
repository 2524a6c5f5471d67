/*
 * Swing panel that loads one ASiC container (.asics or .asice), validates its signatures and shows
 * the outcome. A file arrives from the Add button's chooser, from a drop onto the table handled by
 * FileDropListener, or through setFile. addFile records the file's name, its size in KB and its
 * absolute path in row 0 of the one-row table. The path is kept as the table's tooltip, and
 * validateSignatures, both report buttons and their save dialogs read it from there.
 * validateSignatures keeps its validator in result, which the PDF handlers and exportCertificate
 * reuse. loadLanguage has to run first, because its messages bundle supplies dialog titles and the
 * labels written into the details pane.
 */
package org.milerex.asic;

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
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.log4j.Logger;
import org.milerex.app.SignatureValidator;
import org.milerex.certificates.SignatureInfo;
import org.milerex.locale.LocaleProvider;
import org.milerex.locale.Localizable;
import org.milerex.report.ValidationPdfWriter;

public class SignatureVerifyPanel extends JPanel implements Localizable {

	private static final long serialVersionUID = 1L;
	final static Logger log = Logger.getLogger(SignatureVerifyPanel.class);
	
	private final JScrollPane tableScroll = new JScrollPane();
	private final JTable signatureTable = new JTable();
	private final JButton addButton = new JButton("Добави");
	private final JScrollPane detailsScroll = new JScrollPane();
	private final JTextPane detailsPane = new JTextPane();
	private final JLabel iconLabel = new JLabel("");
	private final JButton statusButton = new JButton("Статус");
	private final JButton reportButton = new JButton("Detailed report");
	/**
	 * Outcome of the last validateSignatures call; it is null until the first validation and is
	 * shared by both report buttons and the certificate export.
	 */
	private SignatureInfo result;
	/**
	 * Texts from ASiCMessages_<language>.properties, used for labels written at validation time
	 * and handed to the PDF writer; only loadLanguage sets this field.
	 */
	private ResourceBundle messages;
	

	public SignatureVerifyPanel() {

		final SignatureVerifyPanel panel = this;
		// Replaces the static, shared parameter object with one read from
		// DesktopSignerParams/asic_params.ini under the working directory; addFile takes its
		// chooser start folder from it.
		ParamsReaders.params = new AsicParams(System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "asic_params.ini");
		
		this.setPreferredSize(new Dimension(730, 430));
		this.setFont(new Font("Arial", Font.PLAIN, 14));
		this.setLayout(null);
		this.tableScroll.setFont(new Font("Arial", Font.PLAIN, 14));
		this.tableScroll.setBounds(5, 5, 620, 44);
		panel.add(tableScroll);
		// One row with two empty cells: the panel shows a single container, and addFile overwrites
		// row 0 rather than appending a row.
		this.signatureTable.setModel(new SignatureTableModel(panel,
				new Object[][] { new Object[2] },
				new String[] { "Име на файла", "Размер (KB)" }));
		this.signatureTable.getColumnModel().getColumn(0).setPreferredWidth(400);
		this.signatureTable.getColumnModel().getColumn(1).setPreferredWidth(100);
		this.signatureTable.setFont(new Font("Arial", Font.PLAIN, 14));
		this.tableScroll.setViewportView(signatureTable);
		// Passing null makes addFile open a file chooser and validate the chosen file itself.
		this.addButton.addActionListener(event -> addFile(null));
		this.addButton.setMargin(new Insets(0, 0, 0, 0));
		this.addButton.setFont(new Font("Arial", Font.PLAIN, 14));
		this.addButton.setBounds(630, 15, 80, 25);
		panel.add(addButton);

		this.detailsScroll.setBounds(5, 70, 550, 200);
		panel.add(detailsScroll);
		this.detailsPane.setFont(new Font("Arial", Font.PLAIN, 14));
		detailsScroll.setViewportView(detailsPane);
		this.iconLabel.setBounds(580, 70, 128, 128);
		panel.add(iconLabel);
		// Both report buttons stay disabled until validateSignatures has run and there is a result
		// to report on.
		this.statusButton.setEnabled(false);
		this.statusButton.addActionListener(event -> {
			// The table tooltip holds the absolute path of the loaded container, so the save
			// dialog opens in that container's folder.
			File file = new File(signatureTable.getToolTipText());
			JFileChooser chooser = new JFileChooser(file.getParentFile());
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setFileFilter(new FileNameExtensionFilter("PDF files", "pdf"));
			// The suggested name keeps the part before the first dot; for example,
			// contract.v2.asice becomes contract_status.pdf.
			chooser.setSelectedFile(new File(file.getName().substring(0, file.getName().indexOf('.')) + "_status.pdf"));
			int returnVal = chooser.showSaveDialog(panel);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File pdfFile = chooser.getSelectedFile();
				ValidationPdfWriter pdfWriter = new ValidationPdfWriter(result, messages);
				// A cancelled save dialog writes nothing.
				pdfWriter.writeSummaryReport(pdfFile);
			}
		});
		this.statusButton.setMargin(new Insets(0, 0, 0, 0));
		this.statusButton.setFont(new Font("Arial", Font.PLAIN, 14));
		this.statusButton.setBounds(570, 230, 100, 25);
		panel.add(statusButton);
		this.reportButton.addActionListener(event -> {
			File file = new File(signatureTable.getToolTipText());
			JFileChooser chooser = new JFileChooser(file.getParentFile());
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setFileFilter(new FileNameExtensionFilter("PDF files", "pdf"));
			chooser.setSelectedFile(new File(file.getName().substring(0, file.getName().indexOf('.')) + "_DetailedReport.pdf"));
			int returnVal = chooser.showSaveDialog(panel);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File pdfFile = chooser.getSelectedFile();
				ValidationPdfWriter pdfWriter = new ValidationPdfWriter(result, messages);
				LocaleProvider lp = new LocaleProvider();
				// The Bulgarian locale gets the localized detailed report; every other language
				// gets the default one.
				if (lp.getLocale().getLanguage().equalsIgnoreCase("bg"))
					pdfWriter.writeLocalizedDetailedReport(pdfFile);
				else
					pdfWriter.writeDetailedReport(pdfFile);
			}
		});
		this.reportButton.setToolTipText("Create detailed report in PDF");
		this.reportButton.setMargin(new Insets(0, 0, 0, 0));
		this.reportButton.setFont(new Font("Arial", Font.PLAIN, 14));
		this.reportButton.setEnabled(false);
		this.reportButton.setBounds(570, 260, 140, 25);
		panel.add(reportButton);
		
		// Files dropped on the table area are passed to FileDropListener, which is given this
		// panel.
		tableScroll.setDropTarget(new DropTarget(tableScroll, new FileDropListener(panel)));
		
		// Runs last so that the captions it sets replace the defaults above, and so that messages
		// is filled before any handler needs it.
		loadLanguage();
		
	}


	/**
	 * Returns true only for a non-null file whose name ends in .asics or .asice, case-insensitive;
	 * in that case it fills the table and leaves validation to the caller. With null it shows an
	 * open dialog, validates an accepted choice itself, and still returns false. A file with
	 * another extension is ignored, and the table keeps its previous content.
	 */
	final boolean addFile(File file) {

		boolean result = false;
		if (file != null) {
			if (file.getName().toLowerCase().endsWith(".asics") || file.getName().toLowerCase().endsWith(".asice")) {
				signatureTable.setValueAt(file.getName(), 0, 0);
				// Size is shown in whole kilobytes by integer division; for example, 5000 bytes
				// shows as 4.
				signatureTable.setValueAt(file.length() / 1024, 0, 1);
				// The tooltip also stores the full path; the report buttons and validateSignatures
				// read it back from here.
				signatureTable.setToolTipText(file.getAbsolutePath());
				result = true;
			} else 
				result = false;
		} else {
			JFileChooser chooser = new JFileChooser(ParamsReaders.params.getWorkingDir());
			chooser.setDialogTitle(messages.getString("msg32"));
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			int chooserResult = chooser.showOpenDialog(this);
			if (chooserResult == JFileChooser.APPROVE_OPTION) {
				File signedFile = chooser.getSelectedFile();
				if (signedFile.getName().toLowerCase().endsWith(".asics") || signedFile.getName().toLowerCase().endsWith(".asice")) {
					signatureTable.setValueAt(signedFile.getName(), 0, 0);
					signatureTable.setValueAt(signedFile.length() / 1024, 0, 1);
					signatureTable.setToolTipText(signedFile.getAbsolutePath());
					validateSignatures();
				}
			}
		}
		return result;
	}

	
	/**
	 * Validates the container whose path is in the table tooltip, sets the valid or not-valid icon
	 * and rewrites the details pane. Each signature gets one block: id, format, a signer button,
	 * signing time, scope, indication, warnings and errors, then a dashed separator. The finally
	 * block restores the default cursor even if validation throws.
	 */
	final void validateSignatures() {
		
		log.info("Validating...");
		Cursor cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		setCursor(cursor);
		try {
			statusButton.setEnabled(true);
			reportButton.setEnabled(true);
			// The SignatureValidator is stored in the SignatureInfo-typed field, so the later
			// report and export code works through that type.
			result = new SignatureValidator();
			result.setFilePath(signatureTable.getToolTipText());
			if (result.isSignatureValid()) {
				iconLabel.setIcon(new ImageIcon(getClass().getResource("/org/milerex/resource/valid.png")));
			} else {
				iconLabel.setIcon(new ImageIcon(getClass().getResource("/org/milerex/resource/notvalid.png")));
			}
			// Clears the previous output so that a new file never shows blocks left over from an
			// earlier validation.
			detailsPane.setText("");
			Document doc = detailsPane.getDocument();
			// Three styles: bold green for a total_passed indication, bold blue for warnings, and
			// bold red for any other indication and for errors.
			SimpleAttributeSet keyword = new SimpleAttributeSet();
			StyleConstants.setForeground(keyword, new Color(0, 130, 0));
			StyleConstants.setBold(keyword, true);
			SimpleAttributeSet warnStyle = new SimpleAttributeSet();
			StyleConstants.setForeground(warnStyle, Color.BLUE);
			StyleConstants.setBold(warnStyle, true);
			SimpleAttributeSet errorStyle = new SimpleAttributeSet();
			StyleConstants.setForeground(errorStyle, Color.RED);
			StyleConstants.setBold(errorStyle, true);
			LocaleProvider lp = new LocaleProvider();
			// The two branches write the same fields in the same order. They differ only in the
			// spaces after each label, which line up the values for the Bulgarian labels and for
			// the other labels.
			if (lp.getLocale().getLanguage().equalsIgnoreCase("bg")) {
				for (String signature : (List<String>) result.getSignatures()) {
					// The button shows the signer name and carries the signature id as its action
					// command, so a click exports that signature's certificate.
					JButton certButton = new JButton(result.getSignedBy(signature));
					certButton.setActionCommand(signature);
					certButton.addActionListener(event -> exportCertificate(event.getActionCommand()));
					try {
						doc.insertString(doc.getLength(), messages.getString("signature_id") + "   " + signature + "\n", null);
						doc.insertString(doc.getLength(), messages.getString("signature_fmt") + "                " +
									result.getSignatureFormat(signature) + "\n", null);
						doc.insertString(doc.getLength(), messages.getString("signer") + "                           ", null);
						// insertComponent places the button at the caret, between the signer label
						// and the newline written next.
						detailsPane.insertComponent(certButton);
						doc.insertString(doc.getLength(), "\n", null);
						doc.insertString(doc.getLength(), messages.getString("signing_time") + "             " +
								result.getSigningTime(signature) + "\n", null);
						doc.insertString(doc.getLength(), messages.getString("signature_scope") + "                  " + 
								result.getSignatureScope(signature) + "\n", null);
						// Any indication other than total_passed, compared case-insensitively, is
						// drawn in red.
						SimpleAttributeSet style = result.getIndication(signature).equalsIgnoreCase("total_passed") ? keyword : errorStyle;
						doc.insertString(doc.getLength(), messages.getString("status") + "                                      " +
								result.getIndication(signature) + "\n", style);
						// Warnings arrive as one newline-separated string. Splitting on an
						// optional CR before LF handles both line-ending styles, and each
						// non-empty line gets its own warning row.
						for (String warning : result.getWarnings(signature).split("\\r?\\n"))
							if (warning != null && !warning.equalsIgnoreCase(""))
								doc.insertString(doc.getLength(), messages.getString("warning") +  "                  " +
										warning + "\n", warnStyle);
						String error;
						if ((error = result.getErrors(signature)) != null && !error.equalsIgnoreCase(""))
							doc.insertString(doc.getLength(), messages.getString("error") +  "                                    " +
									error, errorStyle);
					
						doc.insertString(doc.getLength(), "-----------------------------------------------------------------------------------------\n\n", null);
					} catch (BadLocationException e1) {
						log.error(e1.getMessage(), e1);
					}
				}
			} else {
				for (String signature : (List<String>) result.getSignatures()) {
					JButton certButton = new JButton(result.getSignedBy(signature));
					certButton.setActionCommand(signature);
					certButton.addActionListener(event -> exportCertificate(event.getActionCommand()));
					try {
						doc.insertString(doc.getLength(), messages.getString("signature_id") + "           " + signature + "\n", null);
						doc.insertString(doc.getLength(), messages.getString("signature_fmt") + "    " + 
								result.getSignatureFormat(signature) + "\n", null);
						doc.insertString(doc.getLength(), messages.getString("signer") + ":              ", null);
						detailsPane.insertComponent(certButton);
						doc.insertString(doc.getLength(), "\n", null);
						doc.insertString(doc.getLength(), messages.getString("signing_time") + "           " +
								result.getSigningTime(signature) + "\n", null);
						doc.insertString(doc.getLength(), messages.getString("signature_scope") + "     " + 
								result.getSignatureScope(signature) + "\n", null);
						SimpleAttributeSet style = result.getIndication(signature).equalsIgnoreCase("total_passed") ? keyword : errorStyle;
						doc.insertString(doc.getLength(), messages.getString("status") + "                    " +
								result.getIndication(signature) + "\n", style);
						for (String warning : result.getWarnings(signature).split("\\r?\\n"))
							if (warning != null && !warning.equalsIgnoreCase(""))
								doc.insertString(doc.getLength(), messages.getString("warning") +  "                  " +
										warning + "\n", warnStyle);
						String error;
						if ((error = result.getErrors(signature)) != null && !error.equalsIgnoreCase(""))
							doc.insertString(doc.getLength(), messages.getString("error") +  "                                    " +
									error, errorStyle);
						
						doc.insertString(doc.getLength(), "-----------------------------------------------------------------------------------------\n\n", null);
					} catch (BadLocationException e) {
						log.error(e.getMessage(), e);
					}
				}
			}
		} finally {
			cursor = Cursor.getDefaultCursor();
			setCursor(cursor);
		}

	}

	/**
	 * Writes the signer certificate of the given signature, in its encoded form, to a temporary
	 * .cer file whose name starts with the signature id. It then asks the desktop to open that
	 * file with the system's default handler. Encoding and I/O errors are logged rather than shown
	 * to the user, and the stream is closed in finally.
	 */
	private void exportCertificate(String signature) {
		
		FileOutputStream fos = null;
		try {
			byte[] encoded = result.getSignerCertificate(signature).getEncoded();
			File certFile = File.createTempFile(signature, ".cer");
			fos = new FileOutputStream(certFile);
			fos.write(encoded);
			fos.flush();
			Desktop.getDesktop().open(certFile);
		} catch (CertificateEncodingException | IOException e1) {
			log.error(e1.getMessage(), e1);
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					log.error(e.getMessage());
				}
		}
	}


	/**
	 * Reads two files for the current locale language from the languages folder: ASiC_<lang> for
	 * widget captions and ASiCMessages_<lang> for runtime texts kept in messages. If the first
	 * read fails, neither bundle is set, and captions change only when the first bundle has
	 * loaded.
	 */
	private void loadLanguage() {
		
		LocaleProvider lp = new LocaleProvider();
		Reader input = null;
		String path = null;
		ResourceBundle bundle = null;
		try {
			path = System.getProperty("user.dir") +"/languages/ASiC_" + lp.getLocale().getLanguage() + ".properties";
			input = ParamsReaders.openReader(path);
			bundle = new PropertyResourceBundle(input);
			// Closed before the variable is reused for the second file; the finally block closes
			// whichever reader is still open.
			input.close();
			path = System.getProperty("user.dir") +"/languages/ASiCMessages_" + lp.getLocale().getLanguage() + ".properties";
			input = ParamsReaders.openReader(path);
			messages = new PropertyResourceBundle(input);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				if (input != null)
					input.close();
			} catch (IOException e) {
				log.error(e.getMessage());
			}
		}
		if (bundle != null) {
			addButton.setText(bundle.getString("verify_btnAdd"));
			statusButton.setText(bundle.getString("verify_btn_status"));
			reportButton.setText(bundle.getString("verify_btn_detail"));
			signatureTable.getColumnModel().getColumn(0).setHeaderValue(bundle.getString("verify_table1col1"));
			signatureTable.getColumnModel().getColumn(1).setHeaderValue(bundle.getString("verify_table1col4"));
		}
	}


	/**
	 * Called through Localizable when the language changes. Only the captions and the messages
	 * bundle are refreshed, so text already in the details pane stays as it was written.
	 */
	@Override
	public final void reloadLanguage() {
		loadLanguage();
	}


	/**
	 * validateSignatures runs regardless of what addFile returned, so for a rejected file it
	 * validates the path still held in the table tooltip from an earlier load.
	 */
	public final void setFile(File dropfile) {
		addFile(dropfile);
		validateSignatures();
	}


}
