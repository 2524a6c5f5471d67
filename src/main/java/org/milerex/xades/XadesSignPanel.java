/*
 * Builds a fixed-layout Swing panel for signing or extending XAdES signatures on the files of one
 * chosen directory. Its options start from, and are written back to, the shared static
 * XadesFiles.options. A directory enters through addFile, by button or by drop; addFile fills the
 * table's single row and starts a SignatureCountWorker. The output folder is then picked with the
 * browse button, and only after that does this class enable signing. The sign button either starts
 * a BatchExtendWorker or opens the card's key through a SunPKCS11 provider and starts a
 * SigningThread, while applyLocale replaces the default texts from property files.
 */
package org.milerex.xades;

import iaik.pkcs.pkcs11.TokenException;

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
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;
import org.milerex.locale.LocaleProvider;
import org.milerex.locale.Localizable;
import org.milerex.signer.CardConnector;
import org.milerex.signer.CardSelector;
import org.milerex.signer.ErrorMessages;
import org.milerex.signer.SigningCertificate;


public class XadesSignPanel
  extends JPanel
  implements Localizable
{
  private static final long serialVersionUID = 1L;
  static final Logger logger = Logger.getLogger(XadesSignPanel.class.getName());
  private final JPanel filePanel = new JPanel();
  private final JScrollPane tableScrollPane = new JScrollPane();
  /**
   * Holds exactly one row: the directory path in column 0 and the two counts in columns 1 and 2.
   * The remove action and setCellValue keep it at that single row.
   */
  private final JTable resultTable = new JTable();
  private final JButton addButton = new JButton("Добави");
  private final JButton removeButton = new JButton("Премахни");
  private final JPanel settingsPanel = new JPanel();
  private final JCheckBox overwriteCheckBox = new JCheckBox("Презапиши резултата ако съществува");
  private final JCheckBox archiveCheckBox = new JCheckBox("Архивирай");
  private final JSeparator separator = new JSeparator();
  private final JLabel outputLabel = new JLabel("Запиши резултата в:");
  private final JTextField outputPathField = new JTextField();
  private final JButton browseButton = new JButton("...");
  private final JButton signButton = new JButton("Подпиши");
  private final JCheckBox counterSignCheckBox = new JCheckBox("Контра подпис");
  private final JCheckBox roleCheckBox = new JCheckBox("Избор на роля на подписващия");
  private final JComboBox<String> roleComboBox = new JComboBox<String>();
  private final JCheckBox overSignCheckBox = new JCheckBox("Преподписване (ако документът е подписан)");
  private final JTextField suffixField = new JTextField();
  private final JLabel suffixLabel = new JLabel("Постфикс за подписаните файлове. Пример: fileName_suffix.xml");
  private final JLabel levelLabel = new JLabel("Signature level");
  private final JLabel hashLabel = new JLabel("Hash algorithm");
  private final JComboBox<String> levelComboBox = new JComboBox<String>();
  private final JComboBox<String> hashComboBox = new JComboBox<String>();
  private final JLabel typeLabel = new JLabel("Signature type");
  private final JComboBox<String> typeComboBox = new JComboBox<String>();
  private final JCheckBox extendCheckBox = new JCheckBox("Разшири нивото на подписа");
  /**
   * Start folder for both file choosers. It is set to the parent of an added directory or to the
   * chosen output folder, and is saved to the options as the working directory when signing.
   */
  private String lastDirectory;
  /**
   * Localized dialog texts, null until applyLocale loads XadesMessages; every dialog in this class
   * reads from it and needs that load to have succeeded.
   */
  private ResourceBundle messages;
  
  public XadesSignPanel()
  {
    // Absolute positioning: each child below is placed by setBounds, so moving a widget means
    // changing its coordinates rather than a layout manager.
    setPreferredSize(new Dimension(780, 440));
    setLayout(null);
    
    this.filePanel.setFont(new Font("Arial", Font.PLAIN, 14));
    this.filePanel.setBorder(new TitledBorder(null, "Файл за подписване", TitledBorder.LEADING, TitledBorder.TOP, null, null));
    this.filePanel.setBounds(5, 5, 760, 90);
    add(this.filePanel);
    this.filePanel.setLayout(null);
    

    this.tableScrollPane.setBounds(20, 25, 600, 45);
    this.filePanel.add(this.tableScrollPane);
    

    this.resultTable.setFont(new Font("Arial", Font.PLAIN, 14));
    // The model starts with one all-null row, so row 0 exists before any directory is added and
    // the setValueAt calls on row 0 have a target.
    this.resultTable.setModel(new ThreeColumnTableModel(this, new Object[][] { { null, null, null } }, new String[] { "Файл", "С подпис", "Общо" }));
    



    this.resultTable.getColumnModel().getColumn(0).setPreferredWidth(450);
    this.tableScrollPane.setViewportView(this.resultTable);
    
    this.addButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent arg0)
      {
        // Passing null makes addFile open its own directory chooser.
        XadesSignPanel.this.addFile(null);
      }
    });
    this.addButton.setMargin(new Insets(0, 0, 0, 0));
    this.addButton.setFont(new Font("Arial", Font.PLAIN, 14));
    this.addButton.setBounds(635, 20, 100, 25);
    this.filePanel.add(this.addButton);
    
    this.removeButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          // Returns to the no-directory state: browse and sign need a new directory, and the
          // output path must be picked again.
          XadesSignPanel.this.removeButton.setEnabled(false);
          XadesSignPanel.this.browseButton.setEnabled(false);
          XadesSignPanel.this.signButton.setEnabled(false);
          XadesSignPanel.this.outputPathField.setText("");
          XadesSignPanel.this.outputPathField.setEnabled(false);
          
          DefaultTableModel model = (DefaultTableModel)XadesSignPanel.this.resultTable.getModel();
          int numCols = model.getColumnCount();
          // Clearing the data vector and then adding one row keeps the table at exactly one row,
          // so later reads of cell (0, 0) and writes to row 0 still find a row. The new Vector is
          // empty, but DefaultTableModel pads it with nulls to the column count, three here.
          model.getDataVector().clear();
          model.addRow(new Vector(numCols));
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
          // Index errors from the reset are reported with msg21 under title2 instead of
          // propagating.
          XadesSignPanel.logger.error("NOT SELECTED ITEM TO REMOVE", ex);
          JOptionPane.showMessageDialog(XadesSignPanel.this, 
            XadesSignPanel.this.messages.getString("msg21"), 
            XadesSignPanel.this.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    this.removeButton.setMargin(new Insets(0, 0, 0, 0));
    this.removeButton.setFont(new Font("Arial", Font.PLAIN, 14));
    this.removeButton.setBounds(635, 50, 100, 25);
    this.filePanel.add(this.removeButton);
    
    this.settingsPanel.setFont(new Font("Arial", Font.PLAIN, 14));
    this.settingsPanel.setBorder(new TitledBorder(null, "Настройки", TitledBorder.LEADING, TitledBorder.TOP, null, null));
    this.settingsPanel.setBounds(5, 105, 760, 295);
    add(this.settingsPanel);
    this.settingsPanel.setLayout(null);
    
    this.overwriteCheckBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent arg0)
      {
        // Changing this option invalidates the chosen output folder: sign is disabled and the path
        // cleared until browse picks a folder again.
        XadesSignPanel.this.signButton.setEnabled(false);
        XadesSignPanel.this.outputPathField.setText("");
      }
    });
    this.overwriteCheckBox.setMargin(new Insets(0, 0, 0, 0));
    this.overwriteCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
    this.overwriteCheckBox.setBounds(15, 20, 300, 20);
    this.settingsPanel.add(this.overwriteCheckBox);
    
    this.archiveCheckBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent arg0)
      {
        // Same reset as for the overwrite option.
        XadesSignPanel.this.signButton.setEnabled(false);
        XadesSignPanel.this.outputPathField.setText("");
      }
    });
    this.archiveCheckBox.setMargin(new Insets(0, 0, 0, 0));
    this.archiveCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
    this.archiveCheckBox.setBounds(450, 20, 100, 20);
    this.settingsPanel.add(this.archiveCheckBox);
    

    this.separator.setBounds(25, 203, 700, 2);
    this.settingsPanel.add(this.separator);
    

    this.outputLabel.setFont(new Font("Arial", Font.PLAIN, 14));
    this.outputLabel.setBounds(20, 215, 170, 20);
    this.settingsPanel.add(this.outputLabel);
    

    // Not editable, so only this class sets the text: the browse dialog fills it and the resets
    // clear it.
    this.outputPathField.setEditable(false);
    this.outputPathField.setMargin(new Insets(0, 0, 0, 0));
    this.outputPathField.setFont(new Font("Arial", Font.PLAIN, 14));
    this.outputPathField.setBounds(200, 213, 490, 27);
    this.outputPathField.setColumns(10);
    this.settingsPanel.add(this.outputPathField);
    
    // Stays disabled until addFile accepts a directory.
    this.browseButton.setEnabled(false);
    this.browseButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        JFileChooser fc = new JFileChooser(XadesSignPanel.this.lastDirectory);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle(XadesSignPanel.this.messages.getString("msg22"));
        
        int result = fc.showOpenDialog(XadesSignPanel.this);
        if (result == JFileChooser.APPROVE_OPTION)
        {
          File outDir = fc.getSelectedFile();
          // The chooser can return a typed name that does not exist; isDirectory rejects it,
          // clears the path and shows msg23 and msg24.
          if (outDir.isDirectory())
          {
            // Remembered so the next chooser opens in the output folder.
            XadesSignPanel.this.lastDirectory = outDir.getAbsolutePath();
            XadesSignPanel.this.outputPathField.setText(outDir.getAbsolutePath());
          }
          else
          {
            XadesSignPanel.this.outputPathField.setText("");
            JOptionPane.showMessageDialog(XadesSignPanel.this, XadesSignPanel.this.messages.getString("msg23") + outDir.getAbsolutePath() + "\n\r" + XadesSignPanel.this
              .messages.getString("msg24"), 
              XadesSignPanel.this.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
          }
          // Sign is enabled only with a non-empty path, which after the branch above means an
          // existing directory was chosen.
          if ((XadesSignPanel.this.outputPathField.getText() != null) && (!XadesSignPanel.this.outputPathField.getText().equalsIgnoreCase("")))
          {
            XadesSignPanel.this.signButton.setEnabled(true);
          }
          
        }
        
      }
    });
    this.browseButton.setMargin(new Insets(0, 0, 0, 0));
    this.browseButton.setFont(new Font("Arial", Font.PLAIN, 14));
    this.browseButton.setBounds(700, 213, 40, 25);
    this.settingsPanel.add(this.browseButton);
    

    // Disabled at the end of the constructor, and the sign handler reads no value from it.
    this.counterSignCheckBox.setMargin(new Insets(0, 0, 0, 0));
    this.counterSignCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
    this.counterSignCheckBox.setBounds(15, 45, 150, 20);
    this.settingsPanel.add(this.counterSignCheckBox);
    

    this.roleCheckBox.setMargin(new Insets(0, 0, 0, 0));
    this.roleCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
    this.roleCheckBox.setBounds(15, 70, 250, 20);
    this.settingsPanel.add(this.roleCheckBox);
    
    // These nine defaults are replaced by nine localized entries when applyLocale loads its
    // bundle. The options store the selected index, not the text, and nine visible rows show the
    // whole list without a scrollbar.
    this.roleComboBox.setModel(new DefaultComboBoxModel(new String[] { "ПОДПИСАН ОТ", "ИЗГОТВЕН ОТ", "УТВЪРДЕН ОТ", "ПРОВЕРЕН ОТ", "ПРЕГЛЕДАН ОТ", "ИЗПРАТЕН ОТ", "ОТХВЪРЛЕН ОТ", "ПОЛУЧЕН ОТ", "ПРЕКРАТЕН ОТ" }));
    






    this.roleComboBox.setMaximumRowCount(9);
    this.roleComboBox.setFont(new Font("Arial", Font.PLAIN, 14));
    this.roleComboBox.setBounds(280, 70, 140, 27);
    this.settingsPanel.add(this.roleComboBox);
    

    this.overSignCheckBox.setMargin(new Insets(0, 0, 0, 0));
    this.overSignCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
    this.overSignCheckBox.setBounds(450, 40, 250, 40);
    this.settingsPanel.add(this.overSignCheckBox);
    

    this.suffixField.setMargin(new Insets(0, 0, 0, 0));
    this.suffixField.setFont(new Font("Arial", Font.PLAIN, 14));
    this.suffixField.setBounds(15, 250, 100, 27);
    this.suffixField.setColumns(10);
    this.settingsPanel.add(this.suffixField);
    

    this.suffixLabel.setFont(new Font("Arial", Font.PLAIN, 14));
    this.suffixLabel.setBounds(130, 255, 430, 20);
    this.settingsPanel.add(this.suffixLabel);
    

    this.levelLabel.setFont(new Font("Arial", Font.PLAIN, 14));
    this.levelLabel.setBounds(15, 135, 140, 20);
    this.settingsPanel.add(this.levelLabel);
    

    this.hashLabel.setFont(new Font("Arial", Font.PLAIN, 14));
    this.hashLabel.setBounds(15, 168, 120, 20);
    this.settingsPanel.add(this.hashLabel);
    
    this.levelComboBox.addActionListener(new ActionListener()
    {
      // Fires on every selection change, including the setSelectedIndex call near the end of the
      // constructor. So a saved level other than BASELINE_B with TSA signing off shows this
      // warning while the panel is built.
      public void actionPerformed(ActionEvent e)
      {
        // levels above BASELINE_B need additional settings
        if ((!XadesSignPanel.this.levelComboBox.getSelectedItem().toString()
          .equalsIgnoreCase("BASELINE_B")) && 
          (!XadesFiles.options.isTsaSigning())) {
          JOptionPane.showMessageDialog(XadesSignPanel.this, 
            XadesSignPanel.this.messages.getString("level_dependency"), 
            XadesSignPanel.this.messages.getString("title1"), JOptionPane.WARNING_MESSAGE);
        }
      }
    });
    // Level names go to the workers as text and to the options as an index; the listener above
    // compares the text with BASELINE_B.
    this.levelComboBox.setModel(new DefaultComboBoxModel(new String[] { "BASELINE_B", "BASELINE_T", "BASELINE_LT", "BASELINE_LTA" }));
    this.levelComboBox.setMaximumRowCount(4);
    this.levelComboBox.setFont(new Font("Arial", Font.PLAIN, 14));
    this.levelComboBox.setBounds(280, 135, 135, 27);
    this.settingsPanel.add(this.levelComboBox);
    
    this.hashComboBox.setModel(new DefaultComboBoxModel(new String[] { "SHA256", "SHA512" }));
    this.hashComboBox.setMaximumRowCount(3);
    this.hashComboBox.setFont(new Font("Arial", Font.PLAIN, 14));
    this.hashComboBox.setBounds(280, 168, 85, 27);
    this.settingsPanel.add(this.hashComboBox);
    

    this.typeLabel.setFont(new Font("Arial", Font.PLAIN, 14));
    this.typeLabel.setBounds(15, 102, 140, 20);
    this.settingsPanel.add(this.typeLabel);
    
    // ENVELOPED is the one type for which addFile asks the count worker not to count all files.
    this.typeComboBox.setModel(new DefaultComboBoxModel(new String[] { "ENVELOPED", "ENVELOPING", "DETACHED" }));
    this.typeComboBox.setMaximumRowCount(3);
    this.typeComboBox.setFont(new Font("Arial", Font.PLAIN, 14));
    this.typeComboBox.setBounds(280, 102, 120, 27);
    this.settingsPanel.add(this.typeComboBox);
    

    this.extendCheckBox.setMargin(new Insets(0, 0, 0, 0));
    this.extendCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
    this.extendCheckBox.setBounds(450, 70, 250, 70);
    this.settingsPanel.add(this.extendCheckBox);
    
    this.signButton.setEnabled(false);
    this.signButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        KeyStore.PrivateKeyEntry pkEntry = null;
        java.security.Provider pkcs11 = null;
        // Copies every setting into the shared options before any work starts, storing combo boxes
        // by index and the last chooser folder as the working directory.
        XadesFiles.options.setOverwriteDir(XadesSignPanel.this.overwriteCheckBox.isSelected());
        XadesFiles.options.setArchiveDir(XadesSignPanel.this.archiveCheckBox.isSelected());
        XadesFiles.options.setOversignDir(XadesSignPanel.this.overSignCheckBox.isSelected());
        XadesFiles.options.setRoleDir(XadesSignPanel.this.roleCheckBox.isSelected());
        XadesFiles.options.setRoleValueDir(XadesSignPanel.this.roleComboBox.getSelectedIndex());
        XadesFiles.options.setSignLevelDir(XadesSignPanel.this.levelComboBox.getSelectedIndex());
        XadesFiles.options.setHashDir(XadesSignPanel.this.hashComboBox.getSelectedIndex());
        XadesFiles.options.setExtendDir(XadesSignPanel.this.extendCheckBox.isSelected());
        XadesFiles.options.setSignTypeDir(XadesSignPanel.this.typeComboBox.getSelectedIndex());
        XadesFiles.options.setWorkingDir(XadesSignPanel.this.lastDirectory);
        // Replaces the shared options with a new XadesOptions built from
        // user.dir/DesktopSignerParams/xades_params.ini.
        XadesFiles.options = new XadesOptions(
          System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "xades_params.ini");
        try
        {
          // Extending needs no card. The batch extender gets the directory from cell (0, 0), the
          // output path, suffix, archive flag, level name and overwrite flag. This class enables
          // sign only after addFile stored a path there and browse chose an output folder, so the
          // cell is not null here.
          if (XadesSignPanel.this.extendCheckBox.isSelected())
          {
            BatchExtendWorker batchExtender = new BatchExtendWorker(XadesSignPanel.this, 
              new File(XadesSignPanel.this.resultTable.getValueAt(0, 0).toString()), XadesSignPanel.this.outputPathField
              .getText(), XadesSignPanel.this.suffixField.getText(), XadesSignPanel.this.archiveCheckBox
              .isSelected(), XadesSignPanel.this.levelComboBox.getSelectedItem().toString(), XadesSignPanel.this.overwriteCheckBox
              .isSelected());
            batchExtender.start();
          }
          else
          {
            XadesSignPanel.logger.info("CHECK READERS");
            

            XadesSignPanel.logger.info("CHECK CERTIFICATE");
            
            // A null result stops the run with error 15 before any provider is created.
            SigningCertificate signCertificate = CardSelector.selectCertificate();
            if (signCertificate == null)
            {
              JOptionPane.showMessageDialog(XadesSignPanel.this, 
                "[15]" + ErrorMessages.errorMessages[15], 
                XadesSignPanel.this.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
              return;
            }
            CardConnector cardConnector = new CardConnector();
            
            XadesSignPanel.logger.info(
              "Smart Card Serial number: " + signCertificate.getTokenSerial() + ", Certificate Serial number: " + signCertificate
              .getSerial() + ", Issuer: " + signCertificate
              
              .getIssuer() + ", Valid to: " + signCertificate
              .getExpiry());
            
            // SunPKCS11 configuration for the card's library and slot
            String pkcsConf = "name=SmartCard\nlibrary=" + signCertificate.getLibraryPath() + "\nslot=" + signCertificate.getSlotId();
            try
            {
              // With a leading "--", SunPKCS11's configure treats its argument as inline
              // configuration text, not a file path. For example, library /x/lib.so and slot 1
              // give the lines name=SmartCard, library=/x/lib.so and slot=1, and the provider is
              // then named SunPKCS11-SmartCard. Registering it with Security lets the key lookup
              // find it.
              pkcs11 = Security.getProvider("SunPKCS11").configure("--" + pkcsConf);
              Security.addProvider(pkcs11);
              pkEntry = CardConnector.findPrivateKeyEntry(pkcs11, signCertificate);
            }
            catch (ProviderException e1)
            {
              // Each provider or key-store failure is only logged; pkEntry stays null and the
              // check below turns it into one error dialog.
              XadesSignPanel.logger.error(e1.getMessage(), e1);
            }
            catch (KeyStoreException e1)
            {
              XadesSignPanel.logger.error(e1.getMessage(), e1);
            }
            catch (NoSuchAlgorithmException e1)
            {
              XadesSignPanel.logger.error(e1.getMessage(), e1);
            }
            catch (UnrecoverableEntryException e1)
            {
              XadesSignPanel.logger.error(e1.getMessage(), e1);
            }
            // no key: the card's provider or key failed (logged above)
            if (pkEntry == null)
            {
              // On failure, closes card connections and unregisters the provider if it was
              // created. Otherwise the next attempt's addProvider would be refused, because a
              // provider with that name is already installed.
              CardConnector.closeAll();
              if (pkcs11 != null) {
                Security.removeProvider(pkcs11.getName());
              }
              JOptionPane.showMessageDialog(XadesSignPanel.this, "[24]" + ErrorMessages.errorMessages[24],
                XadesSignPanel.this.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
              return;
            }
            // Role text is passed only when the role box is ticked, otherwise null. The slot id is
            // narrowed to int, and the thread receives the provider and key entry opened above.
            SigningThread si = new SigningThread(
              new File(XadesSignPanel.this.resultTable.getValueAt(0, 0).toString()), XadesSignPanel.this.outputPathField
              .getText(), XadesSignPanel.this.suffixField.getText(), XadesSignPanel.this.archiveCheckBox
              .isSelected(), XadesSignPanel.this.overwriteCheckBox
              .isSelected(), XadesSignPanel.this.overSignCheckBox
              .isSelected(), XadesSignPanel.this.typeComboBox
              .getSelectedItem().toString(), XadesSignPanel.this, XadesSignPanel.this.roleCheckBox

              .isSelected() ? XadesSignPanel.this.roleComboBox
              .getSelectedItem().toString() : null, signCertificate
              .getCertificate(), pkcs11, XadesSignPanel.this.levelComboBox
              .getSelectedItem().toString(), XadesSignPanel.this.hashComboBox
              .getSelectedItem().toString(), (int)signCertificate.getSlotId(), signCertificate
              
              .getLibraryPath(), pkEntry, cardConnector);
            si.start();
          }
        }
        catch (IOException ex)
        {
          // Failures while building the worker or thread are logged only; no dialog is shown for
          // them.
          XadesSignPanel.logger.error(ex.getMessage(), ex);
        }
        catch (TokenException ex)
        {
          XadesSignPanel.logger.error(ex.getMessage(), ex);
        }
        catch (CertificateException ex)
        {
          XadesSignPanel.logger.error(ex.getMessage(), ex);
        }
      }
    });
    this.signButton.setMargin(new Insets(0, 0, 0, 0));
    this.signButton.setFont(new Font("Arial", Font.PLAIN, 14));
    this.signButton.setBounds(650, 405, 90, 25);
    add(this.signButton);
    
    // Must run before the saved selections below: it rebuilds the role list, and the level
    // listener fired by setSelectedIndex reads messages.
    applyLocale();
    
    // Restores the controls from the shared options. Stored indexes must be -1 or within each list
    // (0-8 roles, 0-3 levels, 0-1 hashes, 0-2 types), or setSelectedIndex throws
    // IllegalArgumentException.
    this.archiveCheckBox.setSelected(XadesFiles.options.getArchiveDir());
    this.overwriteCheckBox.setSelected(XadesFiles.options.getOverwriteDir());
    this.roleCheckBox.setSelected(XadesFiles.options.getRoleDir());
    this.overSignCheckBox.setSelected(XadesFiles.options.getOversignDir());
    this.extendCheckBox.setSelected(XadesFiles.options.getExtendDir());
    this.roleComboBox.setSelectedIndex(XadesFiles.options.getRoleValueDir());
    this.levelComboBox.setSelectedIndex(XadesFiles.options.getSignLevelDir());
    this.hashComboBox.setSelectedIndex(XadesFiles.options.getHashDir());
    this.typeComboBox.setSelectedIndex(XadesFiles.options.getSignTypeDir());
    






    this.counterSignCheckBox.setEnabled(false);
    // Falls back to user.dir/DesktopSignerParams when no working directory is saved.
    this.lastDirectory = (XadesFiles.options.getWorkingDir() != null ? XadesFiles.options.getWorkingDir() : System.getProperty("user.dir") + File.separator + "DesktopSignerParams");
    // Drops onto the file panel are handled by a DirectoryDropListener that is given this panel.
    this.filePanel.setDropTarget(new DropTarget(this.filePanel, new DirectoryDropListener(this)));
  }
  
  /**
   * Takes a directory from its own chooser when selectedFile is null, or from the caller
   * otherwise. It shows that directory in row 0 and starts counting signatures in the background.
   * A cancelled dialog or a path that is not a directory leaves the table and buttons as they
   * were.
   */
  final void addFile(File selectedFile)
  {
    File directory;
    if (selectedFile == null)
    {
      JFileChooser fc = new JFileChooser(this.lastDirectory);
      
      fc.setDialogTitle(this.messages.getString("msg18"));
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      int result = fc.showOpenDialog(this);
      if (result != JFileChooser.APPROVE_OPTION) {
        return;
      }
      directory = fc.getSelectedFile();
    }
    else
    {
      directory = selectedFile;
    }
    String selectedDirectory = directory.getAbsolutePath();
    // Covers both a missing path and a plain file; either one gets msg19 with the path.
    if (!directory.isDirectory())
    {
      logger.info("THIS DIRECTORY DOES NOT EXIST : " + selectedDirectory);
      JOptionPane.showMessageDialog(this, 
        this.messages.getString("msg19") + selectedDirectory, 
        this.messages.getString("title1"), JOptionPane.ERROR_MESSAGE);
      return;
    }
    // The next chooser opens in the folder that holds the added directory. For a root the parent
    // is null, and JFileChooser then falls back to its default folder.
    this.lastDirectory = directory.getParent();
    
    this.resultTable.setValueAt(selectedDirectory, 0, 0);
    // Placeholders until the counts are known; the count worker is given this panel and the
    // messages bundle.
    this.resultTable.setValueAt("-", 0, 1);
    this.resultTable.setValueAt("-", 0, 2);
    
    // Every type except ENVELOPED counts all files: DETACHED gives countAllFiles = true, ENVELOPED
    // gives false. The flag is fixed when the directory is added, since changing the type later
    // starts no recount.
    boolean countAllFiles = !this.typeComboBox.getSelectedItem().toString().equalsIgnoreCase("ENVELOPED");
    SignatureCountWorker worker = new SignatureCountWorker(directory, this, this.messages, countAllFiles);
    worker.start();
    
    // A new directory drops any earlier output choice, so sign waits for browse again.
    this.removeButton.setEnabled(true);
    this.browseButton.setEnabled(true);
    this.signButton.setEnabled(false);
    this.outputPathField.setText("");
    this.outputPathField.setEnabled(false);
  }
  
  /**
   * Loads widget texts and dialog messages for the current language from user.dir/languages, e.g.
   * Xades_en.properties and XadesMessages_en.properties for English. If the first file fails,
   * nothing changes. If only the second fails, the labels update but messages keeps its earlier
   * value.
   */
  private void applyLocale()
  {
    LocaleProvider localeProvider = new LocaleProvider();
    ResourceBundle rb = null;
    Reader isr = null;
    try
    {
      isr = XadesFiles.openReader(System.getProperty("user.dir") + "/languages/Xades_" + localeProvider.getLocale().getLanguage() + ".properties");
      rb = new PropertyResourceBundle(isr);
      // Closed here because isr is reassigned next; the finally block only sees the second reader.
      isr.close();
      
      isr = XadesFiles.openReader(System.getProperty("user.dir") + "/languages/XadesMessages_" + localeProvider.getLocale().getLanguage() + ".properties");
      this.messages = new PropertyResourceBundle(isr);
    }
    catch (IOException e)
    {
      logger.error(e.getMessage(), e);
    }
    finally
    {
      try
      {
        if (isr != null)
        {
          isr.close();
        }
      }
      catch (IOException e)
      {
        logger.error(e.getMessage(), e);
      }
    }
    if (rb != null)
    {
      this.addButton.setText(rb.getString("sign2_BtnAdd"));
      this.removeButton.setText(rb.getString("sign2_BtnRem"));
      this.signButton.setText(rb.getString("sign2_BtnSign"));
      this.overwriteCheckBox.setText(rb.getString("sign2_cbOverwrite"));
      this.archiveCheckBox.setText(rb.getString("sign2_cbArchive"));
      // HTML lets the long text wrap inside the checkbox's fixed bounds.
      this.overSignCheckBox.setText("<html><p>" + rb.getString("sign2_cbOversign") + "</p></html>");
      this.roleCheckBox.setText(rb.getString("sign2_cbRole"));
      this.extendCheckBox.setText("<html><p>" + rb.getString("sign1_cbExtend") + "</p></html>");
      this.outputLabel.setText(rb.getString("sign2_label1"));
      this.suffixLabel.setText(rb.getString("sign2_label2"));
      this.levelLabel.setText(rb.getString("sign_level"));
      this.hashLabel.setText(rb.getString("hash_alg"));
      this.typeLabel.setText(rb.getString("sign_type"));
      this.resultTable.getColumnModel().getColumn(0).setHeaderValue(rb.getObject("sign2_table1col1"));
      this.resultTable.getColumnModel().getColumn(1).setHeaderValue(rb.getObject("sign2_table1col2"));
      this.resultTable.getColumnModel().getColumn(2).setHeaderValue(rb.getObject("sign2_table1col3"));
      
      TitledBorder border = (TitledBorder)this.filePanel.getBorder();
      border.setTitle(rb.getString("sign2_panel1"));
      border = (TitledBorder)this.settingsPanel.getBorder();
      border.setTitle(rb.getString("sign2_panel2"));
      // Rebuilding the list drops the current choice, so after a later reloadLanguage the first
      // role is selected. The constructor restores the saved index after this call.
      this.roleComboBox.removeAllItems();
      this.roleComboBox.addItem(rb.getString("sign2_cb1value1"));
      this.roleComboBox.addItem(rb.getString("sign2_cb1value2"));
      this.roleComboBox.addItem(rb.getString("sign2_cb1value3"));
      this.roleComboBox.addItem(rb.getString("sign2_cb1value4"));
      this.roleComboBox.addItem(rb.getString("sign2_cb1value5"));
      this.roleComboBox.addItem(rb.getString("sign2_cb1value6"));
      this.roleComboBox.addItem(rb.getString("sign2_cb1value7"));
      this.roleComboBox.addItem(rb.getString("sign2_cb1value8"));
      this.roleComboBox.addItem(rb.getString("sign2_cb1value9"));
    }
  }
  
  /**
   * Always writes to row 0, the table's only row, whatever row is passed; col picks the column.
   */
  public final void setCellValue(int row, int col, String value)
  {
    this.resultTable.setValueAt(value, 0, col);
  }
  
  @Override
  public final void reloadLanguage()
  {
    // Re-applies the texts for whatever language LocaleProvider reports now.
    applyLocale();
  }
}
