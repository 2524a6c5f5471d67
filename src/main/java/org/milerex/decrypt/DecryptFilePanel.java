/*
 * Builds and drives a Swing panel that takes one encrypted .enc file, lets the user choose where
 * the decrypted result goes, and decrypts it with a private key read from a smart card through a
 * SunPKCS11 provider. The file's name, folder, content type and size sit in row 0 of a one-row
 * table. Choosing a file enables the output field, and a valid output choice then enables the
 * decrypt buttons. The output is a .zip file when the archive box is ticked and a directory
 * otherwise, and option states and the last directory are read from and written back to the shared
 * SignatureValidator.helper object.
 */
package org.milerex.decrypt;

import iaik.pkcs.pkcs11.TokenException;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.PropertyResourceBundle;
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

import org.apache.log4j.Logger;
import org.bouncycastle.openpgp.PGPException;
import org.milerex.app.SignatureValidator;
import org.milerex.locale.LocaleProvider;
import org.milerex.locale.Localizable;
import org.milerex.pkcs7.FileUtil;
import org.milerex.signer.SigningCertificate;
import org.milerex.signer.CardSelector;
import org.milerex.signer.ErrorMessages;
import org.milerex.signer.CertificateKeyPair;
import org.milerex.signer.CardConnector;

public class DecryptFilePanel
extends JPanel
implements Localizable
{
  private static final long serialVersionUID = 1L;
  static final Logger LOGGER = Logger.getLogger(DecryptFilePanel.class.getName());
  /**
   * Dialog message texts; starts as FileUtil.KEYS and is replaced by loadTexts when the
   * PKCS7Messages file for the current language can be read.
   */
  ResourceBundle bundle = FileUtil.KEYS;

  public DecryptFilePanel()
  {
    initComponents();
    SignatureValidator.helper = null;
    // Each new panel replaces the shared static options object with one built for the
    // pkcs7_encrypt.ini path under DesktopSignerParams in the working directory; saveSettings
    // later writes into this same object.
    SignatureValidator.helper = new PkcsOptions(System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "pkcs7_encrypt.ini");

    // The option boxes and start directory come from that object; with no stored working
    // directory, choosers open in DesktopSignerParams under user.dir.
    this.archiveCheck.setSelected(SignatureValidator.helper.getArchiveOneDec());
    this.overwriteCheck.setSelected(SignatureValidator.helper.getOverwriteOneDec());
    this.currentDir = (SignatureValidator.helper.getWorkingDir() != null ? 
      SignatureValidator.helper.getWorkingDir() : System.getProperty("user.dir") + File.separator + 
      "DesktopSignerParams");

    // Runs after initComponents because it sets texts on components that must already exist.
    loadTexts();

    // Files dropped on the files area go to a DecryptFileDropListener that is handed this panel.
    this.filesPanel.setDropTarget(new DropTarget(this.filesPanel, new DecryptFileDropListener(this)));
  }

  /**
   * Returns the panel to its empty state: one blank row, an empty disabled output field and both
   * decrypt buttons disabled; removeButton is not touched here.
   */
  final void clearTable()
  {
    DefaultTableModel dml = (DefaultTableModel)this.fileTable.getModel();
    int colCount = dml.getColumnCount();
    // Clearing the model's data vector drops every row; the next line adds a fresh one, keeping
    // the one row that the other methods read and write as row 0.
    dml.getDataVector().clear();
    // new Vector(colCount) is empty with only its capacity set; DefaultTableModel.addRow pads it
    // with nulls to the column count, so the new row has four null cells.
    dml.addRow(new Vector(colCount));
    this.outputField.setText("");
    this.outputField.setEnabled(false);
    this.decryptButton.setEnabled(false);
    this.newDecryptButton.setEnabled(false);
  }

  /**
   * Copies both option boxes and currentDir into the shared options object; the decrypt handler
   * calls this first, so they are copied whether or not decryption succeeds.
   */
  final void saveSettings()
  {
    SignatureValidator.helper.setArchiveOneDec(this.archiveCheck.isSelected());
    SignatureValidator.helper.setOverwriteOneDec(this.overwriteCheck.isSelected());
    SignatureValidator.helper.setWorkingDir(this.currentDir);
  }

  /**
   * Folder where the next file chooser opens; moved whenever an input file or output is picked,
   * and handed to the options object by saveSettings.
   */
  String currentDir;

  /**
   * Reads two UTF-8 property files named after the current locale's language code from the
   * languages folder under user.dir: PKCS7_<lang> for component texts and PKCS7Messages_<lang> for
   * dialog messages. For example, language bg reads PKCS7_bg.properties and
   * PKCS7Messages_bg.properties.
   */
  private void loadTexts()
  {
    LocaleProvider localeProvider = new LocaleProvider();
    ResourceBundle mainBundle = null;

    Reader reader = null;
    try
    {
      String file = System.getProperty("user.dir") + "/languages/PKCS7_" + 
        localeProvider.getLocale().getLanguage() + 
        ".properties";
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), 
        Charset.forName("UTF-8")));

      mainBundle = new PropertyResourceBundle(reader);
      // The first reader is closed here because the variable is reused for the second file; the
      // finally block closes whichever reader was opened last.
      reader.close();
      file = System.getProperty("user.dir") + "/languages/PKCS7Messages_" + 
        localeProvider.getLocale().getLanguage() + 
        ".properties";
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), 
        Charset.forName("UTF-8")));

      // If only the second file is missing, mainBundle is already set, so component texts still
      // update while dialog messages keep the earlier bundle.
      this.bundle = new PropertyResourceBundle(reader);
    }
    catch (FileNotFoundException ex)
    {
      LOGGER.error(ex.getMessage(), ex);
    }
    catch (IOException ex)
    {
      LOGGER.error(ex.getMessage(), ex);
    }
    finally
    {
      try
      {
        if (reader != null)
          reader.close();
      } catch (IOException ex) {
        LOGGER.error(ex.getMessage());
      }
    }
    if (mainBundle == null) {
      return; // the built-in texts stay
    }

    // A key absent from the file makes getString throw MissingResourceException, which is not
    // caught in this method.
    this.overwriteCheck.setText(mainBundle.getString("decpkcs7One_cb1"));
    this.archiveCheck.setText(mainBundle.getString("decpkcs7One_cb2"));
    this.deleteOriginalCheck.setText(mainBundle.getString("decpkcs7One_cb3"));
    this.addButton.setText(mainBundle.getString("decpkcs7One_btn1"));
    this.removeButton.setText(mainBundle.getString("decpkcs7One_btn2"));
    this.newDecryptButton.setText(mainBundle.getString("decpkcs7One_btn3"));
    this.decryptButton.setText(mainBundle.getString("decpkcs7One_btn4"));
    this.outputLabel.setText(mainBundle.getString("decpkcs7One_label1"));

    // Column indexes 0 to 3 match the four columns created in initComponents: file name, folder,
    // type and size.
    this.fileTable.getColumnModel().getColumn(0).setHeaderValue(mainBundle.getString("decpkcs7One_table1col1"));
    this.fileTable.getColumnModel().getColumn(1).setHeaderValue(mainBundle.getString("decpkcs7One_table1col2"));
    this.fileTable.getColumnModel().getColumn(2).setHeaderValue(mainBundle.getString("decpkcs7One_table1col3"));
    this.fileTable.getColumnModel().getColumn(3).setHeaderValue(mainBundle.getString("decpkcs7One_table1col4"));

    ((TitledBorder)this.filesPanel.getBorder()).setTitle(
      mainBundle.getString("decpkcs7One_panel1"));

    ((TitledBorder)this.optionsPanel.getBorder()).setTitle(
      mainBundle.getString("decpkcs7One_panel2"));

    ((TitledBorder)this.actionsPanel.getBorder()).setTitle(
      mainBundle.getString("decpkcs7One_panel3"));
  }

  /**
   * Places every component at fixed coordinates under null layouts and derives each container's
   * minimum and preferred size from the bounds of its children.
   */
  private void initComponents()
  {
    this.filesPanel = new JPanel();
    this.tableScroll = new JScrollPane();
    this.fileTable = new JTable();
    this.addButton = new JButton();
    this.removeButton = new JButton();
    this.optionsPanel = new JPanel();
    this.overwriteCheck = new JCheckBox();
    this.archiveCheck = new JCheckBox();
    this.deleteOriginalCheck = new JCheckBox();
    this.outputLabel = new JLabel();
    this.outputField = new JTextField();
    this.actionsPanel = new JPanel();
    this.newDecryptButton = new JButton();
    this.decryptButton = new JButton();

    setLayout(null);

    this.filesPanel.setBorder(new TitledBorder(null, "PDF файл за декриптиране", TitledBorder.LEADING, TitledBorder.TOP));

    this.filesPanel.setLayout(null);

    // The model starts with one row whose size cell is an empty string; DecryptFileTableModel also
    // receives this panel.
    this.fileTable.setModel(new DecryptFileTableModel(this, new Object[][] { { null, null, null, "" } }, new String[] { "Име на файла", "Път до файла", "Тип", "Големина" }));

    this.fileTable.getColumnModel().getColumn(0).setPreferredWidth(160);
    this.fileTable.getColumnModel().getColumn(1).setPreferredWidth(240);
    this.fileTable.getColumnModel().getColumn(2).setPreferredWidth(160);
    this.fileTable.getColumnModel().getColumn(3).setPreferredWidth(115);
    this.tableScroll.setViewportView(this.fileTable);

    this.filesPanel.add(this.tableScroll);
    this.tableScroll.setBounds(10, 18, 675, 45);

    this.addButton.setText("Добави");
    this.addButton.setPreferredSize(new Dimension(100, 25));
    this.addButton.setMargin(new Insets(0, 0, 0, 0));
    this.addButton.addActionListener(new DecryptFileAddListener( this));

    this.filesPanel.add(this.addButton);
    this.addButton.setBounds(new Rectangle(new Point(695, 14), this.addButton.getPreferredSize()));

    this.removeButton.setText("Премахни");
    this.removeButton.setPreferredSize(new Dimension(100, 25));
    this.removeButton.setEnabled(false);
    this.removeButton.setMargin(new Insets(0, 0, 0, 0));
    this.removeButton.addActionListener(new DecryptFileRemoveListener( this));

    this.filesPanel.add(this.removeButton);
    this.removeButton.setBounds(new Rectangle(new Point(695, 41), this.removeButton.getPreferredSize()));

    Dimension filesPanelSize = new Dimension();

    // The size is the farthest right and bottom edge of any child plus the right and bottom
    // insets. Example: the table ends at 10+675=685, both buttons at 695+100=795, and the remove
    // button's bottom at 41+25=66, so the base is 795 by 66 before insets.
    for (int i = 0; i < this.filesPanel.getComponentCount(); i++) {
      Rectangle r = this.filesPanel.getComponent(i).getBounds();
      filesPanelSize.width = Math.max(r.x + r.width, filesPanelSize.width);
      filesPanelSize.height = Math.max(r.y + r.height, filesPanelSize.height);
    }

    Insets insets = this.filesPanel.getInsets();
    filesPanelSize.width += insets.right;
    filesPanelSize.height += insets.bottom;
    this.filesPanel.setMinimumSize(filesPanelSize);
    this.filesPanel.setPreferredSize(filesPanelSize);

    add(this.filesPanel);
    // Under the parent's null layout these fixed bounds decide the shown size; the computed
    // preferred size does not.
    this.filesPanel.setBounds(5, 5, 810, 75);

    this.optionsPanel.setBorder(new TitledBorder(null, "Опции", TitledBorder.LEADING, TitledBorder.TOP));
    this.optionsPanel.setLayout(null);

    this.overwriteCheck.setText("Презапиши резултата, ако съществува");
    this.overwriteCheck.setMargin(new Insets(0, 0, 0, 0));

    this.optionsPanel.add(this.overwriteCheck);
    this.overwriteCheck.setBounds(new Rectangle(new Point(10, 21), this.overwriteCheck.getPreferredSize()));

    this.archiveCheck.setText("Архивирай");
    this.archiveCheck.setMargin(new Insets(0, 0, 0, 0));
    this.archiveCheck.addItemListener(new DecryptFileArchiveListener(this));

    this.optionsPanel.add(this.archiveCheck);
    this.archiveCheck.setBounds(new Rectangle(new Point(320, 21), this.archiveCheck.getPreferredSize()));

    this.deleteOriginalCheck.setText("Изтрий оригиналният файл");
    this.deleteOriginalCheck.setMargin(new Insets(0, 0, 0, 0));

    this.optionsPanel.add(this.deleteOriginalCheck);
    this.deleteOriginalCheck.setBounds(new Rectangle(new Point(550, 21), this.deleteOriginalCheck.getPreferredSize()));

    this.outputLabel.setText("Запиши резултата в :");

    this.optionsPanel.add(this.outputLabel);
    this.outputLabel.setBounds(new Rectangle(new Point(10, 50), this.outputLabel.getPreferredSize()));

    this.outputField.setPreferredSize(new Dimension(600, 26));
    this.outputField.setEnabled(false);
    this.outputField.setMargin(new Insets(0, 0, 0, 0));
    this.outputField.addMouseListener(new DecryptFileOutputListener(this));

    this.optionsPanel.add(this.outputField);
    this.outputField.setBounds(new Rectangle(new Point(140, 43), this.outputField.getPreferredSize()));

    Dimension optionsPanelSize = new Dimension();

    for (int i = 0; i < this.optionsPanel.getComponentCount(); i++) {
      Rectangle r = this.optionsPanel.getComponent(i).getBounds();
      optionsPanelSize.width = Math.max(r.x + r.width, optionsPanelSize.width);
      optionsPanelSize.height = Math.max(r.y + r.height, optionsPanelSize.height);
    }

    Insets insets2 = this.optionsPanel.getInsets();
    optionsPanelSize.width += insets2.right;
    optionsPanelSize.height += insets2.bottom;
    this.optionsPanel.setMinimumSize(optionsPanelSize);
    this.optionsPanel.setPreferredSize(optionsPanelSize);

    add(this.optionsPanel);
    this.optionsPanel.setBounds(5, 85, 810, 80);

    this.actionsPanel.setBorder(new TitledBorder(null, "Действия", TitledBorder.LEADING, TitledBorder.TOP));
    this.actionsPanel.setLayout(null);

    this.newDecryptButton.setText("Ново декриптиране");
    this.newDecryptButton.setPreferredSize(new Dimension(150, 25));
    this.newDecryptButton.setMargin(new Insets(0, 0, 0, 0));
    this.newDecryptButton.setEnabled(false);
    this.newDecryptButton.addActionListener(new DecryptFileNewListener(this));

    this.actionsPanel.add(this.newDecryptButton);
    this.newDecryptButton.setBounds(new Rectangle(new Point(20, 20), this.newDecryptButton.getPreferredSize()));

    this.decryptButton.setText("Декриптирай");
    this.decryptButton.setPreferredSize(new Dimension(105, 25));
    this.decryptButton.setMargin(new Insets(0, 0, 0, 0));
    this.decryptButton.setEnabled(false);
    this.decryptButton.addActionListener(new DecryptFileListener(this));

    this.actionsPanel.add(this.decryptButton);
    this.decryptButton.setBounds(new Rectangle(new Point(690, 20), this.decryptButton.getPreferredSize()));

    Dimension actionsPanelSize = new Dimension();

    for (int i = 0; i < this.actionsPanel.getComponentCount(); i++) {
      Rectangle r = this.actionsPanel.getComponent(i).getBounds();
      actionsPanelSize.width = Math.max(r.x + r.width, actionsPanelSize.width);
      actionsPanelSize.height = Math.max(r.y + r.height, actionsPanelSize.height);
    }

    Insets insets4 = this.actionsPanel.getInsets();
    actionsPanelSize.width += insets4.right;
    actionsPanelSize.height += insets4.bottom;
    this.actionsPanel.setMinimumSize(actionsPanelSize);
    this.actionsPanel.setPreferredSize(actionsPanelSize);

    add(this.actionsPanel);
    this.actionsPanel.setBounds(5, 170, 810, 55);

    Dimension thisSize = new Dimension();

    // Same edge rule for the whole panel: every group ends at 5+810=815 wide and the actions group
    // at 170+55=225 high, so the panel asks for 815 by 225 plus its own insets.
    for (int i = 0; i < getComponentCount(); i++) {
      Rectangle r = getComponent(i).getBounds();
      thisSize.width = Math.max(r.x + r.width, thisSize.width);
      thisSize.height = Math.max(r.y + r.height, thisSize.height);
    }

    Insets insets6 = getInsets();
    thisSize.width += insets6.right;
    thisSize.height += insets6.bottom;
    setMinimumSize(thisSize);
    setPreferredSize(thisSize);
  }

  private JPanel filesPanel;
  private JScrollPane tableScroll;
  /**
   * Fields without private are read and changed by the static handlers below through their panel
   * argument.
   */
  JTable fileTable;
  private JButton addButton;
  JButton removeButton;
  private JPanel optionsPanel;
  JCheckBox overwriteCheck;
  JCheckBox archiveCheck;
  private JCheckBox deleteOriginalCheck;
  private JLabel outputLabel;
  JTextField outputField;
  private JPanel actionsPanel;
  JButton newDecryptButton;
  JButton decryptButton;

  /**
   * Re-reads both property files for whatever language the LocaleProvider now reports.
   */
  @Override
  public final void reloadLanguage()
  {
    loadTexts();
  }

  /**
   * Takes a file given directly rather than through the chooser. The table is cleared first, so a
   * rejected file leaves it empty, and currentDir moves to the file's folder either way. Returns
   * true only when the path ends in .enc in any letter case.
   */
  static boolean addFile(DecryptFilePanel panel, File file)
  {
    panel.clearTable();
    String path = file.getAbsolutePath();
    panel.currentDir = file.getParent();
    if (path.toLowerCase().endsWith(".enc")) {
      panel.fileTable.setValueAt(file.getName(), 0, 0);
      panel.fileTable.setValueAt(file.getParent(), 0, 1);
      // The type cell gets the content type MimetypesFileTypeMap guesses from the file name, and
      // the size cell gets the length in bytes as a Long.
      panel.fileTable.setValueAt(new MimetypesFileTypeMap().getContentType(file), 0, 2);
      panel.fileTable.setValueAt(file.length(), 0, 3);
      // Enabling the output field here is what allows an output to be picked; clearTable disables
      // it again.
      panel.outputField.setEnabled(true);
      panel.removeButton.setEnabled(true);
      return true;
    }
    JOptionPane.showMessageDialog(panel, panel.bundle.getString("decPKCS7one_msg3"), panel.bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
    return false;
  }

  /**
   * Sets the output without a chooser. In archive mode it derives a zip name in currentDir from
   * the name in row 0; otherwise it uses the given file's parent folder. Does nothing while the
   * output field is disabled, that is, before an .enc file is loaded.
   */
  static void setOutputFromFile(DecryptFilePanel panel, File file)
  {
    if (panel.outputField.isEnabled()) {
      File output;
      if (panel.archiveCheck.isSelected()) {
        // Example: a row 0 name of report.v2.enc gives decrypt_report.zip, since the cut is at the
        // first dot; names accepted by addFile and the add button end in .enc, so a dot is
        // present.
        String name = panel.fileTable.getValueAt(0, 0).toString();
        output = new File(panel.currentDir + File.separator + "decrypt_" + 
          name.substring(0, name.indexOf('.')) + ".zip");
      } else {
        output = file.getParentFile();
      }
      String path = output.getAbsolutePath();
      if (panel.archiveCheck.isSelected()) {
        panel.currentDir = path;
        // The derived path ends in .zip by construction, so this check fails only when a directory
        // already has that name.
        if (!output.isDirectory() && path.toLowerCase().endsWith(".zip")) {
          if (output.exists()) {
            // An existing zip is reused only with overwrite on and the user's OK: the old file is
            // deleted first and then the path is set. If deletion fails, or overwrite is off, a
            // message is shown and no path is set.
            if (panel.overwriteCheck.isSelected()) {
              if (JOptionPane.showConfirmDialog(null, panel.bundle.getString("decPKCS7one_msg6"), 
                panel.bundle.getString("title1"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.OK_OPTION) {
                if (output.delete()) {
                  panel.outputField.setText(path);
                } else {
                  JOptionPane.showConfirmDialog(null, panel.bundle.getString("decPKCS7one_msg7"), 
                    panel.bundle.getString("title1"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
                }
              }
            } else {
              JOptionPane.showConfirmDialog(null, panel.bundle.getString("decPKCS7one_msg8"), 
                panel.bundle.getString("title1"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
            }
          } else {
            panel.outputField.setText(path);
          }
        } else {
          JOptionPane.showMessageDialog(panel, panel.bundle.getString("decPKCS7one_msg9"), panel.bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
        }
      } else {
        panel.currentDir = path;
        // In folder mode the parent must be an existing directory; isDirectory is false for a
        // missing path, which shows the error instead.
        if (output.isDirectory()) {
          panel.outputField.setText(path);
        } else {
          JOptionPane.showMessageDialog(panel, panel.bundle.getString("decPKCS7one_msg10"), panel.bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
        }
      }
      // The decrypt buttons are enabled only when the field holds a path, whether set by this call
      // or earlier.
      if (panel.outputField.getText() != null && !panel.outputField.getText().equalsIgnoreCase("")) {
        panel.newDecryptButton.setEnabled(true);
        panel.decryptButton.setEnabled(true);
      }
    }
  }

  /**
   * Clears the table before showing the chooser, so cancelling leaves the panel empty. The chooser
   * opens in currentDir and lists only files with the enc extension.
   */
  static void addButtonActionPerformed(DecryptFilePanel panel, ActionEvent event)
  {
    panel.clearTable();
    JFileChooser chooser = new JFileChooser(panel.currentDir);
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setDialogTitle(panel.bundle.getString("decPKCS7one_msg1"));
    FileNameExtensionFilter filter = new FileNameExtensionFilter(panel.bundle.getString("decPKCS7one_msg2"), "enc");
    chooser.resetChoosableFileFilters();
    // Removing the accept-all filter leaves the .enc filter as the only choice.
    chooser.setAcceptAllFileFilterUsed(false);
    chooser.setFileFilter(filter);
    if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
      File selectedFile = chooser.getSelectedFile();
      String path = selectedFile.getAbsolutePath();
      panel.currentDir = selectedFile.getParent();
      // The extension is checked again because a name typed into the chooser does not have to pass
      // the filter.
      if (path.toLowerCase().endsWith(".enc")) {
        panel.fileTable.setValueAt(selectedFile.getName(), 0, 0);
        panel.fileTable.setValueAt(selectedFile.getParent(), 0, 1);
        panel.fileTable.setValueAt(new MimetypesFileTypeMap().getContentType(selectedFile), 0, 2);
        panel.fileTable.setValueAt(selectedFile.length(), 0, 3);
        panel.outputField.setEnabled(true);
        panel.removeButton.setEnabled(true);
        return;
      }
      JOptionPane.showMessageDialog(panel, panel.bundle.getString("decPKCS7one_msg3"), panel.bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
    }
  }

  static void removeButtonActionPerformed(DecryptFilePanel panel, ActionEvent event)
  {
    panel.clearTable();
  }

  /**
   * Switching between zip and folder output makes the chosen output the wrong kind, so the path is
   * cleared and decrypting is blocked until a new output is picked.
   */
  static void archiveCheckItemStateChanged(DecryptFilePanel panel, ItemEvent event)
  {
    panel.outputField.setText("");
    panel.decryptButton.setEnabled(false);
  }

  /**
   * When the field is enabled, opens a chooser for a .zip file in archive mode or for a directory
   * otherwise, then applies the same checks as setOutputFromFile.
   */
  static void outputFieldMouseClicked(DecryptFilePanel panel, MouseEvent event)
  {
    if (panel.outputField.isEnabled()) {
      JFileChooser chooser = new JFileChooser(panel.currentDir);
      if (panel.archiveCheck.isSelected()) {
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setDialogTitle(panel.bundle.getString("decPKCS7one_msg1"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(panel.bundle.getString("decPKCS7one_msg4"), "zip");
        chooser.resetChoosableFileFilters();
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(filter);
        String name = panel.fileTable.getValueAt(0, 0).toString();
        // Suggests the same derived name as setOutputFromFile, for example decrypt_report.zip for
        // report.enc.
        chooser.setSelectedFile(new File("decrypt_" + name.substring(0, name.indexOf('.')) + ".zip"));
      } else {
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(panel.bundle.getString("decPKCS7one_msg5"));
      }
      if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
        File selectedFile = chooser.getSelectedFile();
        String path = selectedFile.getAbsolutePath();
        if (panel.archiveCheck.isSelected()) {
          // In archive mode the next chooser starts in the zip's folder; in folder mode, below, it
          // starts inside the chosen directory.
          panel.currentDir = selectedFile.getParent();
          if (!selectedFile.isDirectory() && path.toLowerCase().endsWith(".zip")) {
            // Same overwrite rule as in setOutputFromFile: an existing zip is deleted only after
            // the user confirms with overwrite on.
            if (selectedFile.exists()) {
              if (panel.overwriteCheck.isSelected()) {
                if (JOptionPane.showConfirmDialog(null, panel.bundle.getString("decPKCS7one_msg6"), 
                  panel.bundle.getString("title1"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.OK_OPTION) {
                  if (selectedFile.delete()) {
                    panel.outputField.setText(path);
                  } else {
                    JOptionPane.showConfirmDialog(null, panel.bundle.getString("decPKCS7one_msg7"), 
                      panel.bundle.getString("title1"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
                  }
                }
              } else {
                JOptionPane.showConfirmDialog(null, panel.bundle.getString("decPKCS7one_msg8"), 
                  panel.bundle.getString("title1"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
              }
            } else {
              panel.outputField.setText(path);
            }
          } else {
            JOptionPane.showMessageDialog(panel, panel.bundle.getString("decPKCS7one_msg9"), panel.bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
          }
        } else {
          panel.currentDir = path;
          if (selectedFile.isDirectory()) {
            panel.outputField.setText(path);
          } else {
            JOptionPane.showMessageDialog(panel, panel.bundle.getString("decPKCS7one_msg10"), panel.bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
          }
        }
        if (panel.outputField.getText() != null && !panel.outputField.getText().equalsIgnoreCase("")) {
          panel.newDecryptButton.setEnabled(true);
          panel.decryptButton.setEnabled(true);
        }
      }
    }
  }

  /**
   * Finds the private key for a certificate chosen from the smart card, decrypts the file in row 0
   * to the chosen output and reports the outcome. Failures are logged, and the provider and card
   * connections are released in finally.
   */
  static void decryptButtonActionPerformed(DecryptFilePanel panel, ActionEvent event)
  {
    Provider provider = null;
    panel.saveSettings();
    try
    {
      LOGGER.info("CHECK CERTIFICATE");
      // With no certificate returned, error 15 is shown and nothing else runs; finally still
      // closes card connections.
      SigningCertificate certificate = CardSelector.selectCertificate();
      if (certificate == null) {
        JOptionPane.showMessageDialog(null, "[15]" + ErrorMessages.errorMessages[15], panel.bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
        return;
      }
      CertificateKeyPair key = null;
      // up to five attempts to open the smart card and load the key
      for (int i = 0; i < 5; i++) {
        LOGGER.info("Smart Card Serial number: " + certificate.getTokenSerial() + 
          ", Certificate Serial number: " + certificate.getSerial() + 
          ", Issuer: " + certificate.getIssuer() + 
          ", Valid to: " + certificate.getExpiry());
        String library = certificate.getLibraryPath();
        // Inline SunPKCS11 configuration naming the certificate's PKCS#11 library and slot; the
        // leading "--" makes configure read the text as the configuration itself rather than as a
        // file name.
        String config = "name=SmartCard\nlibrary=" + library + "\nslot=" + certificate.getSlotId();
        provider = Security.getProvider("SunPKCS11").configure("--" + config);
        try {
          // Each attempt builds a new provider. It is registered with Security only after the key
          // is found, and the loop then ends with provider holding the one used for decryption.
          key = CardConnector.findPrivateKey(provider, certificate);
          Security.addProvider(provider);
          break;
        } catch (KeyStoreException ex) {
          LOGGER.error(ex.getMessage(), ex);
          // The whole stack trace, causes included, is turned into a string so token error codes
          // carried by nested causes can be searched.
          ByteArrayOutputStream traceBytes = new ByteArrayOutputStream();
          PrintStream traceStream = new PrintStream(traceBytes);
          ex.printStackTrace(traceStream);
          String trace = traceBytes.toString();
          traceStream.flush();
          traceStream.close();
          traceBytes.close();
          // Outcomes by marker: CHANGE_CERTIFICATE picks a certificate again and retries, an
          // incorrect PIN shows error 18 and retries, a locked PIN shows error 28 and stops, a
          // cancelled prompt stops silently, and anything else is rethrown to the general catch
          // below.
          if (trace.indexOf("CHANGE_CERTIFICATE") > 0) {
            certificate = CardSelector.selectCertificate();
          } else if (trace.indexOf("CKR_PIN_INCORRECT") > 0) {
            JOptionPane.showMessageDialog(null, "[18]" + ErrorMessages.errorMessages[18], panel.bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
          } else if (trace.indexOf("CKR_PIN_LOCKED") > 0) {
            JOptionPane.showMessageDialog(null, "[28]" + ErrorMessages.errorMessages[28], panel.bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
            return;
          } else if (trace.indexOf("CKR_FUNCTION_CANCELED") > 0 || 
            trace.indexOf("Unable to perform password callback") > 0) {
            return;
          } else {
            throw ex;
          }
        } catch (UnrecoverableKeyException ex) {
          // These two only log, and the loop goes on to its next attempt with the same
          // certificate.
          LOGGER.error(ex.getMessage(), ex);
        } catch (NoSuchAlgorithmException ex) {
          LOGGER.error(ex.getMessage(), ex);
        }
      }
      // The input path is rebuilt from the folder and name cells of row 0; for example, folder
      // /data and name report.enc give /data/report.enc.
      File input = new File(panel.fileTable.getValueAt(0, 1) + File.separator + panel.fileTable.getValueAt(0, 0));
      File output = new File(panel.outputField.getText());
      boolean archive = panel.archiveCheck.isSelected();
      File result = FileCrypto.decryptFile(input, output, key, provider, archive);
      // Success needs a result file that exists and is not empty, and only then is the original
      // .enc deleted when that box is ticked. A null result and a missing or empty result get
      // different error messages.
      if (result != null && result.exists() && result.length() > 0L) {
        if (panel.deleteOriginalCheck.isSelected()) {
          input.delete();
        }
        JOptionPane.showMessageDialog(panel, panel.bundle.getString("decPKCS7one_msg11"), panel.bundle.getString("title3"), JOptionPane.INFORMATION_MESSAGE);
      } else if (result == null) {
        JOptionPane.showMessageDialog(panel, panel.bundle.getString("decPKCS7one_msg11_1"), panel.bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
      } else {
        JOptionPane.showMessageDialog(panel, panel.bundle.getString("decPKCS7one_msg12"), panel.bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
      }
    }
    catch (IOException ex)
    {
      LOGGER.error(ex.getMessage(), ex);
    }
    catch (TokenException ex)
    {
      LOGGER.error(ex.getMessage(), ex);
    }
    catch (CertificateException ex)
    {
      LOGGER.error(ex.getMessage(), ex);
    }
    catch (PGPException ex)
    {
      // Only a PGP failure is shown to the user; the other caught failures are logged only.
      LOGGER.error(ex.getMessage(), ex);
      JOptionPane.showMessageDialog(null, panel.bundle.getString("decPKCS7one_msg13"), panel.bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
    }
    catch (Exception ex)
    {
      LOGGER.error(ex.getMessage(), ex);
    }
    finally
    {
      // Removing by name undoes the addProvider call; when the last provider built was never
      // added, Security.removeProvider does nothing.
      if (provider != null) {
        Security.removeProvider(provider.getName());
      }
      // Runs on every exit path, including the early returns inside the try block.
      CardConnector.closeAll();
    }
  }
}
