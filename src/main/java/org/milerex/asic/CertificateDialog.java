/*
 * Shows a window for choosing where trusted certificates come from, either for signing or for
 * validating, and lists those certificates in a three-column table. The mode string picks which
 * side is used: "signing" (any letter case) selects the signing settings and keystore file, and
 * any other value selects the validating ones. Each radio button empties the table, refills it
 * through one of the two fill methods and sets which buttons are enabled. The certificates list is
 * kept in step with the table rows, so that Remove and Open can find a row's certificate by its
 * index. The constructor restores the saved choice, then replaces the labels from a properties
 * bundle if one loads, and OK writes the choice back into the shared SignerSettings.
 */
package org.milerex.asic;

import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.Reader;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;
import org.milerex.certificates.CertificateStore;
import org.milerex.locale.LocaleProvider;
import org.milerex.progress.MilerexUtils;
import org.milerex.progress.CertFileFilter;
import org.milerex.progress.DistinguishedName;
import org.milerex.progress.SignerSettings;

public class CertificateDialog extends JFrame {
   private static final long serialVersionUID = 1L;
   private static final Logger LOG = Logger.getLogger(CertificateDialog.class.getName());
   private final JRadioButton microsoftStoreRadio = new JRadioButton("Вземи удостоверените сертификати от Microsoft Certificate Store");
   private final JRadioButton euTrustRadio = new JRadioButton("Вземи удостоверените сертификати на Европейски съюз");
   private final ButtonGroup radioGroup = new ButtonGroup();
   private final JSeparator separator = new JSeparator();
   private final JButton okButton = new JButton("Добре");
   private final JButton cancelButton = new JButton("Отказ");
   private final JRadioButton browseRadio = new JRadioButton("Посочи удостоверени сертификати");
   private final JScrollPane tableScrollPane = new JScrollPane();
   private final JButton addButton = new JButton("Добави");
   private final JButton removeButton = new JButton("Премахни");
   private final JButton openButton = new JButton("Отвори");
   private final JTable certificateTable = new JTable();
   /**
    * Certificates currently listed: element i belongs to table row i, because both fill methods
    * add exactly one row per element in list order. Stays null until a fill method runs.
    */
   private List certificates;
   /**
    * Compared case-insensitively with "signing"; every other value is treated as validating.
    */
   private String mode;
   /**
    * Shared settings object: read for the saved trust method, the working directory and the
    * keystore paths, and written only when OK is pressed.
    */
   private SignerSettings settings;
   private JPanel contentPanel;

   /**
    * Create the dialog.
    */
   public CertificateDialog(final SignerSettings settings, final String mode) {
      this.setResizable(false);
      this.settings = settings;
      this.mode = mode;
      // Lets the anonymous listeners below reach this dialog's private fields by an explicit name.
      final CertificateDialog dialog = this;
      this.setTitle("Удостоверени сертификати");
      this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      this.setBounds(100, 100, 560, 440);
      // A JFrame normally has no owner, and with a null argument this centres the window on the
      // screen, replacing the 100,100 position set above.
      this.setLocationRelativeTo(this.getOwner());
      this.contentPanel = new JPanel();
      this.contentPanel.setFont(new Font("Arial", Font.PLAIN, 14));
      this.contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
      this.setContentPane(contentPanel);
      // With no layout manager, every control is placed by the absolute setBounds calls below, so
      // sizes and positions must be changed by hand.
      this.contentPanel.setLayout(null);
      {
         // Store mode is read-only: Add and Remove are disabled, while Open still shows the
         // selected root certificate.
         this.radioGroup.add(microsoftStoreRadio);
         microsoftStoreRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               clearTable();
               fillTableFromMicrosoftStore();
               dialog.addButton.setEnabled(false);
               dialog.removeButton.setEnabled(false);
               dialog.openButton.setEnabled(true);
            }
         });
         microsoftStoreRadio.setMargin(new Insets(0, 0, 0, 0));
         microsoftStoreRadio.setFont(new Font("Arial", Font.PLAIN, 14));
         microsoftStoreRadio.setBounds(5, 5, 460, 20);
         this.contentPanel.add(microsoftStoreRadio);
      }
      {
         this.radioGroup.add(euTrustRadio);
         // Only empties the table and disables all buttons; the certificates list keeps whatever
         // the last fill loaded.
         euTrustRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               clearTable();
               dialog.addButton.setEnabled(false);
               dialog.removeButton.setEnabled(false);
               dialog.openButton.setEnabled(false);
            }
         });
         euTrustRadio.setMargin(new Insets(0, 0, 0, 0));
         euTrustRadio.setFont(new Font("Arial", Font.PLAIN, 14));
         euTrustRadio.setBounds(5, 30, 420, 20);
         this.contentPanel.add(euTrustRadio);
      }
      {
         separator.setBounds(10, 370, 510, 2);
         this.contentPanel.add(separator);
      }
      {
         // Maps the selected radio to a stored code: 1 for the Microsoft store, 2 for the EU list,
         // and 3 for any other case, including when no radio is selected. For example, validating
         // mode with the EU radio selected calls setTrustMethodValidating(2).
         this.okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               if (mode.equalsIgnoreCase("signing")) {
                  if (dialog.microsoftStoreRadio.isSelected()) {
                     dialog.settings.setTrustMethodSigning(1);
                  } else if (dialog.euTrustRadio.isSelected()) {
                     dialog.settings.setTrustMethodSigning(2);
                  } else {
                     dialog.settings.setTrustMethodSigning(3);
                  }
               } else {
                  if (dialog.microsoftStoreRadio.isSelected()) {
                     dialog.settings.setTrustMethodValidating(1);
                  } else if (dialog.euTrustRadio.isSelected()) {
                     dialog.settings.setTrustMethodValidating(2);
                  } else {
                     dialog.settings.setTrustMethodValidating(3);
                  }
               }
               dialog.dispose();
            }
         });
         this.okButton.setMargin(new Insets(0, 0, 0, 0));
         this.okButton.setFont(new Font("Arial", Font.PLAIN, 14));
         this.okButton.setBounds(300, 380, 80, 25);
         this.contentPanel.add(okButton);
      }
      {
         this.cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               // Closes without writing anything to the settings.
               dispose();
            }
         });
         this.cancelButton.setFont(new Font("Arial", Font.PLAIN, 14));
         this.cancelButton.setMargin(new Insets(0, 0, 0, 0));
         this.cancelButton.setBounds(390, 380, 80, 25);
         this.contentPanel.add(cancelButton);
      }
      {
         this.radioGroup.add(browseRadio);
         // Lists the keystore file for the current mode, and all three buttons are enabled because
         // this list can be edited.
         browseRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               clearTable();
               fillTableFromJksFile();
               dialog.addButton.setEnabled(true);
               dialog.removeButton.setEnabled(true);
               dialog.openButton.setEnabled(true);
            }
         });
         browseRadio.setMargin(new Insets(0, 0, 0, 0));
         browseRadio.setFont(new Font("Arial", Font.PLAIN, 14));
         browseRadio.setBounds(5, 55, 350, 20);
         this.contentPanel.add(browseRadio);
      }
      {
         this.tableScrollPane.setBounds(10, 90, 395, 260);
         this.contentPanel.add(tableScrollPane);
         // Starts with one empty placeholder row, which stays visible until clearTable runs.
         certificateTable.setModel(new CertificateTableModel(this, new Object[][] { { null, null, null }, }, new String[] { "Име", "Издател", "Валиден до" }));
         this.tableScrollPane.setViewportView(certificateTable);
      }
      {
         // Loads the chosen .cer/.pem/.crt file and adds it to the current mode's keystore file.
         // It then rebuilds both the table and the certificates list from that file, so the row
         // indexes line up again.
         this.addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               JFileChooser fileChooser = new JFileChooser(dialog.settings.getWorkingDir());
               fileChooser.setDialogTitle("Отвори сертификат");
               CertFileFilter filter = new CertFileFilter();
               filter.addExtension("cer");
               filter.addExtension("pem");
               filter.addExtension("crt");
               filter.setDescription("cer, pem, crt files");
               fileChooser.setFileFilter(filter);
               fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
               int result = fileChooser.showOpenDialog(contentPanel);
               if (result == JFileChooser.APPROVE_OPTION) {
                  X509Certificate cert = MilerexUtils.loadCertificate(fileChooser.getSelectedFile());
                  String jksFile = mode.equalsIgnoreCase("signing") ? dialog.settings.getJksFileSigning() : dialog.settings.getJksFileValidating();
                  CertificateStore.addCertificate(cert, jksFile);
                  clearTable();
                  fillTableFromJksFile();
               }
            }
         });
         this.addButton.setMargin(new Insets(0, 0, 0, 0));
         this.addButton.setFont(new Font("Arial", Font.PLAIN, 14));
         this.addButton.setBounds(415, 150, 100, 25);
         this.contentPanel.add(addButton);
      }
      {
         this.removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               try {
                  // With no selection this is -1, and reading row -1 from the model throws the
                  // ArrayIndexOutOfBoundsException caught below, which shows a warning instead.
                  int selectedRow = certificateTable.getSelectedRow();
                  DefaultTableModel model = (DefaultTableModel) certificateTable.getModel();
                  String commonName = (String) model.getValueAt(selectedRow, 0);
                  String jksFile = mode.equalsIgnoreCase("signing") ? dialog.settings.getJksFileSigning() : dialog.settings.getJksFileValidating();
                  // The keystore entry is removed by the common name shown in column 0. The row
                  // and the list element at the same index are then removed, so the two stay
                  // aligned.
                  CertificateStore.removeCertificate(commonName, jksFile);
                  model.removeRow(selectedRow);
                  certificates.remove(selectedRow);
               } catch (ArrayIndexOutOfBoundsException e) {
                  JOptionPane.showMessageDialog(null, "Моля, изберете сертификат", "Внимание", JOptionPane.WARNING_MESSAGE);
               }
            }
         });
         this.removeButton.setFont(new Font("Arial", Font.PLAIN, 14));
         this.removeButton.setMargin(new Insets(0, 0, 0, 0));
         this.removeButton.setBounds(415, 185, 100, 25);
         this.contentPanel.add(removeButton);
      }
      {
         this.openButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               // -1 means no row is selected; otherwise the certificate is taken from the same
               // index in the certificates list.
               int row = certificateTable.getSelectedRow();
               if (row >= 0) {
                  X509Certificate cert = (X509Certificate) certificates.get(row);
                  MilerexUtils.openCertificate(cert);
               } else {
                  JOptionPane.showMessageDialog(dialog, "Моля, изберете сертификат!", "Внимание", JOptionPane.WARNING_MESSAGE);
               }
            }
         });
         this.openButton.setFont(new Font("Arial", Font.PLAIN, 13));
         this.openButton.setMargin(new Insets(0, 0, 0, 0));
         this.openButton.setBounds(415, 220, 125, 25);
         this.contentPanel.add(openButton);
      }
      // Uses the same codes that OK writes. Code 1 disables Add and Remove but keeps Open; code 2
      // only empties the table; code 3 fills from the keystore with all buttons left enabled. Any
      // other value selects no radio and leaves the placeholder row in place.
      int trustMethod = mode.equalsIgnoreCase("signing") ? dialog.settings.getTrustMethodSigning() : dialog.settings.getTrustMethodValidating();
      switch (trustMethod) {
      case 1:
         dialog.microsoftStoreRadio.setSelected(true);
         dialog.clearTable();
         dialog.fillTableFromMicrosoftStore();
         dialog.addButton.setEnabled(false);
         dialog.removeButton.setEnabled(false);
         break;
      case 2:
         dialog.euTrustRadio.setSelected(true);
         dialog.clearTable();
         break;
      case 3:
         dialog.browseRadio.setSelected(true);
         dialog.clearTable();
         dialog.fillTableFromJksFile();
         break;
      }

      LocaleProvider localeProvider = new LocaleProvider();
      ResourceBundle bundle = null;
      Reader bundleReader = null;
      try {
         // Built from the working directory and the locale's language; for example, language "en"
         // gives <user.dir>/languages/ASiC_en.properties.
         String properties = System.getProperty("user.dir") + "/languages/ASiC_" + localeProvider.getLocale().getLanguage() + ".properties";
         bundleReader = ParamsReaders.openReader(properties);
         bundle = new PropertyResourceBundle(bundleReader);
         // Closed here on success and again in the finally block, which also covers the path where
         // parsing throws.
         bundleReader.close();
      } catch (IOException e) {
         // On failure, bundle stays null and the labels given at construction remain.
         LOG.error(e.getMessage(), e);
      } finally {
         try {
            if (bundleReader != null)
               bundleReader.close();
         } catch (IOException e) {
            LOG.error(e.getMessage());
         }
      }

      // Every key must be present, because ResourceBundle.getString throws
      // MissingResourceException for a missing key and that would escape from the constructor.
      if (bundle != null) {
         dialog.setTitle(bundle.getString("tcf_title"));
         dialog.addButton.setText(bundle.getString("tcf_Btn1"));
         dialog.removeButton.setText(bundle.getString("tcf_Btn2"));
         dialog.openButton.setText(bundle.getString("tcf_Btn5"));
         dialog.okButton.setText(bundle.getString("tcf_Btn3"));
         dialog.cancelButton.setText(bundle.getString("tcf_Btn4"));
         dialog.microsoftStoreRadio.setText(bundle.getString("tcf_radio1"));
         dialog.euTrustRadio.setText(bundle.getString("tcf_radio2"));
         dialog.browseRadio.setText(bundle.getString("tcf_radio3"));
      }
   }

   private void clearTable() {
      // Removes every row but keeps the columns; the certificates list is left untouched.
      DefaultTableModel model = (DefaultTableModel) certificateTable.getModel();
      model.setNumRows(0);
   }

   @SuppressWarnings("unchecked")
   private void fillTableFromMicrosoftStore() {
      // Replaces the certificates list with the Windows root certificates. Rows are appended and
      // then filled by the counter i, so the table must already be empty (as clearTable ensures)
      // or the values land in earlier rows.
      certificates = CertificateStore.loadWindowsRootCertificates();
      DefaultTableModel model = (DefaultTableModel) certificateTable.getModel();
      int i = 0;
      for (X509Certificate cer : (List<X509Certificate>) certificates) {
         // The Vector capacity only sizes the empty row; DefaultTableModel pads each added row to
         // the three columns.
         model.addRow(new Vector(2));
         // Column 0 shows the subject common name, column 1 the issuer common name, and column 2
         // the expiry date as dd.MM.yyyy. For example, expiry on 5 March 2030 appears as
         // 05.03.2030.
         certificateTable.setValueAt(DistinguishedName.getCommonName(cer.getSubjectX500Principal().toString()), i, 0);
         certificateTable.setValueAt(DistinguishedName.getCommonName(cer.getIssuerX500Principal().toString()), i, 1);
         SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
         certificateTable.setValueAt(dateFormat.format(cer.getNotAfter()), i, 2);
         i++;
      }
   }

   @SuppressWarnings("unchecked")
   private void fillTableFromJksFile() {
      String jksFile;
      if (mode.equalsIgnoreCase("signing")) {
         jksFile = settings.getJksFileSigning();
      } else {
         jksFile = settings.getJksFileValidating();
      }
      // Uses the same keystore choice as Add and Remove, so a refresh after an edit shows that
      // same file.
      certificates = CertificateStore.loadTrustedCertificates(jksFile);
      DefaultTableModel model = (DefaultTableModel) certificateTable.getModel();
      int i = 0;
      for (X509Certificate cer : (List<X509Certificate>) certificates) {
         // Rows are filled the same way as in fillTableFromMicrosoftStore, so row i again matches
         // element i of the certificates list.
         model.addRow(new Vector(2));
         certificateTable.setValueAt(DistinguishedName.getCommonName(cer.getSubjectX500Principal().toString()), i, 0);
         certificateTable.setValueAt(DistinguishedName.getCommonName(cer.getIssuerX500Principal().toString()), i, 1);
         SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
         certificateTable.setValueAt(dateFormat.format(cer.getNotAfter()), i, 2);
         i++;
      }
   }
}
