/*
 * Lets a user pick one PDF, choose where the signed result goes and set signing options. It then
 * either signs the file with a smart-card key through a SunPKCS11 provider, or extends an existing
 * signature without a card. Control moves in stages: addFile vets the file and puts it in row 0 of
 * the table, enabling browse; browse vets the output path and enables sign; sign records the
 * options in ReaderFactory.settings and hands input, output and key to PdfSigner. The handlers
 * share the static ReaderFactory.settings and the messages bundle from applyLanguage, so the
 * constructor loads both before it applies any stored selection.
 */
package org.milerex.signing;

import iaik.pkcs.pkcs11.TokenException;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;
import org.milerex.locale.LocaleProvider;
import org.milerex.locale.Localizable;
import org.milerex.signer.CardConnector;
import org.milerex.signer.CardSelector;
import org.milerex.signer.ErrorMessages;
import org.milerex.signer.SigningCertificate;


/**
 * Panel, holding GUI components and related events related to PDF single file
 * signing functionality
 */
public class PdfSignPanel extends JPanel implements Localizable {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by all instances; the error paths in the handlers log through it as well as showing a
	 * dialog.
	 */
	static final Logger logger = Logger.getLogger(PdfSignPanel.class.getName());

	// Components
	private final JPanel filePanel = new JPanel();
	private final JScrollPane tableScroll = new JScrollPane();
	/**
	 * Holds a single row: column 0 is the absolute path of the chosen PDF and column 1 its
	 * file.length(). The handlers read the input only from cell (0,0).
	 */
	private final JTable fileTable = new JTable();
	private final JButton addButton = new JButton("Добави");
	private final JButton removeButton = new JButton("Премахни");
	private final JPanel settingsPanel = new JPanel();
	private final JCheckBox overwriteCheck = new JCheckBox("Презапиши резултата ако съществува");
	private final JCheckBox archiveCheck = new JCheckBox("Архивирай");
	private final JSeparator separator = new JSeparator();
	private final JLabel outputLabel = new JLabel("Запиши резултата в:");
	private final JTextField outputField = new JTextField();
	private final JButton browseButton = new JButton("...");
	private final JButton signButton = new JButton("Подпиши");

	/**
	 * Starting folder for both choosers; it is set to the parent of each accepted input or output
	 * file and written to the settings on signing.
	 */
	private String lastDir;
	private final JCheckBox roleCheck = new JCheckBox("Избор на роля на подписващия");
	/**
	 * Signer role choices. Their index is what gets stored in the settings, while their displayed
	 * text is what gets passed to the signer.
	 */
	private final JComboBox levelCombo = new JComboBox();
	private final JLabel levelLabel = new JLabel("Signature level");
	private final JLabel hashLabel = new JLabel("Hash ALgorithm");
	/**
	 * Its selected text is passed as the signature level to both signing and extending; its index
	 * is what gets stored.
	 */
	private final JComboBox baselineCombo = new JComboBox();
	private final JComboBox hashCombo = new JComboBox();
	private final JCheckBox extendCheck = new JCheckBox("Разшири нивото на подписа");
	
	
	/**
	 * Dialog and chooser texts, filled by applyLanguage; every handler dialog reads from it, so it
	 * has to be loaded before any handler runs.
	 */
	private ResourceBundle messages;

	
	/**
	 * Every panel uses a null layout, so each component's place and size come only from its
	 * setBounds call and do not follow panel resizing.
	 */
	public PdfSignPanel() {
		setPreferredSize(new Dimension(780, 340));
		setLayout(null);

		// panel to hold File manipulation components
		filePanel.setFont(new Font("Arial", Font.PLAIN, 14));
		filePanel.setBorder(new TitledBorder(null, "Файл за подписване", TitledBorder.LEADING, TitledBorder.TOP, null,
				null));
		filePanel.setBounds(5, 5, 760, 90);
		add(filePanel);
		filePanel.setLayout(null);
		tableScroll.setBounds(20, 25, 600, 45);
		filePanel.add(tableScroll);

		// initialize fileTable
		fileTable.setFont(new Font("Arial", Font.PLAIN, 14));
		// Starts with one row of nulls so that setValueAt(..., 0, 0) in addFile has a row to write
		// into; the model also receives this panel.
		fileTable.setModel(new FileTableModel(this, new Object[][] { { null, null } },
				new String[] { "Файл", "Големина (KB)" }));
		fileTable.getColumnModel().getColumn(0).setPreferredWidth(500);
		fileTable.getColumnModel().getColumn(1).setPreferredWidth(100);
		tableScroll.setViewportView(fileTable);

		// Passing null makes addFile open its own chooser.
		addButton.addActionListener(event -> {
			addFile(null);
		});
		addButton.setMargin(new Insets(0, 0, 0, 0));
		addButton.setFont(new Font("Arial", Font.PLAIN, 14));
		addButton.setBounds(635, 20, 100, 25);
		filePanel.add(addButton);

		// Does not delete a selected row: it wipes every row, then appends one empty row sized to
		// the column count, so row 0 still exists for later reads and writes. Browse and sign are
		// disabled because both need an input file.
		removeButton.addActionListener(event -> {
			try {
				removeButton.setEnabled(false);
				browseButton.setEnabled(false);
				signButton.setEnabled(false);
				outputField.setText("");
				outputField.setEnabled(false);
				JTable table = fileTable;
				DefaultTableModel tableModel = (DefaultTableModel) table.getModel();
				int columnCount = tableModel.getColumnCount();
				tableModel.getDataVector().clear();
				tableModel.addRow(new Vector(columnCount));
			} catch (ArrayIndexOutOfBoundsException e) {
				logger.error("NOT SELECTED ITEM TO REMOVE");
				JOptionPane.showMessageDialog(this, messages.getString("msg12"), messages.getString("title2"),
						JOptionPane.ERROR_MESSAGE);
				logger.error(e.getMessage(), e);
			}

		});
		removeButton.setMargin(new Insets(0, 0, 0, 0));
		removeButton.setFont(new Font("Arial", Font.PLAIN, 14));
		removeButton.setBounds(635, 50, 100, 25);
		filePanel.add(removeButton);

		// panel to hold signing settings
		settingsPanel.setFont(new Font("Arial", Font.PLAIN, 14));
		settingsPanel.setBorder(new TitledBorder(null, "Настройки", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		settingsPanel.setBounds(5, 105, 760, 195);
		add(settingsPanel);
		settingsPanel.setLayout(null);

		// CHECKBOXES
		overwriteCheck.addActionListener(event -> {
			signButton.setEnabled(false);
			outputField.setText("");
		});
		overwriteCheck.setMargin(new Insets(0, 0, 0, 0));
		overwriteCheck.setFont(new Font("Arial", Font.PLAIN, 14));
		overwriteCheck.setBounds(15, 20, 300, 20);
		settingsPanel.add(overwriteCheck);

		archiveCheck.addActionListener(event -> {
			signButton.setEnabled(false);
			outputField.setText("");
		});
		archiveCheck.setMargin(new Insets(0, 0, 0, 0));
		archiveCheck.setFont(new Font("Arial", Font.PLAIN, 14));
		archiveCheck.setBounds(450, 20, 100, 20);
		settingsPanel.add(archiveCheck);

		// separator
		separator.setBounds(25, 145, 700, 2);
		settingsPanel.add(separator);

		// output file section
		outputLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		outputLabel.setBounds(20, 157, 170, 20);
		settingsPanel.add(outputLabel);

		outputField.setMargin(new Insets(0, 0, 0, 0));
		outputField.setFont(new Font("Arial", Font.PLAIN, 14));
		outputField.setBounds(200, 155, 490, 27);
		outputField.setColumns(10);
		settingsPanel.add(outputField);

		browseButton.setEnabled(false);
		browseButton.addActionListener(event -> {
			JFileChooser chooser = new JFileChooser(lastDir);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			// Cell (0,0) holds the path stored by addFile; browse is only enabled after a file has
			// been added.
			File input = new File(fileTable.getValueAt(0, 0).toString());
			FileNameExtensionFilter pdfFilter = null;
			// The suggested name is the input name cut at the first ".pdf", matched
			// case-insensitively, plus a suffix. For Report.PDF the lowercase index is 6, giving
			// Report_signed.zip or Report_signed.pdf. addFile only accepts names ending in .pdf,
			// so the index is found.
			if (archiveCheck.isSelected()) {
				pdfFilter = new FileNameExtensionFilter(messages.getString("msg13_1"), "zip");
				chooser.setSelectedFile(new File(
						input.getName().substring(0, input.getName().toLowerCase().indexOf(".pdf")) + "_signed.zip"));
			} else {
				pdfFilter = new FileNameExtensionFilter(messages.getString("msg13_2"), "pdf");
				chooser.setSelectedFile(new File(
						input.getName().substring(0, input.getName().toLowerCase().indexOf(".pdf")) + "_signed.pdf"));
			}
			chooser.resetChoosableFileFilters();
			chooser.setFileFilter(pdfFilter);
			// Only the matching extension filter is offered, so the dialog lists zip or pdf files
			// but not both.
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.setDialogTitle(messages.getString("msg24"));

			int returnValue = chooser.showOpenDialog(this);
			if (returnValue == JFileChooser.APPROVE_OPTION) {
				File selection = chooser.getSelectedFile();
				String outputPath = selection.getAbsolutePath();
				lastDir = selection.getParent();
				// A typed name can bypass the filter, so the extension is checked again; either
				// .pdf or .zip passes whatever the archive setting is.
				if (!outputPath.toLowerCase().endsWith(".pdf") && !outputPath.toLowerCase().endsWith(".zip")) {
					JOptionPane.showMessageDialog(this, messages.getString("msg15"), messages.getString("title2"),
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				// The comparison ignores case, so C:\a.pdf and c:\A.PDF count as the same file and
				// writing over the input is refused.
				if (outputPath.equalsIgnoreCase(input.getAbsolutePath())) {
					JOptionPane.showMessageDialog(this, messages.getString("msg16"), messages.getString("title2"),
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				// With overwrite on, an existing output file is deleted right away at selection
				// time, not at signing time; if deletion fails, the path is rejected.
				if (selection.exists()) {
					if (overwriteCheck.isSelected()) {
						if (selection.delete()) {
							outputField.setText(outputPath);
						} else {
							JOptionPane.showMessageDialog(this, messages.getString("msg17"), messages.getString("title2"),
									JOptionPane.ERROR_MESSAGE);
							outputField.setText("");
							return;
						}
					} else {
						JOptionPane.showMessageDialog(this, messages.getString("msg18"), messages.getString("title2"),
								JOptionPane.ERROR_MESSAGE);
						outputField.setText("");
						return;
					}
				} else {
					outputField.setText(outputPath);
				}
			}

			// Runs after the dialog whatever its result, so cancelling keeps any path already in
			// the field and still enables signing when one is there.
			if (outputField.getText() != null && !outputField.getText().equalsIgnoreCase("")) {
				signButton.setEnabled(true);
			}
		});
		browseButton.setMargin(new Insets(0, 0, 0, 0));
		browseButton.setFont(new Font("Arial", Font.PLAIN, 14));
		browseButton.setBounds(700, 155, 40, 25);
		settingsPanel.add(browseButton);
		
		
		roleCheck.setMargin(new Insets(0, 0, 0, 0));
		roleCheck.setFont(new Font("Arial", Font.PLAIN, 14));
		roleCheck.setBounds(15, 45, 250, 20);
		settingsPanel.add(roleCheck);
		// Nine built-in entries, matched by the row count so the list opens without scrolling;
		// applyLanguage replaces them when a language file loads.
		levelCombo.setModel(new DefaultComboBoxModel(new String[] {"\u041F\u041E\u0414\u041F\u0418\u0421\u0410\u041D \u041E\u0422", "\u0418\u0417\u0413\u041E\u0422\u0412\u0415\u041D \u041E\u0422", "\u0423\u0422\u0412\u042A\u0420\u0414\u0415\u041D \u041E\u0422", "\u041F\u0420\u041E\u0412\u0415\u0420\u0415\u041D \u041E\u0422", "\u041F\u0420\u0415\u0413\u041B\u0415\u0414\u0410\u041D \u041E\u0422", "\u0418\u0417\u041F\u0420\u0410\u0422\u0415\u041D \u041E\u0422", "\u041E\u0422\u0425\u0412\u042A\u0420\u041B\u0415\u041D \u041E\u0422", "\u041F\u041E\u041B\u0423\u0427\u0415\u041D \u041E\u0422", "\u041F\u0420\u0415\u041A\u0420\u0410\u0422\u0415\u041D \u041E\u0422"}));
		levelCombo.setMaximumRowCount(9);
		levelCombo.setFont(new Font("Arial", Font.PLAIN, 14));
		levelCombo.setBounds(270, 45, 145, 27);
		settingsPanel.add(levelCombo);
		
		levelLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		levelLabel.setBounds(15, 77, 140, 20);
		settingsPanel.add(levelLabel);
		hashLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		hashLabel.setBounds(15, 109, 120, 20);
		settingsPanel.add(hashLabel);
		// Warns, without undoing the choice, when any level other than BASELINE_B is chosen while
		// the settings report TSA signing off. It reads messages and ReaderFactory.settings, both
		// of which are set before the constructor selects a stored index.
		baselineCombo.addActionListener(event -> {
			if(!baselineCombo.getSelectedItem().toString().equalsIgnoreCase("BASELINE_B") && !ReaderFactory.settings.isTsaSigning()){
				JOptionPane.showMessageDialog(this, messages.getString("level_dependency"),
						messages.getString("title1"), JOptionPane.WARNING_MESSAGE);
			}
			
		});
		baselineCombo.setMaximumRowCount(4);
		// The order fixes the stored sign-level indices: 0 is BASELINE_B through to 3 for
		// BASELINE_LTA.
		baselineCombo.setModel(new DefaultComboBoxModel(new String[] {"BASELINE_B", "BASELINE_T", "BASELINE_LT", "BASELINE_LTA"}));
		baselineCombo.setFont(new Font("Arial", Font.PLAIN, 14));
		baselineCombo.setBounds(270, 77, 135, 27);
		settingsPanel.add(baselineCombo);
		hashCombo.setMaximumRowCount(3);
		// Index 0 is SHA256 and 1 is SHA512; the index is stored and the text is passed to the
		// signer.
		hashCombo.setModel(new DefaultComboBoxModel(new String[] {"SHA256", "SHA512"}));
		hashCombo.setFont(new Font("Arial", Font.PLAIN, 14));
		hashCombo.setBounds(270, 109, 85, 27);
		settingsPanel.add(hashCombo);
		
		
		extendCheck.setMargin(new Insets(0, 0, 0, 0));
		extendCheck.setFont(new Font("Arial", Font.PLAIN, 14));
		extendCheck.setBounds(450, 50, 250, 50);
		settingsPanel.add(extendCheck);

		// sign button
		signButton.setEnabled(false);
		// Runs on the event thread, so the wait cursor stays until signing or extending returns.
		// The finally block then resets the cursor, closes the card connector and unregisters the
		// provider, and it does so on every early return inside the try as well.
		signButton.addActionListener(event -> {
			// store the current options in the settings, then reload them
			ReaderFactory.settings.setOverwriteOne(overwriteCheck.isSelected());
			ReaderFactory.settings.setArchiveOne(archiveCheck.isSelected());
			ReaderFactory.settings.setSignerRoleOne(roleCheck.isSelected());
			ReaderFactory.settings.setSignerRoleValueOne(levelCombo.getSelectedIndex());
			ReaderFactory.settings.setSignLevelOne(baselineCombo.getSelectedIndex());
			ReaderFactory.settings.setHashOne(hashCombo.getSelectedIndex());
			ReaderFactory.settings.setExtendOne(extendCheck.isSelected());
			ReaderFactory.settings.setWorkingDir(lastDir);
			// Reads pdf_params.ini from the DesktopSignerParams folder under user.dir, the same
			// file the constructor loads.
			ReaderFactory.settings = new SignerOptions(
					System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "pdf_params.ini");
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			CardConnector cardConnector = new CardConnector();
			// get signing Certificate from smart card reader
			Provider smartCardProvider = null;
			SigningCertificate selectedCert = null;
			KeyStore.PrivateKeyEntry keyEntry = null;
			PdfSigner pdfSigner = new PdfSigner();
			// Input and output are captured once here; the extend branch reads the same two values
			// again from the table and the field.
			File input = new File(fileTable.getValueAt(0, 0).toString());
			File output = new File(outputField.getText());
			try {
				// Extending needs no card, so certificate selection and key lookup run only when
				// extend is unchecked.
				if(!extendCheck.isSelected()){
					// check if connected reader or smart card
					logger.info("CHECK READERS");
					logger.info("CHECK CERTIFICATE");
					// A null result stops signing with error 15.
					selectedCert = CardSelector.selectCertificate();
					if (selectedCert == null){
						JOptionPane.showMessageDialog(this, "[15]" + ErrorMessages.errorMessages[15],
								messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
						return;
					} 
					boolean incorrectPass = true;
					int retry = 0;
					// Makes up to five attempts to open the key, each with a new provider for the
					// current certificate's library and slot. A successful lookup ends the loop,
					// while a wrong PIN or a certificate change goes round again.
					while (incorrectPass && retry < 5) {
						// create the PKCS#11 provider for the card's slot
						logger.info("Smart Card Serial number: " + selectedCert.getTokenSerial() + ", " + "Certificate Serial number: "
								+ selectedCert.getSerial() + ", " + "Issuer: " + selectedCert.getIssuer() + ", "
								+ "Valid to: " + selectedCert.getExpiry());
						String providerConfig = "name=SmartCard\n" + "library=" + selectedCert.getLibraryPath() + "\n"
								+ "slot=" + selectedCert.getSlotId();
						// The leading "--" tells SunPKCS11.configure that the argument is inline
						// configuration rather than a file path; the library and slot lines select
						// the token that holds the certificate.
						smartCardProvider = Security.getProvider("SunPKCS11").configure("--" + providerConfig);
						// get private key
						try {
							keyEntry = cardConnector.findPrivateKeyEntry(smartCardProvider, selectedCert);
							// Registered only after the key is found; the finally block removes it
							// again by name.
							Security.addProvider(smartCardProvider);
							incorrectPass = false;
						} catch (KeyStoreException e) {
							logger.error(e.getMessage(), e);
							// The cause is found by searching the full printed stack trace, which
							// includes nested causes, so a PKCS#11 return code buried in a cause
							// still matches.
							StringBuilder traceString = new StringBuilder();
							ByteArrayOutputStream baos;
							PrintStream ps;
							baos = new ByteArrayOutputStream();
							ps = new PrintStream(baos);
							e.printStackTrace(ps);
							traceString.append(baos.toString());
							ps.flush();
							ps.close();
							baos.close();
							// CHANGE_CERTIFICATE picks another certificate and retries;
							// CKR_PIN_INCORRECT shows error 18 and retries; CKR_PIN_LOCKED shows
							// error 28 and stops; a cancelled PIN prompt stops silently; anything
							// else is rethrown to the outer catch, which reports a failure for the
							// input file.
							if (traceString.indexOf("CHANGE_CERTIFICATE") >= 0) {
								selectedCert = CardSelector.selectCertificate();
							} else if (traceString.indexOf("CKR_PIN_INCORRECT") >= 0) {
								JOptionPane.showMessageDialog(null, "[18]" + ErrorMessages.errorMessages[18],
										messages.getString("title2"),
										JOptionPane.ERROR_MESSAGE);
							} else if (traceString.indexOf("CKR_PIN_LOCKED") >= 0) {
								JOptionPane.showMessageDialog(null,"[28]" + ErrorMessages.errorMessages[28], messages.getString("title2"),
										JOptionPane.ERROR_MESSAGE);
								return;
							} else if (traceString.indexOf("CKR_FUNCTION_CANCELED") >= 0 || traceString.indexOf("Unable to perform password callback") >= 0) {
								return;
							} else {
								throw e;
							}
						} catch (NoSuchAlgorithmException | UnrecoverableEntryException e) {
							logger.error(e.getMessage(), e);
						}
						retry++;
					}
					// Checked again because the file may have appeared since browse validated the
					// path.
					if (!overwriteCheck.isSelected() && output.exists()) {
						JOptionPane.showMessageDialog(this, messages.getString("msg18"), messages.getString("title2"),
								JOptionPane.ERROR_MESSAGE);
						return;
					} 
					// Stays null unless the role box is ticked; the role passed is the combo's
					// displayed text, so it follows the current language.
					String signerRole = null;
					if(roleCheck.isSelected()){
						signerRole = levelCombo.getSelectedItem().toString();
					}
					// PdfSigner vets the certificate before the key is used; a rejected
					// certificate shows msg17_1 and nothing is written.
					if (pdfSigner.checkSigningCertificate(selectedCert.getCertificate())) {
						pdfSigner.signPdf(input,output,archiveCheck.isSelected(),signerRole,baselineCombo.getSelectedItem().toString(),hashCombo.getSelectedItem().toString(),(int)selectedCert.getSlotId(),selectedCert.getLibraryPath(),keyEntry);
					} else {
						JOptionPane.showMessageDialog(this, messages.getString("msg17_1"), messages.getString("title2"),
								JOptionPane.ERROR_MESSAGE);
						return;
					}
				} else {
					// prepareVerifier is called before extendPdf, which receives the input,
					// output, archive flag and chosen baseline level but no key entry.
					pdfSigner.prepareVerifier();
					pdfSigner.extendPdf(new File(fileTable.getValueAt(0, 0).toString()), new File(outputField.getText()), 
							archiveCheck.isSelected(), baselineCombo.getSelectedItem().toString());
				}

				// Success is judged only by a non-empty output file, so a call that returns
				// without writing is reported as a failure for the input.
				if (output.exists() && output.length()>0) {
					JOptionPane.showMessageDialog(this, messages.getString("msg23") + output, messages.getString("title4"),
							JOptionPane.INFORMATION_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(this, messages.getString("msg22") + input.getAbsolutePath(), messages.getString("title2"),
							JOptionPane.ERROR_MESSAGE);
				}
			} catch (IOException | CertificateException | TokenException
					| KeyStoreException e) {
				// Failures from lookup, signing or extending land here, including a
				// KeyStoreException rethrown from the retry loop.
				logger.error(e.getMessage(), e);
				JOptionPane.showMessageDialog(this, messages.getString("msg22") + input.getAbsolutePath(), messages.getString("title2"),
						JOptionPane.ERROR_MESSAGE);
			} finally {
				this.setCursor(Cursor.getDefaultCursor());
				cardConnector.closeAll();
				if (smartCardProvider != null) {
					Security.removeProvider(smartCardProvider.getName());
				}
			}

		});
		signButton.setMargin(new Insets(0, 0, 0, 0));
		signButton.setFont(new Font("Arial", Font.PLAIN, 14));
		signButton.setBounds(650, 305, 90, 25);
		// Placed on the outer panel, below both titled panels.
		add(signButton);

		// initialize parameters
		ReaderFactory.settings = new SignerOptions(System.getProperty("user.dir") + File.separator
				+ "DesktopSignerParams" + File.separator + "pdf_params.ini");
		// Must come before the setSelectedIndex calls: it rebuilds levelCombo's items, and
		// selecting a baseline index can fire the listener above, which reads messages.
		applyLanguage();
		archiveCheck.setSelected(ReaderFactory.settings.isArchiveOne());
		overwriteCheck.setSelected(ReaderFactory.settings.isOverwriteOne());
		roleCheck.setSelected(ReaderFactory.settings.isSignerRoleOne());
		extendCheck.setSelected(ReaderFactory.settings.isExtendOne());
		// Each stored index must lie between -1 and the combo's item count minus one (8, 3 and 1
		// here); setSelectedIndex throws IllegalArgumentException for any other value.
		levelCombo.setSelectedIndex(ReaderFactory.settings.getSignerRoleValueOne());
		baselineCombo.setSelectedIndex(ReaderFactory.settings.getSignLevelOne());
		hashCombo.setSelectedIndex(ReaderFactory.settings.getHashOne());
		// Falls back to the DesktopSignerParams folder under user.dir when no working directory
		// has been saved.
		this.lastDir = (ReaderFactory.settings.getWorkingDir() != null ? ReaderFactory.settings.getWorkingDir()
				:System.getProperty("user.dir") + File.separator + "DesktopSignerParams");
		// Files dropped on the file panel are handled by FileDropListener, which is given this
		// panel.
		this.filePanel.setDropTarget(new DropTarget(this.filePanel, new FileDropListener(this)));
	}

	/**
	 * Validates a PDF and makes it the single input; a null file opens a chooser limited to .pdf,
	 * while a given file skips the chooser. Checks run in order: existence, size, extension,
	 * PdfInspector validity, then encryption. The first check that fails shows its message and
	 * leaves the table unchanged.
	 */
	final void addFile(File file) {
		if(file == null){
			JFileChooser fileChooser = new JFileChooser(lastDir);
			fileChooser.setDialogTitle(messages.getString("msg1"));
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setFileFilter(new FileNameExtensionFilter("pdf files", "pdf"));
			fileChooser.setAcceptAllFileFilterUsed(false);
	
			int returnValue = fileChooser.showOpenDialog(this);
			if (returnValue != JFileChooser.APPROVE_OPTION) {
				return;
			}
			file = fileChooser.getSelectedFile();		
		}
		String name = file.getAbsolutePath();
		if (!file.exists()) {
			logger.error("THIS FILE DOES NOT EXIST : " + name);
			JOptionPane.showMessageDialog(this, messages.getString("msg1") + name, messages.getString("title1"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The limit is 100 * 1048576 = 104,857,600 bytes (100 MiB); a file of exactly that size
		// passes.
		if (file.length() > (100 * 1048576)) {
			JOptionPane.showMessageDialog(this, messages.getString("msg3"), messages.getString("title2"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (!file.getName().toLowerCase().endsWith(".pdf")) {
			JOptionPane.showMessageDialog(this, messages.getString("msg4"), messages.getString("title2"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Codes -1, -2 and -3 each reject the file with their own message; 1 is logged, and any
		// other code is accepted without a message.
		switch (PdfInspector.checkPdfValidity(name)) {
		case -1:
			JOptionPane.showMessageDialog(this, messages.getString("msg5"), messages.getString("title2"),
					JOptionPane.ERROR_MESSAGE);
			return;
		case -2:
			JOptionPane.showMessageDialog(this, messages.getString("msg6"), messages.getString("title2"),
					JOptionPane.ERROR_MESSAGE);
			return;
		case -3:
			JOptionPane.showMessageDialog(this, messages.getString("msg7"), messages.getString("title2"),
					JOptionPane.ERROR_MESSAGE);
			return;
		case 1:
			logger.info("CORRECT PDF FILE");
			break;
		default:
			break;
		}
		if(PdfInspector.isPdfEncrypted(name)){
			JOptionPane.showMessageDialog(this, messages.getString("msg8"), messages.getString("title2"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// On success the previous output path is cleared and signing is disabled, since that path
		// was chosen for the old input; browse has to be used again.
		lastDir = file.getParent();
		fileTable.setValueAt(name, 0, 0);
		fileTable.setValueAt(file.length(), 0, 1);
		this.removeButton.setEnabled(true);
		this.browseButton.setEnabled(true);
		this.signButton.setEnabled(false);
		outputField.setText("");
		outputField.setEnabled(false);
	}

	/**
	 * Loads PDF_<language>.properties for component texts and PDFMessages_<language>.properties
	 * for dialog texts from the languages folder under user.dir, with the language taken from
	 * LocaleProvider. If the first load fails, neither bundle is replaced and components keep
	 * their texts. If only the second fails, the labels change but messages stays as it was.
	 */
	private void applyLanguage() {
		LocaleProvider localeProvider = new LocaleProvider();
		ResourceBundle lang = null;
		Reader reader = null;
		try {
			reader = ReaderFactory.openReader(System.getProperty("user.dir") + "/languages/PDF_"
					+ localeProvider.getLocale().getLanguage() + ".properties");
			lang = new PropertyResourceBundle(reader);
			reader.close();
			reader = ReaderFactory.openReader(System.getProperty("user.dir") + "/languages/PDFMessages_"
					+ localeProvider.getLocale().getLanguage() + ".properties");
			this.messages = new PropertyResourceBundle(reader);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				logger.error(e.getMessage());
			}
		}
		if (lang != null) {
			this.addButton.setText(lang.getString("addFileBtn"));
			this.removeButton.setText(lang.getString("remFileBtn"));
			this.signButton.setText(lang.getString("signBtn"));
			this.overwriteCheck.setText(lang.getString("sign1_cbOverwrite"));
			this.archiveCheck.setText(lang.getString("sign1_cbArchive"));
			this.roleCheck.setText(lang.getString("sign1_cbRole"));
			// Wrapped in html so the long label can wrap inside the checkbox's 250 by 50 bounds.
			this.extendCheck.setText("<html><p>"+lang.getString("sign1_cbExtend")+"</p></html>");
			this.outputLabel.setText(lang.getString("label2"));
			this.levelLabel.setText(lang.getString("sign_level"));
			this.hashLabel.setText(lang.getString("hash_alg"));
			this.fileTable.getColumnModel().getColumn(0).setHeaderValue(lang.getObject("table2col1"));
			this.fileTable.getColumnModel().getColumn(1).setHeaderValue(lang.getObject("table2col2"));
			((TitledBorder) this.filePanel.getBorder()).setTitle(lang.getString("panel15"));
			((TitledBorder) this.settingsPanel.getBorder()).setTitle(lang.getString("panel17"));
			
			// Clearing the items drops the selection and the first added item becomes selected, so
			// on a reload the role falls back to the first entry; in the constructor the stored
			// index is applied afterwards.
			levelCombo.removeAllItems();
			levelCombo.addItem(lang.getString("r_value1"));
			levelCombo.addItem(lang.getString("r_value2"));
			levelCombo.addItem(lang.getString("r_value3"));
			levelCombo.addItem(lang.getString("r_value4"));
			levelCombo.addItem(lang.getString("r_value5"));
			levelCombo.addItem(lang.getString("r_value6"));
			levelCombo.addItem(lang.getString("r_value7"));
			levelCombo.addItem(lang.getString("r_value8"));
			levelCombo.addItem(lang.getString("r_value9"));
		}
	}

	/**
	 * Re-reads both bundles, so a language change updates texts and the role list without
	 * rebuilding the panel.
	 */
	@Override
	public final void reloadLanguage() {
		applyLanguage();
	}
}
