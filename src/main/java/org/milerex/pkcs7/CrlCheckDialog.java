/*
 * Shows a fixed-layout window whose two mutually exclusive radio buttons choose whether
 * certificates are checked against a CRL, preselected from the shared SignerSettings. The OK
 * button is wired to CrlOkListener, which reads noCrlRadio and writes the choice into settings.
 * The Cancel button is wired to CrlCancelListener, which only disposes the window. Window and
 * button texts start as built-in defaults and are replaced from a per-language properties file
 * under the working directory when it can be read.
 */
package org.milerex.pkcs7;

import java.awt.Font;
import java.awt.Insets;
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
import org.milerex.progress.SignerSettings;

public class CrlCheckDialog extends JFrame {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(CrlCheckDialog.class
			.getName());
	private JPanel contentPanel;
	/**
	 * Package-private so CrlOkListener can read which option was chosen.
	 */
	final JRadioButton noCrlRadio = new JRadioButton(
			"Не проверявай валидността на сертификата спрямо CRL");
	private final JRadioButton verifyCrlRadio = new JRadioButton(
			"Вземи CRL файла от CRL Distribution point на сертификата");
	private final JSeparator separator = new JSeparator();
	private final JButton okButton = new JButton("OK");
	private final JButton cancelButton = new JButton("Cancel");
	private final ButtonGroup radioGroup = new ButtonGroup();
	/**
	 * Shared settings object; CrlOkListener writes the chosen CRL method into it.
	 */
	SignerSettings settings;

	public CrlCheckDialog(SignerSettings settings) {
		this.settings = settings;
		this.setTitle("CRL проверка");
		this.setResizable(false);
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setBounds(100, 100, 435, 130);
		// contentPanel is still null at this point, so the window is centered on the screen rather
		// than placed relative to a component.
		this.setLocationRelativeTo(contentPanel);
		contentPanel = new JPanel();
		contentPanel.setFont(new Font("Arial", Font.PLAIN, 14));
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPanel);
		// Null layout: every component below is positioned by its own setBounds call and must fit
		// inside the 435x130 frame.
		contentPanel.setLayout(null);

		/* Radio Button 1 -- no verify CRL ----------------------------------- */
		radioGroup.add(noCrlRadio);
		noCrlRadio.setMargin(new Insets(0, 0, 0, 0));
		noCrlRadio.setFont(new Font("Arial", Font.PLAIN, 14));
		noCrlRadio.setBounds(5, 5, 420, 20);
		contentPanel.add(noCrlRadio);

		radioGroup.add(verifyCrlRadio);
		verifyCrlRadio.setMargin(new Insets(0, 0, 0, 0));
		verifyCrlRadio.setFont(new Font("Arial", Font.PLAIN, 14));
		verifyCrlRadio.setBounds(5, 30, 420, 20);
		contentPanel.add(verifyCrlRadio);

		separator.setBounds(10, 60, 410, 2);
		contentPanel.add(separator);
		/* Button OK ------------------------------------------------------------- */
		okButton.addActionListener(new CrlOkListener(this));
		okButton.setMargin(new Insets(0, 0, 0, 0));
		okButton.setFont(new Font("Arial", Font.PLAIN, 14));
		okButton.setBounds(210, 70, 80, 25);
		contentPanel.add(okButton);
		/* Button Cancel --------------------------------------------------------- */
		cancelButton.addActionListener(new CrlCancelListener(this));
		cancelButton.setFont(new Font("Arial", Font.PLAIN, 14));
		cancelButton.setMargin(new Insets(0, 0, 0, 0));
		cancelButton.setBounds(300, 70, 80, 25);
		contentPanel.add(cancelButton);

		// Any nonzero stored method selects the distribution-point option. CrlOkListener writes
		// only 0 or 1, so a stored 2 comes back as 1 after OK.
		if (this.settings.getCrlMethodValidating() == 0) {
			noCrlRadio.setSelected(true);
		} else {
			verifyCrlRadio.setSelected(true);
		}

		LocaleProvider lp = new LocaleProvider();
		Reader reader = null;
		ResourceBundle bundle = null;

		try {
			// The file name is built from the locale's language code; for example, language en
			// gives <user.dir>/languages/PKCS7_en.properties. If opening fails, bundle stays null
			// and the defaults remain.
			String bundlePath = System.getProperty("user.dir")
					+ "/languages/PKCS7_" + lp.getLocale().getLanguage()
					+ ".properties";
			reader = FileUtil.openReader(bundlePath);
			bundle = new PropertyResourceBundle(reader);

			reader.close();
			bundlePath = System.getProperty("user.dir")
					+ "/languages/PKCS7Messages_" + lp.getLocale().getLanguage()
					+ ".properties";
			reader = FileUtil.openReader(bundlePath);
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				LOG.error(e.getMessage());
			}
		}

		// A missing key here throws MissingResourceException out of the constructor, because only
		// the file loading is guarded.
		if (bundle != null) {
			this.setTitle(bundle.getString("crl_title"));
			this.okButton.setText(bundle.getString("crl_okBtn"));
			this.cancelButton.setText(bundle.getString("crl_cancelBtn"));
			this.noCrlRadio.setText(bundle.getString("crl_nocheck"));
			this.verifyCrlRadio.setText(bundle.getString("crl_check"));
		}
	}

}
