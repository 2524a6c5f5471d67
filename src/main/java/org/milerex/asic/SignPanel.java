/*
 * Builds a panel for signing one directory. The user picks a folder with the add button or by
 * dropping it on the table, and its file counts fill a one-row table. After an output folder is
 * chosen, the sign button starts either an ExtendingThread or a smart-card SigningThread. The
 * checkboxes and combo boxes are loaded from the shared ParamsReaders.params object and written
 * back to it before each run; the combo boxes are stored by index. Labels and dialog texts come
 * from locale-specific properties files and are re-read through reloadLanguage. Buttons are
 * enabled in stages: remove and browse once a folder is set, and sign only once a non-empty output
 * folder is chosen.
 */
package org.milerex.asic;

import iaik.pkcs.pkcs11.TokenException;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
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


public class SignPanel extends JPanel
        implements Localizable {
    private static final long serialVersionUID = 1L;

    /**
     * Package-visible so that DirectoryDropListener can log drop failures through the same logger.
     */
    static final Logger logger = Logger.getLogger(SignPanel.class.getName());

    private final JPanel filePanel = new JPanel();

    private final JScrollPane tableScroll = new JScrollPane();
    private final JTable fileTable = new JTable();
    private final JButton addButton = new JButton("Добави");
    private final JButton removeButton = new JButton("Премахни");
    private final JPanel settingsPanel = new JPanel();
    private final JCheckBox overwriteCheckBox = new JCheckBox("Презапиши резултата ако съществува");

    private final JCheckBox addSignatureCheckBox = new JCheckBox("Добави подпис (ако файла е подписан)");

    private final JCheckBox asicTypeCheckBox = new JCheckBox("Подпиши директорията като един файл");
    private final JLabel outputLabel = new JLabel("Запиши резултата в:");
    private final JTextField outputField = new JTextField();
    private final JButton browseButton = new JButton("...");
    private final JTextField suffixField = new JTextField();
    private final JLabel suffixLabel = new JLabel("Постфикс. Пример: fileName_suffix.asics");
    private final JButton signButton = new JButton("Подпиши");

    private final JLabel levelLabel = new JLabel("Signature level");

    private final JLabel hashLabel = new JLabel("Hash algorithm");

    private final JComboBox levelComboBox = new JComboBox();

    private final JComboBox hashComboBox = new JComboBox();

    private final JSeparator separator = new JSeparator();

    private final JCheckBox extendCheckBox = new JCheckBox("Розшири нивото на подписа");

    /**
     * Folder last set by setDirectory. It is the start folder of both file choosers and the folder
     * the signing thread processes.
     */
    private String workDir;
    /**
     * Dialog texts loaded by applyLanguage. Every error dialog and chooser title reads from it, so
     * it must be loaded before any listener fires.
     */
    private ResourceBundle messages;

    public SignPanel() {
        setPreferredSize(new Dimension(775, 375));
        setFont(new Font("Arial", Font.PLAIN, 14));
        // With a null layout, every component is placed by absolute setBounds coordinates. Moving
        // or resizing one means editing its numbers by hand.
        setLayout(null);

        this.filePanel.setBorder(new TitledBorder(null, "Файл за подписване", TitledBorder.LEADING, TitledBorder.TOP,
                null, null));
        this.filePanel.setBounds(10, 10, 750, 85);
        add(this.filePanel);
        this.filePanel.setLayout(null);

        this.tableScroll.setFont(new Font("Arial", Font.PLAIN, 14));
        this.tableScroll.setBounds(15, 20, 600, 44);
        this.filePanel.add(this.tableScroll);

        // The model starts with one row of three null cells. Row 0 is the only row the panel reads
        // or writes: path, signed count, total count.
        this.fileTable.setModel(new SignTableModel(this, new Object[][]{new Object[3]}, new String[]{"Директория", "С подпис", "Общо"}));

        // The preferred widths 480 + 65 + 55 add up to 600, the width given to the scroll pane.
        this.fileTable.getColumnModel().getColumn(0).setPreferredWidth(480);
        this.fileTable.getColumnModel().getColumn(1).setPreferredWidth(65);
        this.fileTable.getColumnModel().getColumn(2).setPreferredWidth(55);

        this.fileTable.setFont(new Font("Arial", Font.PLAIN, 14));
        this.tableScroll.setViewportView(this.fileTable);

        // Passing null makes setDirectory open a directory chooser instead of using a dropped
        // file.
        this.addButton.addActionListener(e -> SignPanel.this.setDirectory(null));
        this.addButton.setMargin(new Insets(0, 0, 0, 0));
        this.addButton.setFont(new Font("Arial", Font.PLAIN, 14));
        this.addButton.setBounds(630, 15, 100, 25);
        this.filePanel.add(this.addButton);

        this.removeButton.addActionListener(e -> {
            try {
                SignPanel.this.removeButton.setEnabled(false);
                SignPanel.this.browseButton.setEnabled(false);
                SignPanel.this.signButton.setEnabled(false);
                SignPanel.this.outputField.setText("");
                SignPanel.this.outputField.setEnabled(false);
                JTable table = SignPanel.this.fileTable;
                DefaultTableModel model = (DefaultTableModel) table.getModel();
                int columnCount = model.getColumnCount();
                // Clears every row, then adds one empty row back so later setValueAt calls on row
                // 0 still have a row. addRow pads the empty vector to the column count.
                model.getDataVector().clear();
                model.addRow(new Vector(columnCount));
            } catch (ArrayIndexOutOfBoundsException exc) {
                SignPanel.logger.error("NOT SELECTED ITEM TO REMOVE");
                JOptionPane.showMessageDialog(SignPanel.this, SignPanel.this.messages.getString("msg21"), SignPanel.this.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
            }
        });
        this.removeButton.setMargin(new Insets(0, 0, 0, 0));
        this.removeButton.setFont(new Font("Arial", Font.PLAIN, 14));
        this.removeButton.setBounds(630, 45, 100, 25);
        this.filePanel.add(this.removeButton);

        this.settingsPanel.setBorder(new TitledBorder(null, "Настройки", TitledBorder.LEADING, TitledBorder.TOP, null,
                null));
        this.settingsPanel.setBounds(10, 100, 750, 230);
        add(this.settingsPanel);
        this.settingsPanel.setLayout(null);

        this.overwriteCheckBox.setMargin(new Insets(0, 0, 0, 0));
        this.overwriteCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
        this.overwriteCheckBox.setBounds(10, 20, 330, 20);
        this.settingsPanel.add(this.overwriteCheckBox);

        this.addSignatureCheckBox.setMargin(new Insets(0, 0, 0, 0));
        this.addSignatureCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
        this.addSignatureCheckBox.setBounds(360, 20, 330, 20);
        this.settingsPanel.add(this.addSignatureCheckBox);

        this.asicTypeCheckBox.setMargin(new Insets(0, 0, 0, 0));
        this.asicTypeCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
        this.asicTypeCheckBox.setBounds(10, 45, 330, 20);
        this.settingsPanel.add(this.asicTypeCheckBox);

        this.levelLabel.setFont(new Font("Arial", Font.PLAIN, 14));
        this.levelLabel.setBounds(15, 76, 140, 20);
        this.settingsPanel.add(this.levelLabel);

        this.hashLabel.setFont(new Font("Arial", Font.PLAIN, 14));
        this.hashLabel.setBounds(15, 108, 120, 20);
        this.settingsPanel.add(this.hashLabel);

        // Levels above BASELINE_B need further settings; warn when they are missing
        this.levelComboBox.addActionListener(e -> {
            if ((!SignPanel.this.levelComboBox.getSelectedItem().toString().equalsIgnoreCase("BASELINE_B")) && (!ParamsReaders.params.isTsaSigning()))
                JOptionPane.showMessageDialog(SignPanel.this, SignPanel.this.messages.getString("level_dependency"), SignPanel.this.messages.getString("title1"), JOptionPane.WARNING_MESSAGE);
        });
        // The item order matters: the selected index, not the text, is saved in the params and
        // restored at startup, so index 0 is BASELINE_B.
        this.levelComboBox.setModel(new DefaultComboBoxModel(new String[]{"BASELINE_B", "BASELINE_T", "BASELINE_LT", "BASELINE_LTA"}));

        this.levelComboBox.setMaximumRowCount(4);
        this.levelComboBox.setFont(new Font("Arial", Font.PLAIN, 14));
        this.levelComboBox.setBounds(165, 75, 135, 27);
        this.settingsPanel.add(this.levelComboBox);

        // As with the level box, the index is what gets stored, so reordering these items changes
        // which algorithm a saved setting selects.
        this.hashComboBox.setModel(new DefaultComboBoxModel(new String[]{"SHA1", "SHA256", "SHA512"}));

        this.hashComboBox.setMaximumRowCount(3);
        this.hashComboBox.setFont(new Font("Arial", Font.PLAIN, 14));
        this.hashComboBox.setBounds(165, 107, 85, 27);
        this.settingsPanel.add(this.hashComboBox);

        this.separator.setBounds(25, 140, 700, 2);
        this.settingsPanel.add(this.separator);
        this.outputLabel.setBounds(15, 153, 150, 20);
        this.settingsPanel.add(this.outputLabel);
        this.outputLabel.setFont(new Font("Arial", Font.PLAIN, 14));

        this.outputField.setBounds(170, 150, 500, 27);
        this.settingsPanel.add(this.outputField);
        // The field is read-only to the user; only the browse chooser fills it, and remove or a
        // new folder clears it.
        this.outputField.setEnabled(false);
        this.outputField.setEditable(false);
        this.outputField.setMargin(new Insets(0, 0, 0, 0));
        this.outputField.setFont(new Font("Arial", Font.PLAIN, 14));
        this.outputField.setColumns(10);

        this.browseButton.setEnabled(false);
        this.browseButton.setBounds(680, 150, 45, 25);
        this.settingsPanel.add(this.browseButton);

        // Picks the output folder. A non-directory result clears the field and shows msg23, msg24
        // and the path.
        this.browseButton.addActionListener(e -> {
            JFileChooser jFileChooser = new JFileChooser(SignPanel.this.workDir);

            jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            jFileChooser.setDialogTitle(SignPanel.this.messages.getString("msg22"));
            int returnValue = jFileChooser.showOpenDialog(SignPanel.this);
            if (returnValue == JFileChooser.APPROVE_OPTION) {
                File selectedFile = jFileChooser.getSelectedFile();
                if (selectedFile.isDirectory()) {
                    SignPanel.this.outputField.setText(selectedFile.getAbsolutePath());
                } else {
                    SignPanel.this.outputField.setText("");
                    JOptionPane.showMessageDialog(SignPanel.this, SignPanel.this.messages.getString("msg23") + selectedFile.getAbsolutePath() + "\n\r" + SignPanel.this.messages.getString("msg24"), SignPanel.this.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
                }

                // An empty output path returns early, so the sign button stays disabled until a
                // folder is actually set.
                if ((SignPanel.this.outputField.getText() == null) || (SignPanel.this.outputField.getText().equalsIgnoreCase(""))) return;
                SignPanel.this.signButton.setEnabled(true);
            }
        });
        this.browseButton.setMargin(new Insets(0, 0, 0, 0));
        this.browseButton.setFont(new Font("Arial", Font.PLAIN, 14));

        this.suffixField.setBounds(15, 190, 80, 27);
        this.settingsPanel.add(this.suffixField);
        this.suffixField.setMargin(new Insets(0, 0, 0, 0));
        this.suffixField.setFont(new Font("Arial", Font.PLAIN, 14));
        this.suffixField.setColumns(10);
        this.suffixLabel.setBounds(115, 192, 450, 20);
        this.settingsPanel.add(this.suffixLabel);
        this.suffixLabel.setFont(new Font("Arial", Font.PLAIN, 14));

        this.extendCheckBox.setMargin(new Insets(0, 0, 0, 0));
        this.extendCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
        this.extendCheckBox.setBounds(360, 45, 220, 20);
        this.settingsPanel.add(this.extendCheckBox);
        // Starts either extension or signing in a background thread. Errors found before the
        // thread starts are shown as dialogs here.
        this.signButton.addActionListener(e -> {
            CardConnector cc = new CardConnector();
            Provider providerPKCS11 = null;
            KeyStore.PrivateKeyEntry privateKeyEntry = null;

            // Copies the current UI choices into the shared params object before any work starts.
            ParamsReaders.params.setOverwriteDir(SignPanel.this.overwriteCheckBox.isSelected());
            ParamsReaders.params.setOversignDir(SignPanel.this.addSignatureCheckBox.isSelected());
            ParamsReaders.params.setAsiceType(SignPanel.this.asicTypeCheckBox.isSelected());
            ParamsReaders.params.setSignLevelDir(SignPanel.this.levelComboBox.getSelectedIndex());
            ParamsReaders.params.setHashDir(SignPanel.this.hashComboBox.getSelectedIndex());
            ParamsReaders.params.setExtendDir(SignPanel.this.extendCheckBox.isSelected());
            ParamsReaders.params.setWorkingDir(SignPanel.this.workDir);

            // The shared params object is then replaced by a new AsicParams read from
            // DesktopSignerParams/asic_params.ini under the user's working directory.
            ParamsReaders.params = new AsicParams(System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "asic_params.ini");
            try {
                // Extension takes its input folder from table cell (0,0) and needs no card or
                // certificate.
                if (SignPanel.this.extendCheckBox.isSelected()) {
					ExtendingThread extendingThread = new ExtendingThread(SignPanel.this, new File(SignPanel.this.fileTable.getValueAt(0, 0).toString()), SignPanel.this.outputField.getText(), SignPanel.this.suffixField.getText(), levelComboBox.getSelectedItem().toString(),SignPanel.this.overwriteCheckBox.isSelected() );
                    extendingThread.start();
                } else {

                    SignPanel.logger.info("CHECK READERS");

                    SigningCertificate signCert = null;
                    SignPanel.logger.info("CHECK CERTIFICATE");
                    // A null result means no usable certificate was chosen; error 15 is shown and
                    // nothing starts.
                    signCert = CardSelector.selectCertificate();

                    if (signCert == null) {
                        JOptionPane.showMessageDialog(SignPanel.this, "[15]" + ErrorMessages.errorMessages[15], SignPanel.this.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    SignPanel.logger.info("Smart Card Serial number: " + signCert.getTokenSerial() + ", Certificate Serial number: " + signCert.getSerial() + ", Issuer: " + signCert.getIssuer() + ", Valid to: " + signCert.getExpiry());

                    // PKCS#11 provider configuration for the card's library and slot
                    String cfgLine = "name=SmartCard\n" + "library=" + signCert.getLibraryPath() + "\n" + "slot=" + signCert.getSlotId();

                    try {
                        // The leading "--" tells SunPKCS11.configure that the argument is the
                        // configuration text itself, not a file name. For slot 1 it reads as three
                        // lines: name=SmartCard, library=<library path>, slot=1. The configured
                        // provider is registered globally before the key lookup uses it.
                        providerPKCS11 = Security.getProvider("SunPKCS11").configure("--" + cfgLine);
                        Security.addProvider(providerPKCS11);
                        // Any provider or key-store failure shows error 24 and returns, so no
                        // signing thread is started without a private key entry.
                        privateKeyEntry = CardConnector.findPrivateKeyEntry(providerPKCS11, signCert);
                    } catch (ProviderException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException ex) {
                        SignPanel.logger.error(ex.getMessage(), ex);
                        JOptionPane.showMessageDialog(SignPanel.this, "[24]" + ErrorMessages.errorMessages[24], SignPanel.this.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    // The thread signs the folder held in workDir, not the text in the table. The
                    // slot id is narrowed to an int here.
                    SigningThread td = new SigningThread(new File(SignPanel.this.workDir), SignPanel.this.suffixField.getText(), SignPanel.this.overwriteCheckBox.isSelected(), SignPanel.this.addSignatureCheckBox.isSelected(), SignPanel.this.outputField.getText(), SignPanel.this, signCert.getCertificate(), providerPKCS11, SignPanel.this.asicTypeCheckBox.isSelected(), SignPanel.this.levelComboBox.getSelectedItem().toString(), SignPanel.this.hashComboBox.getSelectedItem().toString(), (int) signCert.getSlotId(), signCert.getLibraryPath(), privateKeyEntry, cc);

                    td.start();
                }
            } catch (IOException | CertificateException | TokenException ex) {
                SignPanel.logger.error(ex.getMessage(), ex);
                JOptionPane.showMessageDialog(SignPanel.this, SignPanel.this.messages.getString("msg16") + SignPanel.this.workDir, SignPanel.this.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
            }
        });
        this.signButton.setMargin(new Insets(0, 0, 0, 0));
        this.signButton.setFont(new Font("Arial", Font.PLAIN, 14));
        this.signButton.setBounds(645, 340, 90, 25);
        add(this.signButton);

        // Must run before the settings below are restored: setSelectedIndex fires the level box
        // listener, which reads messages and may show the level warning during construction.
        applyLanguage();

        this.overwriteCheckBox.setSelected(ParamsReaders.params.isOverwriteDir());
        this.addSignatureCheckBox.setSelected(ParamsReaders.params.isOversignDir());
        this.asicTypeCheckBox.setSelected(ParamsReaders.params.isAsiceType());
        this.levelComboBox.setSelectedIndex(ParamsReaders.params.getSignLevelDir());
        this.hashComboBox.setSelectedIndex(ParamsReaders.params.getHashDir());
        this.extendCheckBox.setSelected(ParamsReaders.params.isExtendDir());
        // Without a saved working folder, choosers start in DesktopSignerParams under the user's
        // working directory.
        this.workDir = (ParamsReaders.params.getWorkingDir() != null ?
                ParamsReaders.params.getWorkingDir() : System.getProperty("user.dir") + File.separator + "DesktopSignerParams");

        // Drops on the table area go to DirectoryDropListener, which calls setDirectory with the
        // first dropped file.
        this.tableScroll.setDropTarget(new DropTarget(this.tableScroll, new DirectoryDropListener(this)));
    }

    /**
     * Returns true only when a directory was set. A cancelled chooser or a path that is not a
     * directory returns false and leaves the table and buttons unchanged.
     */
    final boolean setDirectory(File selectedFile) {
        if (selectedFile == null) {
            JFileChooser jFileChooser = new JFileChooser(this.workDir);
            jFileChooser.setDialogTitle(this.messages.getString("msg18"));
            jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int returnValue = jFileChooser.showOpenDialog(this);
            if (returnValue != JFileChooser.APPROVE_OPTION)
                return false;
            selectedFile = jFileChooser.getSelectedFile();
        }

        String directoryPath = selectedFile.getAbsolutePath();
        if (!selectedFile.isDirectory()) {
            SignPanel.logger.error("THIS DIRECTORY DOES NOT EXIST : " + directoryPath);
            JOptionPane.showMessageDialog(this, this.messages.getString("msg19") + directoryPath, this.messages.getString("title1"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        this.workDir = directoryPath;

        this.fileTable.setValueAt(directoryPath, 0, 0);

        // The count columns show "-" until updateCounts overwrites them.
        this.fileTable.setValueAt("-", 0, 1);
        this.fileTable.setValueAt("-", 0, 2);

        // Counting runs on the calling thread, so the wait cursor covers a large folder scan.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        updateCounts(selectedFile);
        setCursor(Cursor.getDefaultCursor());

        this.removeButton.setEnabled(true);
        this.browseButton.setEnabled(true);
        // Choosing a new folder clears the output folder, so signing needs a fresh browse.
        this.signButton.setEnabled(false);
        this.outputField.setText("");
        this.outputField.setEnabled(false);

        return true;
    }

    /**
     * Counts only the direct entries of the folder, without recursion. For example, with 5 entries
     * (2 subfolders, a.asics and 2 other files), total falls from 5 to 3 and signedCount is 1. If
     * listing fails, both counts are 0.
     */
    private void updateCounts(File rootFolder) {
        File[] files = rootFolder.listFiles();
        int total = 0;
        if (files != null) {
            total = files.length;
        } else {
            SignPanel.logger.error("files and dirs is null");
        }

        int signedCount = 0;

        // The monitor's maximum is the raw entry count, taken before subfolders are subtracted.
        ProgressMonitor monitor = new ProgressMonitor(this, this.messages.getString("dirpanel_msg3"), "", 0, total);

        // The progress dialog is considered only after 5 seconds, so short scans never show it.
        monitor.setMillisToDecideToPopup(5000);

        int currentCounter = 1;
        if (files != null) {
            for (File entry : files) {
                // On cancel, the remaining entries are neither checked nor subtracted, so total
                // can include subfolders that were not reached.
                if (monitor.isCanceled()) {
                    break;
                }
                monitor.setNote(entry.getName());

                // Subdirectories and vanished entries are not counted in the total
                if ((entry.isDirectory()) || (!entry.exists())) {
                    total--;
                } else if ((entry.getName().endsWith(".asics")) || (entry.getName().endsWith(".asice"))) {
                    signedCount++;
                }
                monitor.setProgress(currentCounter++);
            }
        }
        // Moving progress to the maximum closes the monitor, even after an early break.
        monitor.setProgress(monitor.getMaximum());
        this.fileTable.setValueAt(Integer.toString(signedCount), 0, 1);
        this.fileTable.setValueAt(Integer.toString(total), 0, 2);
    }

    /**
     * Loads two bundles for the locale's language code: UI labels from
     * languages/ASiC_<code>.properties and dialog texts from ASiCMessages_<code>.properties, both
     * under the user's working directory. For the code en, these are ASiC_en.properties and
     * ASiCMessages_en.properties.
     */
    private void applyLanguage() {
        Reader r = null;

        LocaleProvider lp = new LocaleProvider();
        PropertyResourceBundle prb = null;
        try {
            r = ParamsReaders.openReader(System.getProperty("user.dir") + "/languages/ASiC_" + lp.getLocale().getLanguage() + ".properties");
            prb = new PropertyResourceBundle(r);
            // The first reader is closed here because r is then reused. The finally block closes
            // only the second one.
            r.close();
            r = ParamsReaders.openReader(System.getProperty("user.dir") + "/languages/ASiCMessages_" + lp.getLocale().getLanguage() + ".properties");
            this.messages = new PropertyResourceBundle(r);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            try {
                if (r != null) {
                    r.close();
                }
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }

        // Without a label bundle, the hard-coded texts set in the field initialisers stay in
        // place.
        if (prb != null) {

            this.addButton.setText(prb.getString("sign2_BtnAdd"));
            this.removeButton.setText(prb.getString("sign2_BtnRem"));
            this.signButton.setText(prb.getString("sign2_BtnSign"));
            this.overwriteCheckBox.setText(prb.getString("sign2_cbOverwrite"));
            this.addSignatureCheckBox.setText(prb.getString("sign2_cbOversign"));
            this.asicTypeCheckBox.setText(prb.getString("sign2_cbAsicType"));
            this.extendCheckBox.setText(prb.getString("sign1_cbExtend"));
            this.outputLabel.setText(prb.getString("sign2_label1"));
            this.suffixLabel.setText(prb.getString("sign2_label2"));
            this.levelLabel.setText(prb.getString("sign_level"));
            this.hashLabel.setText(prb.getString("hash_alg"));
            // Header values are read with getObject, so any type the bundle returns is used as the
            // header value.
            this.fileTable.getColumnModel().getColumn(0).setHeaderValue(prb.getObject("sign2_table1col1"));
            this.fileTable.getColumnModel().getColumn(1).setHeaderValue(prb.getObject("sign2_table1col2"));
            this.fileTable.getColumnModel().getColumn(2).setHeaderValue(prb.getObject("sign2_table1col3"));

            // The casts depend on both panels having been given a TitledBorder in the constructor.
            TitledBorder title = (TitledBorder) this.filePanel.getBorder();
            title.setTitle(prb.getString("sign2_panel1"));
            title = (TitledBorder) this.settingsPanel.getBorder();
            title.setTitle(prb.getString("sign2_panel2"));
            title.setTitle(prb.getString("sign2_panel3"));
        }
    }

    /**
     * Re-reads both language files and relabels the components, for when the locale changes while
     * the panel is open.
     */
    @Override
    public final void reloadLanguage() {
        applyLanguage();
    }
}
