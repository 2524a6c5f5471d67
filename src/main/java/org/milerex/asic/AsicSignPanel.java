/*
 * Swing panel for choosing one file and an .asics destination, then either signing the file with a
 * smart-card key through the SunPKCS11 provider or raising the level of an existing signature. The
 * table has a single row for name and size, while the chosen file's absolute path is kept in the
 * table's tooltip text, which the browse and sign handlers read back. Choosing a file enables
 * browse and disables sign, a valid destination from browse enables sign, and remove disables
 * both. Settings start from ParamsReaders.params, labels and dialog texts come from language
 * property files read by localize, and dropped files arrive through FileToSignDropListener via
 * addFile.
 */
package org.milerex.asic;

import iaik.pkcs.pkcs11.TokenException;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
 * Uses a null layout throughout, so every child is placed with absolute bounds and nothing reflows
 * when the panel is resized.
 */
public class AsicSignPanel extends JPanel implements Localizable {
	private static final long serialVersionUID = 1L;
	/**
	 * Package-visible so that FileToSignDropListener can log through it.
	 */
	static final Logger log = Logger.getLogger(AsicSignPanel.class.getName());
	private final JTable fileTable = new JTable();
	private final JTextField destinationField = new JTextField();

	private final JButton addButton = new JButton("Add");
	private final JButton removeButton = new JButton("Remove");
	private final JButton browseButton = new JButton("...");
	private final JButton signButton = new JButton("Sign");

	private final JCheckBox overwriteBox = new JCheckBox("Overwrite");

	private final JLabel destinationLabel = new JLabel("Destination file:");

	private final JPanel filePanel = new JPanel();
	private final JPanel settingsPanel = new JPanel();

	private final JLabel levelLabel = new JLabel("Signature level");
	private final JLabel hashLabel = new JLabel("Hash algorithm");

	private final JComboBox levelCombo = new JComboBox();
	private final JComboBox hashCombo = new JComboBox();

	private final JSeparator separator = new JSeparator();

	/**
	 * When ticked, the sign handler extends the signature of the chosen file to the selected level
	 * instead of creating a new one; its text is replaced by localize once a label bundle loads.
	 */
	private final JCheckBox extendBox = new JCheckBox("Разшири нивото на подписа");

	/**
	 * Dialog strings loaded by localize; stays null if the messages file could not be read, and
	 * every handler that shows a dialog reads from it.
	 */
	private ResourceBundle messages;

	/**
	 * Start directory for both file choosers; set to the parent of each chosen source and
	 * destination, and stored as the working directory when signing starts.
	 */
	private String lastDirectory;

	public AsicSignPanel()  {
		setPreferredSize(new Dimension(800, 300));
		setLayout(null);

		filePanel.setBorder(new TitledBorder(null, "File for signing", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		filePanel.setBounds(5, 5, 780, 80);
		add(filePanel);
		filePanel.setLayout(null);

		JScrollPane fileScrollPane = new JScrollPane();
		fileScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		fileScrollPane.setBounds(15, 20, 600, 45);
		filePanel.add(fileScrollPane);

		fileTable.setFont(new Font("Arial", Font.PLAIN, 12));
		fileTable.setShowGrid(false);
		fileTable.setRowSelectionAllowed(false);
		// Exactly one row of two null cells; every writer targets row 0, so the panel holds one
		// file at a time.
		fileTable.setModel(new DefaultTableModel(new Object[][] {
		                new Object[2],
		            }, new String[] { "File name", "File size (KB)" }));
		fileTable.getColumnModel().getColumn(0).setPreferredWidth(500);
		fileTable.getColumnModel().getColumn(1).setPreferredWidth(100);

		fileScrollPane.setViewportView(fileTable);

		addButton.setMargin(new Insets(0, 0, 0, 0));
		addButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {

				File fileToSign = null;

				// Repeats only while the chooser approves without a selected file; cancelling
				// returns and leaves the current state untouched.
				while (fileToSign == null) {
						JFileChooser fc = new JFileChooser(lastDirectory);
						fc.setDialogTitle(messages.getString("msg0"));
						fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

						int returnVal = fc.showOpenDialog(AsicSignPanel.this);

						if (returnVal != JFileChooser.APPROVE_OPTION) {
							return;
						}
						fileToSign = fc.getSelectedFile();
					}

					// The old destination is cleared and sign disabled, so a new destination must
					// be chosen for each new file.
					lastDirectory = fileToSign.getParent();

					fileTable.setValueAt(fileToSign.getName(), 0, 0);
					// Whole kilobytes, truncated: 1536 bytes shows as 1, and anything under 1024
					// bytes shows as 0.
					fileTable.setValueAt(Long.valueOf(fileToSign.length() / 1024L), 0, 1);
					fileTable.setToolTipText(fileToSign.getAbsolutePath());

					signButton.setEnabled(false);

					browseButton.setEnabled(true);

					destinationField.setText("");

				}

		});

		addButton.setBounds(630, 15, 100, 25);
		filePanel.add(addButton);

		removeButton.setMargin(new Insets(0, 0, 0, 0));
		removeButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				signButton.setEnabled(false);

				browseButton.setEnabled(false);

				destinationField.setText("");

				// Clearing the tooltip blanks the path that the browse and sign handlers rebuild
				// the source file from.
				fileTable.setValueAt("", 0, 0);
				fileTable.setValueAt("", 0, 1);
				fileTable.setToolTipText("");
			}

		});

		removeButton.setBounds(630, 42, 100, 25);
		filePanel.add(removeButton);

		settingsPanel.setBorder(new TitledBorder(null, "Settings", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		settingsPanel.setBounds(5, 95, 780, 160);
		add(settingsPanel);
		settingsPanel.setLayout(null);

		overwriteBox.setMargin(new Insets(0, 0, 0, 0));
		overwriteBox.setFont(new Font("Arial", Font.PLAIN, 14));
		overwriteBox.setBounds(15, 15, 290, 20);
		settingsPanel.add(overwriteBox);

		destinationLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		destinationLabel.setBounds(15, 120, 150, 20);
		settingsPanel.add(destinationLabel);

		destinationField.setMargin(new Insets(0, 0, 0, 0));
		destinationField.setFont(new Font("Arial", Font.PLAIN, 12));
		// Neither editable nor enabled; only the browse handler fills it, after its checks pass.
		destinationField.setEnabled(false);
		destinationField.setEditable(false);
		destinationField.setBounds(170, 117, 520, 27);
		settingsPanel.add(destinationField);
		destinationField.setColumns(10);

		browseButton.setMargin(new Insets(0, 0, 0, 0));
		browseButton.setEnabled(false);
		browseButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				JFileChooser fc = new JFileChooser(lastDirectory);
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fc.setDialogTitle(messages.getString("msg5"));

				// The source file is recovered from the tooltip, where the add handler and addFile
				// store its absolute path.
				File file = new File(fileTable.getToolTipText());
				FileNameExtensionFilter filterAsics = new FileNameExtensionFilter(messages.getString("msg5_2"), new String[] { "asics" });

				// The suggested name is cut at the first dot, so "report.v2.pdf" becomes
				// "report_signed.asics"; a name without a dot such as "data" becomes
				// "signed_data_signed.asics".
				if (file.getName().indexOf('.') != -1) {
					fc.setSelectedFile(new File(file.getName().substring(0, file.getName().indexOf('.')) + "_signed.asics"));
				}
				else {
					fc.setSelectedFile(new File("signed_" + file.getName() + "_signed.asics"));
				}

				fc.resetChoosableFileFilters();
				fc.setAcceptAllFileFilterUsed(false);
				fc.setFileFilter(filterAsics);

				// An open dialog is used to pick the output; the filter only limits what is
				// listed, and a typed name can still carry any extension, hence the checks below.
				int returnVal = fc.showOpenDialog(AsicSignPanel.this);

				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File selectedFile = fc.getSelectedFile();

					lastDirectory = selectedFile.getParent();

					String absolutePath = selectedFile.getAbsolutePath();
					// The checks run in order: a name ending in neither .zip nor .asics gets msg6,
					// the source itself gets msg7 (case-insensitive compare), and a .zip name then
					// gets msg9, so only .asics names get through.
					if ((!absolutePath.toLowerCase().endsWith(".zip")) && (!absolutePath.toLowerCase().endsWith(".asics"))) {

						JOptionPane.showMessageDialog(AsicSignPanel.this, messages.getString("msg6"), messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
						return;
					}

					if (file.getAbsolutePath().equalsIgnoreCase(absolutePath)) {
						JOptionPane.showMessageDialog(AsicSignPanel.this, messages.getString("msg7"), messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
						return;
					}

					if (!absolutePath.toLowerCase().endsWith(".asics")) {
						JOptionPane.showMessageDialog(AsicSignPanel.this, messages.getString("msg9"), messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
						return;
					}

					// An existing destination is rejected when overwrite is off; when overwrite is
					// on, it is deleted here, before any signing, and a failed delete is rejected
					// as well.
					if (selectedFile.exists()) {
						if (!overwriteBox.isSelected()) {

							JOptionPane.showMessageDialog(AsicSignPanel.this, messages.getString("msg11") + absolutePath + messages.getString("msg14") + "\n" + messages
							                .getString("msg15"), messages.getString("title2"), JOptionPane.ERROR_MESSAGE);

							destinationField.setText("");
							return;
						}

						if (!selectedFile.delete()) {

							JOptionPane.showMessageDialog(AsicSignPanel.this, messages.getString("msg11") + absolutePath + messages.getString("msg12") + "\n" + messages
							                .getString("msg13"), messages.getString("title2"), JOptionPane.ERROR_MESSAGE);

							destinationField.setText("");
							return;
						}

					}

					destinationField.setText(absolutePath);

					// Sign is enabled only once a non-empty path has been set.
					if ((destinationField.getText() != null) && (!destinationField.getText().equalsIgnoreCase(""))) {
						signButton.setEnabled(true);
					}
				}
		}

	});

	browseButton.setFont(new Font("Arial", Font.PLAIN, 12));
	browseButton.setBounds(700, 117, 50, 25);
	settingsPanel.add(browseButton);

	levelLabel.setFont(new Font("Arial", Font.PLAIN, 14));
	levelLabel.setBounds(15, 40, 140, 20);
	settingsPanel.add(levelLabel);

	hashLabel.setFont(new Font("Arial", Font.PLAIN, 14));
	hashLabel.setBounds(15, 72, 120, 20);
	settingsPanel.add(hashLabel);

	levelCombo.addActionListener(new ActionListener() {

		public void actionPerformed(java.awt.event.ActionEvent arg0) {
			// Any level other than BASELINE_B warns when TSA signing is off in the params, but the
			// selection is kept.
			if ((!levelCombo.getSelectedItem().toString().equalsIgnoreCase("BASELINE_B")) && (!ParamsReaders.params.isTsaSigning())) {

				JOptionPane.showMessageDialog(AsicSignPanel.this, messages.getString("level_dependency"), messages.getString("title1"), JOptionPane.WARNING_MESSAGE);
			}
		}
	});

	// The order of these arrays matters: level and hash are stored as indexes and restored with
	// setSelectedIndex, so reordering them changes what saved values mean.
	levelCombo.setModel(new DefaultComboBoxModel(new String[] { "BASELINE_B", "BASELINE_T", "BASELINE_LT", "BASELINE_LTA" }));
	levelCombo.setMaximumRowCount(4);
	levelCombo.setFont(new Font("Arial", Font.PLAIN, 14));
	levelCombo.setBounds(160, 40, 135, 27);
	settingsPanel.add(levelCombo);

	hashCombo.setModel(new DefaultComboBoxModel(new String[] { "SHA1", "SHA256", "SHA512" }));
	hashCombo.setMaximumRowCount(3);
	hashCombo.setFont(new Font("Arial", Font.PLAIN, 14));
	hashCombo.setBounds(160, 72, 85, 27);
	settingsPanel.add(hashCombo);

	separator.setBounds(25, 107, 700, 2);
	settingsPanel.add(separator);

	extendBox.setMargin(new Insets(0, 0, 0, 0));
	extendBox.setFont(new Font("Arial", Font.PLAIN, 14));
	extendBox.setBounds(350, 15, 210, 20);
	settingsPanel.add(extendBox);

	signButton.setMargin(new Insets(0, 0, 0, 0));
	signButton.setEnabled(false);
	signButton.addActionListener(new ActionListener() {

		public void actionPerformed(ActionEvent arg0) {
			KeyStore.PrivateKeyEntry keyEntry = null;
			Provider pkcs11Provider = null;
			SigningService signer = new SigningService();

			// The current choices are copied into the shared params, with the combos stored by
			// index, before the params object is replaced by a fresh load of asic_params.ini.
			ParamsReaders.params.setOverwriteOne(overwriteBox.isSelected());
			ParamsReaders.params.setSignLevelOne(levelCombo.getSelectedIndex());
			ParamsReaders.params.setHashOne(hashCombo.getSelectedIndex());
			ParamsReaders.params.setExtendOne(extendBox.isSelected());
			ParamsReaders.params.setWorkingDir(lastDirectory);

			ParamsReaders.params = new AsicParams(System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "asic_params.ini");

			// The finally block restores the cursor, closes card connections and removes the
			// provider on every exit, including the early returns below.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try {
				if (!extendBox.isSelected()) {
					log.info("CHECK CERTIFICATE");
					// The certificate is chosen before any token access; null means the choice was
					// abandoned and is reported as error 15.
					SigningCertificate signingCertificate = CardSelector.selectCertificate();
					if (signingCertificate == null) {
						JOptionPane.showMessageDialog(AsicSignPanel.this, "[15]" + ErrorMessages.errorMessages[15], messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
						return;
					}

					boolean hsmInitialized = false;
					int counter = 0;

					// Up to five attempts to open the token and load the signing key
					while ((!hsmInitialized) && (counter < 5))
						try {
							log.info("Smart Card Serial number: " + signingCertificate.getTokenSerial() + ", Certificate Serial number: " + signingCertificate.getSerial() + ", Issuer: " + signingCertificate
							                .getIssuer() + ", Valid to: " + signingCertificate.getExpiry());

							// Inline provider configuration built from the certificate's library
							// path and slot; the "--" prefix tells SunPKCS11.configure that the
							// argument is configuration text, not a file name.
							String pkcs11Config = "name=SmartCard\n" + "library=" + signingCertificate.getLibraryPath() + "\n" + "slot=" + signingCertificate.getSlotId();


							pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11Config);

							keyEntry = CardConnector.findPrivateKeyEntry(pkcs11Provider, signingCertificate);

							// The provider is registered only after the key entry has been found,
							// so an attempt that fails leaves none registered.
							Security.addProvider(pkcs11Provider);
							hsmInitialized = true;
						} catch (KeyStoreException kse) {
							log.error(kse.getMessage(), kse);
							// The whole stack trace is rendered to text so that PKCS#11 error
							// names in nested causes can be matched, not only the top-level
							// message.
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							PrintStream ps = new PrintStream(baos);
							kse.printStackTrace(ps);
							String message = baos.toString();
							ps.flush();
							ps.close();
							baos.close();
							// Picks a new certificate and counts it as one attempt; a null choice
							// ends signing with error 15.
							if (message.indexOf("CHANGE_CERTIFICATE") >= 0) {
								signingCertificate = CardSelector.selectCertificate();
								if (signingCertificate == null) {
									JOptionPane.showMessageDialog(AsicSignPanel.this, "[15]" + ErrorMessages.errorMessages[15], messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
									return;
								}
								counter++;
							} else if (message.indexOf("CKR_PIN_INCORRECT") >= 0) {
								// A wrong PIN is reported as error 18 and retried, with the same
								// certificate, while attempts remain.
								JOptionPane.showMessageDialog(null, "[18]" + ErrorMessages.errorMessages[18], messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
								counter++;
							} else if (message.indexOf("CKR_PIN_LOCKED") >= 0) {
								JOptionPane.showMessageDialog(null, "[28]" + ErrorMessages.errorMessages[28], messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
								return;
							} else if ((message.indexOf("CKR_FUNCTION_CANCELED") >= 0) || (message.indexOf("Unable to perform password callback") >= 0)) {
								// A cancelled PIN entry ends signing silently.
								return;
							} else {
								// Unrecognised keystore failures reach the outer catch, which logs
								// them and shows msg16.
								throw kse;
							}

						} catch (NoSuchAlgorithmException|UnrecoverableEntryException nsale) {
								log.error(nsale.getMessage(), nsale);
								counter++;
							}
					// Reached after five counted failures, or sooner if hsmInitialized was set;
					// five failures show error 24.
					if (!hsmInitialized) {
						JOptionPane.showMessageDialog(AsicSignPanel.this, "[24]" + ErrorMessages.errorMessages[24], messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
						return;
					}
					// The certificate must pass verifyCertificate before signing; when it fails
					// only msg17_1 is shown here and control continues to the output check below.
					if (!signer.verifyCertificate(signingCertificate.getCertificate())) {
						JOptionPane.showMessageDialog(AsicSignPanel.this, messages.getString("msg17_1"), messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
					} else {
						// Level and hash are passed by their display names, and the slot id is
						// narrowed to int.
						signer.signFile(new File(fileTable.getToolTipText()), destinationField.getText(), levelCombo
						                .getSelectedItem().toString(), hashCombo.getSelectedItem().toString(), keyEntry, signingCertificate
						                .getLibraryPath(), (int) signingCertificate.getSlotId());
					}
				}
				else {
					// Extension never touches the card: the verifier is initialised first, then
					// the signature in the source file is raised to the selected level.
					signer.initVerifier();

					signer.extendSignature(new File(fileTable.getToolTipText()), destinationField.getText(), levelCombo.getSelectedItem().toString());
				}

				// Success is judged only by the destination existing with a non-zero length, not
				// by anything the signer returns.
				File signedFile = new File(destinationField.getText());
				if ((!signedFile.exists()) || (signedFile.length() <= 0L)) {
					JOptionPane.showMessageDialog(AsicSignPanel.this, messages.getString("msg16") + fileTable.getToolTipText(), messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
				}
				else {
					JOptionPane.showMessageDialog(AsicSignPanel.this, messages.getString("msg17") + destinationField.getText(), messages.getString("title4"), JOptionPane.INFORMATION_MESSAGE);
				}

			}
			catch (CertificateException|IOException|TokenException|KeyStoreException ex)
			{ log.error(ex.getMessage(), ex);
			  JOptionPane.showMessageDialog(AsicSignPanel.this, messages.getString("msg16") + fileTable.getToolTipText(), messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
			}
			finally
			    {
			      setCursor(Cursor.getDefaultCursor());

			      CardConnector.closeAll();
			      if (pkcs11Provider != null) {
			        Security.removeProvider(pkcs11Provider.getName());
			      }
			    }
		  }
		});
			signButton.setFont(new Font("Arial", Font.PLAIN, 12));
			signButton.setBounds(670, 260, 100, 25);
			add(signButton);
			// Params are loaded before localize and before the saved selections are applied below.
			ParamsReaders.params = new AsicParams(System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "asic_params.ini");

			// Runs before the saved level is applied, since changing the selection can fire the
			// level listener, which reads messages.
			localize();

			overwriteBox.setSelected(ParamsReaders.params.isOverwriteOne());
			levelCombo.setSelectedIndex(ParamsReaders.params.getSignLevelOne());
			hashCombo.setSelectedIndex(ParamsReaders.params.getHashOne());
			extendBox.setSelected(ParamsReaders.params.isExtendOne());

			// With no saved working directory, the choosers start in the DesktopSignerParams
			// folder under the working directory.
			lastDirectory = ParamsReaders.params.getWorkingDir() != null ? ParamsReaders.params.getWorkingDir() : System.getProperty("user.dir") + File.separator + "DesktopSignerParams";

			// Only drops onto the file panel are handled.
			filePanel.setDropTarget(new DropTarget(filePanel, new FileToSignDropListener(this)));
	}

	/**
	 * Applies the same state changes as the add handler after its chooser; static and
	 * package-visible so the drop listener can reach the private fields. It does not check the
	 * file type itself.
	 */
	static void addFile(AsicSignPanel panel, File fileToSign) {
		panel.lastDirectory = fileToSign.getParent();
		panel.fileTable.setValueAt(fileToSign.getName(), 0, 0);
		panel.fileTable.setValueAt(Long.valueOf(fileToSign.length() / 1024L), 0, 1);
		panel.fileTable.setToolTipText(fileToSign.getAbsolutePath());
		panel.signButton.setEnabled(false);
		panel.browseButton.setEnabled(true);
		panel.destinationField.setText("");
	}

	/**
	 * Reads two files per language code from the languages folder: ASiC_<lang> for labels and
	 * ASiCMessages_<lang> for dialogs, so language "en" loads ASiC_en.properties and
	 * ASiCMessages_en.properties. If the first file fails, labels and messages both keep their
	 * previous values; if only the second fails, labels are still applied. Any missing key makes
	 * getString throw MissingResourceException.
	 */
	private void localize() {
		LocaleProvider localeProvider = new LocaleProvider();

		ResourceBundle bundle = null;

		Reader reader = null;
		try
		{
			reader = ParamsReaders.openReader(System.getProperty("user.dir") + "/languages/ASiC_" + localeProvider.getLocale().getLanguage() + ".properties");

			bundle = new PropertyResourceBundle(reader);

			// Closed here before the variable is reused; the finally block closes whichever reader
			// is current.
			reader.close();

			reader = ParamsReaders.openReader(System.getProperty("user.dir") + "/languages/ASiCMessages_" + localeProvider.getLocale().getLanguage() + ".properties");

			this.messages = new PropertyResourceBundle(reader); } catch (IOException e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				log.error(e.getMessage());
			}
		}

		if (bundle != null) {
			this.addButton.setText(bundle.getString("sign1_BtnAdd"));
			this.removeButton.setText(bundle.getString("sign1_BtnRem"));
			this.signButton.setText(bundle.getString("sign1_BtnSign"));

			this.overwriteBox.setText(bundle.getString("sign1_cbOverwrite"));
			this.extendBox.setText(bundle.getString("sign1_cbExtend"));

			this.destinationLabel.setText(bundle.getString("sign1_label1"));
			this.levelLabel.setText(bundle.getString("sign_level"));
			this.hashLabel.setText(bundle.getString("hash_alg"));

			this.fileTable.getColumnModel().getColumn(0).setHeaderValue(bundle.getString("sign1_table1col1"));
			this.fileTable.getColumnModel().getColumn(1).setHeaderValue(bundle.getString("sign1_table1col2"));

			// Titles are changed on the existing borders, which the constructor created as
			// TitledBorder, so the casts hold.
			TitledBorder fileBorder = (TitledBorder) this.filePanel.getBorder();
			fileBorder.setTitle(bundle.getString("sign1_panel1"));

			TitledBorder settingsBorder = (TitledBorder) this.settingsPanel.getBorder();
			settingsBorder.setTitle(bundle.getString("sign1_panel2"));
		}
	}

	/**
	 * Re-reads both language files for the current locale and relabels the controls.
	 */
	@Override
	public final void reloadLanguage() {
		localize();
	}
}
