/*
 * Lets the user pick a folder of PDF files, shows how many it holds and how many are already
 * signed, and then either signs or extends every file into a chosen output folder on a background
 * thread. The user chooses a source folder with the add button or by dropping onto the file panel;
 * selectDirectory validates it, writes it into row 0 of the table and calls scanFiles for the
 * counts. The sign button is enabled only after an output folder has been picked, and any change
 * to the source, overwrite or archive choice clears that folder again. Settings are read from and
 * written back to the shared ReaderFactory.settings object, and localized texts come from
 * properties files under the working directory.
 */
package org.milerex.signing;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;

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
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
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


public class SignerPanel extends JPanel implements Localizable {
   private static final long serialVersionUID = 1L;
   /**
    * Shared class logger; hasSignature is static and uses it as well.
    */
   static final Logger logger = Logger.getLogger(SignerPanel.class.getName());
   private final JPanel filePanel = new JPanel();
   private final JScrollPane fileScrollPane = new JScrollPane();
   private final JTable filesTable = new JTable();
   private final JButton addButton = new JButton("Добави");
   private final JButton removeButton = new JButton("Премахни");
   private final JPanel settingsPanel = new JPanel();
   private final JCheckBox overwriteCheckBox = new JCheckBox("Презапиши резултата ако съществува");
   private final JCheckBox archiveCheckBox = new JCheckBox("Архивирай");
   private final JSeparator separator = new JSeparator();
   private final JLabel resultDirLabel = new JLabel("Запиши резултата в:");
   private final JTextField resultDirField = new JTextField();
   private final JButton browseButton = new JButton("...");
   private final JButton signButton = new JButton("Подпиши");
   private final JCheckBox roleCheckBox = new JCheckBox("Избор на роля на подписващия");
   private final JComboBox roleCombo = new JComboBox();
   private final JCheckBox oversignCheckBox = new JCheckBox("Добавяне на подпис");
   private final JTextField suffixField = new JTextField();
   private final JLabel suffixLabel = new JLabel("Постфикс за подписаните файлове. Пример: fileName_suffix.pdf");
   private final JLabel levelLabel = new JLabel("Signature level");
   private final JLabel hashLabel = new JLabel("Hash algorithm");
   private final JComboBox levelCombo = new JComboBox();
   private final JComboBox hashCombo = new JComboBox();
   private final JCheckBox extendCheckBox = new JCheckBox("Разшири нивото на подписа");
   /**
    * Start folder for both file choosers. It is the parent of the last source folder, or the last
    * output folder chosen, and is stored as the working directory when signing starts.
    */
   private String lastDirectory;
   /**
    * Message bundle for dialog texts. It is set only when loadLocalization reads the second
    * properties file without error.
    */
   private ResourceBundle messages;

   public SignerPanel() {
      this.setPreferredSize(new Dimension(780, 370));
      this.setLayout(null);
      this.filePanel.setFont(new Font("Arial", Font.PLAIN, 14));
      this.filePanel.setBorder(new TitledBorder(null, "Файл за подписване", TitledBorder.LEADING, TitledBorder.TOP, null, null));
      this.filePanel.setBounds(5, 5, 760, 90);
      this.add(this.filePanel);
      this.filePanel.setLayout(null);
      this.fileScrollPane.setBounds(20, 25, 600, 45);
      this.filePanel.add(this.fileScrollPane);
      this.filesTable.setFont(new Font("Arial", Font.PLAIN, 14));
      // The model starts with one empty row because every later read and write addresses row 0:
      // column 0 holds the folder path, column 1 the signed count and column 2 the total.
      this.filesTable.setModel(new FileTableModel(this, new Object[][]{{null, null, null}}, new String[]{"Директория", "С подпис", "Общо"}));
      this.filesTable.getColumnModel().getColumn(0).setPreferredWidth(480);
      this.filesTable.getColumnModel().getColumn(1).setPreferredWidth(60);
      this.filesTable.getColumnModel().getColumn(2).setPreferredWidth(60);
      this.fileScrollPane.setViewportView(this.filesTable);
      this.addButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            // A null argument makes selectDirectory open a chooser instead of using a given
            // folder.
            SignerPanel.this.selectDirectory((File)null);
         }
      });
      this.addButton.setMargin(new Insets(0, 0, 0, 0));
      this.addButton.setFont(new Font("Arial", Font.PLAIN, 14));
      this.addButton.setBounds(635, 20, 100, 25);
      this.filePanel.add(this.addButton);
      this.removeButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            // Resetting the source also withdraws the output choice, so the sign button stays off
            // until a folder is added and an output folder is browsed again.
            SignerPanel.this.removeButton.setEnabled(false);
            SignerPanel.this.browseButton.setEnabled(false);
            SignerPanel.this.signButton.setEnabled(false);
            SignerPanel.this.resultDirField.setText("");
            SignerPanel.this.resultDirField.setEnabled(false);
            JTable table;
            DefaultTableModel model = (DefaultTableModel)(table = SignerPanel.this.filesTable).getModel();
            int columnCount = model.getColumnCount();
            // Emptying the data vector and then adding one blank row keeps row 0 present for later
            // setValueAt calls. The new row is sized to the current column count.
            model.getDataVector().clear();
            model.addRow(new Vector(columnCount));
         }
      });
      this.removeButton.setMargin(new Insets(0, 0, 0, 0));
      this.removeButton.setFont(new Font("Arial", Font.PLAIN, 14));
      this.removeButton.setBounds(635, 50, 100, 25);
      this.filePanel.add(this.removeButton);
      this.settingsPanel.setFont(new Font("Arial", Font.PLAIN, 14));
      this.settingsPanel.setBorder(new TitledBorder(null, "Настройки", TitledBorder.LEADING, TitledBorder.TOP, null, null));
      this.settingsPanel.setBounds(5, 105, 760, 230);
      this.add(this.settingsPanel);
      this.settingsPanel.setLayout(null);
      this.overwriteCheckBox.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            // Changing overwrite mode voids the chosen output folder, so the user must browse
            // again before signing.
            SignerPanel.this.signButton.setEnabled(false);
            SignerPanel.this.resultDirField.setText("");
         }
      });
      this.overwriteCheckBox.setMargin(new Insets(0, 0, 0, 0));
      this.overwriteCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
      this.overwriteCheckBox.setBounds(15, 20, 300, 20);
      this.settingsPanel.add(this.overwriteCheckBox);
      this.archiveCheckBox.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            // Archive mode is handled the same way as overwrite: the output folder must be picked
            // again.
            SignerPanel.this.signButton.setEnabled(false);
            SignerPanel.this.resultDirField.setText("");
         }
      });
      this.archiveCheckBox.setMargin(new Insets(0, 0, 0, 0));
      this.archiveCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
      this.archiveCheckBox.setBounds(430, 20, 100, 20);
      this.settingsPanel.add(this.archiveCheckBox);
      this.separator.setBounds(25, 145, 700, 2);
      this.settingsPanel.add(this.separator);
      this.resultDirLabel.setFont(new Font("Arial", Font.PLAIN, 14));
      this.resultDirLabel.setBounds(20, 155, 170, 20);
      this.settingsPanel.add(this.resultDirLabel);
      this.resultDirField.setMargin(new Insets(0, 0, 0, 0));
      this.resultDirField.setFont(new Font("Arial", Font.PLAIN, 14));
      this.resultDirField.setBounds(200, 153, 490, 27);
      this.resultDirField.setColumns(10);
      this.settingsPanel.add(this.resultDirField);
      this.browseButton.setEnabled(false);
      this.browseButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            JFileChooser chooser;
            (chooser = new JFileChooser(SignerPanel.this.lastDirectory)).setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setDialogTitle(SignerPanel.this.messages.getString("msg31"));
            if(chooser.showOpenDialog(SignerPanel.this) == JFileChooser.APPROVE_OPTION) {
               File selectedFile;
               // A chooser can still return a typed path that is not a folder; this case gets an
               // error dialog and leaves the state unchanged.
               if(!(selectedFile = chooser.getSelectedFile()).isDirectory()) {
                  SignerPanel.logger.error("THIS IS NOT A VALID DIRECTORY : " + selectedFile.getAbsolutePath());
                  JOptionPane.showMessageDialog(SignerPanel.this, SignerPanel.this.messages.getString("msg32") + selectedFile.getAbsolutePath(), SignerPanel.this.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
                  return;
               }

               // The output folder becomes the next start folder, and choosing it is the only step
               // in this panel that turns the sign button on.
               SignerPanel.this.lastDirectory = selectedFile.getAbsolutePath();
               SignerPanel.this.resultDirField.setText(selectedFile.getAbsolutePath());
               SignerPanel.this.signButton.setEnabled(true);
            }

         }
      });
      this.browseButton.setMargin(new Insets(0, 0, 0, 0));
      this.browseButton.setFont(new Font("Arial", Font.PLAIN, 14));
      this.browseButton.setBounds(700, 153, 40, 25);
      this.settingsPanel.add(this.browseButton);
      this.roleCheckBox.setMargin(new Insets(0, 0, 0, 0));
      this.roleCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
      this.roleCheckBox.setBounds(15, 45, 250, 20);
      this.settingsPanel.add(this.roleCheckBox);
      // These nine built-in labels are replaced by localized ones in loadLocalization. Only the
      // position is saved in settings, so the order of the entries must match r_value1 to
      // r_value9.
      this.roleCombo.setModel(new DefaultComboBoxModel(new String[]{"ПОДПИСАН ОТ", "ИЗГОТВЕН ОТ", "УТВЪРДЕН ОТ", "ПРОВЕРЕН ОТ", "ПРЕГЛЕДАН ОТ", "ИЗПРАТЕН ОТ", "ОТХВЪРЛЕН ОТ", "ПОЛУЧЕН ОТ", "ПРЕКРАТЕН ОТ"}));
      this.roleCombo.setMaximumRowCount(9);
      this.roleCombo.setFont(new Font("Arial", Font.PLAIN, 14));
      this.roleCombo.setBounds(270, 45, 145, 27);
      this.settingsPanel.add(this.roleCombo);
      this.oversignCheckBox.setMargin(new Insets(0, 0, 0, 0));
      this.oversignCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
      this.oversignCheckBox.setBounds(430, 40, 350, 40);
      this.settingsPanel.add(this.oversignCheckBox);
      this.suffixField.setMargin(new Insets(0, 0, 0, 0));
      this.suffixField.setFont(new Font("Arial", Font.PLAIN, 14));
      this.suffixField.setBounds(15, 190, 90, 27);
      this.suffixField.setColumns(10);
      this.settingsPanel.add(this.suffixField);
      this.suffixLabel.setFont(new Font("Arial", Font.PLAIN, 14));
      this.suffixLabel.setBounds(120, 193, 430, 20);
      this.settingsPanel.add(this.suffixLabel);
      this.levelLabel.setFont(new Font("Arial", Font.PLAIN, 14));
      this.levelLabel.setBounds(15, 77, 140, 20);
      this.settingsPanel.add(this.levelLabel);
      this.hashLabel.setFont(new Font("Arial", Font.PLAIN, 14));
      this.hashLabel.setBounds(15, 110, 120, 20);
      this.settingsPanel.add(this.hashLabel);
      this.levelCombo.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            // Any level other than BASELINE_B depends on timestamp signing being enabled in
            // settings. The user only gets a warning here; the selection stays as chosen.
            if(!SignerPanel.this.levelCombo.getSelectedItem().toString().equalsIgnoreCase("BASELINE_B") && !ReaderFactory.settings.isTsaSigning()) {
               JOptionPane.showMessageDialog(SignerPanel.this, SignerPanel.this.messages.getString("level_dependency"), SignerPanel.this.messages.getString("title1"), JOptionPane.WARNING_MESSAGE);
            }

         }
      });
      this.levelCombo.setModel(new DefaultComboBoxModel(new String[]{"BASELINE_B", "BASELINE_T", "BASELINE_LT", "BASELINE_LTA"}));
      this.levelCombo.setMaximumRowCount(4);
      this.levelCombo.setFont(new Font("Arial", Font.PLAIN, 14));
      this.levelCombo.setBounds(270, 77, 135, 27);
      this.settingsPanel.add(this.levelCombo);
      // The saved hash setting is an index into this list, so index 0 means SHA256 and index 1
      // means SHA512.
      this.hashCombo.setModel(new DefaultComboBoxModel(new String[]{"SHA256", "SHA512"}));
      this.hashCombo.setMaximumRowCount(3);
      this.hashCombo.setFont(new Font("Arial", Font.PLAIN, 14));
      this.hashCombo.setBounds(270, 110, 85, 27);
      this.settingsPanel.add(this.hashCombo);
      this.extendCheckBox.setMargin(new Insets(0, 0, 0, 0));
      this.extendCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
      this.extendCheckBox.setBounds(430, 65, 250, 65);
      this.settingsPanel.add(this.extendCheckBox);
      this.signButton.setEnabled(false);
      this.signButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            try {
               // Every current choice is copied into the shared settings first, so the checkbox
               // states and combo indices are kept as they are now whichever branch runs.
               ReaderFactory.settings.setOverwriteMulti(SignerPanel.this.overwriteCheckBox.isSelected());
               ReaderFactory.settings.setArchiveMulti(SignerPanel.this.archiveCheckBox.isSelected());
               ReaderFactory.settings.setAddSignatureMulti(SignerPanel.this.oversignCheckBox.isSelected());
               ReaderFactory.settings.setSignerRoleMulti(SignerPanel.this.roleCheckBox.isSelected());
               ReaderFactory.settings.setSignerRoleValueMulti(SignerPanel.this.roleCombo.getSelectedIndex());
               ReaderFactory.settings.setSignLevelDir(SignerPanel.this.levelCombo.getSelectedIndex());
               ReaderFactory.settings.setHashDir(SignerPanel.this.hashCombo.getSelectedIndex());
               ReaderFactory.settings.setExtendDir(SignerPanel.this.extendCheckBox.isSelected());
               ReaderFactory.settings.setWorkingDir(SignerPanel.this.lastDirectory);
               // The shared settings object is then replaced with a new SignerOptions built from
               // the pdf_params.ini path under the working directory. Code that runs later reads
               // settings through this new instance.
               ReaderFactory.settings = new SignerOptions(System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "pdf_params.ini");
               // In extend mode no card or certificate is needed; the thread gets only the source
               // folder from row 0, the output folder, the suffix, archive mode, the level name
               // and overwrite mode.
               if(SignerPanel.this.extendCheckBox.isSelected()) {
                  new DirectoryExtendingThread(SignerPanel.this, new File(SignerPanel.this.filesTable.getValueAt(0, 0).toString()), SignerPanel.this.resultDirField.getText(), SignerPanel.this.suffixField.getText(), SignerPanel.this.archiveCheckBox.isSelected(), SignerPanel.this.levelCombo.getSelectedItem().toString(), SignerPanel.this.overwriteCheckBox.isSelected()).start();
               } else {
                  SignerPanel.logger.info("CHECK READERS");
                  CardConnector cardConnector = new CardConnector();
                  // The wait cursor is set before the certificate prompt and is not reset in this
                  // method, not even on the early returns below.
                  SignerPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                  SignerPanel.logger.info("CHOOSE CERTIFICATE");
                  SigningCertificate certificate;
                  // A null return, meaning no certificate was chosen or found, shows error 15 and
                  // stops before any provider is configured.
                  if((certificate = CardSelector.selectCertificate()) == null) {
                     JOptionPane.showMessageDialog(SignerPanel.this, "[15]" + ErrorMessages.errorMessages[15], SignerPanel.this.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
                     return;
                  }

                  SignerPanel.logger.info("Smart Card Serial number: " + certificate.getTokenSerial() + ", Certificate Serial number: " + certificate.getSerial() + ", Issuer: " + certificate.getIssuer() + ", Valid to: " + certificate.getExpiry());
                  // Builds an inline SunPKCS11 configuration from the card's library path and
                  // slot. For example, slot 1 with library /usr/lib/x.so gives three lines:
                  // name=SmartCard, library=/usr/lib/x.so, slot=1.
                  String config = "name=SmartCard\n" + "library=" + certificate.getLibraryPath() + "\n" + "slot=" + certificate.getSlotId();
                  Provider pkcs;
                  KeyStore.PrivateKeyEntry entry;
                  try {
                     // The leading "--" tells Provider.configure that the argument is the
                     // configuration text itself rather than a file path. The configured provider
                     // is then registered and used to look up the key entry that matches the
                     // chosen certificate.
                     Security.addProvider(pkcs = Security.getProvider("SunPKCS11").configure("--" + config));
                     entry = CardConnector.findPrivateKeyEntry(pkcs, certificate);
                  } catch (ProviderException e) {
                     SignerPanel.logger.error(e.getMessage(), e);
                     JOptionPane.showMessageDialog(SignerPanel.this, "[24]" + ErrorMessages.errorMessages[24], SignerPanel.this.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
                     return;
                  } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
                     SignerPanel.logger.error(e.getMessage(), e);
                     return;
                  }

                  String role;
                  // The role passed on is the visible localized label, not its index; null means
                  // no role is added.
                  if(SignerPanel.this.roleCheckBox.isSelected()) {
                     role = SignerPanel.this.roleCombo.getSelectedItem().toString();
                  } else {
                     role = null;
                  }

                  // The signing thread receives the provider, the key entry, the certificate, the
                  // level and hash names, the slot ID cast to int, and the same connector created
                  // before selection. Source and output folders come from row 0 and from the
                  // output field, as in extend mode.
                  new DirectorySigningThread(SignerPanel.this, new File(SignerPanel.this.filesTable.getValueAt(0, 0).toString()), SignerPanel.this.resultDirField.getText(), pkcs, SignerPanel.this.suffixField.getText(), role, SignerPanel.this.archiveCheckBox.isSelected(), SignerPanel.this.oversignCheckBox.isSelected(), SignerPanel.this.overwriteCheckBox.isSelected(), certificate.getCertificate(), SignerPanel.this.levelCombo.getSelectedItem().toString(), SignerPanel.this.hashCombo.getSelectedItem().toString(), (int)certificate.getSlotId(), certificate.getLibraryPath(), entry, cardConnector).start();
               }
            } catch (IOException | CertificateException | TokenException e) {
               // I/O, certificate and token errors from any step above are only logged here.
               SignerPanel.logger.error(e.getMessage(), e);
            }
         }
      });
      this.signButton.setMargin(new Insets(0, 0, 0, 0));
      this.signButton.setFont(new Font("Arial", Font.PLAIN, 14));
      this.signButton.setBounds(650, 340, 90, 25);
      this.add(this.signButton);
      // Localization runs before the saved selections are restored because it clears and refills
      // the role list. Restoring the role index afterward keeps the saved role from being reset.
      this.loadLocalization();
      this.archiveCheckBox.setSelected(ReaderFactory.settings.isArchiveMulti());
      this.overwriteCheckBox.setSelected(ReaderFactory.settings.isOverwriteMulti());
      this.oversignCheckBox.setSelected(ReaderFactory.settings.isAddSignatureMulti());
      this.roleCheckBox.setSelected(ReaderFactory.settings.isSignerRoleMulti());
      this.extendCheckBox.setSelected(ReaderFactory.settings.isExtendDir());
      this.roleCombo.setSelectedIndex(ReaderFactory.settings.getSignerRoleValueMulti());
      // Restoring the level index fires the level listener, so the timestamp warning can appear
      // while the panel is being built.
      this.levelCombo.setSelectedIndex(ReaderFactory.settings.getSignLevelDir());
      this.hashCombo.setSelectedIndex(ReaderFactory.settings.getHashDir());
      // With no saved working directory, choosers start in the DesktopSignerParams folder under
      // the working directory.
      this.lastDirectory = ReaderFactory.settings.getWorkingDir() != null?ReaderFactory.settings.getWorkingDir():System.getProperty("user.dir") + File.separator + "DesktopSignerParams";
      // Files dropped onto the file panel are handed to FileDropListener together with this panel.
      this.filePanel.setDropTarget(new DropTarget(this.filePanel, new FileDropListener(this)));
   }

   /**
    * Takes the folder from a chooser when file is null, or uses the given file, for example one
    * from a drop. A cancelled chooser returns with nothing changed.
    */
   final void selectDirectory(File file) {
      String absolutePath;
      if(file == null) {
         JFileChooser chooser;
         (chooser = new JFileChooser(this.lastDirectory)).setDialogTitle(this.messages.getString("msg26"));
         chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
         if(chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
         }

         file = chooser.getSelectedFile();
      }

      absolutePath = file.getAbsolutePath();
      // A missing path and a path that is not a folder each get their own message, and the table
      // is left as it was.
      if(!file.exists()) {
         logger.error("THIS DIRECTORY DOES NOT EXIST : " + absolutePath);
         JOptionPane.showMessageDialog(this, this.messages.getString("msg27") + absolutePath, this.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
      } else {
         if(!file.isDirectory()) {
            logger.error("THIS IS NOT A VALID DIRECTORY : " + absolutePath);
            JOptionPane.showMessageDialog(this, this.messages.getString("msg28") + absolutePath, this.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
         } else {
            // The parent is stored so the next chooser opens beside this folder, not inside it.
            this.lastDirectory = file.getParent();
            this.filesTable.setValueAt(absolutePath, 0, 0);
            // The dashes stand in the count columns until scanFiles writes the real numbers.
            this.filesTable.setValueAt("-", 0, 1);
            this.filesTable.setValueAt("-", 0, 2);
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The scan runs on the calling thread, here the event thread, which is why the wait
            // cursor is set around it.
            this.scanFiles(file);
            this.setCursor(Cursor.getDefaultCursor());
            this.removeButton.setEnabled(true);
            this.browseButton.setEnabled(true);
            // A new source always clears the output folder and disables signing until the user
            // browses again, while remove and browse become available.
            this.resultDirField.setText("");
            this.resultDirField.setEnabled(false);
            this.signButton.setEnabled(false);
         }

      }
   }

   // Counts the PDF files in the directory and how many of them already carry a signature.
   private void scanFiles(File file) {
      int dirCnt = 0;
      int signCnt = 0;
      // PdfFileFilter decides which entries count. A null result, for example when the folder
      // cannot be read, leaves both counts at 0 and the loop does not run.
      File[] files = file.listFiles(new PdfFileFilter(this));
      if(files != null) {
         dirCnt = files.length;
      } else {
         logger.error("filesAndDirs is null");
      }

      ProgressMonitor monitor;
      (monitor = new ProgressMonitor(this, this.messages.getString("checkDir_msg1"), "", 0, dirCnt)).setMillisToDecideToPopup(5000);
      int i = 1;
      File[] entries = files;
      int count = files != null ? files.length : 0;

      for(int index = 0; index < count; ++index) {
         File dir;
         String dirPath = (dir = entries[index]).getAbsolutePath();
         // Cancelling stops the loop early. The signed count then covers only the scanned entries,
         // while the total still includes the unscanned ones.
         if(monitor.isCanceled()) {
            break;
         }

         monitor.setNote(dir.getName());
         // Entries that are folders or no longer exist are removed from the total. For example, 10
         // matches with 2 subfolders and 3 signed PDFs give a total of "8" and a signed count of
         // "3".
         if(dir.isDirectory() || !dir.exists()) {
            --dirCnt;
            logger.error("File " + dirPath + " do not pass some of the validations requirement at PKCS7 file checks");
         } else if(hasSignature(dir)) {
            ++signCnt;
         }

         monitor.setProgress(i++);
      }

      // Setting progress to the maximum closes the monitor.
      monitor.setProgress(monitor.getMaximum());
      this.filesTable.setValueAt(Integer.toString(dirCnt), 0, 2);
      this.filesTable.setValueAt(Integer.toString(signCnt), 0, 1);
   }

   /**
    * Returns true only when the PDF opens, is not encrypted and has at least one signature name in
    * its form fields. Encrypted files and files that fail to open are counted as unsigned.
    */
   private static boolean hasSignature(File file) {
      boolean signed = false;

      try {
         PdfReader reader;
         if((reader = new PdfReader(file.getAbsolutePath())).isEncrypted()) {
            return false;
         }

         AcroFields acroFields;
         ArrayList signatureNames;
         if(!(signatureNames = (acroFields = reader.getAcroFields()).getSignatureNames()).isEmpty()) {
            signed = true;
         }

         reader.close();
      } catch (IOException e) {
         logger.error(e.getMessage(), e);
      }

      return signed;
   }

   /**
    * Reads two bundles for the current locale's language: PDF_<lang> for control texts and
    * PDFMessages_<lang> for dialog messages. A failure on the first file leaves the control texts
    * as they are, and a failure on either file leaves messages unset.
    */
   private void loadLocalization() {
      LocaleProvider localeProvider = new LocaleProvider();
      ResourceBundle bundle = null;
      Reader reader = null;

      try {
         reader = ReaderFactory.openReader(System.getProperty("user.dir") + "/languages/PDF_" + localeProvider.getLocale().getLanguage() + ".properties");
         bundle = new PropertyResourceBundle(reader);
         // The first reader is closed here because the variable is reused for the second file; the
         // finally block closes only that second reader.
         reader.close();
         reader = ReaderFactory.openReader(System.getProperty("user.dir") + "/languages/PDFMessages_" + localeProvider.getLocale().getLanguage() + ".properties");
         this.messages = new PropertyResourceBundle(reader);
      } catch (IOException e) {
         logger.error(e.getMessage(), e);
      } finally {
         try {
            if(reader != null) {
               reader.close();
            }
         } catch (IOException e) {
            logger.error(e.getMessage(), e);
         }
      }

      if(bundle != null) {
         this.addButton.setText(bundle.getString("addFileBtn"));
         this.removeButton.setText(bundle.getString("remFileBtn"));
         this.signButton.setText(bundle.getString("signBtn"));
         this.overwriteCheckBox.setText(bundle.getString("sign1_cbOverwrite"));
         this.archiveCheckBox.setText(bundle.getString("sign1_cbArchive"));
         this.roleCheckBox.setText(bundle.getString("sign1_cbRole"));
         // Wrapping the text in html lets these two checkbox labels wrap onto more lines within
         // their bounds.
         this.oversignCheckBox.setText("<html><p>" + bundle.getString("sign2_cbOversign") + "</p></html>");
         this.extendCheckBox.setText("<html><p>" + bundle.getString("sign1_cbExtend") + "</p></html>");
         this.resultDirLabel.setText(bundle.getString("label2"));
         this.suffixLabel.setText(bundle.getString("prefix"));
         this.levelLabel.setText(bundle.getString("sign_level"));
         this.hashLabel.setText(bundle.getString("hash_alg"));
         this.filesTable.getColumnModel().getColumn(0).setHeaderValue(bundle.getObject("tableDircol1"));
         this.filesTable.getColumnModel().getColumn(1).setHeaderValue(bundle.getObject("tableDircol2"));
         this.filesTable.getColumnModel().getColumn(2).setHeaderValue(bundle.getObject("tableDircol3"));
         ((TitledBorder)this.filePanel.getBorder()).setTitle(bundle.getString("panel15Dir"));
         ((TitledBorder)this.settingsPanel.getBorder()).setTitle(bundle.getString("panel17Dir"));
         // Rebuilding the list drops the current role choice. The first added item becomes
         // selected, so a language reload shows the first role until settings are applied again.
         this.roleCombo.removeAllItems();
         this.roleCombo.addItem(bundle.getString("r_value1"));
         this.roleCombo.addItem(bundle.getString("r_value2"));
         this.roleCombo.addItem(bundle.getString("r_value3"));
         this.roleCombo.addItem(bundle.getString("r_value4"));
         this.roleCombo.addItem(bundle.getString("r_value5"));
         this.roleCombo.addItem(bundle.getString("r_value6"));
         this.roleCombo.addItem(bundle.getString("r_value7"));
         this.roleCombo.addItem(bundle.getString("r_value8"));
         this.roleCombo.addItem(bundle.getString("r_value9"));
      }
   }

   @Override
   public final void reloadLanguage() {
      this.loadLocalization();
   }

}
