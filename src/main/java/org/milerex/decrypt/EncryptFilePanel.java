/*
 * Swing panel that collects one source file, an X.509 certificate file (.cer) and an output path,
 * then encrypts the source with FileCrypto.encryptFile, optionally as a zip and optionally
 * deleting the original. Picking a source, by chooser or drop, fills row 0 of a one-row table and
 * enables the output chooser. Picking an output path, by chooser or proposeOutputFile, and a
 * certificate, by click or drop, each recheck whether both fields are filled; only then are the
 * encrypt and new-encryption buttons enabled. resetForm returns the panel to that empty state on
 * every new source and on remove. The panel shares lastDir across all dialogs and reads and writes
 * options through the static SignatureValidator.helper.
 */
package org.milerex.decrypt;

import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.activation.MimetypesFileTypeMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;
import org.bouncycastle.openpgp.PGPException;
import org.milerex.app.SignatureValidator;
import org.milerex.locale.LocaleProvider;
import org.milerex.pkcs7.FileUtil;
import org.milerex.locale.Localizable;

/**
 * Implements Localizable so reloadLanguage can reapply the texts from the language files after a
 * language change.
 */
public class EncryptFilePanel extends JPanel implements Localizable {
    private static final long serialVersionUID = 1L;
    static final Logger logger = Logger.getLogger(EncryptFilePanel.class.getName());
    /**
     * Message texts for dialogs; starts as FileUtil.KEYS and is replaced only when loadBundle
     * manages to read the messages file.
     */
    ResourceBundle bundle = FileUtil.KEYS;
    /**
     * Start folder for every file chooser; each successful source, output or certificate selection
     * moves it, and encryptButtonActionPerformed stores it back into the helper as the working
     * dir.
     */
    String lastDir;

    /**
     * Order matters: widgets must exist before the helper values, the localized texts and the drop
     * targets are applied to them.
     */
    public EncryptFilePanel() {

        initComponents();
        // The helper is a static field of SignatureValidator, so each new panel replaces the
        // options object for every other user of that field.
        SignatureValidator.helper = null;
        SignatureValidator.helper = new PkcsOptions(
                System.getProperty("user.dir") + File.separator
                        + "DesktopSignerParams" + File.separator
                        + "pkcs7_encrypt.ini");

        // The archive and overwrite checkboxes start from the flags stored in the ini file, which
        // encryptButtonActionPerformed writes back on each run.
        archiveCheck.setSelected(SignatureValidator.helper.getArchiveOneEnc());
        overwriteCheck.setSelected(SignatureValidator.helper
                .getOverwriteOneEnc());
        // Falls back to the DesktopSignerParams folder when no working dir is stored; for example,
        // user.dir /opt/app gives /opt/app/DesktopSignerParams.
        lastDir = (SignatureValidator.helper.getWorkingDir() == null) ? (System
                .getProperty("user.dir") + File.separator + "DesktopSignerParams")
                : SignatureValidator.helper.getWorkingDir();

        // Runs after initComponents because it overwrites the built-in texts of the widgets
        // created there; if the label file cannot be read, those texts stay.
        loadBundle();

        // Drops onto the source area and onto the certificate area go to two separate listeners,
        // each given this panel.
        sourcePanel.setDropTarget(new DropTarget(sourcePanel,
                new EncryptFileDropListener(this)));

        this.certPanel.setDropTarget(new DropTarget(this.certPanel,
                new EncryptFileCertificateDropListener(this)));
    }

    /**
     * Leaves the table with exactly one blank row, which every setValueAt and getValueAt on row 0
     * in this class relies on.
     */
    private static void clearTable(JTable table) {
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        int columns = model.getColumnCount();
        // Clearing the data vector directly removes all rows at once, including the row filled by
        // an earlier selection.
        model.getDataVector().clear();
        // The new Vector has capacity only, not elements; DefaultTableModel pads added rows to the
        // column count, so the row ends up holding four nulls.
        model.addRow(new Vector(columns));
    }

    /**
     * returns true if file selected
     */
    boolean selectFile(File file) {
        // Directories and nonexistent paths are rejected with the absolute path appended to the
        // message, and the form is left untouched.
        if (!file.exists() || file.isDirectory()) {
            JOptionPane.showMessageDialog(this,
                    bundle.getString("encPKCS7one_msg2")
                            + file.getAbsolutePath(),
                    bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // The parent folder becomes the start folder of the next chooser.
        lastDir = file.getParent();
       
        // Resetting first also clears the certificate and output fields, so any earlier output or
        // certificate choice must be made again for the new source.
        resetForm();
        fileTable.setValueAt(file.getName(), 0, 0);
        fileTable.setValueAt(file.getParent(), 0, 1);
        // The MIME type is guessed from the file name by MimetypesFileTypeMap, not from the
        // contents; unknown extensions get the map's default type.
        String mimeType = new MimetypesFileTypeMap().getContentType(file
                .getAbsoluteFile());
        fileTable.setValueAt(mimeType, 0, 2);
        // Column 3 holds the size in bytes as a Long, e.g. 2048 for a 2 KB file.
        fileTable.setValueAt(file.getAbsoluteFile().length(), 0, 3);
       
        // Only the remove and output buttons are enabled here; encrypt stays disabled until an
        // output path and a certificate are set.
        removeButton.setEnabled(true);
        outputBrowseButton.setEnabled(true);
        return true;
    }

    /**
     * Returns every widget that depends on a selection to its initial state: source row blank,
     * output and certificate fields empty, and all buttons except add disabled.
     */
    final void resetForm() {
        
        try {
            removeButton.setEnabled(false);
         
            outputBrowseButton.setEnabled(false);
            newEncryptButton.setEnabled(false);
            encryptButton.setEnabled(false);
           
            outputField.setText("");
            outputField.setEnabled(false);
            certField.setText("");
            // Cleared last, after the buttons are disabled and the fields emptied, so those steps
            // are done even when this call throws.
            clearTable(fileTable);
          
           
        } catch (ArrayIndexOutOfBoundsException ex) {
            // An ArrayIndexOutOfBoundsException from the steps above is logged and reported in a
            // dialog instead of propagating to the caller.
            logger.error("NOT SELECTED ITEM TO REMOVE");
            JOptionPane.showMessageDialog(this, bundle.getString("encPKCS7one_msg5"), bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Builds the whole widget tree with null layouts, so every child is placed only by setBounds;
     * each panel's minimum and preferred size is then derived from its children's bounds.
     */
    private void initComponents() {
        DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
        rootPanel = new JPanel();
        sourcePanel = new JPanel();
        tableScroll = new JScrollPane();
        fileTable = new JTable();
        addButton = new JButton();
        removeButton = new JButton();
        optionsPanel = new JPanel();
        overwriteCheck = new JCheckBox();
        archiveCheck = new JCheckBox();
        deleteOriginalCheck = new JCheckBox();
        outputPanel = new JPanel();
        outputLabel = compFactory.createLabel("Запиши резултатът от подписването в :");
        outputField = new JTextField();
        outputBrowseButton = new JButton();
        actionPanel = new JPanel();
        newEncryptButton = new JButton();
        encryptButton = new JButton();
        certPanel = new JPanel();
        certLabel = new JLabel();
        certField = new JTextField();
        // With a null layout nothing is resized automatically; moving a widget means changing its
        // setBounds point and possibly the enclosing panel's bounds.
        setLayout(null);
        rootPanel.setLayout(null);
        sourcePanel.setBorder(new TitledBorder(null,
                "\u0424\u0430\u0439\u043b \u0437\u0430 "
                        + "\u043a\u0440\u0438\u043f\u0442\u0438\u0440\u0430\u043d\u0435",
                TitledBorder.LEADING, TitledBorder.TOP));
        sourcePanel.setLayout(null);
        // The model starts with one row of four nulls, so row 0 exists before any file is chosen;
        // the output button stays disabled until it is filled, because getValueAt(0, 0).toString()
        // fails on null.
        fileTable.setModel(new EncryptFileTableModel(
                this, new Object[][]{{null, null, null, null}}, new String[]{
                        "\u0418\u043c\u0435 "
                                + "\u043d\u0430 \u0444\u0430\u0439\u043b\u0430",
                        "\u041f\u044a\u0442 "
                                + "\u0434\u043e \u0444\u0430\u0439\u043b\u0430",
                        "\u0422\u0438\u043f",
                        "\u0413\u043e\u043b\u0435\u043c\u0438\u043d\u0430"}));
        {
            TableColumnModel cm = fileTable.getColumnModel();
            cm.getColumn(0).setPreferredWidth(160);
            cm.getColumn(1).setPreferredWidth(240);
            cm.getColumn(2).setPreferredWidth(160);
            cm.getColumn(3).setPreferredWidth(115);
        }
        tableScroll.setViewportView(fileTable);
        sourcePanel.add(tableScroll);
        // The 45-pixel height shows the header and roughly one row, matching the single-row model.
        tableScroll.setBounds(10, 20, 675, 45);
        addButton.setText("Добави");
        addButton.setMargin(new Insets(0, 0, 0, 0));
        addButton.setPreferredSize(new Dimension(100, 25));
        addButton.addActionListener(new EncryptFileAddListener(this));
        sourcePanel.add(addButton);
        {
            Rectangle bounds = new Rectangle(new Point(695, 15), addButton
                    .getPreferredSize());
            addButton.setBounds(bounds);
        }
        removeButton.setText("Премахни");
        removeButton.setEnabled(false);
        removeButton.setMargin(new Insets(0, 0, 0, 0));
        removeButton.setPreferredSize(new Dimension(100, 25));
        removeButton.addActionListener(new EncryptFileRemoveListener(this));
        sourcePanel.add(removeButton);
        {
            Rectangle bounds = new Rectangle(new Point(695, 42), removeButton
                    .getPreferredSize());
            removeButton.setBounds(bounds);
        }
        // Preferred size is the furthest right and bottom edge of any child plus the right and
        // bottom insets; here tableScroll ends at 685,65 and removeButton at 795,67, giving 795
        // and 67 plus the insets. It must run after every child's setBounds, or it would read zero
        // bounds.
        final Dimension preferred = new Dimension();
        for (int i = 0; i < sourcePanel.getComponentCount(); i++) {
            Rectangle bounds = sourcePanel.getComponent(i).getBounds();
            preferred.width = Math.max(bounds.x + bounds.width, preferred.width);
            preferred.height = Math.max(bounds.y + bounds.height, preferred.height);
        }
        // Only right and bottom insets are added because the child coordinates already include the
        // left and top border space.
        Insets insets = sourcePanel.getInsets();
        preferred.width += insets.right;
        preferred.height += insets.bottom;
        sourcePanel.setMinimumSize(preferred);
        sourcePanel.setPreferredSize(preferred);
        rootPanel.add(sourcePanel);
        // Panels stack vertically inside rootPanel: source at y 5, certificate at 85, options at
        // 140, output at 195, and actions at 275.
        sourcePanel.setBounds(5, 5, 810, 75);
        optionsPanel.setBorder(new TitledBorder(null,
                "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438",
                TitledBorder.LEADING, TitledBorder.TOP));
        optionsPanel.setLayout(null);
        overwriteCheck
                .setText("\u041f\u0440\u0435\u0437\u0430\u043f\u0438\u0448\u0438 "
                        + "\u0440\u0435\u0437\u0443\u043b\u0442\u0430\u0442\u044a\u0442"
                        + "\u002c\u0020\u0430\u043a\u043e"
                        + "\u0020\u0441\u044a\u0449\u0435"
                        + "\u0441\u0442\u0432\u0443\u0432\u0430");
        overwriteCheck.setMargin(new Insets(0, 0, 0, 0));
        optionsPanel.add(overwriteCheck);
        {
            Rectangle bounds = new Rectangle(new Point(10, 21), overwriteCheck
                    .getPreferredSize());
            overwriteCheck.setBounds(bounds);
        }

        archiveCheck
                .setText("\u0410\u0440\u0445\u0438\u0432\u0438\u0440\u0430\u0439");
        archiveCheck.setMargin(new Insets(0, 0, 0, 0));
        archiveCheck.addActionListener(new EncryptFileArchiveListener(this));
        optionsPanel.add(archiveCheck);
        {
            Rectangle bounds = new Rectangle(new Point(350, 21), archiveCheck
                    .getPreferredSize());
            archiveCheck.setBounds(bounds);
        }

        deleteOriginalCheck
                .setText("\u0418\u0437\u0442\u0440\u0438\u0439 "
                        + "\u043e\u0440\u0438\u0433\u0438\u043d"
                        + "\u0430\u043b\u043d\u0438\u044f\u0442 "
                        + "\u0444\u0430\u0439\u043b");
        deleteOriginalCheck.setMargin(new Insets(0, 0, 0, 0));
        optionsPanel.add(deleteOriginalCheck);
        {
            Rectangle bounds = new Rectangle(new Point(520, 21),
                    deleteOriginalCheck.getPreferredSize());
            deleteOriginalCheck.setBounds(bounds);
        }

        final Dimension preferred1 = new Dimension();
        for (int i = 0; i < optionsPanel.getComponentCount(); i++) {
            Rectangle bounds = optionsPanel.getComponent(i).getBounds();
            preferred1.width = Math.max(bounds.x + bounds.width,
                    preferred1.width);
            preferred1.height = Math.max(bounds.y + bounds.height,
                    preferred1.height);
        }
        Insets insets1 = optionsPanel.getInsets();
        preferred1.width += insets1.right;
        preferred1.height += insets1.bottom;
        optionsPanel.setMinimumSize(preferred1);
        optionsPanel.setPreferredSize(preferred1);
        rootPanel.add(optionsPanel);
        // The options panel gets fixed bounds; the size computed just above only affects what its
        // parent sees as preferred, not where it is drawn.
        optionsPanel.setBounds(5, 140, 810, 50);
        outputPanel.setBorder(new TitledBorder(null,
                "\u0418\u0437\u0445\u043e\u0434\u044f\u0449 \u0444\u0430\u0439\u043b",
                TitledBorder.LEADING, TitledBorder.TOP));
        outputPanel.setLayout(null);
        outputPanel.add(outputLabel);
        {
            Rectangle bounds = new Rectangle(new Point(10, 20), outputLabel
                    .getPreferredSize());
            outputLabel.setBounds(bounds);
        }
        // The output field cannot be typed into; it is filled only by
        // outputBrowseButtonActionPerformed or proposeOutputFile.
        outputField.setEditable(false);
        outputField.setEnabled(false);
        outputField.setMargin(new Insets(0, 0, 0, 0));
        outputField.setPreferredSize(new Dimension(735, 26));
        outputPanel.add(outputField);
        {
            Rectangle bounds = new Rectangle(new Point(10, 40), outputField
                    .getPreferredSize());
            outputField.setBounds(bounds);
        }
        outputBrowseButton.setText("...");
        outputBrowseButton.setEnabled(false);
        outputBrowseButton.setMargin(new Insets(0, 0, 0, 0));
        outputBrowseButton.setPreferredSize(new Dimension(40, 25));
        outputBrowseButton.addActionListener(new EncryptFileOutputListener(this));

        outputPanel.add(outputBrowseButton);
        {
            Rectangle bounds = new Rectangle(new Point(755, 40),
                    outputBrowseButton.getPreferredSize());
            outputBrowseButton.setBounds(bounds);
        }
        final Dimension preferred3 = new Dimension();
        for (int i = 0; i < outputPanel.getComponentCount(); i++) {
            Rectangle bounds = outputPanel.getComponent(i).getBounds();
            preferred3.width = Math.max(bounds.x + bounds.width,
                    preferred3.width);
            preferred3.height = Math.max(bounds.y + bounds.height,
                    preferred3.height);
        }
        Insets insets3 = outputPanel.getInsets();
        preferred3.width += insets3.right;
        preferred3.height += insets3.bottom;
        outputPanel.setMinimumSize(preferred3);
        outputPanel.setPreferredSize(preferred3);
        rootPanel.add(outputPanel);
        outputPanel.setBounds(5, 195, 810, 75);
        actionPanel
                .setBorder(new TitledBorder(
                        null,
                        "\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u0435",
                        TitledBorder.LEADING,
                        TitledBorder.TOP));
        actionPanel.setLayout(null);
        newEncryptButton
                .setText("\u041d\u043e\u0432\u043e \u043a\u0440\u0438\u043f\u0442\u0438\u0440\u0430\u043d\u0435");
        newEncryptButton.setEnabled(false);
        newEncryptButton.setMargin(new Insets(0, 0, 0, 0));
        newEncryptButton.setPreferredSize(new Dimension(130, 25));
        newEncryptButton
                .addActionListener(new EncryptFileNewListener(this));
        actionPanel.add(newEncryptButton);
        {
            Rectangle bounds = new Rectangle(new Point(10, 20), newEncryptButton
                    .getPreferredSize());
            newEncryptButton.setBounds(bounds);
        }
        encryptButton.setText("Криптирай");
        encryptButton.setEnabled(false);
        encryptButton.setMargin(new Insets(0, 0, 0, 0));
        encryptButton.setPreferredSize(new Dimension(100, 25));
        encryptButton.addActionListener(new EncryptFileListener(this));
        actionPanel.add(encryptButton);
        {
            Rectangle bounds = new Rectangle(new Point(690, 20), encryptButton
                    .getPreferredSize());
            encryptButton.setBounds(bounds);
        }
        final Dimension preferred5 = new Dimension();
        for (int i = 0; i < actionPanel.getComponentCount(); i++) {
            Rectangle bounds = actionPanel.getComponent(i).getBounds();
            preferred5.width = Math.max(bounds.x + bounds.width,
                    preferred5.width);
            preferred5.height = Math.max(bounds.y + bounds.height,
                    preferred5.height);
        }
        Insets insets5 = actionPanel.getInsets();
        preferred5.width += insets5.right;
        preferred5.height += insets5.bottom;
        actionPanel.setMinimumSize(preferred5);
        actionPanel.setPreferredSize(preferred5);
        rootPanel.add(actionPanel);
        actionPanel.setBounds(5, 275, 810, 55);
        certPanel.setBorder(new TitledBorder(null,
                "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 "
                        + "\u0437\u0430 "
                        + "\u043a\u0440\u0438\u043f\u0442\u0438\u0440\u0430\u043d\u0435",
                TitledBorder.LEADING, TitledBorder.TOP));
        // These fixed sizes are replaced at 399–400 by the size computed from the children.
        certPanel.setMinimumSize(new Dimension(800, 130));
        certPanel.setPreferredSize(new Dimension(800, 130));
        certPanel.setLayout(null);
        certLabel
                .setText("\u0421\u0435\u0440\u0442\u0438\u0444\u0438\u043a\u0430\u0442 "
                        + "\u0437\u0430 \u043a\u0440\u0438\u043f\u0442\u0438\u0440\u0430\u043d\u0435 :");
        certPanel.add(certLabel);
        {
            Rectangle bounds = new Rectangle(new Point(10, 23), certLabel
                    .getPreferredSize());
            certLabel.setBounds(bounds);
        }
        certField.setMinimumSize(new Dimension(200, 20));
        certField.setPreferredSize(new Dimension(600, 26));
        certField.setMargin(new Insets(0, 0, 0, 0));
        certField.addMouseListener(new EncryptFileCertificateListener(this));
        certPanel.add(certField);
        {
            Rectangle bounds = new Rectangle(new Point(175, 17), certField
                    .getPreferredSize());
            certField.setBounds(bounds);
        }
        final Dimension preferred8 = new Dimension();
        for (int i = 0; i < certPanel.getComponentCount(); i++) {
            Rectangle bounds = certPanel.getComponent(i).getBounds();
            preferred8.width = Math.max(bounds.x + bounds.width,
                    preferred8.width);
            preferred8.height = Math.max(bounds.y + bounds.height,
                    preferred8.height);
        }
        Insets insets8 = certPanel.getInsets();
        preferred8.width += insets8.right;
        preferred8.height += insets8.bottom;
        // The computed size overrides the 800 by 130 set earlier; the drawn size still comes from
        // setBounds at 402.
        certPanel.setMinimumSize(preferred8);
        certPanel.setPreferredSize(preferred8);
        rootPanel.add(certPanel);
        certPanel.setBounds(5, 85, 810, 53);
        // rootPanel's size comes from its five panels, the lowest being actionPanel ending at y
        // 330, plus its own insets.
        final Dimension preferred2 = new Dimension();
        for (int i = 0; i < rootPanel.getComponentCount(); i++) {
            Rectangle bounds = rootPanel.getComponent(i).getBounds();
            preferred2.width = Math.max(bounds.x + bounds.width,
                    preferred2.width);
            preferred2.height = Math.max(bounds.y + bounds.height,
                    preferred2.height);
        }
        Insets insets2 = rootPanel.getInsets();
        preferred2.width += insets2.right;
        preferred2.height += insets2.bottom;
        rootPanel.setMinimumSize(preferred2);
        rootPanel.setPreferredSize(preferred2);
        add(rootPanel);
        // rootPanel is 460 high although its children end at 330, so the panel below the actions
        // stays empty.
        rootPanel.setBounds(0, 0, 820, 460);

        // The outer panel's preferred size follows from rootPanel's bounds: 820 by 460 plus this
        // panel's right and bottom insets. This is the size an enclosing layout manager uses.
        final Dimension preferred10 = new Dimension();
        for (int i = 0; i < getComponentCount(); i++) {
            Rectangle bounds = getComponent(i).getBounds();
            preferred10.width = Math.max(bounds.x + bounds.width,
                    preferred10.width);
            preferred10.height = Math.max(bounds.y + bounds.height,
                    preferred10.height);
        }
        Insets insets10 = getInsets();
        preferred10.width += insets10.right;
        preferred10.height += insets10.bottom;
        setMinimumSize(preferred10);
        setPreferredSize(preferred10);
    }

    private JPanel rootPanel;
    private JPanel sourcePanel;
    private JScrollPane tableScroll;
    /**
     * The non-private widgets below are reachable from the other classes of this package, unlike
     * the private panels and labels.
     */
    JTable fileTable;
    private JButton addButton;
    JButton removeButton;
    private JPanel optionsPanel;
    JCheckBox overwriteCheck;
    JCheckBox archiveCheck;
    private JCheckBox deleteOriginalCheck;
    private JPanel outputPanel;
    private JLabel outputLabel;
    JTextField outputField;
    JButton outputBrowseButton;
    private JPanel actionPanel;
    JButton newEncryptButton;
    JButton encryptButton;
    private JPanel certPanel;
    private JLabel certLabel;
    JTextField certField;

    /**
     * Loads the localized labels (local) and messages (field) for the current language.
     */
    private void loadBundle() {
        
        // Both file names use the language code of LocaleProvider's locale; with language de the
        // files are languages/PKCS7_de.properties and languages/PKCS7Messages_de.properties under
        // user.dir.
        LocaleProvider ipl = new LocaleProvider();
        ResourceBundle labels = null;
        java.io.Reader is = null;
        // Files are read through a Reader with an explicit UTF-8 charset, so the property values
        // are decoded as UTF-8.
        try {
            is = new java.io.BufferedReader(new java.io.InputStreamReader(
                    new java.io.FileInputStream(System.getProperty("user.dir")
                            + "/languages/" + "PKCS7_"
                            + ipl.getLocale().getLanguage()
                            + ".properties"), java.nio.charset.Charset
                            .forName("UTF-8")));
            // The label reader is closed here, before the variable is reused for the messages
            // file; the finally block closes only the second reader.
            labels = new java.util.PropertyResourceBundle(is);
            is.close();
            is = new java.io.BufferedReader(new java.io.InputStreamReader(
                    new java.io.FileInputStream(System.getProperty("user.dir")
                            + "/languages/" + "PKCS7Messages_"
                            + ipl.getLocale().getLanguage()
                            + ".properties"), java.nio.charset.Charset
                            .forName("UTF-8")));
            // If only the messages file fails to open, the labels are still applied below and
            // bundle keeps its previous texts.
            bundle = new java.util.PropertyResourceBundle(is);
 
        } catch (FileNotFoundException ex) {
            logger.error(ex.getMessage(), ex);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        } finally {

            // Closes the last opened reader on both success and failure; a close error is only
            // logged.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioe) {
                logger.error(ioe.getMessage());
            }
        }
        // labels stays null when the label file is missing or unreadable, and then no widget text
        // changes.
        if (labels == null) {
            return; // the built-in texts stay
        }
        
        overwriteCheck.setText(labels.getString("encpkcs7One_cb1"));
        
        archiveCheck.setText(labels.getString("encpkcs7One_cb2"));
       
        deleteOriginalCheck.setText(labels.getString("encpkcs7One_cb3"));
        
        addButton.setText(labels.getString("encpkcs7One_btn1"));
        
        removeButton.setText(labels.getString("encpkcs7One_btn2"));
        
        newEncryptButton.setText(labels.getString("encpkcs7One_btn3"));
        
        encryptButton.setText(labels.getString("encpkcs7One_btn4"));
        
        certLabel.setText(labels.getString("encpkcs7One_label1"));
        
        outputLabel.setText(labels.getString("encpkcs7One_label2"));
        
        fileTable.getColumnModel().getColumn(0).setHeaderValue(
                labels.getString("encpkcs7One_table1col1"));
        fileTable.getColumnModel().getColumn(1).setHeaderValue(
                labels.getString("encpkcs7One_table1col2"));
        fileTable.getColumnModel().getColumn(2).setHeaderValue(
                labels.getString("encpkcs7One_table1col3"));
        fileTable.getColumnModel().getColumn(3).setHeaderValue(
                labels.getString("encpkcs7One_table1col4"));

        // The titles are changed on the TitledBorder objects created in initComponents, so each
        // cast relies on those borders still being TitledBorders.
        TitledBorder temp = (TitledBorder) sourcePanel.getBorder();
        temp.setTitle(labels.getString("encpkcs7One_panel1"));

       
        temp = (TitledBorder) certPanel.getBorder();
        temp.setTitle(labels.getString("encpkcs7One_panel2"));

        temp = (TitledBorder) optionsPanel.getBorder();
        temp.setTitle(labels.getString("encpkcs7One_panel3"));

        temp = (TitledBorder) outputPanel.getBorder();
        temp.setTitle(labels.getString("encpkcs7One_panel4"));

        temp = (TitledBorder) actionPanel.getBorder();
        temp.setTitle(labels.getString("encpkcs7One_panel5"));
    }

    /**
     * Rereads both language files from disk on every call, so edits to them show up on the next
     * reload.
     */
    @Override
    public final void reloadLanguage() {
        loadBundle();
    }

    /**
     * Same flow as selectFile, but through a files-only chooser opened at lastDir; a cancelled
     * dialog changes nothing.
     */
    void addButtonActionPerformed(ActionEvent e) {
        JFileChooser chooser = new JFileChooser(lastDir);
        chooser.setDialogTitle(bundle.getString("encPKCS7one_msg1"));
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File selected = chooser.getSelectedFile();
            // A typed name that does not exist, or that names a folder, is reported and the form
            // is left as it was.
            if (!selected.exists() || selected.isDirectory()) {
                JOptionPane.showMessageDialog(this,
                        bundle.getString("encPKCS7one_msg2")
                                + selected.getAbsolutePath(),
                        bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Fills row 0 the same way as selectFile: name, parent path, guessed MIME type and
            // length in bytes.
            lastDir = selected.getParent();
            resetForm();
            fileTable.setValueAt(selected.getName(), 0, 0);
            fileTable.setValueAt(selected.getParent(), 0, 1);
            String mimeType = new MimetypesFileTypeMap().getContentType(selected
                    .getAbsoluteFile());
            fileTable.setValueAt(mimeType, 0, 2);
            fileTable.setValueAt(selected.getAbsoluteFile().length(), 0, 3);
            removeButton.setEnabled(true);
            outputBrowseButton.setEnabled(true);
        }
    }

    /**
     * Removing the source resets the whole form, certificate and output included.
     */
    void removeButtonActionPerformed(ActionEvent e) {
        resetForm();
    }

    /**
     * The output extension depends on the archive mode, so toggling it discards the chosen output
     * and disables encrypt until a new path is picked.
     */
    void archiveCheckActionPerformed(ActionEvent e) {
        encryptButton.setEnabled(false);
        outputField.setText("");
    }

    /**
     * Lets the user pick the output file, suggesting a name from the source, then applies the
     * extension rules, the overwrite policy and the enable check.
     */
    void outputBrowseButtonActionPerformed(ActionEvent e) {
        JFileChooser chooser = new JFileChooser(lastDir);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setDialogTitle(bundle.getString("encPKCS7one_msg6"));
        // Reads the source name from row 0; this button is enabled only after a source has been
        // placed there.
        String fileName = fileTable.getValueAt(0, 0).toString();
        FileNameExtensionFilter filter;
        // In archive mode the suggestion cuts at the first dot: report.final.pdf gives
        // encrypt_report.zip, and data with no dot gives encrypt_data.zip.
        if (archiveCheck.isSelected()) {
            filter = new FileNameExtensionFilter(bundle.getString("encPKCS7one_msg7"), "zip");
            if (fileName.indexOf('.') != -1) {
                chooser.setSelectedFile(new File("encrypt_"
                        + fileName.substring(0, fileName.indexOf('.')) + ".zip"));
            } else {
                chooser.setSelectedFile(new File("encrypt_" + fileName + ".zip"));
            }
        } else {
            filter = new FileNameExtensionFilter(bundle.getString("encPKCS7one_msg8"), "enc");
            // Without archive the suggestion keeps the full name, e.g. report.pdf gives
            // report.pdf.enc, with no encrypt_ prefix.
            chooser.setSelectedFile(new File(fileName + ".enc"));
        }
        // Only the matching zip or enc filter is offered and the all-files filter is removed,
        // though the user can still type any name.
        chooser.resetChoosableFileFilters();
        chooser.setFileFilter(filter);
        chooser.setAcceptAllFileFilterUsed(false);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File selected = chooser.getSelectedFile();
            String path = selected.getAbsolutePath();
            // The case-insensitive check rejects names ending in neither .enc nor .zip and clears
            // the output field.
            if (!path.toLowerCase().endsWith(".enc")
                    && !path.toLowerCase().endsWith(".zip")) {
                JOptionPane.showMessageDialog(null, bundle.getString("encPKCS7one_msg9"),
                        bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
                outputField.setText("");
                return;
            }
            // An .enc name in archive mode gets .zip appended, so x.enc becomes x.enc.zip.
            if (path.toLowerCase().endsWith(".enc")) {
                if (archiveCheck.isSelected()) {
                    path = path.concat(".zip");
                }
                outputField.setText(path);
            } else {
                // Choosing a .zip name switches archive mode on; calling setSelected does not fire
                // archiveCheckActionPerformed, so the path just set is kept.
                archiveCheck.setSelected(true);
                outputField.setText(path);
            }
            lastDir = selected.getParent();
            File outFile = new File(path);
            // outFile is built from path, so the existence check and any deletion use the
            // .zip-extended name when one was appended.
            if (outFile.exists()) {
                if (!overwriteCheck.isSelected()) {
                    JOptionPane.showConfirmDialog(null, bundle.getString("encPKCS7one_msg12"),
                            bundle.getString("title1"), JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.ERROR_MESSAGE);
                    outputField.setText("");
                    return;
                }
                // With overwrite on, the user must still confirm; the existing file is deleted
                // right away, at selection time, not when encryption runs.
                if (JOptionPane.showConfirmDialog(null, bundle.getString("encPKCS7one_msg10"),
                        bundle.getString("title1"), JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.ERROR_MESSAGE) != JOptionPane.OK_OPTION) {
                    outputField.setText("");
                    return;
                }
                // A file that cannot be deleted clears the output, so encrypt stays disabled for
                // that path.
                if (!outFile.delete()) {
                    JOptionPane.showConfirmDialog(null, bundle.getString("encPKCS7one_msg11"),
                            bundle.getString("title1"), JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.ERROR_MESSAGE);
                    outputField.setText("");
                    return;
                }
                // Sets the same absolute path again after the existing file has been removed.
                outputField.setText(outFile.getAbsolutePath());
            }
            // Encrypt and new-encryption are enabled only when both the output and certificate
            // fields are non-empty; the same check ends every handler that sets either field.
            if (outputField.getText() != null && !outputField.getText().equalsIgnoreCase("")
                    && certField.getText() != null && !certField.getText().equalsIgnoreCase("")) {
                encryptButton.setEnabled(true);
                newEncryptButton.setEnabled(true);
            }
        }
    }

    /**
     * Saves the current options into the shared helper, rebuilds the source path from the table,
     * loads the certificate and encrypts; success is judged only by the output file afterwards.
     */
    void encryptButtonActionPerformed(ActionEvent e) {
        // The options are stored before encryption, so they are kept even when encryption then
        // fails.
        SignatureValidator.helper.setArchiveOneEnc(archiveCheck.isSelected());
        SignatureValidator.helper.setOverwriteOneEnc(overwriteCheck.isSelected());
        SignatureValidator.helper.setWorkingDir(lastDir);
        // The source is rebuilt from column 1 (folder) and column 0 (name), e.g. /home/u plus
        // report.pdf gives /home/u/report.pdf.
        File source = new File(fileTable.getValueAt(0, 1) + File.separator
                + fileTable.getValueAt(0, 0));
        File target = new File(outputField.getText());
        try {
            // The certificate file is parsed as X.509; a file that is not a valid certificate
            // raises CertificateException and is reported together with its path.
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate) factory
                    .generateCertificate(new FileInputStream(certField.getText()));
            FileCrypto.encryptFile(certificate, source, target, archiveCheck.isSelected());
            // Success means the target exists and is not empty; a zero-length or missing target is
            // reported as failure and the source is kept.
            if (target.exists() && target.getAbsoluteFile().length() > 0L) {
                // The original is deleted only after the encrypted output has passed that check.
                if (deleteOriginalCheck.isSelected()) {
                    source.delete();
                }
                JOptionPane.showMessageDialog(this, bundle.getString("encPKCS7one_msg13"),
                        bundle.getString("title3"), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            JOptionPane.showMessageDialog(this, bundle.getString("encPKCS7one_msg14"),
                    bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
        } catch (FileNotFoundException ex) {
            // A certificate path that cannot be opened is reported with the same message as an
            // unparsable certificate.
            logger.error(ex.getMessage(), ex);
            JOptionPane.showMessageDialog(this, bundle.getString("encPKCS7one_msg17") + certField.getText(),
                    bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
        } catch (CertificateException ex) {
            logger.error(ex.getMessage(), ex);
            JOptionPane.showMessageDialog(this, bundle.getString("encPKCS7one_msg17") + certField.getText(),
                    bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
        } catch (PGPException ex) {
            // On a PGPException the target is deleted first, so no partial output is left behind,
            // and only then is the error shown and logged.
            target.delete();
            JOptionPane.showMessageDialog(null, bundle.getString("encPKCS7one_msg16"),
                    bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Picks the certificate through a chooser limited to .cer files, then reruns the enable check
     * whether or not a file was chosen.
     */
    void certFieldMouseClicked(MouseEvent e) {
        JFileChooser chooser = new JFileChooser(lastDir);
        chooser.setFileFilter(new FileNameExtensionFilter("Only Certificates", "cer"));
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setDialogTitle(bundle.getString("encPKCS7one_msg15"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // lastDir moves to the chosen file's folder even when the file is then rejected for
            // not ending in .cer.
            lastDir = chooser.getSelectedFile().getParent();
            // Typed names can bypass the filter, so the .cer suffix is checked again,
            // case-insensitively.
            if (chooser.getSelectedFile().getAbsolutePath().toLowerCase().endsWith(".cer")) {
                certField.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        }
        if (outputField.getText() != null && !outputField.getText().equalsIgnoreCase("")
                && certField.getText() != null && !certField.getText().equalsIgnoreCase("")) {
            encryptButton.setEnabled(true);
            newEncryptButton.setEnabled(true);
        }
    }

    /**
     * Proposes an output file named after the selected source, in the folder of the given file.
     */
    void proposeOutputFile(File file) {
        // Expects a source already in row 0; getValueAt(0, 0) is null before that and toString
        // would fail.
        String fileName = fileTable.getValueAt(0, 0).toString();
        File outFile;
        // Archive naming matches the output dialog: data.csv in folder /out gives
        // /out/encrypt_data.zip.
        if (archiveCheck.isSelected()) {
            if (fileName.indexOf('.') != -1) {
                outFile = new File(file.getParentFile(), "encrypt_"
                        + fileName.substring(0, fileName.indexOf('.')) + ".zip");
            } else {
                outFile = new File(file.getParentFile(), "encrypt_" + fileName + ".zip");
            }
        } else {
            // Non-archive names here keep the encrypt_ prefix, e.g. data.csv gives
            // /out/encrypt_data.csv.enc, unlike the dialog's data.csv.enc.
            outFile = new File(file.getParentFile(), "encrypt_" + fileName + ".enc");
        }
        // From here on the rules match outputBrowseButtonActionPerformed: suffix check, forcing
        // archive mode for .zip, overwrite policy and enable check.
        String path = outFile.getAbsolutePath();
        if (!path.toLowerCase().endsWith(".enc")
                && !path.toLowerCase().endsWith(".zip")) {
            JOptionPane.showMessageDialog(null, bundle.getString("encPKCS7one_msg9"),
                    bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
            outputField.setText("");
            return;
        }
        if (path.toLowerCase().endsWith(".enc")) {
            if (archiveCheck.isSelected()) {
                path = path.concat(".zip");
            }
            outputField.setText(path);
        } else {
            archiveCheck.setSelected(true);
            outputField.setText(path);
        }
        lastDir = outFile.getParent();
        // An existing proposed file goes through the same confirm-then-delete sequence, so
        // accepting the proposal removes that file immediately.
        if (outFile.exists()) {
            if (!overwriteCheck.isSelected()) {
                JOptionPane.showConfirmDialog(null, bundle.getString("encPKCS7one_msg12"),
                        bundle.getString("title1"), JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.ERROR_MESSAGE);
                outputField.setText("");
                return;
            }
            if (JOptionPane.showConfirmDialog(null, bundle.getString("encPKCS7one_msg10"),
                    bundle.getString("title1"), JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.ERROR_MESSAGE) != JOptionPane.OK_OPTION) {
                outputField.setText("");
                return;
            }
            if (!outFile.delete()) {
                JOptionPane.showConfirmDialog(null, bundle.getString("encPKCS7one_msg11"),
                        bundle.getString("title1"), JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.ERROR_MESSAGE);
                outputField.setText("");
                return;
            }
            outputField.setText(outFile.getAbsolutePath());
        }
        // The buttons are enabled only if the certificate field is also filled; otherwise they
        // become enabled later, when a certificate is set.
        if (outputField.getText() != null && !outputField.getText().equalsIgnoreCase("")
                && certField.getText() != null && !certField.getText().equalsIgnoreCase("")) {
            encryptButton.setEnabled(true);
            newEncryptButton.setEnabled(true);
        }
    }

    /**
     * Takes a certificate file without a dialog; lastDir follows its folder whatever the file's
     * extension.
     */
    void setCertificateFile(File file) {
        lastDir = file.getParent();
        // Only a name ending in .cer, in any case, is accepted; other files leave the certificate
        // field unchanged.
        if (file.getAbsolutePath().toLowerCase().endsWith(".cer")) {
            certField.setText(file.getAbsolutePath());
        }
        if (outputField.getText() != null && !outputField.getText().equalsIgnoreCase("")
                && certField.getText() != null && !certField.getText().equalsIgnoreCase("")) {
            encryptButton.setEnabled(true);
            newEncryptButton.setEnabled(true);
        }
    }
}
