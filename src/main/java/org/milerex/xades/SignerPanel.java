/*
 * A Swing panel for signing one chosen file with a XAdES signature from a smart-card key, or for
 * extending the level of a signature the file already has. Adding or dropping a file fills row 0
 * of the table and enables the browse button. A valid output path from browse enables the sign
 * button, and that button's listener does the work. The listener copies the panel's settings into
 * the shared static XadesFiles.options, opens the card key through a SunPKCS11 provider configured
 * at run time, and calls XadesSignatureService. The lastDirectory and messages fields are shared
 * by all listeners, and messages must be loaded by applyLanguage before any listener reads it.
 */
package org.milerex.xades;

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
import java.security.UnrecoverableKeyException;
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
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;
import org.milerex.locale.LocaleProvider;
import org.milerex.locale.Localizable;
import org.milerex.signer.CardConnector;
import org.milerex.signer.CardSelector;
import org.milerex.signer.ErrorMessages;
import org.milerex.signer.SigningCertificate;


public class SignerPanel extends JPanel implements Localizable {

	private static final long					serialVersionUID			= 1L;
	static final Logger							logger						= Logger.getLogger(SignerPanel.class
																					.getName());
	private final JPanel						filePanel					= new JPanel();
	private final JScrollPane					tableScrollPane				= new JScrollPane();
	/**
	 * Has one row only. Column 0 holds the input path and column 1 holds the value of File.length.
	 * Every listener reads the input path from cell (0, 0).
	 */
	private final JTable						fileTable					= new JTable();
	private final JButton						addButton					= new JButton("Добави");
	private final JButton						removeButton				= new JButton("Премахни");
	private final JPanel						settingsPanel				= new JPanel();
	private final JCheckBox						overwriteCheckBox			= new JCheckBox(
																					"Презапиши резултата ако съществува");
	private final JCheckBox						archiveCheckBox				= new JCheckBox("Архивирай");
	private final JSeparator					separator					= new JSeparator();
	private final JLabel						outputLabel					= new JLabel("Запиши резултата в:");
	private final JTextField					outputField					= new JTextField();
	private final JButton						browseButton				= new JButton("...");
	private final JButton						signButton					= new JButton("Подпиши");
	private final JCheckBox						counterSignCheckBox			= new JCheckBox(
																					"Контра подпис");
	private final JCheckBox						roleCheckBox				= new JCheckBox(
																					"Избор на роля на подписващия");
	private final JComboBox						roleComboBox				= new JComboBox();
	private final JLabel						levelLabel					= new JLabel("Signature level");
	private final JLabel						hashLabel					= new JLabel("Hash algorithm");
	private final JComboBox						baselineComboBox			= new JComboBox();
	private final JComboBox						hashComboBox				= new JComboBox();
	private final JLabel						typeLabel					= new JLabel("New label");
	private final JComboBox						typeComboBox				= new JComboBox();
	private final JCheckBox						extendCheckBox				= new JCheckBox(
																					"Разшири нивото на подписа");
	/**
	 * Start folder for the input and output file choosers. Each accepted input or output file
	 * replaces it with that file's parent, and the sign listener saves it as the working dir.
	 */
	private String								lastDirectory;
	/**
	 * Message bundle for all dialogs, loaded by applyLanguage. It stays null if the messages file
	 * could not be read when the panel was built.
	 */
	private ResourceBundle						messages;

	public SignerPanel() {
		setPreferredSize(new Dimension(780, 400));

		SignerPanel panel = this;

		setLayout(null);

		this.filePanel.setFont(new Font("Arial", Font.PLAIN, 14));
		this.filePanel.setBorder(new TitledBorder(null, "Файл за подписване",
				TitledBorder.LEADING, TitledBorder.TOP, null, null));

		this.filePanel.setBounds(5, 5, 760, 90);
		add(this.filePanel);
		this.filePanel.setLayout(null);
		this.tableScrollPane.setBounds(20, 25, 600, 45);
		this.filePanel.add(this.tableScrollPane);

		this.fileTable.setFont(new Font("Arial", Font.PLAIN, 14));
		this.fileTable.setModel(new TwoColumnTableModel(this,
				new Object[][] { { null, null } }, new String[] { "Файл",
						"Големина (KB)" }));
		this.fileTable.getColumnModel().getColumn(0).setPreferredWidth(500);
		this.fileTable.getColumnModel().getColumn(1).setPreferredWidth(100);
		this.tableScrollPane.setViewportView(this.fileTable);
		this.addButton.addActionListener(event -> addFile(null));
		this.addButton.setMargin(new Insets(0, 0, 0, 0));
		this.addButton.setFont(new Font("Arial", Font.PLAIN, 14));
		this.addButton.setBounds(635, 20, 100, 25);
		this.filePanel.add(this.addButton);
		// Disables browse and sign and clears the output. A new input must be added before the
		// panel can sign again.
		this.removeButton.addActionListener(event -> {
			try {
				removeButton.setEnabled(false);
				browseButton.setEnabled(false);
				signButton.setEnabled(false);
				panel.outputField.setText("");

				panel.outputField.setEnabled(false);

				// reset the table to a single empty row
				DefaultTableModel defaultTableModel = (DefaultTableModel) fileTable.getModel();
				int columnCount = defaultTableModel.getColumnCount();
				defaultTableModel.getDataVector().clear();
				defaultTableModel.addRow(new Vector(columnCount));
			} catch (ArrayIndexOutOfBoundsException e) {
				logger.error("NOT SELECTED ITEM TO REMOVE");
				logger.error(e.getMessage(), e);

				JOptionPane.showMessageDialog(panel,
						this.messages.getString("msg6"),
						this.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
			}
		});
		this.removeButton.setMargin(new Insets(0, 0, 0, 0));
		this.removeButton.setFont(new Font("Arial", Font.PLAIN, 14));
		this.removeButton.setBounds(635, 50, 100, 25);
		this.filePanel.add(this.removeButton);
		this.settingsPanel.setFont(new Font("Arial", Font.PLAIN, 14));
		this.settingsPanel.setBorder(new TitledBorder(null, "Настройки",
				TitledBorder.LEADING, TitledBorder.TOP, null, null));

		this.settingsPanel.setBounds(5, 105, 760, 230);
		add(this.settingsPanel);
		this.settingsPanel.setLayout(null);
		// The output path was checked against this option when it was chosen (an existing file is
		// deleted or refused). Changing the option clears that path and disables sign, so the user
		// must browse again.
		this.overwriteCheckBox.addActionListener(event -> {
			signButton.setEnabled(false);
			panel.outputField.setText("");
		});
		this.overwriteCheckBox.setMargin(new Insets(0, 0, 0, 0));
		this.overwriteCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
		this.overwriteCheckBox.setBounds(15, 20, 300, 20);
		this.settingsPanel.add(this.overwriteCheckBox);
		// The archive option fixes whether the output must be .zip or .xml, so a change clears the
		// chosen output and disables sign.
		this.archiveCheckBox.addActionListener(event -> {
			signButton.setEnabled(false);
			panel.outputField.setText("");
		});
		this.archiveCheckBox.setMargin(new Insets(0, 0, 0, 0));
		this.archiveCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
		this.archiveCheckBox.setBounds(450, 20, 100, 20);
		this.settingsPanel.add(this.archiveCheckBox);
		this.separator.setBounds(25, 178, 700, 2);
		this.settingsPanel.add(this.separator);
		this.outputLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		this.outputLabel.setBounds(20, 190, 170, 20);
		this.settingsPanel.add(this.outputLabel);
		// Not editable: only the browse listener writes the output path, after it has checked that
		// path.
		this.outputField.setEditable(false);
		this.outputField.setMargin(new Insets(0, 0, 0, 0));
		this.outputField.setFont(new Font("Arial", Font.PLAIN, 14));
		this.outputField.setBounds(200, 188, 490, 27);
		this.outputField.setColumns(10);
		this.settingsPanel.add(this.outputField);
		this.browseButton.setEnabled(false);
		// Picks and checks the output path. Sign is enabled only when every check passes, and any
		// failure either clears the field or leaves it as it was.
		this.browseButton.addActionListener(event -> {
			JFileChooser fileChooser = new JFileChooser(panel.lastDirectory);

			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setDialogTitle(messages.getString("msg7"));

			File file = new File(fileTable.getValueAt(0, 0).toString());

			// suggested output name: input name without its extension
			String baseName = file.getName();
			int dotIndex = baseName.lastIndexOf('.');
			if (dotIndex >= 0) {
				baseName = baseName.substring(0, dotIndex);
			}

			FileFilter fileFilter;
			if (archiveCheckBox.isSelected()) {
				fileFilter = new FileNameExtensionFilter(messages.getString("msg8"),
						new String[] { "zip" });

				fileChooser
						.setSelectedFile(new File(baseName
								+ "_signed.zip"));
			} else {
				fileFilter = new FileNameExtensionFilter(messages.getString("msg9"),
						new String[] { "xml" });

				fileChooser
						.setSelectedFile(new File(baseName
								+ "_signed.xml"));
			}

			fileChooser.resetChoosableFileFilters();
			fileChooser.setFileFilter(fileFilter);
			fileChooser.setAcceptAllFileFilterUsed(false);

			int returnVal = fileChooser.showOpenDialog(panel);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file1 = fileChooser.getSelectedFile();
				String absolutePath = file1.getAbsolutePath();

				// The typed name is free text, so the extension is checked again here. Anything
				// that is neither .xml nor .zip is refused.
				if ((!absolutePath.toLowerCase().endsWith(".xml"))
						&& (!absolutePath.toLowerCase().endsWith(".zip"))) {
					JOptionPane.showMessageDialog(panel,
							messages.getString("msg12"),
							messages.getString("title2"), JOptionPane.ERROR_MESSAGE);

					outputField.setText("");
				} else {
					// the zip filter is active when archiving is selected
					if (fileFilter.accept(new File("123.zip"))) {
						if (!absolutePath.toLowerCase().endsWith(".zip")) {
							JOptionPane.showMessageDialog(panel,
									messages.getString("msg10"),
									messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
							return;
						}
					} else if (!absolutePath.toLowerCase().endsWith(".xml")) {
						JOptionPane.showMessageDialog(panel,
								messages.getString("msg11"),
								messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
						return;
					}

					// Compared case-insensitively, so the output can never be the input file
					// itself, even when only the letter case differs.
					if (file.getAbsolutePath().equalsIgnoreCase(absolutePath)) {
						JOptionPane.showMessageDialog(panel,
								messages.getString("onePanel_msg1"),
								messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
						return;
					}

					outputField.setText(absolutePath);

					lastDirectory = file1.getParent();

					// An existing output is dealt with now, not at signing time. Without overwrite
					// it is refused. With overwrite it is deleted at once, and a failed delete
					// clears the field.
					if (file1.exists()) {
						if (!overwriteCheckBox.isSelected()) {
							JOptionPane
									.showConfirmDialog(panel, messages
											.getString("msg15"), messages.getString("title7"),
											JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);

							outputField.setText("");
							return;
						}
						if (!file1.delete()) {
							JOptionPane.showConfirmDialog(panel, messages.getString("msg14"),
									messages.getString("title7"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);

							outputField.setText("");
							return;
						}

						outputField.setText(absolutePath);
					} else {
						outputField.setText(file1.getAbsolutePath());
					}

					// Sign is enabled only with a non-empty output path in the field.
					if ((outputField.getText() == null)
							|| (outputField.getText().equalsIgnoreCase(""))) {
						return;
					}

					signButton.setEnabled(true);
				}
			}
		});
		this.browseButton.setMargin(new Insets(0, 0, 0, 0));
		this.browseButton.setFont(new Font("Arial", Font.PLAIN, 14));
		this.browseButton.setBounds(700, 188, 40, 25);
		this.settingsPanel.add(this.browseButton);
		this.counterSignCheckBox.setMargin(new Insets(0, 0, 0, 0));
		this.counterSignCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
		this.counterSignCheckBox.setBounds(450, 40, 150, 40);
		this.settingsPanel.add(this.counterSignCheckBox);
		this.roleCheckBox.setMargin(new Insets(0, 0, 0, 0));
		this.roleCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
		this.roleCheckBox.setBounds(15, 45, 250, 20);
		this.settingsPanel.add(this.roleCheckBox);
		// Default role texts. When a language bundle loads, applyLanguage replaces them with nine
		// translated texts, and the saved index selects by position. The selected text itself is
		// what is passed as the role.
		this.roleComboBox.setModel(new DefaultComboBoxModel(new String[] {
				"ПОДПИСАН ОТ", "ИЗГОТВЕН ОТ", "УТВЪРДЕН ОТ", "ПРОВЕРЕН ОТ",
				"ПРЕГЛЕДАН ОТ", "ИЗПРАТЕН ОТ", "ОТХВЪРЛЕН ОТ", "ПОЛУЧЕН ОТ",
				"ПРЕКРАТЕН ОТ" }));
		this.roleComboBox.setMaximumRowCount(9);
		this.roleComboBox.setFont(new Font("Arial", Font.PLAIN, 14));
		this.roleComboBox.setBounds(275, 45, 140, 27);
		this.settingsPanel.add(this.roleComboBox);
		this.levelLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		this.levelLabel.setBounds(15, 110, 140, 20);
		this.settingsPanel.add(this.levelLabel);
		this.hashLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		this.hashLabel.setBounds(15, 143, 120, 20);
		this.settingsPanel.add(this.hashLabel);
		// Warns only when a level other than BASELINE_B is chosen while the options have TSA
		// signing off. The choice is still kept.
		this.baselineComboBox.addActionListener(event -> {
			if ((!baselineComboBox.getSelectedItem().toString()
					.equalsIgnoreCase("BASELINE_B"))
					&& (!XadesFiles.options.isTsaSigning())) {
				JOptionPane.showMessageDialog(panel, messages
						.getString("level_dependency"), messages
						.getString("title1"), JOptionPane.WARNING_MESSAGE);
			}
		});
		this.baselineComboBox.setModel(new DefaultComboBoxModel(new String[] {
				"BASELINE_B", "BASELINE_T", "BASELINE_LT", "BASELINE_LTA" }));
		this.baselineComboBox.setMaximumRowCount(4);
		this.baselineComboBox.setFont(new Font("Arial", Font.PLAIN, 14));
		this.baselineComboBox.setBounds(275, 110, 135, 27);
		this.settingsPanel.add(this.baselineComboBox);
		this.hashComboBox.setModel(new DefaultComboBoxModel(new String[] {
				"SHA256", "SHA512" }));
		this.hashComboBox.setMaximumRowCount(3);
		this.hashComboBox.setFont(new Font("Arial", Font.PLAIN, 14));
		this.hashComboBox.setBounds(275, 143, 85, 27);
		this.settingsPanel.add(this.hashComboBox);
		this.typeLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		this.typeLabel.setBounds(15, 77, 140, 20);
		this.settingsPanel.add(this.typeLabel);
		this.typeComboBox.setModel(new DefaultComboBoxModel(new String[] {
				"ENVELOPED", "ENVELOPING", "DETACHED" }));
		this.typeComboBox.setMaximumRowCount(3);
		this.typeComboBox.setFont(new Font("Arial", Font.PLAIN, 14));
		this.typeComboBox.setBounds(275, 77, 120, 27);
		this.settingsPanel.add(this.typeComboBox);
		this.extendCheckBox.setMargin(new Insets(0, 0, 0, 0));

		this.extendCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
		this.extendCheckBox.setBounds(450, 65, 250, 65);
		this.settingsPanel.add(this.extendCheckBox);

		this.signButton.setEnabled(false);
		// Signs with the card, or extends an existing signature when the extend box is ticked.
		// Every path, the early returns included, passes through the finally block, which restores
		// the cursor, closes card connections and removes the provider.
		this.signButton.addActionListener(event -> {
			CardConnector signService = new CardConnector();
			Provider p = null;
			KeyStore.PrivateKeyEntry pkEntry = null;

			// Saves the panel state into the shared options before the options object is replaced
			// with the one read from the params file.
			XadesFiles.options.setOverwriteOne(overwriteCheckBox.isSelected());
			XadesFiles.options.setArchiveOne(archiveCheckBox.isSelected());
			XadesFiles.options.setRoleOne(roleCheckBox.isSelected());
			XadesFiles.options.setRoleValueOne(roleComboBox.getSelectedIndex());
			XadesFiles.options.setSignLevelOne(baselineComboBox.getSelectedIndex());
			XadesFiles.options.setHashOne(hashComboBox.getSelectedIndex());
			XadesFiles.options.setSignTypeOne(typeComboBox.getSelectedIndex());
			XadesFiles.options.setExtendOne(extendCheckBox.isSelected());
			XadesFiles.options.setWorkingDir(lastDirectory);

			XadesFiles.options = new XadesOptions(System
					.getProperty("user.dir") + File.separator
					+ "DesktopSignerParams" + File.separator + "xades_params.ini");

			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			XadesSignatureService xades = new XadesSignatureService();
			String str = fileTable.getValueAt(0, 0).toString();

			try {
				if (!extendCheckBox.isSelected()) {
					logger.info("CHECK READERS");

					logger.info("CHECK CERTIFICATE");

					// Returns null when no certificate is available or chosen. Error [15] is then
					// shown, and nothing is signed.
					SigningCertificate signingCertificate = CardSelector
							.selectCertificate();
					if (signingCertificate == null) {
						JOptionPane.showMessageDialog(panel, "[15]"
								+ ErrorMessages.errorMessages[15], messages
								.getString("title2"), JOptionPane.ERROR_MESSAGE);
						return;
					}
					// up to five attempts to open the card's private key
					for (int i = 0; i < 5; i++) {
						logger.info("Smart Card Serial number: "
								+ signingCertificate.getTokenSerial()
								+ ", Certificate Serial number: "
								+ signingCertificate.getSerial() + ", Issuer: "
								+ signingCertificate.getIssuer()
								+ ", Valid to: "
								+ signingCertificate.getExpiry()
								);

						// PKCS#11 provider configuration for the card's library and slot
						String library = signingCertificate.getLibraryPath();
						String name = "name=SmartCard\n";
						String nameAndLibrary = "library=" + library + "\n";
						String slot = "slot=" + signingCertificate.getSlotId();
						String base = name + nameAndLibrary + slot;
						p = Security.getProvider("SunPKCS11").configure("--" + base);
						try {
							pkEntry = CardConnector.findPrivateKeyEntry(p,
									signingCertificate);

							// The provider is registered only once its key entry opened. The
							// finally block removes it by name.
							Security.addProvider(p);

							break;
						} catch (KeyStoreException e) {
							logger.error(e.getMessage(), e);

							// The PKCS#11 cause is searched for as text in the printed stack
							// trace, because the markers may sit in nested causes rather than in
							// the top message.
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							PrintStream ps = new PrintStream(baos);
							e.printStackTrace(ps);
							String txt = baos.toString();
							ps.flush();
							ps.close();
							baos.close();
							if (txt.indexOf("CHANGE_CERTIFICATE") >= 0) {
								signingCertificate = CardSelector
										.selectCertificate();
							} else if (txt.indexOf("CKR_PIN_INCORRECT") >= 0) {
								JOptionPane.showMessageDialog(null, "[18]"
										+ ErrorMessages.errorMessages[18],
										messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
							} else if (txt.indexOf("CKR_PIN_LOCKED") >= 0) {
								JOptionPane.showMessageDialog(null, "[28]"
									+ ErrorMessages.errorMessages[28], messages
									.getString("title2"), JOptionPane.ERROR_MESSAGE);
								return;
							} else if ((txt.indexOf("CKR_FUNCTION_CANCELED") >= 0)
									|| (txt
											.indexOf("Unable to perform password callback") >= 0)) {
								return;
							} else {
								// An unrecognised key store error leaves the loop. The outer catch
								// then logs it and shows the failure message.
								throw e;
							}
						}
						catch (UnrecoverableKeyException | NoSuchAlgorithmException e)
						{
							logger.error(e.getMessage(), e);
						}
					}

					// A null role means none is given to sign. The translated combo text is used
					// only when the box is ticked.
					String role = null;
					if (roleCheckBox.isSelected()) {
						role = roleComboBox.getSelectedItem().toString();
					}
					// Signing goes ahead only if the service accepts the card certificate.
					// Otherwise an information dialog is shown and nothing is written.
					boolean checkResult = xades
							.checkSigningCertificate(signingCertificate
									.getCertificate());

					if (checkResult) {
						// Passes the input, the output and the combo texts as strings (type,
						// level, hash). It also passes the card slot and library so the service
						// can reach the same token as pkEntry.
						xades.sign(new File(str),
								new File(outputField.getText()),
								typeComboBox.getSelectedItem().toString(),
								archiveCheckBox.isSelected(),
								role,
								baselineComboBox.getSelectedItem().toString(),
								hashComboBox.getSelectedItem().toString(),
								(int) signingCertificate.getSlotId(),
								signingCertificate.getLibraryPath(), pkEntry);
					} else {

						JOptionPane.showMessageDialog(panel,
								"Invalid certificate", messages
										.getString("title4"),
								JOptionPane.INFORMATION_MESSAGE);
						// an output of an earlier signing is not this signing's result
						return;
					}
				} else {
					// The extend path needs no card: the verifier is prepared first, then the
					// existing signature in the input is raised to the chosen level and written to
					// the output.
					xades.prepareVerifier();

					xades.extend(new File(fileTable.getValueAt(0, 0).toString()),
							new File(outputField.getText()), archiveCheckBox
									.isSelected(), baselineComboBox
									.getSelectedItem().toString());
				}

				// Success is judged only by whether the output file exists after the call, since
				// neither call's result is checked here.
				File fileTemp = new File(outputField.getText());
				if ((!fileTemp.exists()) || (fileTemp.length() < 0L)) {
					JOptionPane.showMessageDialog(panel, messages
							.getString("msg16")
							+ str, messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(panel, messages
							.getString("msg17")
							+ fileTemp, messages.getString("title4"), JOptionPane.INFORMATION_MESSAGE);
				}
			} catch (IOException | TokenException | CertificateException e) {
				logger.error(e.getMessage(), e);
				JOptionPane.showMessageDialog(panel, messages.getString("msg16")
						+ str, messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				JOptionPane.showMessageDialog(panel, messages.getString("msg16")
						+ str, messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
			} finally {
				setCursor(Cursor.getDefaultCursor());

				CardConnector.closeAll();
				if (p != null)
					Security.removeProvider(p.getName());
			}
		});
		this.signButton.setMargin(new Insets(0, 0, 0, 0));
		this.signButton.setFont(new Font("Arial", Font.PLAIN, 14));
		this.signButton.setBounds(650, 340, 90, 25);

		add(this.signButton);

		// Loads the saved settings from DesktopSignerParams/xades_params.ini under the working
		// directory. The controls are restored from it below.
		XadesFiles.options = new XadesOptions(System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "xades_params.ini");

		// Runs before the saved selections are applied, so messages and the translated role list
		// exist before any listener or selection index uses them.
		applyLanguage();

		this.archiveCheckBox.setSelected(XadesFiles.options.getArchiveOne());
		this.overwriteCheckBox.setSelected(XadesFiles.options.getOverwriteOne());
		this.roleCheckBox.setSelected(XadesFiles.options.getRoleOne());
		this.extendCheckBox.setSelected(XadesFiles.options.getExtendOne());
		// The role index is set after applyLanguage has rebuilt the list, so the saved position
		// refers to the translated items.
		this.roleComboBox.setSelectedIndex(XadesFiles.options.getRoleValueOne());
		this.baselineComboBox.setSelectedIndex(XadesFiles.options.getSignLevelOne());
		this.hashComboBox.setSelectedIndex(XadesFiles.options.getHashOne());
		this.typeComboBox.setSelectedIndex(XadesFiles.options.getSignTypeOne());

		this.counterSignCheckBox.setEnabled(false);

		// With no saved working dir, choosers start in the DesktopSignerParams folder under the
		// working directory.
		this.lastDirectory = (XadesFiles.options.getWorkingDir() != null ? XadesFiles.options
				.getWorkingDir()
				: System.getProperty("user.dir")
						+ File.separator
						+ "DesktopSignerParams");

		// Drops of files on the file panel are handed to FileDropListener along with this panel.
		this.filePanel.setDropTarget(new DropTarget(this.filePanel,
				new FileDropListener(this)));
	}

	/**
	 * Uses the dropped file, or asks for one with a chooser when droppedFile is null. A cancelled
	 * chooser returns with nothing changed. On success the file fills row 0 and any output chosen
	 * earlier is discarded, so browse must be used again before signing.
	 */
	final void addFile(File droppedFile) {
		File file;
		if (droppedFile != null) {
			file = droppedFile;
		} else {
			JFileChooser fileChooser = new JFileChooser(this.lastDirectory);

			fileChooser.setDialogTitle(this.messages.getString("msg1"));
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

			// ENVELOPED signs inside the XML document itself, so its chooser offers only .xml
			// files. The other types accept any file.
			if (this.typeComboBox.getSelectedItem().toString()
					.equalsIgnoreCase("ENVELOPED")) {
				FileFilter fileFilter = new FileNameExtensionFilter(this.messages.getString("msg9"),
						new String[] { "xml" });

				fileChooser.setFileFilter(fileFilter);
			}
			fileChooser.setAcceptAllFileFilterUsed(false);

			int returnVal = fileChooser.showOpenDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION){ 
				file = fileChooser.getSelectedFile();
			} else {
				return;
			}
		}
		String str = file.getAbsolutePath();
		// Checked again because a dropped file bypasses the chooser filter. For ENVELOPED, "a.txt"
		// is refused, while "a.xml" or "A.XML" passes.
		if ((!str.toLowerCase().endsWith("xml"))
				&& (this.typeComboBox.getSelectedItem().toString()
						.equalsIgnoreCase("ENVELOPED"))) {
			JOptionPane.showMessageDialog(this, this.messages.getString("msg2"),
					this.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (!file.exists()) {
			logger.error("THIS FILE DOES NOT EXIST : " + str);
			JOptionPane.showMessageDialog(this, this.messages.getString("msg3")
					+ str, this.messages.getString("title1"), JOptionPane.ERROR_MESSAGE);

			return;
		}

		// Only a file that exists reaches this point, so the table and lastDirectory always hold a
		// real file.
		this.lastDirectory = file.getParent();
		this.fileTable.setValueAt(str, 0, 0);
		this.fileTable.setValueAt(Long.valueOf(file.length()), 0, 1);

		this.removeButton.setEnabled(true);
		this.browseButton.setEnabled(true);
		this.signButton.setEnabled(false);
		this.outputField.setText("");
		this.outputField.setEnabled(false);
	}

	/**
	 * Reads two property files named by the locale's language code, for example
	 * Xades_bg.properties and XadesMessages_bg.properties under languages in the working
	 * directory. If the first cannot be read, every label keeps its current text.
	 */
	private void applyLanguage() {
		LocaleProvider localeProvider = new LocaleProvider();
		ResourceBundle bundle = null;

		Reader reader = null;
		try {
            reader = XadesFiles.openReader(
                    System.getProperty("user.dir") + "/languages/Xades_" + localeProvider.getLocale().getLanguage() + ".properties");
            bundle = new PropertyResourceBundle(reader);
            // The first reader is closed here because the variable is reused for the second file,
            // and the finally block closes only the reader that is current.
            reader.close();

            reader = XadesFiles.openReader(System.getProperty("user.dir") + "/languages/XadesMessages_"+ localeProvider.getLocale().getLanguage() + ".properties");
            this.messages = new PropertyResourceBundle(reader);
        } catch (IOException e2) {
            logger.error(e2.getMessage(), e2);
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }

		if (bundle != null) {
			this.addButton.setText(bundle.getString("sign1_BtnAdd"));
			this.removeButton.setText(bundle.getString("sign1_BtnRem"));
			this.signButton.setText(bundle.getString("sign1_BtnSign"));
			this.overwriteCheckBox.setText(bundle.getString("sign1_cbOverwrite"));
			this.archiveCheckBox.setText(bundle.getString("sign1_cbArchive"));
			this.roleCheckBox.setText(bundle.getString("sign1_cbRole"));
			// Wrapped in HTML so a long translated label breaks across lines inside the check box
			// bounds instead of being cut off.
			this.extendCheckBox.setText("<html><p>"
					+ bundle.getString("sign1_cbExtend") + "</p></html>");
			this.outputLabel.setText(bundle.getString("sign1_label1"));
			this.levelLabel.setText(bundle.getString("sign_level"));
			this.hashLabel.setText(bundle.getString("hash_alg"));
			this.typeLabel.setText(bundle.getString("sign_type"));
			this.counterSignCheckBox.setText(bundle.getString("counter_sign"));
			this.fileTable.getColumnModel().getColumn(0)
					.setHeaderValue(bundle.getObject("sign1_table1col1"));
			this.fileTable.getColumnModel().getColumn(1)
					.setHeaderValue(bundle.getObject("sign1_table1col2"));

			TitledBorder border = (TitledBorder) this.filePanel.getBorder();
			border.setTitle(bundle.getString("sign1_panel1"));

			border = (TitledBorder) this.settingsPanel.getBorder();
			border.setTitle(bundle.getString("sign1_panel2"));

			// Clearing and refilling the list makes the first item the selection again. The
			// constructor sets the saved index afterwards, but a later language reload leaves the
			// first role selected.
			this.roleComboBox.removeAllItems();
			this.roleComboBox.addItem(bundle.getString("sign1_cb1value1"));
			this.roleComboBox.addItem(bundle.getString("sign1_cb1value2"));
			this.roleComboBox.addItem(bundle.getString("sign1_cb1value3"));
			this.roleComboBox.addItem(bundle.getString("sign1_cb1value4"));
			this.roleComboBox.addItem(bundle.getString("sign1_cb1value5"));
			this.roleComboBox.addItem(bundle.getString("sign1_cb1value6"));
			this.roleComboBox.addItem(bundle.getString("sign1_cb1value7"));
			this.roleComboBox.addItem(bundle.getString("sign1_cb1value8"));
			this.roleComboBox.addItem(bundle.getString("sign1_cb1value9"));
		}
	}

	@Override
	public final void reloadLanguage() {
		applyLanguage();
	}
}
