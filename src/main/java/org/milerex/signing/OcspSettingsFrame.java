/*
 * Shows a small fixed-layout window where the user picks whether certificate validity is checked
 * against an OCSP server. The choice is preselected from the SignerOptions passed in. The OK and
 * Cancel actions go to OcspOkListener and OcspCancelListener, each given the frame itself. The
 * labels written in code are replaced by localized texts when the language properties file loads.
 */
package org.milerex.signing;

import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.io.IOException;
import java.io.Reader;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;
import org.milerex.locale.LocaleProvider;

public class OcspSettingsFrame extends JFrame {
   private static final long serialVersionUID = 1L;
   private static final Logger logger = Logger.getLogger(OcspSettingsFrame.class.getName());
   private JPanel contentPane;
   /**
    * Package-visible, unlike checkButton, so code in the same package can read which option is
    * selected.
    */
   final JRadioButton noCheckButton = new JRadioButton("Не проверявай валидността на сертификата спрямо OCSP сървър");
   private final JRadioButton checkButton = new JRadioButton("Провери валидността на сертификата спрямо OCSP сървър");
   /**
    * Adding both radio buttons to this group makes them mutually exclusive.
    */
   private final ButtonGroup radioGroup = new ButtonGroup();
   private final JButton okButton = new JButton("OK");
   private final JButton cancelButton = new JButton("Cancel");
   /**
    * Package-visible options object that supplies the initial selection.
    */
   SignerOptions settings;
   private final JSeparator separator = new JSeparator();

   public OcspSettingsFrame(SignerOptions options) {
      this.settings = options;
    
      this.setResizable(false);
      this.setType(Window.Type.POPUP);
      this.setTitle("OCSP настройки");
      this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      // setLocationRelativeTo with a null owner centers the window on screen, so only the 380x125
      // size from setBounds is kept.
      this.setBounds(100, 100, 380, 125);
      this.setLocationRelativeTo(this.getOwner());
      this.contentPane = new JPanel();
      this.contentPane.setFont(new Font("Arial", Font.PLAIN, 14));
      this.contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
      this.setContentPane(this.contentPane);
      // With a null layout, each component sits where its setBounds places it, so longer localized
      // texts are not given more room.
      this.contentPane.setLayout(null);
      this.radioGroup.add(this.noCheckButton);
      this.noCheckButton.setMargin(new Insets(0, 0, 0, 0));
      this.noCheckButton.setFont(new Font("Arial", Font.PLAIN, 14));
      this.noCheckButton.setBounds(5, 5, 350, 20);
      this.contentPane.add(this.noCheckButton);
      this.radioGroup.add(this.checkButton);
      this.checkButton.setMargin(new Insets(0, 0, 0, 0));
      this.checkButton.setFont(new Font("Arial", Font.PLAIN, 14));
      this.checkButton.setBounds(5, 30, 350, 20);
      this.contentPane.add(this.checkButton);
      this.okButton.addActionListener(new OcspOkListener(this));
      this.okButton.setMargin(new Insets(0, 0, 0, 0));
      this.okButton.setFont(new Font("Arial", Font.PLAIN, 14));
      this.okButton.setBounds(190, 65, 80, 25);
      this.contentPane.add(this.okButton);
      this.cancelButton.addActionListener(new OcspCancelListener(this));
      this.cancelButton.setMargin(new Insets(0, 0, 0, 0));
      this.cancelButton.setFont(new Font("Arial", Font.PLAIN, 14));
      this.cancelButton.setBounds(280, 65, 80, 25);
      this.contentPane.add(this.cancelButton);
      this.separator.setBounds(30, 60, 300, 2);
      this.contentPane.add(this.separator);
      // Exactly one button starts selected, matching the current OCSP setting.
      if(this.settings.isOcspCheckValidating()) {
         this.checkButton.setSelected(true);
      } else {
         this.noCheckButton.setSelected(true);
      }
           
      ResourceBundle pdfMessagesRes = null;
      LocaleProvider locale = new LocaleProvider();
      Reader messagesReader = null;

      try {
         // The labels come from languages/PDF_<language>.properties; the reader is closed as soon
         // as the bundle is built.
         String pdfMessagesPathMessages = System.getProperty("user.dir") + "/languages/PDF_" + locale.getLocale().getLanguage() + ".properties";
         messagesReader = ReaderFactory.openReader(pdfMessagesPathMessages);
         pdfMessagesRes = new PropertyResourceBundle(messagesReader);
         messagesReader.close();
         pdfMessagesPathMessages = System.getProperty("user.dir") + "/languages/PDFMessages_" + locale.getLocale().getLanguage() + ".properties";
         messagesReader = ReaderFactory.openReader(pdfMessagesPathMessages);
      } catch (IOException e) {
         logger.error(e.getMessage(), e);
      } finally {
         // Closes whichever reader is still open when the block exits, whether or not an exception
         // occurred.
         try {
            if (messagesReader != null) {
               messagesReader.close();
            }
         } catch (IOException e) {
            logger.error(e.getMessage());
         }

      }

      // Each getString throws MissingResourceException if its key is absent from the loaded file.
      if (pdfMessagesRes != null) {
         this.setTitle(pdfMessagesRes.getString("ocsp_title"));
         this.okButton.setText(pdfMessagesRes.getString("ocsp_okBtn"));
         this.cancelButton.setText(pdfMessagesRes.getString("ocsp_cancelBtn"));
         this.noCheckButton.setText(pdfMessagesRes.getString("ocsp_nocheck"));
         this.checkButton.setText(pdfMessagesRes.getString("ocsp_check"));
      }

   }	
   
}
