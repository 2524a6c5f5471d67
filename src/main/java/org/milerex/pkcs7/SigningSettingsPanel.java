/*
 * Builds the signing settings panel with three buttons at fixed positions, wired to listeners that
 * open the timestamp dialog, open the trusted certificates dialog, or reset the settings, with a
 * label beside each. Each listener receives the panel itself, and the reset listener uses its
 * messages bundle and logger for its dialogs and errors. Label text comes from language files
 * named after the current locale's language, loaded at construction and again whenever
 * reloadLanguage is called.
 */
package org.milerex.pkcs7;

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
import org.milerex.locale.LocaleProvider;
import org.milerex.locale.Localizable;

public class SigningSettingsPanel extends JPanel implements Localizable
{
    private static final long serialVersionUID = 1L;
    static final Logger logger = Logger.getLogger(SigningSettingsPanel.class.getName());
    private final JButton timestampButton = new JButton("Timestamp");
    private final JButton trustedCertsButton = new JButton("<html>Trusted<br>certificates</html>");
    private final JButton resetButton = new JButton("Reset");
    private final JLabel signingTimeLabel = new JLabel("Време на подписване");
    private final JLabel trustedCertsLabel = new JLabel("Удостоверени сертификати");
    private final JLabel resetSettingsLabel = new JLabel("Възстанови първоначалните настройки");
    /**
     * Starts as the shared FileUtil.KEYS bundle and is replaced by the PKCS7Messages file when
     * that file loads; ResetListener takes its dialog texts from here.
     */
    ResourceBundle messages = FileUtil.KEYS;

    public SigningSettingsPanel()
    {
        SigningSettingsPanel panel = this;
        this.setPreferredSize(new Dimension(590, 350));
        // With no layout manager every child is placed only by setBounds, so a new component needs
        // explicit bounds, and the preferred size set above is what the parent sees.
        panel.setLayout(null);
        panel.timestampButton.addActionListener(new TimestampListener(panel));
        panel.timestampButton.setFont(new Font("Arial", Font.PLAIN, 14));
        panel.timestampButton.setMargin(new Insets(0, 0, 0, 0));
        panel.timestampButton.setBounds(5, 5, 130, 70);
        panel.add(panel.timestampButton);
        panel.trustedCertsButton.addActionListener(new TrustedCertsListener(panel));
        panel.trustedCertsButton.setMargin(new Insets(0, 0, 0, 0));
        panel.trustedCertsButton.setFont(new Font("Arial", Font.PLAIN, 14));
        panel.trustedCertsButton.setBounds(5, 80, 130, 50);
        panel.add(panel.trustedCertsButton);
        panel.resetButton.addActionListener(new ResetListener(panel));
        panel.resetButton.setFont(new Font("Arial", Font.PLAIN, 14));
        panel.resetButton.setMargin(new Insets(0, 0, 0, 0));
        panel.resetButton.setBounds(5, 135, 130, 25);
        panel.add(panel.resetButton);
        panel.signingTimeLabel.setFont(new Font("Arial", Font.PLAIN, 14));
        panel.signingTimeLabel.setBounds(150, 35, 170, 20);
        panel.add(panel.signingTimeLabel);
        panel.trustedCertsLabel.setFont(new Font("Arial", Font.PLAIN, 14));
        panel.trustedCertsLabel.setBounds(150, 100, 200, 20);
        panel.add(panel.trustedCertsLabel);
        panel.resetSettingsLabel.setFont(new Font("Arial", Font.PLAIN, 14));
        panel.resetSettingsLabel.setBounds(150, 140, 280, 20);
        panel.add(panel.resetSettingsLabel);
        loadLabels();

    }

    /**
     * Зарежда надписите в панела
     */
    private void loadLabels()
    {
        LocaleProvider provider = new LocaleProvider();
        // This local bundle shadows the field: it holds the label texts from the PKCS7 file, while
        // the field receives the messages file.
        ResourceBundle messages = null;
        Reader in = null;
        String languagePath;
        String messagesPath;
        try
        {
            // For example, with working directory /app and locale language bg this gives
            // /app/languages/PKCS7_bg.properties.
            languagePath = System.getProperty("user.dir") + "/languages/PKCS7_" + provider.getLocale().getLanguage() + ".properties";
            in = FileUtil.openReader(languagePath);
            messages = new PropertyResourceBundle(in);
            // The first reader is closed here because in is reused for the second file; the
            // finally block closes only the reader in holds last.
            in.close();
            messagesPath = System.getProperty("user.dir") + "/languages/PKCS7Messages_" + provider.getLocale().getLanguage()
                    + ".properties";
            in = FileUtil.openReader(messagesPath);
            this.messages = new PropertyResourceBundle(in);
        }
        catch (IOException e)
        {
            // On a read failure the field keeps its previous bundle, and if the label file was the
            // one that failed, the labels also keep their current text.
            logger.error(e.getMessage(), e);
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException e)
            {
                logger.error(e.getMessage());
            }
        }

        // Null only when the label file could not be read; a failure on the messages file alone
        // still lets the labels update.
        if (messages != null)
        {
            this.signingTimeLabel.setText(messages.getString("sett_label1"));
            this.trustedCertsLabel.setText(messages.getString("sett_label4"));
            this.resetSettingsLabel.setText(messages.getString("sett_label5"));
        }
    }

    @Override
    public final void reloadLanguage()
    {
        this.loadLabels();
    }

}
