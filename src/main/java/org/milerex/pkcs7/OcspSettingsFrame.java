/*
 * Builds a small fixed-size Swing popup where the user picks whether a certificate is checked
 * against an OCSP server. The constructor places two grouped radio buttons, a separator and
 * OK/Cancel buttons by absolute pixel position. It preselects a radio button from the OCSP flag of
 * the passed Pkcs7Options and hands this frame to the OK and Cancel listeners. It then tries to
 * load localized captions from a properties file under the working directory and, if that
 * succeeds, replaces the built-in Bulgarian texts.
 */
package org.milerex.pkcs7;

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

/**
 * Прозорец с настройки за проверка на валидността на сертификата спрямо OCSP сървър
 */
public class OcspSettingsFrame extends JFrame
{
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(OcspSettingsFrame.class.getName());
    /**
     * Package-visible, unlike checkButton, so other code in the package can read which choice is
     * selected.
     */
    final JRadioButton noCheckButton = new JRadioButton("Не проверявай валидността на сертификата спрямо OCSP сървър");
    private final JRadioButton checkButton = new JRadioButton("Провери валидността на сертификата спрямо OCSP сървър");
    private final ButtonGroup buttonGroup = new ButtonGroup();
    private final JButton okButton = new JButton("OK");
    private final JButton cancelButton = new JButton("Cancel");
    private final JPanel contentPanel;
    /**
     * Package-visible; within this class it is only read to pick the initial radio button.
     */
    Pkcs7Options options;
    private final JSeparator separator = new JSeparator();

    public OcspSettingsFrame(Pkcs7Options options)
    {
        this.options = options;
        OcspSettingsFrame frame = this;
        this.setResizable(false);
        this.setType(Window.Type.POPUP);
        this.setTitle("OCSP настройки");
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        OcspSettingsFrame comp = this;
        comp.setBounds(100, 100, 380, 125);
        // A JFrame built without an owner has a null owner, so this centres the 380x125 window on
        // screen and overrides the 100,100 origin set just above.
        comp.setLocationRelativeTo(comp.getOwner());
        this.contentPanel = new JPanel();
        this.contentPanel.setFont(new Font("Arial", Font.PLAIN, 14));
        this.contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        this.setContentPane(this.contentPanel);
        // With no layout manager every child needs explicit bounds: rows sit at y 5 and 30, the
        // separator at 60 and the buttons at 65 to 90, inside the 125-pixel height.
        this.contentPanel.setLayout(null);
        // Sharing one ButtonGroup keeps at most one radio button selected, and the preselection
        // below makes exactly one selected at start.
        this.buttonGroup.add(this.noCheckButton);
        this.noCheckButton.setMargin(new Insets(0, 0, 0, 0));
        this.noCheckButton.setFont(new Font("Arial", Font.PLAIN, 14));
        this.noCheckButton.setBounds(5, 5, 350, 20);
        this.contentPanel.add(this.noCheckButton);
        this.buttonGroup.add(this.checkButton);
        this.checkButton.setMargin(new Insets(0, 0, 0, 0));
        this.checkButton.setFont(new Font("Arial", Font.PLAIN, 14));
        this.checkButton.setBounds(5, 30, 350, 20);
        this.contentPanel.add(this.checkButton);
        this.okButton.addActionListener(new OcspOkListener(frame));
        this.okButton.setMargin(new Insets(0, 0, 0, 0));
        this.okButton.setFont(new Font("Arial", Font.PLAIN, 14));
        this.okButton.setBounds(190, 65, 80, 25);
        this.contentPanel.add(this.okButton);
        this.cancelButton.addActionListener(new OcspCancelListener(frame));
        this.cancelButton.setMargin(new Insets(0, 0, 0, 0));
        this.cancelButton.setFont(new Font("Arial", Font.PLAIN, 14));
        this.cancelButton.setBounds(280, 65, 80, 25);
        this.contentPanel.add(this.cancelButton);
        this.separator.setBounds(30, 60, 300, 2);
        this.contentPanel.add(this.separator);

        if (options.isOcspCheckValidating())
        {
            this.checkButton.setSelected(true);
        }
        else
        {
            this.noCheckButton.setSelected(true);
        }

        OcspSettingsFrame frame1 = this;
        LocaleProvider provider = new LocaleProvider();
        ResourceBundle messages = null;
        Reader in = null;
        String languagePath;
        String messagesPath;
        try
        {
            // For a locale whose language is "bg" this resolves to
            // <user.dir>/languages/PKCS7_bg.properties.
            languagePath = System.getProperty("user.dir") + "/languages/PKCS7_" + provider.getLocale().getLanguage() + ".properties";
            in = FileUtil.openReader(languagePath);
            messages = new PropertyResourceBundle(in);
            // Closed right away because the bundle is already loaded and the variable is reused
            // for the next reader.
            in.close();
            // The finally block closes whatever reader the variable holds last, so this second
            // reader is closed on both success and failure.
            messagesPath = System.getProperty("user.dir") + "/languages/PKCS7Messages_" + provider.getLocale().getLanguage()
                    + ".properties";
            in = FileUtil.openReader(messagesPath);
        }
        catch (IOException e)
        {
            // If the first file fails, messages stays null and the default captions remain; if
            // only the second fails, the loaded captions are still applied.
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

        if (messages != null)
        {
            // getString throws MissingResourceException when a key is absent from the loaded file.
            frame1.setTitle(messages.getString("ocsp_title"));
            frame1.okButton.setText(messages.getString("ocsp_okBtn"));
            frame1.cancelButton.setText(messages.getString("ocsp_cancelBtn"));
            frame1.noCheckButton.setText(messages.getString("ocsp_nocheck"));
            frame1.checkButton.setText(messages.getString("ocsp_check"));
        }

    }
}
