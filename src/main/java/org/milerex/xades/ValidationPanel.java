/*
 * Builds a fixed-layout validation settings panel with action buttons in a left column and a
 * descriptive label beside each. The OCSP, CRL, trusted-certificate and reset buttons are each
 * wired to their own listener, and the reset listener gets a reference to this panel. At the end
 * of construction, and again on each reloadLanguage call, two properties files matching the
 * current locale language are read from the working directory's languages folder. The first
 * supplies the label texts, and the second fills the messages bundle.
 */
package org.milerex.xades;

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

/**
 * Validation settings panel
 */
public class ValidationPanel extends JPanel implements Localizable {

    private static final long serialVersionUID = 1L;

    static final Logger logger = Logger.getLogger(ValidationPanel.class.getName());

    private final JButton timestampButton = new JButton("Timestamp");

    private final JButton ocspButton = new JButton("OCSP");

    private final JButton crlButton = new JButton("CRL");

    private final JButton trustedCertsButton = new JButton("<html>Trusted<br>certificates</html>");

    private final JButton resetButton = new JButton("Reset");

    /**
     * These Bulgarian texts are the defaults and stay visible if the language file cannot be read.
     */
    private final JLabel signingTimeLabel = new JLabel("Време на подписване");

    private final JLabel ocspValidityLabel = new JLabel("Валидност на сертификата спрямо OCSP");

    private final JLabel crlValidityLabel = new JLabel("Валидност на сертификата спрямо CRL");

    private final JLabel trustedCertsLabel = new JLabel("Удостоверени сертификати");

    private final JLabel restoreDefaultsLabel = new JLabel("Възстанови първоначалните настройки");

    /**
     * Stays null if either properties file fails to open, because it is read only after the label
     * bundle has loaded.
     */
    ResourceBundle messages;

    public ValidationPanel() {

	setPreferredSize(new Dimension(590, 350));

	// With no layout manager, every child needs explicit bounds. The preferred size covers the
	// widest label (150 + 300 = 450) and the bottom of the reset button (285 + 25 = 310).
	setLayout(null);
	// The timestamp button is disabled and has no listener, so it only shows its caption.
	timestampButton.setEnabled(false);
	timestampButton.setFont(new Font("Arial", Font.PLAIN, 14));
	timestampButton.setMargin(new Insets(0, 0, 0, 0));
	timestampButton.setBounds(5, 5, 130, 70);
	add(timestampButton);
	ocspButton.addActionListener(new OcspButtonListener());
	ocspButton.setMargin(new Insets(0, 0, 0, 0));
	ocspButton.setFont(new Font("Arial", Font.PLAIN, 14));
	ocspButton.setBounds(5, 80, 130, 70);
	add(ocspButton);
	crlButton.addActionListener(new CrlButtonListener());
	crlButton.setMargin(new Insets(0, 0, 0, 0));
	crlButton.setFont(new Font("Arial", Font.PLAIN, 14));
	crlButton.setBounds(5, 155, 130, 70);
	add(crlButton);
	trustedCertsButton.addActionListener(new CertificatesButtonListener());
	trustedCertsButton.setMargin(new Insets(0, 0, 0, 0));
	trustedCertsButton.setFont(new Font("Arial", Font.PLAIN, 14));
	trustedCertsButton.setBounds(5, 230, 130, 50);
	add(trustedCertsButton);
	resetButton.addActionListener(new ValidationResetListener(this));
	resetButton.setFont(new Font("Arial", Font.PLAIN, 14));
	resetButton.setMargin(new Insets(0, 0, 0, 0));
	resetButton.setBounds(5, 285, 130, 25);
	add(resetButton);

	signingTimeLabel.setFont(new Font("Arial", Font.PLAIN, 14));
	signingTimeLabel.setBounds(150, 35, 170, 20);
	add(signingTimeLabel);

	ocspValidityLabel.setFont(new Font("Arial", Font.PLAIN, 14));
	ocspValidityLabel.setBounds(150, 110, 300, 20);
	add(ocspValidityLabel);

	crlValidityLabel.setFont(new Font("Arial", Font.PLAIN, 14));
	crlValidityLabel.setBounds(150, 185, 300, 20);
	add(crlValidityLabel);

	trustedCertsLabel.setFont(new Font("Arial", Font.PLAIN, 14));
	trustedCertsLabel.setBounds(150, 250, 200, 20);
	add(trustedCertsLabel);

	restoreDefaultsLabel.setFont(new Font("Arial", Font.PLAIN, 14));
	restoreDefaultsLabel.setBounds(150, 290, 280, 20);
	add(restoreDefaultsLabel);

	// Runs last so the translated texts overwrite the defaults on labels that already exist.
	loadLanguage();

    }

    private void loadLanguage() {
	LocaleProvider localeProvider = new LocaleProvider();
	ResourceBundle langsBundle = null;

	// One reader is reused for both files. The first is closed explicitly before reassignment, and
	// the finally block closes whichever reader is still open.
	Reader fis = null;

	try {

	    // For a locale language of "en" this resolves to the working directory plus
	    // "/languages/Xades_en.properties".
	    String languagePropPath = System.getProperty("user.dir") + "/languages/Xades_"
		    + localeProvider.getLocale().getLanguage() + ".properties";

	    fis = XadesFiles.openReader(languagePropPath);

	    langsBundle = new PropertyResourceBundle(fis);
	    fis.close();

	    String messagesPropPath = System.getProperty("user.dir") + "/languages/XadesMessages_"
		    + localeProvider.getLocale().getLanguage() + ".properties";

	    fis = XadesFiles.openReader(messagesPropPath);
	    messages = new PropertyResourceBundle(fis);

	} catch (IOException e) {
	    // The error is logged and swallowed, so the panel stays usable with whatever texts it
	    // already has.
	    logger.error(e.getMessage(), e);
	} finally {
	    try {
		if (fis != null) {
		    fis.close();
		}
	    } catch (IOException e) {
		logger.error(e.getMessage());
	    }
	}

	// A missing key here throws MissingResourceException out of the constructor or reload.
	if (langsBundle != null) {

	    signingTimeLabel.setText(langsBundle.getString("sett_label1"));
	    ocspValidityLabel.setText(langsBundle.getString("sett_label2"));
	    crlValidityLabel.setText(langsBundle.getString("sett_label3"));
	    trustedCertsLabel.setText(langsBundle.getString("sett_label4"));
	    restoreDefaultsLabel.setText(langsBundle.getString("sett_label5"));
	}

    }

    @Override
    public final void reloadLanguage() {
	loadLanguage();
    }
}
