/*
 * Builds a fixed-layout Swing window that lets the user pick where trusted certificates come from
 * and lists them in a three-column table. The constructor reads the trust method for signing or
 * for validating from the Pkcs7Options controller, selects the matching radio button and fills the
 * table through clearRows and one of the two refresh methods. Each button and radio button gets a
 * listener that holds this dialog and reaches its package-private fields directly. Row i of the
 * table and element i of the certificates list describe the same certificate, and removal depends
 * on that.
 */
package org.milerex.pkcs7;

import java.awt.Font;
import java.awt.Insets;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;
import org.milerex.certificates.CertificateStore;
import org.milerex.locale.LocaleProvider;
import org.milerex.progress.DistinguishedName;

public class CertificateDialog extends JFrame
{
   private static final long serialVersionUID = 1L;
   private static final Logger logger = Logger
         .getLogger(CertificateDialog.class.getName());
   
   JPanel contentPanel;
   
   final JRadioButton msStoreRadio = new JRadioButton(
         "Вземи удостоверените сертификати от Microsoft Certificate Store");
   
   final JRadioButton europeanRadio = new JRadioButton(
         "Вземи удостоверените сертификати на Европейски съюз");
   
   private final ButtonGroup radioGroup = new ButtonGroup();
   
   private final JSeparator separator = new JSeparator();
   
   private final JButton okButton = new JButton("Добре");
   
   private final JButton cancelButton = new JButton("Отказ");
   
   /**
    * Its text comes only from the language file, so without that file this radio button has no
    * label.
    */
   private final JRadioButton localRadio = new JRadioButton();
   
   private final JScrollPane scrollPane = new JScrollPane();
   
   final JButton addButton = new JButton("Добави");
   
   final JButton removeButton = new JButton("Премахни");
   
   final JButton viewButton = new JButton("Отвори");
   
   final JTable certTable = new JTable();
   
   /**
    * Raw list of X509Certificate objects in table row order; it stays null until
    * refreshTableDefault or refreshTableFromStore runs.
    */
   List certificates;
   
   /**
    * Compared case-insensitively with "signing"; any other value makes the dialog use the
    * validating trust method and key store file.
    */
   String mode;
   
   /**
    * Supplies the trust methods and key store paths, read here and by the listeners.
    */
   Pkcs7Options controller;
   
   public CertificateDialog(Pkcs7Options controller, String mode)
   {
      
      this.setResizable(false);
      
      this.controller = controller;
      this.mode = mode;
      
      // Passed to every listener so they can reach this window's fields and helper methods.
      final CertificateDialog dialog = this;
      
      setTitle("Удостоверени сертификати");
      
      setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      setBounds(100, 100, 560, 440);
      // getOwner() is null for an unowned JFrame, so this centers the window on screen and
      // replaces the 100, 100 position set above.
      setLocationRelativeTo(getOwner());
      contentPanel = new JPanel();
      contentPanel.setFont(new Font("Arial", Font.PLAIN, 14));
      contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
      setContentPane(contentPanel);
      // With a null layout each component is placed only by its own setBounds call, so the window
      // size above must fit all of them.
      contentPanel.setLayout(null);
      
      // Microsoft Certificate Store option
      radioGroup.add(msStoreRadio);
      msStoreRadio.addActionListener(new MsStoreRadioListener(dialog));
      msStoreRadio.setMargin(new Insets(0, 0, 0, 0));
      msStoreRadio.setFont(new Font("Arial", Font.PLAIN, 14));
      msStoreRadio.setBounds(5, 5, 460, 20);
      contentPanel.add(msStoreRadio);
      
      // European Union option
      radioGroup.add(europeanRadio);
      europeanRadio.addActionListener(new EuropeanRadioListener(dialog));
      europeanRadio.setMargin(new Insets(0, 0, 0, 0));
      europeanRadio.setFont(new Font("Arial", Font.PLAIN, 14));
      europeanRadio.setBounds(5, 30, 420, 20);
      contentPanel.add(europeanRadio);
      
      separator.setBounds(10, 370, 510, 2);
      contentPanel.add(separator);
      
      okButton.addActionListener(new OkButtonListener(dialog));
      okButton.setMargin(new Insets(0, 0, 0, 0));
      okButton.setFont(new Font("Arial", Font.PLAIN, 14));
      okButton.setBounds(300, 380, 80, 25);
      contentPanel.add(okButton);
      
      cancelButton.addActionListener(new CancelButtonListener(dialog));
      cancelButton.setFont(new Font("Arial", Font.PLAIN, 14));
      cancelButton.setMargin(new Insets(0, 0, 0, 0));
      cancelButton.setBounds(390, 380, 80, 25);
      contentPanel.add(cancelButton);
      
      radioGroup.add(localRadio);
      localRadio.addActionListener(new LocalRadioListener(dialog));
      localRadio.setMargin(new Insets(0, 0, 0, 0));
      localRadio.setFont(new Font("Arial", Font.PLAIN, 14));
      localRadio.setBounds(5, 55, 350, 20);
      contentPanel.add(localRadio);
      
      scrollPane.setBounds(10, 90, 395, 260);
      contentPanel.add(scrollPane);
      
      // The model starts with one all-null placeholder row; clearRows removes it in cases 1 to 3,
      // but with any other trust method it stays visible.
      certTable.setModel(new CertificateTableModel(dialog, new Object[][]
      {
            { null, null, null } }, new String[]
      { "Име", "Издател", "Валиден до" }));
      scrollPane.setViewportView(certTable);
      
      addButton.addActionListener(new AddCertificateListener(dialog));
      addButton.setMargin(new Insets(0, 0, 0, 0));
      addButton.setFont(new Font("Arial", Font.PLAIN, 14));
      addButton.setBounds(415, 170, 100, 25);
      contentPanel.add(addButton);
      
      removeButton.addActionListener(new RemoveCertificateListener(dialog));
      removeButton.setFont(new Font("Arial", Font.PLAIN, 14));
      removeButton.setMargin(new Insets(0, 0, 0, 0));
      removeButton.setBounds(415, 205, 100, 25);
      contentPanel.add(removeButton);
      
      viewButton.addActionListener(new ViewCertificateListener(dialog));
      viewButton.setFont(new Font("Arial", Font.PLAIN, 13));
      viewButton.setMargin(new Insets(0, 0, 0, 0));
      viewButton.setBounds(415, 240, 125, 25);
      contentPanel.add(viewButton);
      
      int signerContextMode = 0;
      
      // This mode check must agree with the key store choice in refreshTableFromStore and in the
      // remove listener.
      if(dialog.mode.equalsIgnoreCase("signing"))
         signerContextMode = dialog.controller.getTrustMethodSigning();
      else
         signerContextMode = dialog.controller.getTrustMethodValidating();
      
      // 1 = Microsoft store, 2 = European Union, 3 = local store
      switch(signerContextMode)
      {
         // The add and remove buttons are disabled while this list is shown.
         case 1:
         {
            dialog.msStoreRadio.setSelected(true);
            dialog.clearRows();
            dialog.refreshTableDefault();
            dialog.addButton.setEnabled(false);
            dialog.removeButton.setEnabled(false);
            break;
         }
         // Only empties the table; nothing is loaded, so certificates keeps its previous value,
         // null in a new dialog.
         case 2:
         {
            dialog.europeanRadio.setSelected(true);
            dialog.clearRows();
            break;
         }
         // Loads from the key store file for the current mode; add and remove stay enabled.
         case 3:
         {
            dialog.localRadio.setSelected(true);
            dialog.clearRows();
            dialog.refreshTableFromStore();
            break;
         }
         default:break;
      }
      
      LocaleProvider localeProvider = new LocaleProvider();
      
      Reader reader = null;
      
      ResourceBundle genericBundle = null;
      
      try
      {
         // The path is <working directory>/languages/PKCS7_<language>.properties, for example
         // PKCS7_bg.properties when the locale language is bg.
         StringBuilder builder = new StringBuilder();
         
         builder.append(System.getProperty("user.dir")).append("/")
               .append("languages").append("/").append("PKCS7").append("_")
               .append(localeProvider.getLocale().getLanguage())
               .append(".properties");
         
         reader = FileUtil.openReader(builder.toString());
         
         genericBundle = new PropertyResourceBundle(reader);
         
         reader.close();
      }
      catch(FileNotFoundException e)
      {
         logger.error(e.getMessage(), e);
      }
      catch(IOException e)
      {
         logger.error(e.getMessage(), e);
      }
      finally
      {
         // Closes the reader again when reading failed before the close above; reader is still
         // null if openReader threw.
         try
         {
            if(reader != null)
               reader.close();
         }
         catch(IOException e)
         {
            logger.error(e.getMessage());
         }
      }
      
      // keep the built-in texts when no language file could be read
      if(genericBundle != null)
      {
         // Each key must exist in the file, because getString throws MissingResourceException
         // otherwise and this constructor does not catch it.
         setTitle(genericBundle.getString("tcf_title"));
         addButton.setText(genericBundle.getString("tcf_Btn1"));
         removeButton.setText(genericBundle.getString("tcf_Btn2"));
         viewButton.setText(genericBundle.getString("tcf_Btn5"));
         okButton.setText(genericBundle.getString("tcf_Btn3"));
         cancelButton.setText(genericBundle.getString("tcf_Btn4"));
         
         msStoreRadio.setText(genericBundle.getString("tcf_radio1"));
         europeanRadio.setText(genericBundle.getString("tcf_radio2"));
         localRadio.setText(genericBundle.getString("tcf_radio3"));
      }
   }
   
   /**
    * Drops every row; the refresh methods need this because they write at row indexes counted from
    * 0.
    */
   final void clearRows()
   {
      DefaultTableModel model = (DefaultTableModel)certTable.getModel();
      model.setNumRows(0);
   }
   
   /**
    * Replaces certificates with the list from CertificateStore.loadWindowsRootCertificates and
    * appends one row per certificate, in list order.
    */
   final void refreshTableDefault()
   {
      certificates = CertificateStore.loadWindowsRootCertificates();
      
      DefaultTableModel model = (DefaultTableModel)certTable.getModel();
      
      // i equals the row just added only because the table was emptied first; otherwise values
      // would land in older rows.
      int i = 0;
      for(Iterator iter = certificates.iterator(); iter.hasNext();)
      {
         X509Certificate cert = (X509Certificate)iter.next();
         
         // DefaultTableModel pads the empty Vector to the column count, so the three setValueAt
         // calls below have cells to fill.
         model.addRow(new Vector(2));
         
         // Shows the common name taken from the subject's distinguished name string; column 1 does
         // the same for the issuer.
         certTable.setValueAt(DistinguishedName.getCommonName(cert
               .getSubjectX500Principal().toString()), i, 0);
         
         certTable.setValueAt(DistinguishedName.getCommonName(cert
               .getIssuerX500Principal().toString()), i, 1);

         // The expiry date is shown as a two-digit day, a two-digit month and a four-digit year,
         // separated by dots.
         SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

         certTable.setValueAt(sdf.format(cert.getNotAfter()), i, 2);
         
         i++;
      }
   }
   
   /**
    * Same fill as refreshTableDefault, but certificates comes from loadTrustedCertificates on the
    * key store file chosen by mode, the same file the remove listener edits.
    */
   final void refreshTableFromStore()
   {
      String jksFile;
      if(mode.equalsIgnoreCase("signing"))
         jksFile = controller.getJksFileSigning(); 
      else
         jksFile = controller.getJksFileValidating();
      
      certificates = CertificateStore.loadTrustedCertificates(jksFile);
      
      DefaultTableModel model = (DefaultTableModel)certTable.getModel();
      
      int i = 0;
      for(Iterator iter = certificates.iterator(); iter.hasNext();)
      {
         X509Certificate cert = (X509Certificate)iter.next();
         
         model.addRow(new Vector(2));
         
         certTable.setValueAt(DistinguishedName.getCommonName(cert
               .getSubjectX500Principal().toString()), i, 0);
         
         certTable.setValueAt(DistinguishedName.getCommonName(cert
               .getIssuerX500Principal().toString()), i, 1);

         SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

         certTable.setValueAt(sdf.format(cert.getNotAfter()), i, 2);
         
         i++;
      }
   }
}
