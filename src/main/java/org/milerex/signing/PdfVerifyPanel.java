/*
 * Shows a Swing panel where the user picks or drops one signed PDF, or a ZIP whose first entry is
 * extracted, then validates its signatures and shows a valid/not-valid icon with a summary for
 * each signature. The loaded file's absolute path is stored as the table's tooltip text, and every
 * later step reads that string: verifySignatures builds a PdfValidator from it, and the three save
 * buttons derive their suggested file names from it. The save buttons start disabled and are
 * enabled only inside verifySignatures, which is also where the verifier field they use gets
 * assigned. Labels and message texts come from per-language property files that applyLanguage
 * loads at construction and again on reloadLanguage.
 */
package org.milerex.signing;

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
import java.io.OutputStream;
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
import org.milerex.certificates.SignatureInfo;
import org.milerex.locale.LocaleProvider;
import org.milerex.locale.Localizable;
import org.milerex.progress.ZipFileExtractor;
import org.milerex.report.ValidationPdfWriter;

/**
 * Implements Localizable so that a language switch elsewhere can call reloadLanguage and relabel
 * the existing panel without rebuilding it.
 */
public class PdfVerifyPanel extends JPanel implements Localizable {
    private static final long serialVersionUID = 1L;
    static final Logger logger = Logger.getLogger(PdfVerifyPanel.class.getName());
    private final JScrollPane tableScroll = new JScrollPane();
    private final JTable fileTable = new JTable();
    private final JButton addButton = new JButton("Добави");
    private final JScrollPane detailsScroll = new JScrollPane();
    private final JTextPane detailsPane = new JTextPane();
    private final JLabel statusIcon = new JLabel("");
    private final JButton statusButton = new JButton("Статус");
    private final JButton contentButton = new JButton("Съдържание");
    private final JButton detailButton = new JButton("DetailedReport");
    /**
     * Validator for the currently loaded file. It is null until verifySignatures runs, and every
     * verification replaces it with a fresh PdfValidator, so the save buttons and showCertificate
     * read the latest result.
     */
    SignatureInfo verifier;
    /**
     * Bundle read from PDFMessages_<language>.properties. It supplies the dialog titles and the
     * captions in the details pane, and it is still null after construction if that file could not
     * be read.
     */
    private ResourceBundle messages;

    public PdfVerifyPanel() {
        // The options go into a static field of ReaderFactory, so building this panel replaces
        // them for every reader of that field. Both chooser start directories below come from
        // these options.
        ReaderFactory.settings = new SignerOptions(
                System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "pdf_params.ini");
        PdfVerifyPanel self = this;
        setPreferredSize(new Dimension(730, 430));
        setFont(new Font("Arial", Font.PLAIN, 14));
        // With a null layout, each child is placed by the absolute setBounds values below, so
        // resizing the panel neither moves nor stretches anything.
        self.setLayout(null);

        self.tableScroll.setFont(new Font("Arial", Font.PLAIN, 14));
        self.tableScroll.setBounds(5, 5, 620, 44);
        self.add(self.tableScroll);

        // The model starts with exactly one row of two empty cells. loadFile overwrites row 0 for
        // each file, so the table never shows more than one document.
        self.fileTable.setModel(new SignatureTableModel(self,
                new Object[][] { new Object[2] },
                new String[] { "Име на файла", "Размер (KB)" }));
        self.fileTable.getColumnModel().getColumn(0).setPreferredWidth(400);
        self.fileTable.getColumnModel().getColumn(1).setPreferredWidth(100);
        self.fileTable.setFont(new Font("Arial", Font.PLAIN, 14));
        self.tableScroll.setViewportView(self.fileTable);

        // Passing null makes loadFile open a chooser dialog and verify the chosen file as soon as
        // the user approves it.
        self.addButton.addActionListener(e -> loadFile(null));
        self.addButton.setMargin(new Insets(0, 0, 0, 0));
        self.addButton.setFont(new Font("Arial", Font.PLAIN, 14));
        self.addButton.setBounds(630, 15, 80, 25);
        self.add(self.addButton);

        self.detailsScroll.setBounds(5, 70, 550, 200);
        self.add(self.detailsScroll);

        self.detailsPane.setContentType("text/html");
        self.detailsPane.setFont(new Font("Arial", Font.PLAIN, 14));
        self.detailsScroll.setViewportView(self.detailsPane);

        self.statusIcon.setBounds(580, 70, 128, 128);
        self.add(self.statusIcon);

        self.statusButton.setEnabled(false);
        self.statusButton.addActionListener(arg -> {
            PdfVerifyPanel target = self;
            // The dialog opens in the loaded file's folder, which is read back from the tooltip
            // path.
            File file = new File(target.fileTable.getToolTipText());
            JFileChooser chooser = new JFileChooser(file.getParentFile());
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setFileFilter(new FileNameExtensionFilter("PDF files", "pdf"));
            // The suggested name keeps the text before the first dot and appends _status.pdf, so
            // "contract.signed.pdf" becomes "contract_status.pdf".
            chooser.setSelectedFile(new File(file.getName().substring(0, file.getName().indexOf('.')) + "_status.pdf"));
            if (chooser.showSaveDialog(target) == JFileChooser.APPROVE_OPTION) {
                File chosen = chooser.getSelectedFile();
                // The writer takes the verifier and message bundle as they are at click time, so
                // it reports on the most recently verified file.
                ValidationPdfWriter pdfWriter = new ValidationPdfWriter(target.verifier, target.messages);
                pdfWriter.writeSummaryReport(chosen);
            }
        });
        self.statusButton.setMargin(new Insets(0, 0, 0, 0));
        self.statusButton.setFont(new Font("Arial", Font.PLAIN, 14));
        self.statusButton.setBounds(570, 230, 100, 25);
        self.add(self.statusButton);

        self.contentButton.setEnabled(false);
        self.contentButton.addActionListener(arg -> {
            PdfVerifyPanel target = self;
            byte[] content = target.verifier.getContentBytes();
            // If the validator returns no content bytes, the click does nothing and no dialog
            // appears.
            if (content != null) {
                try {
                    // Unlike the two report buttons, this dialog starts in the configured working
                    // directory rather than in the loaded file's folder.
                    JFileChooser chooser = new JFileChooser(ReaderFactory.settings.getWorkingDir());
                    chooser.setDialogTitle(target.messages.getString("msg81"));
                    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    File selectedFile = new File(target.fileTable.getToolTipText());
                    // The suggested name drops every "signed" and then every underscore, so
                    // "invoice_signed.pdf" becomes "invoice_.pdf" and then "invoice.pdf". That
                    // name is built as a child of the loaded file's path.
                    File outputFile = new File(selectedFile,
                            selectedFile.getName().replace("signed", "").replace("_", ""));
                    chooser.setSelectedFile(outputFile);
                    int result = chooser.showSaveDialog(target);
                    if (result == JFileChooser.APPROVE_OPTION) {
                        File output = chooser.getSelectedFile();
                        // Try-with-resources closes the stream even if the write fails. Any
                        // IOException is only logged and the user sees no message.
                        try (OutputStream out = new FileOutputStream(output)) {
                            out.write(content);
                            out.flush();
                        }
                    }
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        });
        self.contentButton.setMargin(new Insets(0, 0, 0, 0));
        self.contentButton.setFont(new Font("Arial", Font.PLAIN, 14));
        self.contentButton.setBounds(570, 260, 115, 25);
        self.add(self.contentButton);

        self.detailButton.setEnabled(false);
        self.detailButton.addActionListener(arg -> {
            PdfVerifyPanel target = self;
            // These log calls record the path, its folder and the base name that the suggested
            // report name is built from.
            logger.info(target.fileTable.getToolTipText());
            File file = new File(target.fileTable.getToolTipText());
            logger.info(file.getParentFile());
            JFileChooser chooser = new JFileChooser(file.getParentFile());
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setFileFilter(new FileNameExtensionFilter("PDF files", "pdf"));
            logger.info(file.getName().substring(0, file.getName().indexOf('.')));
            // Uses the same base-name rule as the status report, so "contract.pdf" suggests
            // "contract_DetailedReport.pdf".
            chooser.setSelectedFile(new File(file.getName().substring(0, file.getName().indexOf('.')) + "_DetailedReport.pdf"));
            if (chooser.showSaveDialog(target) == JFileChooser.APPROVE_OPTION) {
                File chosen = chooser.getSelectedFile();
                ValidationPdfWriter reportWriter = new ValidationPdfWriter(target.verifier, target.messages);
                LocaleProvider localeProvider = new LocaleProvider();
                // A fresh LocaleProvider is asked at click time, so the current language decides
                // between the localized and plain detailed report, even if it changed after the
                // file was loaded.
                if (localeProvider.getLocale().getLanguage().equalsIgnoreCase("bg")) {
                    reportWriter.writeLocalizedDetailedReport(chosen);
                } else {
                    reportWriter.writeDetailedReport(chosen);
                }
            }
        });
        self.detailButton.setToolTipText("Create detailed report in PDF");
        self.detailButton.setMargin(new Insets(0, 0, 0, 0));
        self.detailButton.setFont(new Font("Arial", Font.PLAIN, 14));
        self.detailButton.setBounds(570, 290, 140, 25);
        self.add(self.detailButton);

        // Files dropped on the table area go to FileDropHandler, which is given this panel.
        self.tableScroll.setDropTarget(new DropTarget(self.tableScroll, new FileDropHandler(self)));

        // Runs last so that the localized texts replace the hard-coded initial labels and headers.
        // If the label file can't be read, the initial texts stay.
        applyLanguage();
    }

    /**
     * Puts one file into row 0 and records its absolute path as the table tooltip. For a
     * preselected file, it only fills the table and returns true when the resolved name ends in
     * .pdf; it doesn't verify. Without one, it shows an open dialog and verifies on approval, and
     * in that branch the result stays false.
     */
    final boolean loadFile(File preselected) {
        boolean success = false;
        PdfVerifyPanel self = this;

        if (preselected != null) {
            File candidate = preselected;
            // The extension check ignores case, so "DOC.ZIP" also counts. A ZIP is replaced by its
            // first extracted entry, and the .pdf test below then applies to that entry's name, so
            // a ZIP whose first entry isn't a PDF is rejected.
            if (candidate.getName().toLowerCase().endsWith(".zip")) {
                candidate = ZipFileExtractor.extractFirstEntry(candidate);
            }

            if (candidate.getName().toLowerCase().endsWith(".pdf")) {
                self.fileTable.setValueAt(candidate.getName(), 0, 0);
                // The size is shown in whole kilobytes by integer division, so 5000 bytes shows as
                // 4 and any file under 1024 bytes shows as 0.
                self.fileTable.setValueAt(candidate.length() / 1024L, 0, 1);
                // Everything downstream reads this tooltip path, so it must be set before
                // verifySignatures or any save button runs.
                self.fileTable.setToolTipText(candidate.getAbsolutePath());
                success = true;
            } else {
                success = false;
            }
        } else {
            JFileChooser chooser = new JFileChooser(ReaderFactory.settings.getWorkingDir());
            // Needs the messages bundle to be loaded, because the dialog title is looked up in it.
            chooser.setDialogTitle(self.messages.getString("msg67"));
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // The filter lists PDFs by default, but the chooser keeps its all-files filter, so a
            // ZIP can still be picked and is handled below.
            chooser.setFileFilter(new FileNameExtensionFilter("pdf file", "pdf"));
            int result = chooser.showOpenDialog(self);
            if (result == JFileChooser.APPROVE_OPTION) {
                File candidate = chooser.getSelectedFile();
                if (candidate.getName().toLowerCase().endsWith(".zip")) {
                    candidate = ZipFileExtractor.extractFirstEntry(candidate);
                }

                if (candidate.getName().toLowerCase().endsWith(".pdf")) {
                    self.fileTable.setValueAt(candidate.getName(), 0, 0);
                    self.fileTable.setValueAt(candidate.length() / 1024L, 0, 1);
                    self.fileTable.setToolTipText(candidate.getAbsolutePath());
                    self.verifySignatures();
                }
            }
        }

        return success;
    }

    /**
     * Validates the file named by the tooltip text, sets the result icon and rebuilds the details
     * pane with one block per signature. The buttons are enabled before validation starts, so they
     * stay enabled even if it throws; the finally block restores the normal cursor either way.
     */
    final void verifySignatures() {
        logger.info("Validating...");
        PdfVerifyPanel self = this;
        self.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

        try {
            self.statusButton.setEnabled(true);
            self.contentButton.setEnabled(true);
            self.detailButton.setEnabled(true);
            // Each call creates a new validator and queries it only after giving it the current
            // path.
            self.verifier = new PdfValidator();
            self.verifier.setFilePath(self.fileTable.getToolTipText());
            // The icon reflects the overall result and is loaded from the classpath as valid.png
            // or notvalid.png.
            if (self.verifier.isSignatureValid()) {
                self.statusIcon.setIcon(
                        new ImageIcon(getClass().getResource("/org/milerex/resource/valid.png")));
            } else {
                self.statusIcon.setIcon(
                        new ImageIcon(getClass().getResource("/org/milerex/resource/notvalid.png")));
            }

            // Clears the previous file's report, because every insert below appends at the
            // document's end.
            self.detailsPane.setText("");
            Document doc = self.detailsPane.getDocument();
            // Three bold styles: green for a passed status, blue for warning lines, and red for
            // any other status and for errors.
            SimpleAttributeSet as = new SimpleAttributeSet();
            StyleConstants.setForeground(as, new Color(0, 130, 0));
            StyleConstants.setBold(as, true);
            SimpleAttributeSet aw = new SimpleAttributeSet();
            StyleConstants.setForeground(aw, Color.BLUE);
            StyleConstants.setBold(aw, true);
            SimpleAttributeSet ae = new SimpleAttributeSet();
            StyleConstants.setForeground(ae, Color.RED);
            StyleConstants.setBold(ae, true);
            LocaleProvider localeProvider = new LocaleProvider();
            // The two branches write the same captions in the same order and differ only in
            // padding width. Only the non-Bulgarian branch prints warnings; the Bulgarian one
            // fetches them and ignores the result.
            if (localeProvider.getLocale().getLanguage().equalsIgnoreCase("bg")) {
                List<String> signatures = self.verifier.getSignatures();

                for (String signatureId : signatures) {
                    // Each signature gets a button labelled with its signer. The signature id
                    // travels as the action command, which is the only per-signature data handed
                    // to the shared SignerButtonListener.
                    JButton signButton = new JButton(self.verifier.getSignedBy(signatureId));
                    signButton.setActionCommand(signatureId);
                    signButton.addActionListener(new SignerButtonListener(self));

                    try {
                        // Appending at doc.getLength() each time keeps the blocks in the order the
                        // validator lists the signatures.
                        doc.insertString(doc.getLength(),
                                self.messages.getString("signature_id") + "   " + signatureId + "\n", null);
                        doc.insertString(doc.getLength(),
                                self.messages.getString("signature_fmt") + "                "
                                        + self.verifier.getSignatureFormat(signatureId) + "\n",
                                null);
                        doc.insertString(doc.getLength(),
                                self.messages.getString("signer") + "                           ",
                                null);
                        // Embeds the signer button inline, after the signer caption and before the
                        // line break.
                        self.detailsPane.insertComponent(signButton);
                        doc.insertString(doc.getLength(), "\n", null);
                        doc.insertString(doc.getLength(),
                                self.messages.getString("signing_time") + "             "
                                        + self.verifier.getSigningTime(signatureId) + "\n",
                                null);
                        doc.insertString(doc.getLength(),
                                self.messages.getString("signature_scope") + "                  "
                                        + self.verifier.getSignatureScope(signatureId) + "\n",
                                null);
                        // The status uses the green style only when the indication equals
                        // total_passed, ignoring case; any other indication is written in red.
                        doc.insertString(doc.getLength(),
                                self.messages.getString("status")
                                        + "                                      "
                                        + self.verifier.getIndication(signatureId) + "\n",
                                self.verifier.getIndication(signatureId).equalsIgnoreCase("total_passed") ? as : ae);
                        self.verifier.getWarnings(signatureId);
                        String error = self.verifier.getErrors(signatureId);
                        // An error line is written only when the text is non-empty. It has no
                        // trailing newline, so the separator follows it directly.
                        if (error != null && !error.equalsIgnoreCase("")) {
                            doc.insertString(doc.getLength(),
                                    self.messages.getString("error")
                                            + "                                    " + error,
                                    ae);
                        }

                        // Ends each signature's block with a separator line and a blank line.
                        doc.insertString(doc.getLength(),
                                "-----------------------------------------------------------------------------------------\n\n",
                                null);
                    } catch (BadLocationException ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }
            } else {
                List<String> signatures = self.verifier.getSignatures();

                for (String signatureId : signatures) {
                    JButton signButton = new JButton(self.verifier.getSignedBy(signatureId));
                    signButton.setActionCommand(signatureId);
                    signButton.addActionListener(new SignerButtonListener(self));

                    try {
                        doc.insertString(doc.getLength(),
                                self.messages.getString("signature_id") + "           " + signatureId
                                        + "\n",
                                null);
                        doc.insertString(doc.getLength(),
                                self.messages.getString("signature_fmt") + "    "
                                        + self.verifier.getSignatureFormat(signatureId) + "\n",
                                null);
                        doc.insertString(doc.getLength(),
                                self.messages.getString("signer") + ":              ", null);
                        self.detailsPane.insertComponent(signButton);
                        doc.insertString(doc.getLength(), "\n", null);
                        doc.insertString(doc.getLength(),
                                self.messages.getString("signing_time") + "           "
                                        + self.verifier.getSigningTime(signatureId) + "\n",
                                null);
                        doc.insertString(doc.getLength(),
                                self.messages.getString("signature_scope") + "     "
                                        + self.verifier.getSignatureScope(signatureId) + "\n",
                                null);
                        doc.insertString(doc.getLength(),
                                self.messages.getString("status")
                                        + "                    "
                                        + self.verifier.getIndication(signatureId) + "\n",
                                self.verifier.getIndication(signatureId).equalsIgnoreCase("total_passed") ? as : ae);
                        String policy = self.verifier.getWarnings(signatureId);

                        // Splits the warnings on LF or CRLF and writes one blue line for each
                        // non-empty part, so "A\r\n\r\nB" gives two warning lines.
                        for (String line : policy.split("\\r?\\n")) {
                            if (line != null && !line.equalsIgnoreCase("")) {
                                doc.insertString(doc.getLength(),
                                        self.messages.getString("warning")
                                                + "                  " + line + "\n",
                                        aw);
                            }
                        }

                        String error = self.verifier.getErrors(signatureId);
                        if (error != null && !error.equalsIgnoreCase("")) {
                            doc.insertString(doc.getLength(),
                                    self.messages.getString("error")
                                            + "                                    " + error,
                                    ae);
                        }

                        doc.insertString(doc.getLength(),
                                "-----------------------------------------------------------------------------------------\n\n",
                                null);
                    } catch (BadLocationException ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }
            }
        } finally {
            self.setCursor(Cursor.getDefaultCursor());
        }
    }

	/**
	 * Builds two bundles from the languages folder under the working directory:
	 * PDF_<language>.properties for button labels and column headers, and
	 * PDFMessages_<language>.properties for the messages field. For language "en", the label file
	 * is PDF_en.properties.
	 */
	private void applyLanguage() {
		Reader ipsr = null;
		LocaleProvider provider = new LocaleProvider();
		ResourceBundle messagesBundle = null;
		try {
			String fileName = System.getProperty("user.dir") + "/languages/PDF_"
					+ provider.getLocale().getLanguage() + ".properties";
			ipsr = ReaderFactory.openReader(fileName);
			messagesBundle = new PropertyResourceBundle(ipsr);
			// The first reader is closed here before the variable is reused; the finally block
			// closes whichever reader is still open.
			ipsr.close();
			fileName = System.getProperty("user.dir") + "/languages/PDFMessages_"
					+ provider.getLocale().getLanguage() + ".properties";
			ipsr = ReaderFactory.openReader(fileName);
			messages = new PropertyResourceBundle(ipsr);
		} catch (IOException e) {
			// If the label file fails, the labels keep their current texts. If only the message
			// file fails, messages keeps its previous value.
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (ipsr != null) {
					ipsr.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage());
			}
		}
		// Labels are updated only when the label bundle was read; a key missing from it throws
		// MissingResourceException.
		if (messagesBundle != null) {
			addButton.setText(messagesBundle.getString("verify_btnAdd"));
			statusButton.setText(messagesBundle.getString("verify_btn_status")); // Status
			contentButton.setText(messagesBundle.getString("verify_btn_content"));// "Съдържание"
			detailButton.setText(messagesBundle.getString("verify_btn_detail"));
			fileTable.getColumnModel().getColumn(0).setHeaderValue(messagesBundle.getString("verify_table1col1"));
			fileTable.getColumnModel().getColumn(1).setHeaderValue(messagesBundle.getString("verify_table1col4"));
		}
	}

/**
 * Re-reads both property files for the current locale. Text already in the details pane stays in
 * the old language until the next verification rebuilds it.
 */
@Override
public final void reloadLanguage() {
    applyLanguage();
}

    // Writes the signer's certificate to a temporary .cer file and opens it with the system viewer.
    static void showCertificate(PdfVerifyPanel panel, String signatureId) {
        try {
            // Needs verifySignatures to have run, because it reads the current verifier. It writes
            // the certificate's standard encoded form.
            byte[] encoded = panel.verifier.getSignerCertificate(signatureId).getEncoded();
            // The temp file name starts with the signature id and ends in .cer; createTempFile
            // needs a prefix of at least three characters. Each call creates a new file, and
            // nothing here deletes it.
            File file = File.createTempFile(signatureId, ".cer");
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(encoded);
                out.flush();
            }
            // Opens the file with the operating system's default application for .cer files. Any
            // failure here or above is only logged.
            Desktop.getDesktop().open(file);
        } catch (CertificateEncodingException | IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }
}
