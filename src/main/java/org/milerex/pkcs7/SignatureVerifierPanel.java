/*
 * Builds the verification screen, which has a one-row table naming the loaded signed file, an add
 * button, a styled result pane, a validity icon and three save buttons. A file arrives through the
 * add button, drag and drop, or loadAndVerify. Its absolute path is kept as the table's tooltip,
 * and verifySignatures reads that path, stores the result in verifyResult and renders one block
 * per signature. The listeners read the package-visible fields fileTable, messages and
 * verifyResult directly, so those fields form the state shared with them. Texts come from property
 * files chosen by the current locale and are re-read on reloadLanguage.
 */
package org.milerex.pkcs7;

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
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.log4j.Logger;

import org.milerex.locale.Localizable;
import org.milerex.locale.LocaleProvider;
import org.milerex.app.SignatureValidator;
import org.milerex.certificates.SignatureInfo;
import org.milerex.progress.ZipFileExtractor;

public class SignatureVerifierPanel extends JPanel implements Localizable {

	private static final long serialVersionUID = 1L;
	static final Logger logger = Logger.getLogger(SignatureVerifierPanel.class
			.getName());
	private final JScrollPane tableScrollPane = new JScrollPane();
	/**
	 * Package-visible because the save listeners read its tooltip as the current file path.
	 */
	final JTable fileTable = new JTable();
	private final JButton addButton = new JButton("Добави");
	private final JScrollPane resultScrollPane = new JScrollPane();
	private final JTextPane resultPane = new JTextPane();
	private final JLabel validIconLabel = new JLabel("");
	private final JButton statusButton = new JButton("Статус");
	private final JButton contentButton = new JButton("Съдържание");
	private final JButton detailedReportButton = new JButton("Detailed report");
	/**
	 * Starts as FileUtil.KEYS; loadBundles replaces it only when the messages file opens
	 * successfully.
	 */
	ResourceBundle messages = FileUtil.KEYS;
	/**
	 * Stays null until the first verifySignatures call; the listeners use it only after their
	 * buttons are enabled by that call.
	 */
	SignatureInfo verifyResult;

	public SignatureVerifierPanel() {
		// Assigns the static FileUtil.config, which the file choosers here and in
		// SaveSignedFileListener use as their working directory.
		FileUtil.config = new Pkcs7Options(System.getProperty("user.dir")
				+ File.separator + "DesktopSignerParams" + File.separator
				+ "pkcs7_params.ini");
		setPreferredSize(new Dimension(730, 430));
		setFont(new Font("Arial", Font.PLAIN, 14));
		// A null layout means every child is placed by its setBounds values.
		setLayout(null);

		tableScrollPane.setFont(new Font("Arial", Font.PLAIN, 14));
		tableScrollPane.setBounds(5, 5, 620, 44);
		this.add(tableScrollPane);
		// The model always has exactly one row with two initially null cells, and loading a file
		// overwrites row 0.
		fileTable.setModel(new VerifyFileTableModel(this,
				new Object[][] { { null, null } },
				new String[] { "Име на файла", "Размер (KB)" }));
		fileTable.getColumnModel().getColumn(0).setPreferredWidth(400);
		fileTable.getColumnModel().getColumn(1).setPreferredWidth(100);
		fileTable.setFont(new Font("Arial", Font.PLAIN, 14));

		tableScrollPane.setViewportView(fileTable);

		addButton.addActionListener(new OpenFileListener(this));
		addButton.setMargin(new Insets(0, 0, 0, 0));
		addButton.setFont(new Font("Arial", Font.PLAIN, 14));
		addButton.setBounds(630, 15, 80, 25);
		this.add(addButton);
		resultScrollPane.setBounds(5, 70, 550, 200);
		this.add(resultScrollPane);

		resultPane.setFont(new Font("Arial", Font.PLAIN, 14));
		resultScrollPane.setViewportView(resultPane);

		validIconLabel.setBounds(580, 70, 128, 128);
		this.add(validIconLabel);

		// The save buttons stay disabled until verifySignatures has produced a result for them to
		// use.
		statusButton.setEnabled(false);
		statusButton.addActionListener(new SaveStatusPdfListener(this));
		statusButton.setMargin(new Insets(0, 0, 0, 0));
		statusButton.setFont(new Font("Arial", Font.PLAIN, 14));
		statusButton.setBounds(570, 230, 100, 25);
		this.add(statusButton);

		contentButton.setEnabled(false);
		contentButton.addActionListener(new SaveSignedFileListener(this));
		contentButton.setMargin(new Insets(0, 0, 0, 0));
		contentButton.setFont(new Font("Arial", Font.PLAIN, 14));
		contentButton.setBounds(570, 260, 115, 25);
		this.add(contentButton);

		detailedReportButton.addActionListener(new SaveDetailedReportListener(
				this));
		detailedReportButton.setToolTipText("Create detailed report in PDF");
		detailedReportButton.setMargin(new Insets(0, 0, 0, 0));
		detailedReportButton.setFont(new Font("Arial", Font.PLAIN, 14));
		detailedReportButton.setEnabled(false);
		detailedReportButton.setBounds(570, 290, 140, 25);
		this.add(detailedReportButton);

		tableScrollPane.setDropTarget(new DropTarget(tableScrollPane,
				new FileDropListener(this)));
		// This runs last so the localized labels replace the initial button texts.
		loadBundles();
	}

	/**
	 * A non-null file is only placed in the table, and the method returns true when the file is
	 * accepted. A null file opens a chooser instead; an accepted choice is verified right here,
	 * yet the method still returns false, so loadAndVerify does not verify it a second time.
	 */
	final boolean loadFile(File file) {
		boolean retval = false;
		if (file != null) {
			// A zip is replaced by its first entry, so the extension test below applies to that
			// entry's name.
			if (file.getName().toLowerCase().endsWith(".zip")) {
				file = ZipFileExtractor.extractFirstEntry(file);
			}
			if (file.getName().toLowerCase().endsWith(".p7m")
					|| file.getName().toLowerCase().endsWith(".p7s")
					|| file.getName().toLowerCase().endsWith(".pkcs7")) {
				fileTable.setValueAt(file.getName(), 0, 0);
				// Integer division gives whole kilobytes, so 1500 bytes shows as 1.
				fileTable.setValueAt(file.length() / 1024L, 0, 1);
				fileTable.setToolTipText(file.getAbsolutePath());
				retval = true;
			}
		}

		else {
			JFileChooser chooser = new JFileChooser(FileUtil.config
					.getWorkingDir());
			chooser.setDialogTitle(messages.getString("msg32"));
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			int retVal = chooser.showOpenDialog(this);
			if (retVal == JFileChooser.APPROVE_OPTION) {
				file = chooser.getSelectedFile();
				if (file.getName().toLowerCase().endsWith(".zip")) {
					file = ZipFileExtractor.extractFirstEntry(file);
				}
				if (file.getName().toLowerCase().endsWith(".p7m")
						|| file.getName().toLowerCase().endsWith(".p7s")
						|| file.getName().toLowerCase().endsWith(".pkcs7")) {
					fileTable.setValueAt(file.getName(), 0, 0);
					fileTable.setValueAt(file.length() / 1024L, 0, 1);
					fileTable.setToolTipText(file.getAbsolutePath());
					verifySignatures();
				}
			}

		}

		return retval;
	}

	@SuppressWarnings("unchecked")
	final void verifySignatures() {
		logger.info("Validating...");
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		try {
			statusButton.setEnabled(true);
			// The test has no leading dot; .p7s files leave the content button disabled, because
			// only p7m and pkcs7 files enable it.
			if (fileTable.getToolTipText().endsWith("p7m")
					|| fileTable.getToolTipText().endsWith("pkcs7"))
				contentButton.setEnabled(true);
			else
				contentButton.setEnabled(false);
			detailedReportButton.setEnabled(true);
			// Resets the static AsicParams from the same ini path on every verification.
			org.milerex.asic.ParamsReaders.params = new org.milerex.asic.AsicParams(System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "pkcs7_params.ini");
			// Each run builds a new validator, so results from the previous file are discarded.
			verifyResult = new SignatureValidator();
			verifyResult.setFilePath(fileTable.getToolTipText());
			if (verifyResult.isSignatureValid())
				validIconLabel.setIcon(new ImageIcon(getClass().getResource(
						"/org/milerex/resource/valid.png")));
			else
				validIconLabel.setIcon(new ImageIcon(getClass().getResource(
						"/org/milerex/resource/notvalid.png")));
			// The pane is cleared before any blocks are appended, so it shows only the current
			// file's signatures.
			resultPane.setText("");
			Document doc = resultPane.getDocument();
			// Green marks a status of "total_passed", red marks any other status and errors, and
			// blue marks warnings.
			SimpleAttributeSet pass = new SimpleAttributeSet();
			StyleConstants.setForeground(pass, new Color(0, 130, 0));
			StyleConstants.setBold(pass, true);
			SimpleAttributeSet warning = new SimpleAttributeSet();
			StyleConstants.setForeground(warning, Color.BLUE);
			StyleConstants.setBold(warning, true);
			SimpleAttributeSet errorS = new SimpleAttributeSet();
			StyleConstants.setForeground(errorS, Color.RED);
			StyleConstants.setBold(errorS, true);
			LocaleProvider localeProvider = new LocaleProvider();
			// Both branches render the same fields and differ only in the padding that aligns the
			// labels for each language, except that warnings appear only in the second branch.
			if (localeProvider.getLocale().getLanguage().equalsIgnoreCase("bg")) {
				for (String signature : (List<String>) verifyResult
						.getSignatures()) {
					JButton button = new JButton(
							verifyResult.getSignedBy(signature));
					// The action command carries the signature id, so SignerButtonListener can
					// tell which signer was clicked.
					button.setActionCommand(signature);
					button.addActionListener(new SignerButtonListener(this));
					try {
						doc.insertString(
								doc.getLength(),
								messages.getString("signature_id") + "   "
										+ signature + "\n", null);
						doc.insertString(
								doc.getLength(),
								messages.getString("signature_fmt")
										+ "                "
										+ verifyResult
												.getSignatureFormat(signature)
										+ "\n", null);
						doc.insertString(
								doc.getLength(),
								messages.getString("signer")
										+ "                           ", null);
						// insertComponent places the button at the caret, so the caret must first
						// move to the end of the document.
						resultPane.setCaretPosition(doc.getLength());
						resultPane.insertComponent(button);
						doc.insertString(doc.getLength(), "\n", null);
						doc.insertString(
								doc.getLength(),
								messages.getString("signing_time")
										+ "             "
										+ verifyResult
												.getSigningTime(signature)
										+ "\n", null);
						doc.insertString(
								doc.getLength(),
								messages.getString("signature_scope")
										+ "                  "
										+ verifyResult
												.getSignatureScope(signature)
										+ "\n", null);

						doc.insertString(
								doc.getLength(),
								messages.getString("status")
										+ "                                      "
										+ verifyResult.getIndication(signature)
										+ "\n",
								verifyResult.getIndication(signature)
										.equalsIgnoreCase("total_passed") ? pass
										: errorS);
						// warnings are not shown in the Bulgarian layout
						verifyResult.getWarnings(signature);

						String value = verifyResult.getErrors(signature);
						if (value != null && !value.equalsIgnoreCase("")) {
							// The error text gets no newline of its own, so the separator line
							// below ends it.
							doc.insertString(
									doc.getLength(),
									messages.getString("error")
											+ "                                   "
											+ value, errorS);
						}
						doc.insertString(
								doc.getLength(),
								"-----------------------------------------------------------------------------------------\n\n",
								null);
					} catch (BadLocationException ex) {
						// A bad offset abandons only the rest of this signature's block; the loop
						// continues with the next signature.
						logger.error(ex.getMessage(), ex);
					}
				}
			} else {
				for (String signature : (List<String>) verifyResult
						.getSignatures()) {
					JButton button = new JButton(
							verifyResult.getSignedBy(signature));
					button.setActionCommand(signature);
					button.addActionListener(new SignerButtonListener(this));
					try {

						doc.insertString(doc.getLength(), messages
								.getString("signature_id")
								+ "           " + signature + "\n", null);
						doc.insertString(
								doc.getLength(),
								messages.getString("signature_fmt")
										+ "    "
										+ verifyResult
												.getSignatureFormat(signature)
										+ "\n", null);
						doc.insertString(
								doc.getLength(),
								messages.getString("signer") + "              ",
								null);
						resultPane.setCaretPosition(doc.getLength());
						resultPane.insertComponent(button);
						doc.insertString(doc.getLength(), "\n", null);
						doc.insertString(
								doc.getLength(),
								messages.getString("signing_time")
										+ "           "
										+ verifyResult
												.getSigningTime(signature)
										+ "\n", null);
						doc.insertString(
								doc.getLength(),
								messages.getString("signature_scope")
										+ "     "
										+ verifyResult
												.getSignatureScope(signature)
										+ "\n", null);

						doc.insertString(
								doc.getLength(),
								messages.getString("status")
										+ "                    "
										+ verifyResult.getIndication(signature)
										+ "\n",
								verifyResult.getIndication(signature)
										.equalsIgnoreCase("total_passed") ? pass
										: errorS);
						String value = verifyResult
								.getWarnings(signature);

						// Splitting on \n or \r\n puts each warning line on its own row, and empty
						// pieces such as a trailing blank are skipped.
						String[] valuesArray = value.split("\\r?\\n");

						for (String valueItem : valuesArray) {
							if (valueItem != null
									&& !valueItem.equalsIgnoreCase("")) {
								doc.insertString(
										doc.getLength(),
										messages.getString("warning")
												+ "                  "
												+ valueItem + "\n", warning);
							}
						}
						value = verifyResult.getErrors(signature);
						if (value != null && !value.equalsIgnoreCase("")) {
							doc.insertString(
									doc.getLength(),
									messages.getString("error")
											+ "                      "
											+ value, errorS);
						}

						doc.insertString(
								doc.getLength(),
								"-----------------------------------------------------------------------------------------\n\n",
								null);
					} catch (BadLocationException ex) {
						logger.error(ex.getMessage(), ex);
					}
				}
			}
		} finally {
			this.setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Reads two files from user.dir/languages that are named by the locale's language: PKCS7_ for
	 * the button labels and PKCS7Messages_ for messages. If the first file fails, nothing changes.
	 * If only the second fails, the labels are updated but messages keeps its old bundle.
	 */
	private void loadBundles() {
		LocaleProvider localeProvider = new LocaleProvider();
		ResourceBundle bundle = null;
		Reader reader = null;
		try {
			reader = FileUtil.openReader(System.getProperty("user.dir")
					+ "/languages/" + "PKCS7_"
					+ localeProvider.getLocale().getLanguage() + ".properties");

			bundle = new PropertyResourceBundle(reader);
			// The first reader is closed here because the variable is reused; finally closes only
			// the reader that is open at that point.
			reader.close();
			reader = FileUtil.openReader(System.getProperty("user.dir")
					+ "/languages/" + "PKCS7Messages_"
					+ localeProvider.getLocale().getLanguage() + ".properties");
			messages = new PropertyResourceBundle(reader);
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException ex) {
				logger.error(ex.getMessage());
			}
		}
		// A null bundle means the labels file failed to load, and the current button texts are
		// kept.
		if (bundle != null) {
			addButton.setText(bundle.getString("verify_btnAdd"));
			statusButton.setText(bundle.getString("verify_btn_status"));
			contentButton.setText(bundle.getString("verify_btn_content"));
			detailedReportButton.setText(bundle.getString("verify_btn_detail"));
		}
	}

	@Override
	public final void reloadLanguage() {
		this.loadBundles();
	}

	public final void loadAndVerify(File file) {
		// Verification runs only when a non-null file was accepted by loadFile.
		if (loadFile(file)) {
			verifySignatures();
		}
	}

	// Writes the signer's certificate to a temporary file and opens it with the system viewer.
	final void openCertificate(String signatureId) {
		try {
			byte[] encoded = verifyResult.getSignerCertificate(signatureId)
					.getEncoded();
			// The signature id serves as the temp file name prefix, and the .cer suffix lets the
			// desktop choose its certificate handler.
			File file = File.createTempFile(signatureId, ".cer");
			FileOutputStream out = new FileOutputStream(file);
			out.write(encoded);
			out.flush();
			out.close();
			Desktop.getDesktop().open(file);
		} catch (CertificateEncodingException | IOException ex) {
			logger.error(ex.getMessage(), ex);
		}
	}
}
