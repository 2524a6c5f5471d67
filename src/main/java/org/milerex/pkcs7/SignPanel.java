/*
 * Builds a Swing panel that signs one selected file with a key held on a smart card, or extends
 * the signature level of an already signed file, and writes the result to a user-chosen path. The
 * constructor lays out fixed-position widgets, loads saved options into the shared static
 * FileUtil.config, and applies texts from language files. The static helpers take the panel as a
 * parameter and act on its package-visible fields. The user must first add a file, which enables
 * the browse button, then choose an output path, which enables signing; changing the overwrite,
 * archive or type option clears the output path and disables signing again. sign() writes the
 * current choices into the options, opens the card key through a SunPKCS11 provider and hands the
 * work to CadesSigner.
 */
package org.milerex.pkcs7;

import iaik.pkcs.pkcs11.TokenException;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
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
import org.milerex.signer.SigningCertificate;
import org.milerex.signer.CardSelector;
import org.milerex.signer.ErrorMessages;
import org.milerex.signer.CardConnector;


/**
 * Widgets the helpers and listener classes touch are package-private fields, so code in this
 * package can read and change them directly.
 */
public class SignPanel extends JPanel implements Localizable{
    private static final long serialVersionUID = 1L;
    static final Logger LOG = Logger.getLogger(SignPanel.class.getName());
    private final JPanel filePanel = new JPanel();
    private final JScrollPane tableScrollPane = new JScrollPane();
    /**
     * Only row 0 is ever used: column 0 holds the absolute input path and column 1 holds
     * File.length(), which is a count of bytes.
     */
    final JTable fileTable = new JTable();
    private final JButton addButton = new JButton("Добави");
    final JButton removeButton = new JButton("Премахни");
    private final JPanel settingsPanel = new JPanel();
    final JCheckBox overwriteBox = new JCheckBox("Презапиши резултата ако съществува");
    final JCheckBox archiveBox = new JCheckBox("Архивирай");
    private final JSeparator separator = new JSeparator();
    private final JLabel resultLabel = new JLabel("Запиши резултата в:");
    final JTextField resultField = new JTextField();
    final JButton browseButton = new JButton("...");
    final JButton signButton = new JButton("Подпиши");
    /**
     * Starting folder for both file choosers. addFile and chooseOutputFile update it, and sign()
     * stores it as the working directory in the options.
     */
    String lastDirectory;
    /**
     * Dialog texts start from FileUtil.KEYS and are replaced only when the language messages file
     * loads. ResourceBundle.getString throws MissingResourceException for a key that is absent.
     */
    ResourceBundle messages = FileUtil.KEYS;
    private final JLabel levelLabel = new JLabel("Signature level");
    private final JLabel hashLabel = new JLabel("Hash algorithm");
    /**
     * The saved options record the selected index, not the text, so the order of the items must
     * match the stored values.
     */
    final JComboBox levelCombo = new JComboBox();
    final JComboBox hashCombo = new JComboBox();
    private final JLabel typeLabel = new JLabel("Signature Type");
    /**
     * Index 0 ("ENVELOPING") stands for attached output and index 1 for detached; the constructor
     * and sign() rely on this order.
     */
    final JComboBox typeCombo = new JComboBox();
    /**
     * When ticked, sign() extends an existing signature instead of creating one. No listener is
     * attached, so toggling it leaves the chosen output path in place.
     */
    final JCheckBox extendBox = new JCheckBox("Разшири нивото на подписа");

    /**
     * Create the panel.
     */
    public SignPanel() {
        setPreferredSize(new Dimension(780, 345));
        // With a null layout every child is placed by its setBounds call; a component added
        // without bounds has zero size and does not show.
        setLayout(null);
        filePanel.setFont(new Font("Arial", Font.PLAIN, 14));
        filePanel.setBorder(new TitledBorder(null, "\u0424\u0430\u0439\u043B \u0437\u0430 \u043F\u043E\u0434\u043F\u0438\u0441\u0432\u0430\u043D\u0435", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        filePanel.setBounds(5, 5, 760, 90);
        add(filePanel);
        filePanel.setLayout(null);
        tableScrollPane.setBounds(20, 25, 600, 45);
        filePanel.add(tableScrollPane);
       fileTable.setFont(new Font("Arial", Font.PLAIN, 14));
        // The model starts with a single row of nulls, so getValueAt(0, 0) always has a row to
        // read.
        fileTable.setModel(new SignFileTableModel(this,
            new Object[][] {
                {null, null},
            },
            new String[] {
                "\u0424\u0430\u0439\u043B", "\u0413\u043E\u043B\u0435\u043C\u0438\u043D\u0430 (KB)"
            }
        ));
        fileTable.getColumnModel().getColumn(0).setPreferredWidth(500);
        fileTable.getColumnModel().getColumn(1).setPreferredWidth(100);
        tableScrollPane.setViewportView(fileTable);
        addButton.addActionListener(new AddButtonListener(this));
        addButton.setMargin(new Insets(0, 0, 0, 0));
        addButton.setFont(new Font("Arial", Font.PLAIN, 14));
        addButton.setBounds(635, 20, 100, 25);
        filePanel.add(addButton);
        removeButton.addActionListener(new RemoveButtonListener(this));
        removeButton.setMargin(new Insets(0, 0, 0, 0));
        removeButton.setFont(new Font("Arial", Font.PLAIN, 14));
        removeButton.setBounds(635, 50, 100, 25);
        filePanel.add(removeButton);
        settingsPanel.setFont(new Font("Arial", Font.PLAIN, 14));
        settingsPanel.setBorder(new TitledBorder(null, "\u041D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0438", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        settingsPanel.setBounds(5, 105, 760, 200);
        add(settingsPanel);
        settingsPanel.setLayout(null);
        overwriteBox.addActionListener(new OverwriteBoxListener(this));
        overwriteBox.setMargin(new Insets(0, 0, 0, 0));
        overwriteBox.setFont(new Font("Arial", Font.PLAIN, 14));
        overwriteBox.setBounds(15, 20, 300, 20);
        settingsPanel.add(overwriteBox);
        archiveBox.addActionListener(new ArchiveBoxListener(this));
        archiveBox.setMargin(new Insets(0, 0, 0, 0));
        archiveBox.setFont(new Font("Arial", Font.PLAIN, 14));
        archiveBox.setBounds(350, 20, 100, 20);
        settingsPanel.add(archiveBox);
        separator.setBounds(25, 145, 700, 2);
        settingsPanel.add(separator);
        resultLabel.setFont(new Font("Arial", Font.PLAIN, 14));
        resultLabel.setBounds(20, 157, 170, 20);
        settingsPanel.add(resultLabel);
        resultField.setEditable(false);
        resultField.setMargin(new Insets(0, 0, 0, 0));
        resultField.setFont(new Font("Arial", Font.PLAIN, 14));
        resultField.setBounds(200, 155, 490, 27);
        settingsPanel.add(resultField);
        resultField.setColumns(10);
        // Stays disabled until addFile puts a file in the table, because chooseOutputFile derives
        // its suggested name from row 0.
        browseButton.setEnabled(false);
        browseButton.addActionListener(new BrowseButtonListener(this));
        browseButton.setMargin(new Insets(0, 0, 0, 0));
        browseButton.setFont(new Font("Arial", Font.PLAIN, 14));
        browseButton.setBounds(700, 155, 40, 25);
        settingsPanel.add(browseButton);
        levelLabel.setFont(new Font("Arial", Font.PLAIN, 14));
        levelLabel.setBounds(15, 78, 140, 20);
        settingsPanel.add(levelLabel);
        hashLabel.setFont(new Font("Arial", Font.PLAIN, 14));
        hashLabel.setBounds(15, 110, 120, 20);
        settingsPanel.add(hashLabel);
        levelCombo.addActionListener(new LevelComboListener(this));
        // These texts are compared literally ("BASELINE_B" in checkLevelDependency) and passed as
        // the level name to the signer, so renaming an item changes behaviour.
        levelCombo.setModel(new DefaultComboBoxModel(new String[] {"BASELINE_B", "BASELINE_T", "BASELINE_LT", "BASELINE_LTA"}));
        levelCombo.setMaximumRowCount(4);
        levelCombo.setFont(new Font("Arial", Font.PLAIN, 14));
        levelCombo.setBounds(180, 78, 135, 27);
        settingsPanel.add(levelCombo);
        hashCombo.setModel(new DefaultComboBoxModel(new String[] {"SHA256", "SHA512"}));
        hashCombo.setMaximumRowCount(3);
        hashCombo.setFont(new Font("Arial", Font.PLAIN, 14));
        hashCombo.setBounds(180, 110, 85, 27);
        settingsPanel.add(hashCombo);
        typeLabel.setFont(new Font("Arial", Font.PLAIN, 14));
        typeLabel.setBounds(15, 46, 140, 20);
        settingsPanel.add(typeLabel);
        typeCombo.addActionListener(new TypeComboListener(this));
        // The text "ENVELOPING" is matched case-insensitively in chooseOutputFile and sign() to
        // choose between .p7m and .p7s and between attached and detached signing.
        typeCombo.setModel(new DefaultComboBoxModel(new String[] {"ENVELOPING", "DETACHED"}));
        typeCombo.setMaximumRowCount(2);
        typeCombo.setFont(new Font("Arial", Font.PLAIN, 14));
        typeCombo.setBounds(180, 46, 120, 27);
        settingsPanel.add(typeCombo);
        extendBox.setMargin(new Insets(0, 0, 0, 0));
        extendBox.setFont(new Font("Arial", Font.PLAIN, 14));
        extendBox.setBounds(350, 50, 300, 50);
        settingsPanel.add(extendBox);
        // Enabled only by chooseOutputFile once it accepts an output path.
        signButton.setEnabled(false);
        signButton.addActionListener(new SignButtonListener(this));
        signButton.setMargin(new Insets(0, 0, 0, 0));
        signButton.setFont(new Font("Arial", Font.PLAIN, 14));
        signButton.setBounds(650, 310, 90, 25);
        add(signButton);
        //загрставам в паметта файл с настройки от PKCS7_params.ini. Това е нужно но да се запаметят настройките на приложението
        String configFile = System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "pkcs7_params.ini";
        // Replaces the shared static options object, so every SignPanel created reloads the same
        // ini file.
        FileUtil.config = new Pkcs7Options(configFile);
        // Runs after the options load and before the saved selections are applied. It also
        // replaces the messages bundle used by the dialogs.
        applyLocalizedTexts();
        SignPanel obj = this;
        obj.archiveBox.setSelected(FileUtil.config.getArchiveOne());
        obj.overwriteBox.setSelected(FileUtil.config.getOverwriteOne());
        obj.extendBox.setSelected(FileUtil.config.getExtendOne());
        // The attached flag maps to index 0 and anything else maps to index 1.
        if(FileUtil.config.getAttachedOne()) {
            obj.typeCombo.setSelectedIndex(0);
        } else {
            obj.typeCombo.setSelectedIndex(1);
        }
        // setSelectedIndex throws IllegalArgumentException for an index of the list size or more,
        // so saved values must lie in 0..3 for the level and 0..1 for the hash.
        obj.levelCombo.setSelectedIndex(FileUtil.config.getSignLevelOne());
        obj.hashCombo.setSelectedIndex(FileUtil.config.getHashOne());
        // Falls back to the folder that holds the ini file when no working directory is saved.
        obj.lastDirectory = FileUtil.config.getWorkingDir() != null ? FileUtil.config.getWorkingDir() : System.getProperty("user.dir") + File.separator + "DesktopSignerParams";
        // Only the file box accepts dropped files.
        filePanel.setDropTarget(new DropTarget(filePanel, new SignFileDropListener(this)));
    }
    
    /**
     * Reads two property files named after the current language code; for the language "en" they
     * are languages/PKCS7_en.properties and languages/PKCS7Messages_en.properties under user.dir.
     * If the first file fails, the widgets keep their built-in texts and messages is left
     * unchanged. If only the second fails, the widgets are localized but messages keeps its
     * previous bundle. A missing key makes getString throw MissingResourceException, which nothing
     * here catches.
     */
    private void applyLocalizedTexts() {
        LocaleProvider lp = new LocaleProvider();
        ResourceBundle locale = null;
        Reader reader = null;
        try{
            reader = FileUtil.openReader(System.getProperty("user.dir") + "/languages/PKCS7_" + lp.getLocale().getLanguage() + ".properties");
            locale = new PropertyResourceBundle(reader);
            // The first reader is closed before the variable is reused, so the finally block only
            // has to close the second one.
            reader.close();
            reader = FileUtil.openReader(System.getProperty("user.dir") + "/languages/PKCS7Messages_" + lp.getLocale().getLanguage() + ".properties");
            messages = new PropertyResourceBundle(reader);
        }catch(FileNotFoundException fnfe){
            LOG.error(fnfe.getMessage(), fnfe);
        }catch(IOException ioe){
            LOG.error(ioe.getMessage(), ioe);
        } finally {
            try{
                if(reader != null){
                    reader.close();
                }
            } catch(IOException e){
                LOG.error(e.getMessage());
            }
        }
        if (locale == null) {
            return; // the built-in texts stay
        }
        addButton.setText(locale.getString("sign1_BtnAdd"));
        removeButton.setText(locale.getString("sign1_BtnRem"));
        signButton.setText(locale.getString("sign1_BtnSign"));
        overwriteBox.setText(locale.getString("sign1_cbOverwrite"));
        archiveBox.setText(locale.getString("sign1_cbArchive"));
        // Wrapping the text in HTML lets a long label break across lines inside the checkbox's
        // 300x50 bounds.
        extendBox.setText("<html><p>" + locale.getString("sign1_cbExtend") + "</p></html>");
        resultLabel.setText(locale.getString("sign1_label1"));
        levelLabel.setText(locale.getString("sign_level"));
        hashLabel.setText(locale.getString("hash_alg"));
        typeLabel.setText(locale.getString("sign_type"));
        fileTable.getColumnModel().getColumn(0).setHeaderValue(locale.getObject("sign1_table1col1"));
        fileTable.getColumnModel().getColumn(1).setHeaderValue(locale.getObject("sign1_table1col2"));
        // Both panels were given a TitledBorder in the constructor, which is why this cast holds.
        TitledBorder filePanelBorder = (TitledBorder)filePanel.getBorder();
        filePanelBorder.setTitle(locale.getString("sign1_panel1"));
        TitledBorder settingsBorder = (TitledBorder)settingsPanel.getBorder();
        settingsBorder.setTitle(locale.getString("sign1_panel2"));
    }

    @Override
    public final void reloadLanguage(){
        applyLocalizedTexts();
    }

    // Puts the given file (or one picked in a dialog when null) into the table
    static void addFile(SignPanel panel, File file) {
        File selected = file;
        if (selected == null) {
            JFileChooser chooser = new JFileChooser(panel.lastDirectory);
            chooser.setDialogTitle(panel.messages.getString("msg0"));
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (chooser.showOpenDialog(panel) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            selected = chooser.getSelectedFile();
        }
        String absolutePath = selected.getAbsolutePath();
        if (!selected.exists()) {
            LOG.warn("THIS FILE DOES NOT EXIST : " + absolutePath);
            JOptionPane.showMessageDialog(panel, panel.messages.getString("msg1") + absolutePath,
                    panel.messages.getString("title1"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The next chooser opens in the folder of the file just added.
        panel.lastDirectory = selected.getParent();
        panel.fileTable.setValueAt(absolutePath, 0, 0);
        // The size is in bytes; for example, a 2048-byte file shows 2048.
        panel.fileTable.setValueAt(selected.length(), 0, 1);
        panel.removeButton.setEnabled(true);
        panel.browseButton.setEnabled(true);
        panel.signButton.setEnabled(false);
        panel.resultField.setText("");
        panel.resultField.setEnabled(false);
    }

    /**
     * Returns the panel to its empty state by disabling the buttons, clearing the output path and
     * removing every table row.
     */
    static void removeFile(SignPanel panel) {
        try {
            panel.removeButton.setEnabled(false);
            panel.browseButton.setEnabled(false);
            panel.signButton.setEnabled(false);
            panel.resultField.setText("");
            panel.resultField.setEnabled(false);
            DefaultTableModel model = (DefaultTableModel) panel.fileTable.getModel();
            int columnCount = model.getColumnCount();
            model.getDataVector().clear();
            // keep one empty row in the table
            model.addRow(new Vector(columnCount));
        } catch (ArrayIndexOutOfBoundsException e) {
            LOG.warn("NOT SELECTED ITEM TO REMOVE");
            JOptionPane.showMessageDialog(panel, panel.messages.getString("msg4"),
                    panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The overwrite check runs when the output is chosen, so a change here forces the output to be
     * chosen again.
     */
    static void overwriteChanged(SignPanel panel) {
        panel.signButton.setEnabled(false);
        panel.resultField.setText("");
    }

    /**
     * Archiving changes the required extension between .zip and .p7m/.p7s, so the chosen output is
     * dropped.
     */
    static void archiveChanged(SignPanel panel) {
        panel.signButton.setEnabled(false);
        panel.resultField.setText("");
    }

    // Lets the user pick the output file and checks its extension against the chosen options
    static void chooseOutputFile(SignPanel panel) {
        JFileChooser chooser = new JFileChooser(panel.lastDirectory);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setDialogTitle(panel.messages.getString("msg5"));
        String name = new File(panel.fileTable.getValueAt(0, 0).toString()).getName();
        FileFilter filter;
        if (panel.archiveBox.isSelected()) {
            filter = new FileNameExtensionFilter(panel.messages.getString("msg5_1"), "zip");
            // For an archive the name is cut at the first dot, so "report.v2.pdf" suggests
            // "report_signed.zip".
            if (name.indexOf(".") != -1) {
                chooser.setSelectedFile(new File(name.substring(0, name.indexOf('.')) + "_signed.zip"));
            } else {
                chooser.setSelectedFile(new File(name + "_signed.zip"));
            }
        } else {
            filter = panel.typeCombo.getSelectedItem().toString().equalsIgnoreCase("ENVELOPING")
                    ? new FileNameExtensionFilter(panel.messages.getString("msg5_2"), "p7m")
                    : new FileNameExtensionFilter(panel.messages.getString("msg5_3"), "p7s");
            String extension = panel.typeCombo.getSelectedItem().toString().equalsIgnoreCase("ENVELOPING") ? ".p7m" : ".p7s";
            // Without archiving, "report.pdf" suggests "report_signed.pdf.p7m" when enveloping and
            // "report_signed.pdf.p7s" when detached. A name ending in .p7m or .p7s is offered
            // unchanged, and "data" with no dot becomes "data_signed.p7m" or "data_signed.p7s".
            if (name.indexOf('.') != -1) {
                if (!name.toLowerCase().endsWith(".p7m") && !name.toLowerCase().endsWith(".p7s")) {
                    chooser.setSelectedFile(new File(name.substring(0, name.lastIndexOf('.')) + "_signed"
                            + name.substring(name.lastIndexOf(".")) + extension));
                } else {
                    chooser.setSelectedFile(new File(name));
                }
            } else {
                chooser.setSelectedFile(new File(name + "_signed" + extension));
            }
        }
        chooser.resetChoosableFileFilters();
        // Hides the "all files" filter so that only the extension for the current mode is offered.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(filter);
        if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
            File selectedFile = chooser.getSelectedFile();
            panel.lastDirectory = selectedFile.getParent();
            String absolutePath = selectedFile.getAbsolutePath();
            if (!absolutePath.toLowerCase().endsWith(".zip")
                    && !absolutePath.toLowerCase().endsWith(".p7m") && !absolutePath.toLowerCase().endsWith(".p7s")) {
                JOptionPane.showMessageDialog(panel, panel.messages.getString("msg6"),
                        panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The comparison ignores case, so an output that differs from the input only in letter
            // case is also refused.
            if (panel.fileTable.getValueAt(0, 0).toString().equalsIgnoreCase(absolutePath)) {
                JOptionPane.showMessageDialog(panel, panel.messages.getString("msg7"),
                        panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Probes the filter with dummy names to learn which of the three filters was built.
            // For example, with archiving off and DETACHED chosen, neither probe is accepted and
            // the path must end in .p7s.
            if (filter.accept(new File("123.zip"))) {
                if (!absolutePath.toLowerCase().endsWith(".zip")) {
                    JOptionPane.showMessageDialog(panel, panel.messages.getString("msg8"),
                            panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
            } else if (filter.accept(new File("123.p7m"))) {
                if (!absolutePath.toLowerCase().endsWith(".p7m")) {
                    JOptionPane.showMessageDialog(panel, panel.messages.getString("msg9"),
                            panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
            } else if (!absolutePath.toLowerCase().endsWith(".p7s")) {
                JOptionPane.showMessageDialog(panel, panel.messages.getString("msg10"),
                        panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // With overwrite ticked the existing file is deleted at this point, before any
            // signing, so it is gone even if signing later fails.
            if (selectedFile.exists()) {
                if (!panel.overwriteBox.isSelected()) {
                    JOptionPane.showMessageDialog(panel,
                            panel.messages.getString("msg11") + absolutePath + panel.messages.getString("msg14")
                            + "\n" + panel.messages.getString("msg15"),
                            panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
                    panel.resultField.setText("");
                    return;
                }
                if (!selectedFile.delete()) {
                    JOptionPane.showMessageDialog(panel,
                            panel.messages.getString("msg11") + absolutePath + panel.messages.getString("msg12")
                            + "\n" + panel.messages.getString("msg13"),
                            panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
                    panel.resultField.setText("");
                    return;
                }
            }
            panel.resultField.setText(absolutePath);
            if (panel.resultField.getText() != null && !panel.resultField.getText().equalsIgnoreCase("")) {
                panel.signButton.setEnabled(true);
            }
        }
    }

    /**
     * Any level other than BASELINE_B needs time-stamp signing in the options. Without it the user
     * is only warned; the selection is kept.
     */
    static void checkLevelDependency(SignPanel panel) {
        if (!panel.levelCombo.getSelectedItem().toString().equalsIgnoreCase("BASELINE_B")
                && !FileUtil.config.isTsaSigning()) {
            JOptionPane.showMessageDialog(panel, panel.messages.getString("level_dependency"),
                    panel.messages.getString("title1"), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * The type decides between .p7m and .p7s, so a chosen output no longer fits.
     */
    static void typeChanged(SignPanel panel) {
        panel.signButton.setEnabled(false);
        panel.resultField.setText("");
    }

    /**
     * First copies the current widget choices into the shared options, then reloads the options
     * from the same ini file. In signing mode it picks a card certificate, tries up to five times
     * to open its private key through a freshly configured SunPKCS11 provider, validates the
     * certificate and signs. In extend mode it needs no card and passes only the input, output,
     * archive flag and level. Success is judged by the output file existing with a non-zero
     * length. The finally block runs on every path, including the early returns: it restores the
     * cursor, closes card connections and removes the provider.
     */
    static void sign(SignPanel panel) {
        Provider provider = null;
        KeyStore.PrivateKeyEntry entry = null;
        CadesSigner signer = new CadesSigner();
        String inputPath = panel.fileTable.getValueAt(0, 0).toString();
        FileUtil.config.setOverwriteOne(panel.overwriteBox.isSelected());
        FileUtil.config.setArchiveOne(panel.archiveBox.isSelected());
        FileUtil.config.setAttachedOne(panel.typeCombo.getSelectedItem().toString().equalsIgnoreCase("ENVELOPING"));
        FileUtil.config.setSignLevelOne(panel.levelCombo.getSelectedIndex());
        FileUtil.config.setHashOne(panel.hashCombo.getSelectedIndex());
        FileUtil.config.setExtendOne(panel.extendBox.isSelected());
        FileUtil.config.setWorkingDir(panel.lastDirectory);
        FileUtil.config = new Pkcs7Options(System.getProperty("user.dir") + File.separator + "DesktopSignerParams"
                + File.separator + "pkcs7_params.ini");
        panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            if (!panel.extendBox.isSelected()) {
                LOG.warn("CHECK READERS");
                LOG.info("CHECK CERTIFICATE");
                SigningCertificate card = CardSelector.selectCertificate();
                if (card == null) {
                    JOptionPane.showMessageDialog(panel, "[15]" + ErrorMessages.errorMessages[15],
                            panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // up to five attempts to open the key on the card
                for (int attempt = 0; attempt < 5; attempt++) {
                    LOG.info("Smart Card Serial number: " + card.getTokenSerial()
                            + ", Certificate Serial number: " + card.getSerial()
                            + ", Issuer: " + card.getIssuer() + ", Valid to: " + card.getExpiry());
                    String library = card.getLibraryPath();
                    // For a library at /path/lib.so and slot 1, the text is
                    // "name=SmartCard\nlibrary=/path/lib.so\nslot=1". The "--" prefix tells
                    // configure to read it as inline configuration rather than a file path.
                    String pkcs11Config = "name=SmartCard\nlibrary=" + library + "\nslot=" + card.getSlotId();
                    // Each attempt builds a new provider. Only the one whose key lookup succeeds
                    // is registered, and the finally block removes it by its name.
                    provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11Config);
                    try {
                        entry = CardConnector.findPrivateKeyEntry(provider, card);
                        Security.addProvider(provider);
                        break;
                    } catch (KeyStoreException e) {
                        LOG.error(e.getMessage(), e);
                        // the PKCS#11 error code is looked up in the stack trace text
                        ByteArrayOutputStream traceBuffer = new ByteArrayOutputStream();
                        PrintStream traceStream = new PrintStream(traceBuffer);
                        e.printStackTrace(traceStream);
                        String trace = traceBuffer.toString();
                        traceStream.flush();
                        traceStream.close();
                        traceBuffer.close();
                        // Picks another certificate and retries, which counts toward the five
                        // attempts.
                        if (trace.indexOf("CHANGE_CERTIFICATE") > 0) {
                            card = CardSelector.selectCertificate();
                        } else if (trace.indexOf("CKR_PIN_INCORRECT") > 0) {
                            JOptionPane.showMessageDialog(null, "[18]" + ErrorMessages.errorMessages[18],
                                    panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
                        } else if (trace.indexOf("CKR_PIN_LOCKED") > 0) {
                            // A locked PIN ends signing, since further attempts cannot succeed.
                            JOptionPane.showMessageDialog(null, "[28]" + ErrorMessages.errorMessages[28],
                                    panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
                            return;
                        } else if (trace.indexOf("CKR_FUNCTION_CANCELED") > 0
                                || trace.indexOf("Unable to perform password callback") > 0) {
                            return;
                        } else {
                            // Any other key store error is rethrown and reaches the general catch,
                            // which shows the failure message.
                            throw e;
                        }
                    } catch (UnrecoverableKeyException e) {
                        LOG.error(e.getMessage(), e);
                    } catch (NoSuchAlgorithmException e) {
                        LOG.error(e.getMessage(), e);
                    }
                }
                if (entry == null) {
                    // This point is reached after five failed attempts or when the loop ends
                    // without finding the key; cleanup still runs in finally.
                    return; // no attempt opened the key
                }
                if (signer.validateCertificate(card.getCertificate())) {
                    signer.signFile(new File(inputPath), new File(panel.resultField.getText()), panel.archiveBox.isSelected(),
                            panel.typeCombo.getSelectedItem().toString().equalsIgnoreCase("ENVELOPING"),
                            panel.levelCombo.getSelectedItem().toString(),
                            panel.hashCombo.getSelectedItem().toString(), (int) card.getSlotId(), card.getLibraryPath(),
                            entry);
                } else {
                    JOptionPane.showMessageDialog(panel, "Invalid certificate",
                            panel.messages.getString("title4"), JOptionPane.INFORMATION_MESSAGE);
                }
            } else {
                // Extending uses no card, so provider stays null and nothing is removed from
                // Security afterwards.
                signer.validateContext();
                signer.extendFile(new File(panel.fileTable.getValueAt(0, 0).toString()),
                        new File(panel.resultField.getText()), panel.archiveBox.isSelected(),
                        panel.levelCombo.getSelectedItem().toString());
            }
            File result = new File(panel.resultField.getText());
            // An empty or missing output file counts as failure even if no exception was thrown.
            if (result.exists() && result.length() > 0L) {
                JOptionPane.showMessageDialog(panel, panel.messages.getString("msg17") + result,
                        panel.messages.getString("title4"), JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(panel, panel.messages.getString("msg16") + inputPath,
                        panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
            }
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            JOptionPane.showMessageDialog(panel, panel.messages.getString("msg16") + inputPath,
                    panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
        } catch (CertificateException e) {
            LOG.error(e.getMessage(), e);
            JOptionPane.showMessageDialog(panel, panel.messages.getString("msg16") + inputPath,
                    panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
        } catch (TokenException e) {
            LOG.error(e.getMessage(), e);
            JOptionPane.showMessageDialog(panel, panel.messages.getString("msg16") + inputPath,
                    panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            JOptionPane.showMessageDialog(panel, panel.messages.getString("msg16") + inputPath,
                    panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
        } finally {
            panel.setCursor(Cursor.getDefaultCursor());
            CardConnector.closeAll();
            if (provider != null) {
                Security.removeProvider(provider.getName());
            }
        }
    }
}
