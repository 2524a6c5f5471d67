/*
 * Builds a Swing panel where the user picks one input directory, sees how many of its entries
 * carry a .p7m or .p7s signature, sets signing options and an output directory, and starts a batch
 * signing run. A one-row table holds the state the handlers share: addFiles and
 * countSignatureFiles write the path and counts into row 0, and the sign handler reads the
 * directory back from cell (0,0). The sign button is switched on only by the output-directory
 * chooser, and changing the input directory, the signature type, overwrite or archive switches it
 * off again. Signing either hands the directory to SigningTask when extending, or selects a
 * smart-card certificate, registers a SunPKCS11 provider for it and passes everything to
 * BatchProcessor. Options are read from and written to the static FileUtil.config, and labels come
 * from language property files that reloadLanguage can read again.
 */
package org.milerex.pkcs7;

import iaik.pkcs.pkcs11.TokenException;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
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
import javax.swing.ProgressMonitor;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;
import org.milerex.locale.LocaleProvider;
import org.milerex.locale.Localizable;
import org.milerex.signer.CardConnector;
import org.milerex.signer.CardSelector;
import org.milerex.signer.ErrorMessages;
import org.milerex.signer.SigningCertificate;


/**
 * The PKCS#7 signer panel
 */
public class SignerPanel extends JPanel implements Localizable {
	private static final long serialVersionUID = 1L;
	/** The Constant logger. */
	final static Logger logger = Logger.getLogger(SignerPanel.class.getName());
	/** The file panel */
	private final JPanel filePanel = new JPanel();
	/** The table scroll */
	private final JScrollPane tableScroll = new JScrollPane();
	/** The file table */
	private final JTable fileTable = new JTable();
	/** The add button */
	private final JButton addButton = new JButton("Добави"); //$NON-NLS-1$
	/** The remove button */
	private final JButton removeButton = new JButton("Премахни"); //$NON-NLS-1$
	/** The settings panel */
	private final JPanel settingsPanel = new JPanel();
	/** The overwrite check */
	private final JCheckBox overwriteCheck = new JCheckBox("Презапиши резултата ако съществува"); //$NON-NLS-1$
	/** The archive check */
	private final JCheckBox archiveCheck = new JCheckBox("Архивирай"); //$NON-NLS-1$
	/** The separator */
	private final JSeparator separator = new JSeparator();
	/** The output label */
	private final JLabel outputLabel = new JLabel("Запиши резултата в:"); //$NON-NLS-1$
	/** The output field */
	private final JTextField outputField = new JTextField();
	/** The browse button */
	private final JButton browseButton = new JButton("..."); //$NON-NLS-1$
	/** The sign button */
	private final JButton signButton = new JButton("Подпиши"); //$NON-NLS-1$
	/** The oversign check */
	private final JCheckBox oversignCheck = new JCheckBox("Добави подпис (ако документът е подписан)"); //$NON-NLS-1$
	/** The suffix field */
	private final JTextField suffixField = new JTextField();
	/** The suffix label */
	private final JLabel suffixLabel = new JLabel("Постфикс за подписаните файлове. Пример: fileName_suffix.p7m"); //$NON-NLS-1$
	/** The level label. */
	private final JLabel levelLabel = new JLabel("Signature level"); //$NON-NLS-1$
	/** The hash label. */
	private final JLabel hashLabel = new JLabel("Hash algorithm"); //$NON-NLS-1$
	/** The level combo. */
	private final JComboBox<Object> levelCombo = new JComboBox<Object>();
	/** The hash combo. */
	private final JComboBox<Object> hashCombo = new JComboBox<Object>();
	/** The type label. */
	private final JLabel typeLabel = new JLabel("Signature type"); //$NON-NLS-1$
	/** The type combo. */
	private final JComboBox<Object> typeCombo = new JComboBox<Object>();
	/** The extendCheck. */
	private final JCheckBox extendCheck = new JCheckBox("Разшири нивото на подписа"); //$NON-NLS-1$
	/** The last directory */
	private String lastDirectory;
	/** The localized messages */
	private ResourceBundle messages = FileUtil.KEYS;

	/**
	 * Instantiates a new signer panel
	 */
	public SignerPanel() {
		// Every component is placed with setLayout(null) and fixed pixel bounds, so any size or
		// text change needs these rectangles adjusted by hand; the 780x375 preferred size must
		// enclose the file panel, the settings panel ending at y 335 and the sign button reaching
		// y 365.
		setPreferredSize(new Dimension(780, 375));
		setLayout(null);
		this.filePanel.setFont(new Font("Arial", Font.PLAIN, 14)); //$NON-NLS-1$
		this.filePanel.setBorder(new TitledBorder(null, "Файл за подписване", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		this.filePanel.setBounds(5, 5, 760, 90);
		add(this.filePanel);
		this.filePanel.setLayout(null);
		this.tableScroll.setBounds(20, 25, 600, 45);
		this.filePanel.add(this.tableScroll);
		this.fileTable.setFont(new Font("Arial", Font.PLAIN, 14)); //$NON-NLS-1$
		// The model starts with exactly one empty row of three cells: directory path, signed-file
		// count and total entry count; the handlers address row 0 directly, so that row must
		// always exist.
		this.fileTable.setModel(new FileTableModel(this, new Object[][]{new Object[3]}, new String[]{"Директория", "С подпис", "Общо"}));
		this.fileTable.getColumnModel().getColumn(0).setPreferredWidth(460);
		this.fileTable.getColumnModel().getColumn(1).setPreferredWidth(70);
		this.fileTable.getColumnModel().getColumn(2).setPreferredWidth(70);
		this.tableScroll.setViewportView(this.fileTable);
		this.addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent arg0) {
				// Passing null makes addFiles open a directory chooser instead of using a
				// directory handed in by a drop.
				addFiles(null);
			}
		});
		this.addButton.setMargin(new Insets(0, 0, 0, 0));
		this.addButton.setFont(new Font("Arial", Font.PLAIN, 14)); //$NON-NLS-1$
		this.addButton.setBounds(635, 20, 100, 25);
		this.filePanel.add(this.addButton);
		this.removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent arg0) {
				try {
					SignerPanel.this.removeButton.setEnabled(false);
					SignerPanel.this.browseButton.setEnabled(false);
					SignerPanel.this.signButton.setEnabled(false);
					SignerPanel.this.outputField.setText("");
					SignerPanel.this.outputField.setEnabled(false);
					final DefaultTableModel model = (DefaultTableModel) SignerPanel.this.fileTable.getModel();
					final int columns = model.getColumnCount();
					// Instead of deleting row 0, the data is emptied and one blank row of the same
					// width is appended, which keeps the single-row shape that setValueAt on row 0
					// relies on; addRow also notifies the table so it repaints.
					model.getDataVector().clear();
					model.addRow(new Vector<Object>(columns));
				} catch (final ArrayIndexOutOfBoundsException e) {
					logger.error("NOT SELECTED ITEM TO REMOVE");
					JOptionPane.showMessageDialog(SignerPanel.this, SignerPanel.this.messages.getString("msg21"), SignerPanel.this.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		this.removeButton.setMargin(new Insets(0, 0, 0, 0));
		this.removeButton.setFont(new Font("Arial", Font.PLAIN, 14)); //$NON-NLS-1$
		this.removeButton.setBounds(635, 50, 100, 25);
		this.filePanel.add(this.removeButton);
		this.settingsPanel.setFont(new Font("Arial", Font.PLAIN, 14)); //$NON-NLS-1$
		this.settingsPanel.setBorder(new TitledBorder(null, "Настройки", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		this.settingsPanel.setBounds(5, 105, 760, 230);
		add(this.settingsPanel);
		this.settingsPanel.setLayout(null);
		this.overwriteCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Changing overwrite, archive or the signature type clears the output directory
				// and disables signing, so the user has to pick an output directory again through
				// the browse button, which is the only place that enables the sign button.
				SignerPanel.this.signButton.setEnabled(false);
				SignerPanel.this.outputField.setText("");
			}
		});
		this.overwriteCheck.setMargin(new Insets(0, 0, 0, 0));
		this.overwriteCheck.setFont(new Font("Arial", Font.PLAIN, 14)); //$NON-NLS-1$
		this.overwriteCheck.setBounds(15, 20, 300, 20);
		this.settingsPanel.add(this.overwriteCheck);
		this.archiveCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				SignerPanel.this.signButton.setEnabled(false);
				SignerPanel.this.outputField.setText("");
			}
		});
		this.archiveCheck.setMargin(new Insets(0, 0, 0, 0));
		this.archiveCheck.setFont(new Font("Arial", Font.PLAIN, 14)); //$NON-NLS-1$
		this.archiveCheck.setBounds(350, 20, 100, 20);
		this.settingsPanel.add(this.archiveCheck);
		this.separator.setBounds(25, 143, 700, 2);
		this.settingsPanel.add(this.separator);
		this.outputLabel.setFont(new Font("Arial", Font.PLAIN, 14)); //$NON-NLS-1$
		this.outputLabel.setBounds(20, 153, 170, 20);
		this.settingsPanel.add(this.outputLabel);
		this.outputField.setEditable(false);
		this.outputField.setMargin(new Insets(0, 0, 0, 0));
		this.outputField.setFont(new Font("Arial", Font.PLAIN, 14)); //$NON-NLS-1$
		this.outputField.setBounds(200, 151, 490, 27);
		this.outputField.setColumns(10);
		this.settingsPanel.add(this.outputField);
		// Browsing for an output directory stays disabled until addFiles has accepted an input
		// directory.
		this.browseButton.setEnabled(false);
		this.browseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// ask user and set working directory
				JFileChooser chooser;
				// The chooser opens in lastDirectory; a valid pick stores the absolute path both
				// in the read-only output field and in lastDirectory, which the sign handler later
				// saves as the working directory.
				chooser = new JFileChooser(SignerPanel.this.lastDirectory);
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setDialogTitle(SignerPanel.this.messages.getString("msg22"));
				final int returnVal = chooser.showOpenDialog(SignerPanel.this);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					final File dir = chooser.getSelectedFile();
					if (dir.isDirectory()) {
						SignerPanel.this.outputField.setText(dir.getAbsolutePath());
						SignerPanel.this.lastDirectory = dir.getAbsolutePath();
					} else {
						SignerPanel.this.outputField.setText("");
						JOptionPane.showMessageDialog(SignerPanel.this, new StringBuilder(SignerPanel.this.messages.getString("msg23")).append(dir.getAbsolutePath()).append("\n\r")
								.append(SignerPanel.this.messages.getString("msg24")).toString(), SignerPanel.this.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
					}
					// Signing is enabled only when the field ended up non-empty; the error branch
					// above has just cleared it, so a non-directory pick does not enable the
					// button here.
					if ((SignerPanel.this.outputField.getText() != null) && !SignerPanel.this.outputField.getText().equalsIgnoreCase("")) {
						SignerPanel.this.signButton.setEnabled(true);
					}
				}
			}
		});
		this.browseButton.setMargin(new Insets(0, 0, 0, 0));
		this.browseButton.setFont(new Font("Arial", Font.PLAIN, 14)); //$NON-NLS-1$
		this.browseButton.setBounds(700, 151, 40, 25);
		this.settingsPanel.add(this.browseButton);
		this.oversignCheck.setMargin(new Insets(0, 0, 0, 0));
		this.oversignCheck.setFont(new Font("Arial", Font.PLAIN, 14)); //$NON-NLS-1$
		this.oversignCheck.setBounds(350, 45, 360, 20);
		this.settingsPanel.add(this.oversignCheck);
		this.suffixField.setMargin(new Insets(0, 0, 0, 0));
		this.suffixField.setFont(new Font("Arial", Font.PLAIN, 14)); //$NON-NLS-1$
		this.suffixField.setBounds(15, 190, 100, 27);
		this.suffixField.setColumns(10);
		this.settingsPanel.add(this.suffixField);
		this.suffixLabel.setFont(new Font("Arial", Font.PLAIN, 14)); //$NON-NLS-1$
		this.suffixLabel.setBounds(130, 195, 440, 20);
		this.settingsPanel.add(this.suffixLabel);
		this.levelLabel.setFont(new Font("Arial", Font.PLAIN, 14)); //$NON-NLS-1$
		this.levelLabel.setBounds(15, 78, 140, 20);
		this.settingsPanel.add(this.levelLabel);
		this.hashLabel.setFont(new Font("Arial", Font.PLAIN, 14)); //$NON-NLS-1$
		this.hashLabel.setBounds(15, 110, 120, 20);
		this.settingsPanel.add(this.hashLabel);
		this.levelCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Any level other than BASELINE_B shows a warning when TSA signing is off in the
				// shared config, but the selection is kept; since setSelectedIndex fires action
				// events, restoring a saved non-B level in the constructor can raise this warning
				// while the panel is built.
				if (!SignerPanel.this.levelCombo.getSelectedItem().toString().equalsIgnoreCase("BASELINE_B") && !FileUtil.config.isTsaSigning()) {
					JOptionPane.showMessageDialog(SignerPanel.this, SignerPanel.this.messages.getString("level_dependency"), SignerPanel.this.messages.getString("title1"), JOptionPane.WARNING_MESSAGE);
				}
			}
		});
		// The selected index, not the name, is saved through setSignLevelDir and restored with
		// setSelectedIndex, so the order of these entries defines what a saved level number means;
		// the same holds for the hash list below.
		this.levelCombo.setModel(new DefaultComboBoxModel<Object>(new String[]{"BASELINE_B", "BASELINE_T", "BASELINE_LT", "BASELINE_LTA"}));
		this.levelCombo.setMaximumRowCount(4);
		this.levelCombo.setFont(new Font("Arial", Font.PLAIN, 14)); //$NON-NLS-1$
		this.levelCombo.setBounds(180, 78, 135, 27);
		this.settingsPanel.add(this.levelCombo);
		this.hashCombo.setModel(new DefaultComboBoxModel<Object>(new String[]{"SHA256", "SHA512"}));
		this.hashCombo.setMaximumRowCount(3);
		this.hashCombo.setFont(new Font("Arial", Font.PLAIN, 14)); //$NON-NLS-1$
		this.hashCombo.setBounds(180, 110, 85, 27);
		this.settingsPanel.add(this.hashCombo);
		this.typeLabel.setFont(new Font("Arial", Font.PLAIN, 14)); //$NON-NLS-1$
		this.typeLabel.setBounds(15, 46, 140, 20);
		this.settingsPanel.add(this.typeLabel);
		this.typeCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Switching between ENVELOPING and DETACHED resets the output field and sign
				// button in the same way as the overwrite and archive boxes.
				SignerPanel.this.signButton.setEnabled(false);
				SignerPanel.this.outputField.setText("");
			}
		});
		// Index 0 must stay ENVELOPING and index 1 DETACHED, because the constructor maps the
		// saved attached flag onto these two positions.
		this.typeCombo.setModel(new DefaultComboBoxModel<Object>(new String[]{"ENVELOPING", "DETACHED"}));
		this.typeCombo.setMaximumRowCount(2);
		this.typeCombo.setFont(new Font("Arial", Font.PLAIN, 14)); //$NON-NLS-1$
		this.typeCombo.setBounds(180, 46, 120, 27);
		this.settingsPanel.add(this.typeCombo);
		this.extendCheck.setMargin(new Insets(0, 0, 0, 0));
		this.extendCheck.setFont(new Font("Arial", Font.PLAIN, 14)); //$NON-NLS-1$
		// The extend box is 60 pixels high so its HTML-wrapped label from loadTexts can span more
		// than one line.
		this.extendCheck.setBounds(350, 60, 350, 60);
		this.settingsPanel.add(this.extendCheck);
		// Signing starts disabled; it becomes possible only after an input directory is loaded and
		// an output directory is chosen.
		this.signButton.setEnabled(false);
		this.signButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent arg0) {
				// store the current settings
				FileUtil.config.setOverwriteDir(SignerPanel.this.overwriteCheck.isSelected());
				FileUtil.config.setArchiveDir(SignerPanel.this.archiveCheck.isSelected());
				// The type is saved as a boolean: true when ENVELOPING is selected, false for
				// DETACHED.
				FileUtil.config.setAttachedDir(SignerPanel.this.typeCombo.getSelectedItem().toString().equalsIgnoreCase("ENVELOPING"));
				FileUtil.config.setOversignDir(SignerPanel.this.oversignCheck.isSelected());
				FileUtil.config.setSignLevelDir(SignerPanel.this.levelCombo.getSelectedIndex());
				FileUtil.config.setHashDir(SignerPanel.this.hashCombo.getSelectedIndex());
				FileUtil.config.setExtendDir(SignerPanel.this.extendCheck.isSelected());
				// lastDirectory holds whichever directory a chooser last set: the parent of the
				// input directory after addFiles, or the output directory after browsing.
				FileUtil.config.setWorkingDir(SignerPanel.this.lastDirectory);
				// reload the parameters from the ini file
				FileUtil.config = new Pkcs7Options(System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "pkcs7_params.ini");
				// provider and pke stay null until the card branch fills them; the failure path
				// checks provider for null so only a provider that was actually configured is
				// unregistered.
				java.security.Provider provider = null;
				KeyStore.PrivateKeyEntry pke = null;
				final CardConnector cardConnector;
				try {
					// The extend path builds a SigningTask from the directory in row 0, the output
					// field, suffix, archive flag, level name and overwrite flag; no certificate,
					// card or provider is looked up, and the hash and type settings are not
					// passed.
					if (SignerPanel.this.extendCheck.isSelected()) {
						final SigningTask signingTask = new SigningTask(SignerPanel.this, new File(SignerPanel.this.fileTable.getValueAt(0, 0).toString()), //
								SignerPanel.this.outputField.getText(), //
								SignerPanel.this.suffixField.getText(), //
								SignerPanel.this.archiveCheck.isSelected(), //
								SignerPanel.this.levelCombo.getSelectedItem().toString(), //
								SignerPanel.this.overwriteCheck.isSelected());
						signingTask.start();
					} else {
						logger.info("CHECK READERS");
						logger.info("CHECK CERTIFICATE");
						// Without extend, a signing certificate is selected first; a null result
						// shows error 15 and returns before any connector or provider is created.
						final SigningCertificate signingCert = CardSelector.selectCertificate();
						if (signingCert == null) {
							JOptionPane.showMessageDialog(SignerPanel.this, new StringBuilder("[15]").append(ErrorMessages.errorMessages[15]).toString(), SignerPanel.this.messages.getString("title2"),
									JOptionPane.ERROR_MESSAGE);
							return;
						}
						cardConnector = new CardConnector();
						// The slot is looked up from the certificate's PKCS#11 library path and
						// token serial, then written into an inline configuration of the form
						// name=SmartCard, library=<path>, slot=<id> on separate lines.
						final long slotId = cardConnector.findSlotId(signingCert.getLibraryPath(), signingCert.getTokenSerial());
						logger.info(new StringBuilder("Smart Card Serial number: ").append(signingCert.getTokenSerial()).append(", Certificate Serial number: ").append(signingCert.getSerial())
								.append(", Issuer: ").append(signingCert.getIssuer()).append(", Valid to: ").append(signingCert.getExpiry()).toString());
						final String pkcs11Config = new StringBuilder("name=SmartCard\n").append("library=").append(signingCert.getLibraryPath()).append("\n").append("slot=").append(slotId).toString();
						try {
							// The leading "--" makes SunPKCS11's configure treat the argument as
							// configuration text rather than a file name; the resulting provider
							// is registered globally before the private key entry is searched.
							provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11Config);
							Security.addProvider(provider);
							pke = CardConnector.findPrivateKeyEntry(provider, signingCert);
						} catch (final ProviderException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
							// On any provider or key lookup failure, error 24 is shown, all card
							// connections are closed and a created provider is removed by name, so
							// the next attempt configures a fresh one.
							logger.error(e.getMessage(), e);
							JOptionPane.showMessageDialog(SignerPanel.this, "[24]" + ErrorMessages.errorMessages[24], SignerPanel.this.messages.getString("title2"),
									JOptionPane.ERROR_MESSAGE);
							CardConnector.closeAll();
							if (provider != null) {
								Security.removeProvider(provider.getName());
							}
							return;
						}
						// BatchProcessor receives the directory from row 0, every option, the
						// certificate, the registered provider, the private key entry and the
						// connector; the provider stays registered after this handler returns.
						final BatchProcessor batchProcessor = new BatchProcessor(new File(SignerPanel.this.fileTable.getValueAt(0, 0).toString()), //
								SignerPanel.this.suffixField.getText(), //
								signingCert.getCertificate(), //
								provider, //
								SignerPanel.this.typeCombo.getSelectedItem().toString().equalsIgnoreCase("ENVELOPING"), //
								SignerPanel.this.archiveCheck.isSelected(), //
								SignerPanel.this.oversignCheck.isSelected(), //
								SignerPanel.this.overwriteCheck.isSelected(), //
								SignerPanel.this.outputField.getText(), //
								SignerPanel.this, //
								SignerPanel.this.levelCombo.getSelectedItem().toString(), //
								SignerPanel.this.hashCombo.getSelectedItem().toString(), //
								(int) signingCert.getSlotId(), //
								signingCert.getLibraryPath(), //
								pke, //
								cardConnector);
						batchProcessor.start();
					}
				} catch (IOException | CertificateException | TokenException e) {
					// These failures are only logged: no dialog is shown and the sign button keeps
					// its current state.
					logger.error(e.getMessage(), e);
				}
			}
		});
		this.signButton.setMargin(new Insets(0, 0, 0, 0));
		this.signButton.setFont(new Font("Arial", Font.PLAIN, 14)); //$NON-NLS-1$
		this.signButton.setBounds(650, 340, 90, 25);
		add(this.signButton);
		// Texts are loaded before the saved settings are restored, so the messages bundle is
		// already localized if restoring the level makes the level listener show its warning.
		loadTexts();
		// restore saved properties
		this.archiveCheck.setSelected(FileUtil.config.getArchiveDir());
		this.overwriteCheck.setSelected(FileUtil.config.getOverwriteDir());
		this.oversignCheck.setSelected(FileUtil.config.getOversignDir());
		this.extendCheck.setSelected(FileUtil.config.getExtendDir());
		this.levelCombo.setSelectedIndex(FileUtil.config.getSignLevelDir());
		this.hashCombo.setSelectedIndex(FileUtil.config.getHashDir());
		// The saved attached flag maps back to index 0 (ENVELOPING) or index 1 (DETACHED).
		if (FileUtil.config.getAttachedDir()) {
			this.typeCombo.setSelectedIndex(0);
		} else {
			this.typeCombo.setSelectedIndex(1);
		}
		// Without a saved working directory, the choosers start in DesktopSignerParams under
		// user.dir.
		this.lastDirectory = FileUtil.config.getWorkingDir() != null ? FileUtil.config.getWorkingDir() : System.getProperty("user.dir") + File.separator + "DesktopSignerParams";
		// setup the drop target
		this.filePanel.setDropTarget(new DropTarget(this.filePanel, new DirectoryDropListener(this)));
	}

	/**
	 * Sets the directory whose files will be signed.
	 *
	 * @param dir
	 *            the directory. If <code>null</code> specified the user will be prompted to provide one
	 */
	final void addFiles(File dir) {
		// A null dir means the add button was used: a directory chooser opened at lastDirectory
		// supplies the directory, and cancelling returns with the table unchanged.
		if (dir == null) {
			JFileChooser chooser = null;
			chooser = new JFileChooser(this.lastDirectory);
			chooser.setDialogTitle(this.messages.getString("msg18"));
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			final int returnVal = chooser.showOpenDialog(this);
			if (returnVal != JFileChooser.APPROVE_OPTION) {
				return;
			}
			dir = chooser.getSelectedFile();
		}
		final String path = dir.getAbsolutePath();
		// check if the input directory exists
		if (dir.isDirectory()) {
			// lastDirectory becomes the parent, so the next chooser opens beside the chosen
			// folder: picking /home/u/docs sets it to /home/u.
			this.lastDirectory = dir.getParent();
			this.fileTable.setValueAt(path, 0, 0);
			// The dashes mark both counts as pending until countSignatureFiles writes the real
			// numbers.
			this.fileTable.setValueAt("-", 0, 1);
			this.fileTable.setValueAt("-", 0, 2);
			// Counting runs on the calling thread, so the wait cursor stays for the whole scan and
			// is reset once it ends.
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			countSignatureFiles(dir);
			this.setCursor(Cursor.getDefaultCursor());
			this.removeButton.setEnabled(true);
			this.browseButton.setEnabled(true);
			// A new input directory invalidates any earlier output choice, so the output is
			// cleared and signing stays off until browse is used again.
			this.signButton.setEnabled(false);
			this.outputField.setText("");
			this.outputField.setEnabled(false);
		} else {
			// A path that is not an existing directory only produces the error dialog; the table
			// and buttons keep their previous state.
			logger.error("THIS DIRECTORY DOES NOT EXIST : " + path);
			JOptionPane.showMessageDialog(this, new StringBuilder(this.messages.getString("msg19")).append(path).toString(), this.messages.getString("title1"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Counts the file in the base directory and those with signature
	 *
	 * @param base
	 *            the base directory
	 */
	private void countSignatureFiles(final File base) {
		// listFiles returns null when base cannot be listed; the total then stays 0 and the scan
		// loop is skipped.
		final File[] files = base.listFiles();
		int allFiles = 0;
		if (files != null) {
			// The total counts every direct entry, subdirectories included, not only regular
			// files.
			allFiles = files.length;
		} else {
			logger.error("filesAndDirs is null");
		}
		int fileWithSignature = 0;
		this.fileTable.setValueAt(Integer.toString(allFiles), 0, 2);
		// The monitor spans 0 to allFiles and waits 5000 ms before deciding whether to pop up;
		// progress starts at 1 so that after the nth entry it reads n and reaches the maximum at
		// the last one.
		final ProgressMonitor signActPM = new ProgressMonitor(this, this.messages.getString("dirpanel_msg3"), "", 0, allFiles);
		signActPM.setMillisToDecideToPopup(5000);
		int progress = 1;
		if (files != null) {
			for (final File file : files) {
				final String path = file.getAbsolutePath();
				// Cancelling ends the scan early; the signed count written afterwards then covers
				// only the entries seen, while the total still shows every entry.
				if (signActPM.isCanceled()) {
					break;
				}
				signActPM.setNote(file.getName());
				// Subdirectories and entries that no longer exist are logged and never counted as
				// signed.
				if (file.isDirectory() || !file.exists()) {
					logger.error("File " + path + " do not pass some of the validations requirement at PKCS7 file checks");
				} else {
					// Signature files are recognised only by a case-sensitive .p7m or .p7s name
					// ending: for a.pdf, a.pdf.p7m and a subfolder the table shows 1 signed of 3.
					if (file.getName().endsWith(".p7m") || file.getName().endsWith(".p7s")) {
						fileWithSignature++;
					}
				}
				signActPM.setProgress(progress++);
			}
		}
		// Setting progress to the maximum closes the monitor, also when the directory was empty or
		// the scan was cancelled.
		signActPM.setProgress(signActPM.getMaximum());
		this.fileTable.setValueAt(Integer.toString(fileWithSignature), 0, 1);
	}

	/**
	 * Loads the localized texts and messages for the current language.
	 */
	private void loadTexts() {
		// The language code from LocaleProvider picks two files under languages in user.dir:
		// PKCS7_<lang>.properties for labels and PKCS7Messages_<lang>.properties for dialog
		// messages, for example PKCS7_en.properties and PKCS7Messages_en.properties.
		LocaleProvider currentLocaleProvider = new LocaleProvider();
		ResourceBundle rb = null;
		Reader reader = null;
		try {
			reader = FileUtil.openReader(System.getProperty("user.dir") + "/languages/PKCS7_" + currentLocaleProvider.getLocale().getLanguage() + ".properties");
			rb = new PropertyResourceBundle(reader);
			// The first reader is closed before the variable is reused; the finally block closes
			// whichever reader the variable last held.
			reader.close();
			reader = FileUtil.openReader(System.getProperty("user.dir") + "/languages/PKCS7Messages_" + currentLocaleProvider.getLocale().getLanguage() + ".properties");
			this.messages = new PropertyResourceBundle(reader);
		} catch (final IOException e) {
			// If the label file cannot be read, rb stays null and the hard-coded texts remain; if
			// only the messages file fails, labels update but messages keeps its previous bundle,
			// initially FileUtil.KEYS.
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (final IOException e) {
				logger.error(e.getMessage());
			}
		}
		if (rb != null) {
			this.addButton.setText(rb.getString("sign2_BtnAdd"));
			this.removeButton.setText(rb.getString("sign2_BtnRem"));
			this.signButton.setText(rb.getString("sign2_BtnSign"));
			this.overwriteCheck.setText(rb.getString("sign2_cbOverwrite"));
			this.archiveCheck.setText(rb.getString("sign2_cbArchive"));
			this.oversignCheck.setText(rb.getString("sign2_cbOversign"));
			// The extend label is wrapped in HTML so its text can break over lines inside the
			// box's 60-pixel height.
			this.extendCheck.setText("<html><p>" + rb.getString("sign1_cbExtend") + "</p></html>");
			this.outputLabel.setText(rb.getString("sign2_label1"));
			this.suffixLabel.setText(rb.getString("sign2_label2"));
			this.levelLabel.setText(rb.getString("sign_level"));
			this.hashLabel.setText(rb.getString("hash_alg"));
			this.typeLabel.setText(rb.getString("sign_type"));
			// Panel titles belong to their TitledBorder objects, so they are changed through the
			// borders rather than through the panels.
			TitledBorder titledBorder = (TitledBorder) this.filePanel.getBorder();
			titledBorder.setTitle(rb.getString("sign1_panel1"));
			titledBorder = (TitledBorder) this.settingsPanel.getBorder();
			titledBorder.setTitle(rb.getString("sign1_panel2"));
		}
	}

	/**
	 * Called through Localizable when the language changes; rerunning loadTexts updates labels,
	 * border titles and messages, but not the table column headers or the combo entries.
	 */
	@Override
	public final void reloadLanguage() {
		loadTexts();
	}
}
