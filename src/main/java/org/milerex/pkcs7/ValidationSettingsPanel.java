/*
 * Lays out the PKCS#7 validation settings screen with absolute positions: a column of buttons that
 * open the OCSP, CRL and trusted-certificate dialogs on the shared FileUtil.config, plus a reset
 * button that restores pkcs7_params.ini from pkcs7_default.ini, each beside its label. Label texts
 * and the message bundle come from language files chosen through LocaleProvider. They are read
 * once at the end of the constructor and again whenever reloadLanguage is called.
 */
package org.milerex.pkcs7;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.milerex.locale.LocaleProvider;
import org.milerex.locale.Localizable;
import org.milerex.progress.MilerexUtils;

/**
 * Настройките за проверка на PKCS#7 подписи: OCSP, CRL, удостоверени сертификати и първоначални настройки.
 */
public class ValidationSettingsPanel extends JPanel implements Localizable {

	private static final long serialVersionUID = 1L;
	static final Logger logger = Logger.getLogger(ValidationSettingsPanel.class.getName());

	private final JButton timestampButton = new JButton("Timestamp");
	private final JButton ocspButton = new JButton("OCSP");
	private final JButton crlButton = new JButton("CRL");
	private final JButton trustedCertsButton = new JButton("<html>Trusted<br>certificates</html>");
	private final JButton resetButton = new JButton("Reset");
	private final JLabel signingTimeLabel = new JLabel("Време на подписване");
	private final JLabel ocspLabel = new JLabel("Валидност на сертификата спрямо OCSP");
	private final JLabel crlLabel = new JLabel("Валидност на сертификата спрямо CRL");
	private final JLabel trustedCertsLabel = new JLabel("Удостоверени сертификати");
	private final JLabel resetSettingsLabel = new JLabel("Възстанови първоначалните настройки");
	/**
	 * Starts as FileUtil.KEYS and is replaced in loadLabels by the PKCS7Messages bundle of the
	 * current language; if that file can't be read, the earlier bundle stays in use for the reset
	 * dialogs.
	 */
	ResourceBundle messages = FileUtil.KEYS;

	public ValidationSettingsPanel() {
		this.setPreferredSize(new Dimension(590, 350));
		// With no layout manager, every child needs explicit bounds: buttons sit at x=5 and each
		// label at x=150, on the same row as its button.
		this.setLayout(null);

		// Shown but disabled, and it gets no listener.
		timestampButton.setEnabled(false);
		timestampButton.setFont(new Font("Arial", Font.PLAIN, 14));
		timestampButton.setMargin(new Insets(0, 0, 0, 0));
		timestampButton.setBounds(5, 5, 130, 70);
		this.add(timestampButton);

		// The lambda reads FileUtil.config when clicked, not when built, so after a reset the
		// dialogs get the reloaded options.
		ocspButton.addActionListener(e -> new OcspSettingsFrame(FileUtil.config).setVisible(true));
		ocspButton.setMargin(new Insets(0, 0, 0, 0));
		ocspButton.setFont(new Font("Arial", Font.PLAIN, 14));
		ocspButton.setBounds(5, 80, 130, 70);
		this.add(ocspButton);

		crlButton.addActionListener(e -> new CrlCheckDialog(FileUtil.config).setVisible(true));
		crlButton.setMargin(new Insets(0, 0, 0, 0));
		crlButton.setFont(new Font("Arial", Font.PLAIN, 14));
		crlButton.setBounds(5, 155, 130, 70);
		this.add(crlButton);

		trustedCertsButton.addActionListener(e -> new CertificateDialog(FileUtil.config, "validating").setVisible(true));
		trustedCertsButton.setMargin(new Insets(0, 0, 0, 0));
		trustedCertsButton.setFont(new Font("Arial", Font.PLAIN, 14));
		trustedCertsButton.setBounds(5, 230, 130, 50);
		this.add(trustedCertsButton);

		resetButton.addActionListener(e -> {
			int n = JOptionPane.showConfirmDialog(null, messages.getString("msg30"), messages.getString("title5"), JOptionPane.OK_CANCEL_OPTION);
			if (n == JOptionPane.OK_OPTION) {
				try {
					// Overwrites the live parameters with the defaults, then reloads
					// FileUtil.config from the rewritten file so later dialogs see the defaults;
					// the success box appears only if both steps finish.
					MilerexUtils.copyFile(System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "pkcs7_default.ini",
							System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "pkcs7_params.ini");
					FileUtil.config = new Pkcs7Options(System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "pkcs7_params.ini");
					JOptionPane.showMessageDialog(this.getParent(), messages.getString("msg31"), messages.getString("title5"),
							JOptionPane.INFORMATION_MESSAGE);
				} catch (IOException e1) {
					// A failure is only logged; the user sees no message box.
					logger.error(e1.getMessage(), e1);
				}
			}
		});
		resetButton.setFont(new Font("Arial", Font.PLAIN, 14));
		resetButton.setMargin(new Insets(0, 0, 0, 0));
		resetButton.setBounds(5, 285, 130, 25);
		this.add(resetButton);

		signingTimeLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		signingTimeLabel.setBounds(150, 35, 170, 20);
		this.add(signingTimeLabel);
		ocspLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		ocspLabel.setBounds(150, 110, 300, 20);
		this.add(ocspLabel);
		crlLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		crlLabel.setBounds(150, 185, 300, 20);
		this.add(crlLabel);
		trustedCertsLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		trustedCertsLabel.setBounds(150, 250, 200, 20);
		this.add(trustedCertsLabel);
		resetSettingsLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		resetSettingsLabel.setBounds(150, 290, 280, 20);
		this.add(resetSettingsLabel);

		// Runs after all labels are added, so their built-in texts are replaced with those of the
		// current language.
		loadLabels();
	}

	/**
	 * Зарежда надписите в панела
	 */
	private void loadLabels() {
		LocaleProvider provider = new LocaleProvider();
		ResourceBundle labels = null;
		Reader in = null;
		// LocaleProvider yields English or Bulgarian, so the files read are PKCS7_en or PKCS7_bg,
		// then PKCS7Messages_en or PKCS7Messages_bg, from the languages folder under user.dir.
		try {
			in = FileUtil.openReader(System.getProperty("user.dir") + "/languages/PKCS7_" + provider.getLocale().getLanguage() + ".properties");
			labels = new PropertyResourceBundle(in);
			// Closed here because in is reused for the second file and the finally block only
			// closes the last reader assigned.
			in.close();
			in = FileUtil.openReader(System.getProperty("user.dir") + "/languages/PKCS7Messages_" + provider.getLocale().getLanguage() + ".properties");
			messages = new PropertyResourceBundle(in);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage());
			}
		}
		// If the first file failed, labels is null and the texts from the field initializers stay;
		// if only the messages file failed, the labels are still updated.
		if (labels != null) {
			signingTimeLabel.setText(labels.getString("sett_label1"));
			ocspLabel.setText(labels.getString("sett_label2"));
			crlLabel.setText(labels.getString("sett_label3"));
			trustedCertsLabel.setText(labels.getString("sett_label4"));
			resetSettingsLabel.setText(labels.getString("sett_label5"));
		}
	}

	@Override
	public final void reloadLanguage() {
		// Rereads both files, so the next reset dialog also uses the new language.
		loadLabels();
	}
}
