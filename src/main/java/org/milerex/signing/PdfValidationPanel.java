/*
 * Builds a fixed-layout validation page with five rows: timestamp, OCSP, CRL, trusted certificates
 * and reset. Each row has a button on the left and a text label beside it. Every button except
 * timestamp gets its own listener, which receives this panel. The label texts and the messages
 * bundle are read from per-language properties files under the working directory. This happens at
 * construction and on every reloadLanguage call. ValidationResetListener takes its dialog texts
 * from messages.
 */
package org.milerex.signing;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.io.IOException;
import java.io.Reader;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.milerex.locale.Localizable;
import org.milerex.locale.LocaleProvider;

public class PdfValidationPanel extends JPanel
  implements Localizable
{
  private static final long serialVersionUID = 1L;
  /**
   * Package-visible so ValidationResetListener can log its failures under this panel's logger.
   */
  static final Logger LOG = Logger.getLogger(PdfValidationPanel.class.getName());
  private final JButton timestampButton = new JButton("Timestamp");
  private final JButton ocspButton = new JButton("OCSP");
  private final JButton crlButton = new JButton("CRL");
  private final JButton trustedCertsButton = new JButton("<html>Trusted<br>certificates</html>");
  private final JButton resetButton = new JButton("Reset");

  private final JLabel timestampLabel = new JLabel("Време на подписване");
  private final JLabel ocspLabel = new JLabel("Валидност на сертификата спрямо OCSP");
  private final JLabel crlLabel = new JLabel("Валидност на сертификата спрямо CRL");
  private final JLabel trustedCertsLabel = new JLabel("Удостоверени сертификати");
  private final JLabel restoreLabel = new JLabel("Възстанови първоначалните настройки");
  /**
   * Set by loadLabelTexts and read by ValidationResetListener. It stays null if the messages file
   * has never loaded.
   */
  ResourceBundle messages;

  public PdfValidationPanel()
  {
    setPreferredSize(new Dimension(590, 350));
    // With a null layout, positions come only from the setBounds pixel values below, so nothing
    // moves when the panel is resized.
    setLayout(null);

    // The button is disabled and given no listener, so this row is only displayed. The other four
    // buttons each get a listener holding this panel.
    this.timestampButton.setEnabled(false);
    this.timestampButton.setFont(new Font("Arial", Font.PLAIN, 14));
    this.timestampButton.setMargin(new Insets(0, 0, 0, 0));
    this.timestampButton.setBounds(5, 5, 130, 70);
    add(this.timestampButton);

    this.ocspButton.addActionListener(new OcspButtonListener(this));
    this.ocspButton.setMargin(new Insets(0, 0, 0, 0));
    this.ocspButton.setFont(new Font("Arial", Font.PLAIN, 14));
    // The 70 px buttons start 75 px apart at y 5, 80 and 155. Each label sits about 30 px below
    // its button's top; for example, the OCSP label at 110 is beside the button spanning 80 to
    // 150.
    this.ocspButton.setBounds(5, 80, 130, 70);
    add(this.ocspButton);

    this.crlButton.addActionListener(new CrlButtonListener(this));
    this.crlButton.setMargin(new Insets(0, 0, 0, 0));
    this.crlButton.setFont(new Font("Arial", Font.PLAIN, 14));
    this.crlButton.setBounds(5, 155, 130, 70);
    add(this.crlButton);

    this.trustedCertsButton.addActionListener(new TrustedCertsButtonListener(this));
    this.trustedCertsButton.setMargin(new Insets(0, 0, 0, 0));
    this.trustedCertsButton.setFont(new Font("Arial", Font.PLAIN, 14));
    // The shorter 50 px button and the 25 px reset button at 285 fit the last two rows into the
    // 350 px preferred height.
    this.trustedCertsButton.setBounds(5, 230, 130, 50);
    add(this.trustedCertsButton);

    this.resetButton.addActionListener(new ValidationResetListener(this));
    this.resetButton.setFont(new Font("Arial", Font.PLAIN, 14));
    this.resetButton.setMargin(new Insets(0, 0, 0, 0));
    this.resetButton.setBounds(5, 285, 130, 25);
    add(this.resetButton);

    this.timestampLabel.setFont(new Font("Arial", Font.PLAIN, 14));
    this.timestampLabel.setBounds(150, 35, 170, 20);
    add(this.timestampLabel);

    this.ocspLabel.setFont(new Font("Arial", Font.PLAIN, 14));
    this.ocspLabel.setBounds(150, 110, 300, 20);
    add(this.ocspLabel);

    this.crlLabel.setFont(new Font("Arial", Font.PLAIN, 14));
    this.crlLabel.setBounds(150, 185, 300, 20);
    add(this.crlLabel);

    this.trustedCertsLabel.setFont(new Font("Arial", Font.PLAIN, 14));
    this.trustedCertsLabel.setBounds(150, 250, 200, 20);
    add(this.trustedCertsLabel);

    this.restoreLabel.setFont(new Font("Arial", Font.PLAIN, 14));
    this.restoreLabel.setBounds(150, 290, 280, 20);
    add(this.restoreLabel);

    // Runs after every label exists so that the localized texts replace the built-in ones.
    loadLabelTexts();
  }

  /**
   * Reads PDF_<lang>.properties into the five labels and PDFMessages_<lang>.properties into
   * messages. The first reader is closed before the variable is reused, and finally closes the
   * second. IOExceptions are logged, not thrown. A failed labels file leaves the labels' previous
   * text, while a failed messages file leaves messages unchanged. A missing key makes getString
   * throw MissingResourceException.
   */
  private void loadLabelTexts()
  {
    LocaleProvider localeProvider = new LocaleProvider();
    ResourceBundle labels = null;
    Reader reader = null;
    try
    {
      reader = ReaderFactory.openReader(System.getProperty("user.dir") + "/languages/PDF_" + localeProvider.getLocale().getLanguage() + ".properties");
      labels = new PropertyResourceBundle(reader);
      reader.close();

      reader = ReaderFactory.openReader(System.getProperty("user.dir") + "/languages/PDFMessages_" + localeProvider.getLocale().getLanguage() + ".properties");
      this.messages = new PropertyResourceBundle(reader);
    }
    catch (IOException e)
    {
      LOG.error(e.getMessage(), e);
    }
    finally
    {
      try
      {
        if (reader != null)
          reader.close();
      }
      catch (IOException e) {
        LOG.error(e.getMessage());
      }
    }if (labels != null) {
      this.timestampLabel.setText(labels.getString("timestamp"));
      this.ocspLabel.setText(labels.getString("ocsp"));
      this.crlLabel.setText(labels.getString("crl"));
      this.trustedCertsLabel.setText(labels.getString("certs"));
      this.restoreLabel.setText(labels.getString("restore"));
    }
  }

  @Override
  public final void reloadLanguage()
  {
    // Re-reads both bundles using the locale that LocaleProvider reports at this moment.
    loadLabelTexts();
  }
}
