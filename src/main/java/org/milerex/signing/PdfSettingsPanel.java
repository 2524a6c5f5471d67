/*
 * Builds a fixed-layout settings page with three buttons down the left and a text label beside
 * each. Each button is wired to its own listener, and each listener receives this panel. The label
 * texts and the messages bundle come from per-language properties files under the working
 * directory. They are loaded at construction and again whenever reloadLanguage is called.
 * SettingsResetListener later reads its dialog texts from messages.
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

public class PdfSettingsPanel extends JPanel
  implements Localizable
{
  private static final long serialVersionUID = 1L;
  /**
   * Package-visible so SettingsResetListener can log its failures under this panel's logger.
   */
  static final Logger LOG = Logger.getLogger(PdfSettingsPanel.class.getName());
  private final JButton timestampButton = new JButton("Timestamp");
  private final JButton trustedCertsButton = new JButton("<html>Trusted<br>certificates</html>");
  private final JButton resetButton = new JButton("Reset");

  private final JLabel timestampLabel = new JLabel("Време на подписване");
  private final JLabel trustedCertsLabel = new JLabel("Удостоверени сертификати");
  private final JLabel restoreLabel = new JLabel("Възстанови първоначалните настройки");
  /**
   * Set by loadLabelTexts and read by SettingsResetListener. It stays null if the messages file
   * has never loaded.
   */
  ResourceBundle messages;

  public PdfSettingsPanel()
  {
    setPreferredSize(new Dimension(590, 350));
    // With a null layout, every child is placed only by the pixel bounds set below, so resizing
    // the panel does not move anything.
    setLayout(null);
    this.timestampButton.addActionListener(new TimestampButtonListener(this));
    this.timestampButton.setFont(new Font("Arial", Font.PLAIN, 14));
    this.timestampButton.setMargin(new Insets(0, 0, 0, 0));
    this.timestampButton.setBounds(5, 5, 130, 70);
    add(this.timestampButton);

    this.trustedCertsButton.addActionListener(new SigningTrustedCertsListener(this));
    this.trustedCertsButton.setMargin(new Insets(0, 0, 0, 0));
    this.trustedCertsButton.setFont(new Font("Arial", Font.PLAIN, 14));
    this.trustedCertsButton.setBounds(5, 80, 130, 50);
    add(this.trustedCertsButton);

    this.resetButton.addActionListener(new SettingsResetListener(this));
    this.resetButton.setFont(new Font("Arial", Font.PLAIN, 14));
    this.resetButton.setMargin(new Insets(0, 0, 0, 0));
    this.resetButton.setBounds(5, 135, 130, 25);
    add(this.resetButton);

    this.timestampLabel.setFont(new Font("Arial", Font.PLAIN, 14));
    this.timestampLabel.setBounds(150, 35, 170, 20);
    add(this.timestampLabel);

    this.trustedCertsLabel.setFont(new Font("Arial", Font.PLAIN, 14));
    this.trustedCertsLabel.setBounds(150, 100, 200, 20);
    add(this.trustedCertsLabel);

    this.restoreLabel.setFont(new Font("Arial", Font.PLAIN, 14));
    this.restoreLabel.setBounds(150, 140, 280, 20);
    add(this.restoreLabel);

    // Runs after the labels exist so that the localized texts replace their built-in texts.
    loadLabelTexts();
  }

  /**
   * Reads PDF_<lang>.properties for the labels and PDFMessages_<lang>.properties for messages,
   * taking the language from LocaleProvider at call time. The first reader is closed before the
   * variable is reused, and finally closes the second. An IOException on either file is logged,
   * not thrown. If the labels file loaded, the labels are still updated; otherwise they keep their
   * previous text. A key absent from the file makes getString throw MissingResourceException.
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
      this.trustedCertsLabel.setText(labels.getString("certs"));
      this.restoreLabel.setText(labels.getString("restore"));
    }
  }

  @Override
  public final void reloadLanguage()
  {
    loadLabelTexts();
  }
}
