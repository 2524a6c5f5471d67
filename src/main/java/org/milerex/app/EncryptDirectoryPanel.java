/*
 * Swing panel for encrypting the files of one directory with a certificate. Its table uses a
 * single row holding the chosen directory, an encrypted count that shows "-" until setTableValue
 * writes it, and the number of directory entries. Static helpers fill that row, the certificate
 * field and the output field, and the Encrypt button is enabled once both fields hold text.
 * encryptDirectory saves the checkbox choices and the last directory to
 * SignatureValidator.pdfOptions, loads the X.509 certificate and hands everything to a
 * PdfEncryptThread. Labels and messages come from language property files read from the working
 * directory.
 */
package org.milerex.app;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;
import org.milerex.locale.LocaleProvider;
import org.milerex.locale.Localizable;

/**
 * Panel to protect a directory
 *
 */
public class EncryptDirectoryPanel extends JPanel implements Localizable
{
  private static final long serialVersionUID = 1L;

  final static Logger logger = Logger.getLogger(EncryptDirectoryPanel.class.getName());

  /*
   * GUI Elements
   */
  private final JPanel fileSelectPanel = new JPanel();
  private final JScrollPane tableScroll = new JScrollPane();
  /**
   * Only row 0 is read or written: column 0 is the directory, column 1 the encrypted count and
   * column 2 the entry total.
   */
  final JTable fileTable = new JTable();
  private final JButton addButton = new JButton("Add");
  final JButton removeButton = new JButton("Remove");
  private final JPanel settingsPanel = new JPanel();
  final JCheckBox overwriteBox = new JCheckBox("Overwrite");
  final JCheckBox archiveBox = new JCheckBox("Archive");
  private final JLabel certLabel = new JLabel("Encrypting certificate");
  final JTextField certField = new JTextField();
  private final JSeparator separator = new JSeparator();
  private final JLabel saveLabel = new JLabel("Save result in");
  final JTextField saveField = new JTextField();
  final JButton browseSaveButton = new JButton("...");
  final JButton encryptButton = new JButton("Encrypt");
  private final JLabel suffixLabel = new JLabel("File suffix. Example: FileName_suffix.pdf");
  final JTextField suffixField = new JTextField();

  /**
   * Set by loadLanguage from the PDFMessages file; every dialog text and chooser title in this
   * class is looked up here.
   */
  PropertyResourceBundle messages;

  /**
   * Start directory for every file chooser; it is seeded from the stored working directory and
   * written back to the options by encryptDirectory.
   */
  String lastDir;

  /**
   * Places every component by fixed bounds in a 780 by 300 panel, seeds the checkboxes and lastDir
   * from the stored options, applies language texts and finally installs the drop targets.
   */
  public EncryptDirectoryPanel() {
    this.setPreferredSize(new Dimension(780, 300));
    this.setFont(new Font("Arial", Font.PLAIN, 14));
    // With no layout manager, each child appears only where its setBounds call puts it, so a new
    // component needs explicit bounds.
    this.setLayout(null);

    /*
     * File selection panel
     */
    fileSelectPanel
            .setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Encrypting file", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
    fileSelectPanel.setFont(new Font("Arial", Font.PLAIN, 14));
    fileSelectPanel.setBounds(5, 5, 760, 80);
    this.add(fileSelectPanel);
    fileSelectPanel.setLayout(null);

    /*
     * Table
     */
    tableScroll.setFont(new Font("Arial", Font.PLAIN, 14));
    tableScroll.setBounds(15, 20, 600, 45);
    fileSelectPanel.add(tableScroll);


    // The model starts with one row of nulls so that row 0 exists before any directory is added;
    // setValueAt on a missing row would fail.
    fileTable.setModel(new EncryptDirectoryTableModel(this,
            new Object[][] { {null, null, null} },
            new String[] { "Directory", "Encrypted", "Total" }));
    fileTable.getColumnModel().getColumn(0).setPreferredWidth(450);
    fileTable.setFont(new Font("Arial", Font.PLAIN, 14));
    tableScroll.setViewportView(fileTable);

    /*
     * Add Button
     */
    addButton.addActionListener(new EncryptDirectoryAddListener(this));
    addButton.setMargin(new Insets(0, 0, 0, 0));
    addButton.setFont(new Font("Arial", Font.PLAIN, 14));
    addButton.setBounds(630, 15, 100, 25);
    fileSelectPanel.add(addButton);

    /*
     * Remove Button
     */
    removeButton.addActionListener(new EncryptDirectoryRemoveListener(this));
    removeButton.setMargin(new Insets(0, 0, 0, 0));
    removeButton.setFont(new Font("Arial", Font.PLAIN, 14));
    removeButton.setBounds(630, 45, 100, 25);
    fileSelectPanel.add(removeButton);

    /*
     * Settings panel
     */
    settingsPanel.setFont(new Font("Arial", Font.PLAIN, 14));
    settingsPanel.setBorder(new TitledBorder(null, "Settings", TitledBorder.LEADING, TitledBorder.TOP, null, null));
    settingsPanel.setBounds(5, 95, 760, 165);
    this.add(settingsPanel);
    settingsPanel.setLayout(null);

    /*
     * Overwrite checkbox
     */
    overwriteBox.setMargin(new Insets(0, 0, 0, 0));
    overwriteBox.setFont(new Font("Arial", Font.PLAIN, 14));
    overwriteBox.setBounds(10, 20, 300, 20);
    settingsPanel.add(overwriteBox);

    /*
     * Archive checkbox
     */
    archiveBox.addActionListener(new EncryptDirectoryArchiveListener(this));
    archiveBox.setMargin(new Insets(0, 0, 0, 0));
    archiveBox.setFont(new Font("Arial", Font.PLAIN, 14));
    archiveBox.setBounds(350, 20, 100, 20);
    settingsPanel.add(archiveBox);

    /*
     * Certificate reference
     */
    certLabel.setFont(new Font("Arial", Font.PLAIN, 14));
    certLabel.setBounds(15, 52, 190, 15);
    settingsPanel.add(certLabel);

    certField.addMouseListener(new CertificateClickListener(this));
    certField.setMargin(new Insets(0, 0, 0, 0));
    certField.setFont(new Font("Arial", Font.PLAIN, 14));
    certField.setBounds(210, 48, 500, 27);
    certField.setColumns(10);
    settingsPanel.add(certField);

    /*
     * Separator
     */
    separator.setBounds(30, 83, 700, 2);
    settingsPanel.add(separator);

    /*
     * Output choosers for save files
     */
    saveLabel.setFont(new Font("Arial", Font.PLAIN, 14));
    saveLabel.setBounds(15, 97, 170, 15);
    settingsPanel.add(saveLabel);

    // The user cannot type an output path; the text is set only by setOutputPath, from a chooser
    // or a given directory.
    saveField.setEnabled(false);
    saveField.setMargin(new Insets(0, 0, 0, 0));
    saveField.setFont(new Font("Arial", Font.PLAIN, 14));
    saveField.setBounds(210, 93, 480, 27);
    saveField.setColumns(10);
    settingsPanel.add(saveField);

    browseSaveButton.addActionListener(new EncryptDirectoryBrowseListener(this));
    browseSaveButton.setMargin(new Insets(0, 0, 0, 0));
    browseSaveButton.setFont(new Font("Arial", Font.PLAIN, 14));
    browseSaveButton.setBounds(700, 96, 40, 25);
    settingsPanel.add(browseSaveButton);

    /*
     * Suffix
     */
    suffixLabel.setFont(new Font("Arial", Font.PLAIN, 14));
    suffixLabel.setBounds(15, 133, 360, 15);
    settingsPanel.add(suffixLabel);

    suffixField.setMargin(new Insets(0, 0, 0, 0));
    suffixField.setFont(new Font("Arial", Font.PLAIN, 14));
    suffixField.setBounds(390, 127, 150, 27);
    suffixField.setColumns(10);
    settingsPanel.add(suffixField);

    /*
     * Encrypt button
     */
    encryptButton.addActionListener(new EncryptDirectoryButtonListener(this));
    encryptButton.setMargin(new Insets(0, 0, 0, 0));
    encryptButton.setFont(new Font("Arial", Font.PLAIN, 14));
    encryptButton.setBounds(630, 265, 100, 25);
    this.add(encryptButton);

    /*
     * Default values
     */
    archiveBox.setSelected(SignatureValidator.pdfOptions.isArchiveDirEnc());
    overwriteBox.setSelected(SignatureValidator.pdfOptions.isOverwriteDirEnc());

    lastDir = SignatureValidator.pdfOptions.getWorkingDir();

    // Must run after every component is created, because it sets their texts, the table headers
    // and both border titles.
    loadLanguage();


    // Dropping onto the file selection panel supplies a directory; dropping onto the certificate
    // field supplies a certificate file.
    fileSelectPanel.setDropTarget(new DropTarget(fileSelectPanel, new DirectoryDropListener(this)));
    certField.setDropTarget(new DropTarget(certField, new FileDropListener(this)));
  }

  /**
   * Prepare panel to receive a new encryption
   */
  final void resetForm() {
    try {
      removeButton.setEnabled(false);
      browseSaveButton.setEnabled(false);
      encryptButton.setEnabled(false);
      saveField.setText("");
      saveField.setEnabled(false);
      certField.setText("");
      suffixField.setText("");
      clearTable(fileTable);
    }catch(ArrayIndexOutOfBoundsException e){
      logger.error("NOT SELECTED ITEM TO REMOVE");
      JOptionPane.showMessageDialog( this, messages.getString("encPDFdir_msg4"), messages.getString("title2"), JOptionPane.ERROR_MESSAGE );
    }
  }

  /**
   * Clean all cells of the given table.
   *
   * @param table Table to clean
   */
  private static void clearTable(JTable table) {
    DefaultTableModel model = (DefaultTableModel) table.getModel();
    int addColumn = model.getColumnCount();

    model.getDataVector().clear();
    model.addRow(new Vector(addColumn));
  }

  /**
   * Opens a file chooser to setup the target directory where the encrypted files will be saved.
   */
  private void setOutputPath(File targetDir){
    if( targetDir == null ) {
      JFileChooser selector = new JFileChooser(lastDir);
      selector.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      selector.setDialogTitle(messages.getString("encPDFdir_msg1"));
      selector.setAcceptAllFileFilterUsed(false);

      // Cancelling the chooser changes nothing but still reaches the enable check below.
      int optSelected = selector.showOpenDialog(EncryptDirectoryPanel.this);
      if (optSelected == JFileChooser.APPROVE_OPTION) {
        File newDir = selector.getSelectedFile();
        String path = newDir.getAbsolutePath();
        if (!newDir.exists()) {
          JOptionPane.showMessageDialog(EncryptDirectoryPanel.this, messages.getString("encPDFdir_msg5"), messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
          return;
        }
        // The accepted output directory also becomes the start directory for the next chooser.
        lastDir = path;
        saveField.setText(path);
      }
    } else {
      String path = targetDir.getAbsolutePath();
      if (!targetDir.exists()) {
        JOptionPane.showMessageDialog(EncryptDirectoryPanel.this, messages.getString("encPDFdir_msg5"), messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
        return;
      }
      lastDir = path;
      saveField.setText(path);
    }
    // The Encrypt button is only switched on here, when both the output and certificate fields
    // hold text; this method never switches it off.
    if( saveField.getText() != null && !saveField.getText().equalsIgnoreCase("")
            && certField.getText() != null && !certField.getText().equalsIgnoreCase("")) {
      encryptButton.setEnabled(true);
    }
  }

  /**
   * Writes into row 0 of the given column; for example, setTableValue(1, 5) shows 5 under the
   * encrypted column.
   */
  public final void setTableValue(int col, int value) {
    fileTable.setValueAt(value, 0, col);
  }


  /**
   * Reads two UTF-8 property files named after the current locale's language: one for widget
   * texts, one for messages. A failure leaves the default English texts in place.
   */
  private void loadLanguage() {
    LocaleProvider localeProvider = new LocaleProvider();
    ResourceBundle bundle = null;
    BufferedReader buf = null;
    try {
      // For language "en" this is <user.dir>/languages/PDF_en.properties.
      String path = System.getProperty("user.dir") + "/languages/PDF_"+ localeProvider.getLocale().getLanguage() +".properties";
      buf = new BufferedReader (new InputStreamReader ( new FileInputStream(path), Charset.forName("UTF-8") ));
      bundle = new PropertyResourceBundle(buf);
      // The first reader is closed here because buf is then reused for the second file, which the
      // finally block closes.
      buf.close();

      path = System.getProperty("user.dir") + "/languages/PDFMessages_"+ localeProvider.getLocale().getLanguage() +".properties";
      buf = new BufferedReader (new InputStreamReader ( new FileInputStream(path), Charset.forName("UTF-8")));
      this.messages = new PropertyResourceBundle(buf);
    } catch(FileNotFoundException fnfe){
      logger.error(fnfe.getMessage(), fnfe);
    } catch (IOException ioe) {
      logger.error(ioe.getMessage(), ioe);
    }finally {
      try {
        if (buf != null) {
          buf.close();
        }
      } catch (IOException clise){
        logger.error(clise.getMessage());
      }
    }
    // Without the widget bundle, the texts given at construction stay unchanged.
    if( bundle != null ){
      archiveBox.setText( bundle.getString("enc2_cbArchive") );
      overwriteBox.setText( bundle.getString("enc2_cbOverwrite") );
      addButton.setText( bundle.getString("enc2_BtnAdd") );
      removeButton.setText( bundle.getString("enc2_BtnRem") );
      encryptButton.setText( bundle.getString("enc2_BtnEncrypt") );

      certLabel.setText( bundle.getString("enc2_label1") );
      saveLabel.setText( bundle.getString("enc2_label2") );
      suffixLabel.setText( bundle.getString("enc2_label3") );

      fileTable.getColumnModel().getColumn(0).setHeaderValue( bundle.getString("enc2_table1col1") );
      fileTable.getColumnModel().getColumn(1).setHeaderValue( bundle.getString("enc2_table1col2") );
      fileTable.getColumnModel().getColumn(2).setHeaderValue( bundle.getString("enc2_table1col3") );

      TitledBorder panelBorder = (TitledBorder) fileSelectPanel.getBorder();
      panelBorder.setTitle( bundle.getString("enc2_panel1") );

      panelBorder = (TitledBorder) settingsPanel.getBorder();
      panelBorder.setTitle(bundle.getString("enc2_panel2"));
    }
  }

  /**
   * Rereads both files, so a locale change made since construction takes effect on the next call.
   */
  @Override
  public final void reloadLanguage() {
    this.loadLanguage();
  }

  /**
   * Adds a directory to the table, asking for one when none is given,
   * and starts counting its files in the background.
   */
  static void addDirectory(EncryptDirectoryPanel panel, File selectedDir)
  {
    if (selectedDir == null)
    {
      JFileChooser selector= new JFileChooser(panel.lastDir);
      selector.setDialogTitle(panel.messages.getString("encPDFdir_msg1"));
      selector.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      selector.setAcceptAllFileFilterUsed(false);
      int optSelected= selector.showOpenDialog(panel);

      if (optSelected == JFileChooser.APPROVE_OPTION)
      {
        selectedDir= selector.getSelectedFile();
      }
    }

    if (selectedDir == null)
    {
      logger.error("The file is null");
      return;
    }

    // Clears the previous row, certificate and output path before the new directory is entered.
    panel.resetForm();
    // The counting thread gets this panel and its messages and runs alongside the table updates
    // below.
    final PdfBadCertCountThread bg= new PdfBadCertCountThread(selectedDir, panel,
      panel.messages);
    bg.start();

    // Recorded before the existence check, so the next chooser opens here even when the directory
    // is rejected.
    panel.lastDir= selectedDir.getAbsolutePath();

    if (selectedDir.exists() && selectedDir.isDirectory())
    {

      panel.fileTable.setValueAt(selectedDir.getAbsoluteFile(), 0, 0);
      panel.fileTable.setValueAt("-", 0, 1);
      // list() counts every entry, subdirectories included: three PDFs and one folder give a total
      // of 4.
      panel.fileTable.setValueAt(selectedDir.list().length, 0, 2);
      // The output path defaults to the source directory itself, which also re-runs the Encrypt
      // enable check.
      panel.setOutputPath(selectedDir);

      /*
       * Enable removing the directory and choosing the output path
       */
      panel.removeButton.setEnabled(true);
      panel.browseSaveButton.setEnabled(true);
    }
    else
    {
      // A path that is missing or is a file shows an error message naming that path.
      JOptionPane.showMessageDialog(panel,
        panel.messages.getString("encPDFdir_msg2")
          + selectedDir.getAbsolutePath(),
        panel.messages.getString("title2"),
        JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Clears the label of the encrypt button.
   */
  static void clearEncryptButtonText(EncryptDirectoryPanel panel) {
    panel.encryptButton.setText("");
  }

  /**
   * Sets the encrypting certificate, asking for one when none is given.
   */
  static void selectCertificate(EncryptDirectoryPanel panel, File certificate) {
    if (certificate == null) {
      JFileChooser selector = new JFileChooser(panel.lastDir);
      selector.setFileFilter(new FileNameExtensionFilter("Only Certificates", "cer"));
      selector.setAcceptAllFileFilterUsed(false);
      selector.setDialogTitle(panel.messages.getString("encPDFdir_msg12"));
      int optSelected = selector.showOpenDialog(panel);
      if (optSelected != JFileChooser.APPROVE_OPTION) {
        return;
      }
      panel.lastDir = selector.getSelectedFile().getParent();
      certificate = selector.getSelectedFile();
    }
    // lastDir becomes the certificate's folder whether the file came from the chooser or was
    // passed in.
    panel.lastDir = certificate.getParent();
    // The extension check is case-sensitive, so "key.CER" is not stored; the enable check below
    // then still sees the earlier field text.
    if (certificate.getAbsolutePath().endsWith(".cer")) {
      panel.certField.setText(certificate.getAbsolutePath());
    }
    if( panel.saveField.getText() != null && !panel.saveField.getText().equalsIgnoreCase("")
            && panel.certField.getText() != null && !panel.certField.getText().equalsIgnoreCase("")) {
      panel.encryptButton.setEnabled(true);
    }
  }

  /**
   * Gives listeners access to the private setOutputPath; null means "ask with a chooser".
   */
  static void selectOutputPath(EncryptDirectoryPanel panel, File targetDir) {
    panel.setOutputPath(targetDir);
  }

  /**
   * Stores the current options and starts encrypting the selected directory.
   */
  static void encryptDirectory(EncryptDirectoryPanel panel) {
    // The options are stored before any validation, so they persist even when the method returns
    // early below.
    SignatureValidator.pdfOptions.setArchiveDirEnc(panel.archiveBox.isSelected());
    SignatureValidator.pdfOptions.setOverwriteDirEnc(panel.overwriteBox.isSelected());
    SignatureValidator.pdfOptions.setWorkingDir(panel.lastDir);
    // An empty certificate field shows an error and starts nothing.
    if (panel.certField.getText().isEmpty()) {
      JOptionPane.showMessageDialog(panel, panel.messages.getString("encPDFdir_msg6"), panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
      return;
    }
    X509Certificate certificate = null;
    try {
      // Parses the file named in the certificate field as X.509; a missing file or unparsable
      // content shows an error and stops.
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      certificate = (X509Certificate) factory.generateCertificate(new FileInputStream(panel.certField.getText()));
    } catch (FileNotFoundException | CertificateException e) {
      logger.error(e.getMessage(), e);
      JOptionPane.showMessageDialog(panel, panel.messages.getString("encPDFdir_msg18"), panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
      return;
    }
    // The suffix is passed exactly as typed, untrimmed, with the output path, archive and
    // overwrite flags and the parsed certificate.
    PdfEncryptThread task = new PdfEncryptThread(panel, panel.messages,
            new File(panel.fileTable.getValueAt(0, 0).toString()), panel.saveField.getText(),
            panel.archiveBox.isSelected(), certificate, panel.overwriteBox.isSelected(), panel.suffixField.getText());
    task.start();
  }
}
