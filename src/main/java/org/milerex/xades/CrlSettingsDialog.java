/*
 * Shows a small window with two radio buttons that choose whether certificate validity is checked
 * against a CRL. The choice is written back into the XadesOptions object handed to the
 * constructor. The constructor builds a fixed-position layout, preselects a button from the
 * current option value, and then replaces the built-in Bulgarian texts with those from a language
 * file. OK stores the selection and closes the window, while Cancel and the close box close it
 * without touching the options.
 */
package org.milerex.xades;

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

public class CrlSettingsDialog extends JFrame {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(CrlSettingsDialog.class.getName());
	
	final JRadioButton noCrlRadio = new JRadioButton("Не проверявай валидността на сертификата спрямо CRL");
	private final JRadioButton fetchCrlRadio = new JRadioButton("Вземи CRL файла от CRL Distribution point на сертификата");
	private final JSeparator separator = new JSeparator();
	private final JButton okButton = new JButton("OK");
	private final JButton cancelButton = new JButton("Cancel");
	private JPanel contentPanel;


	/**
	 * Options object shared with the caller; saveSelection changes it in place, so the caller sees
	 * the new mode without any return value.
	 */
	XadesOptions settings;
	private final ButtonGroup radioGroup = new ButtonGroup();

	public CrlSettingsDialog(XadesOptions options) {
		settings = options;
		this.setTitle("CRL проверка");
		this.setResizable(false);
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setBounds(100, 100, 435, 130);
		// contentPanel has not been assigned yet, so this passes null and the window is centered
		// on the screen, which overrides the position set just above.
		this.setLocationRelativeTo(contentPanel);
		contentPanel = new JPanel();
		contentPanel.setFont(new Font("Arial", Font.PLAIN, 14));
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		this.setContentPane(contentPanel);
		// With a null layout, every component is placed by the absolute bounds set below, inside
		// the 435 by 130 frame.
		contentPanel.setLayout(null);
		
		// Both radios join one group, so selecting one clears the other.
		this.radioGroup.add(this.noCrlRadio);
		this.noCrlRadio.setMargin(new Insets(0, 0, 0, 0));
		this.noCrlRadio.setFont(new Font("Arial", Font.PLAIN, 14));
		this.noCrlRadio.setBounds(5, 5, 420, 20);
		contentPanel.add(this.noCrlRadio);
		
		this.radioGroup.add(this.fetchCrlRadio);
		this.fetchCrlRadio.setMargin(new Insets(0, 0, 0, 0));
		this.fetchCrlRadio.setFont(new Font("Arial", Font.PLAIN, 14));
		this.fetchCrlRadio.setBounds(5, 30, 420, 20);
		contentPanel.add(this.fetchCrlRadio);
		separator.setBounds(10, 60, 410, 2);
		contentPanel.add(separator);
		
		okButton.addActionListener(e -> saveSelection());
		okButton.setMargin(new Insets(0, 0, 0, 0));
		okButton.setFont(new Font("Arial", Font.PLAIN, 14));
		okButton.setBounds(210, 70, 80, 25);
		contentPanel.add(okButton);
		cancelButton.addActionListener(e -> cancel());
		cancelButton.setFont(new Font("Arial", Font.PLAIN, 14));
		cancelButton.setMargin(new Insets(0, 0, 0, 0));
		cancelButton.setBounds(300, 70, 80, 25);
		contentPanel.add(cancelButton);
		
		// Mode 0 means no CRL check; any other stored value, not only 1, selects the fetch option.
		if (settings.getCrlMethodValidating() == 0) {
			this.noCrlRadio.setSelected(true);
		} else {
			this.fetchCrlRadio.setSelected(true);
		}
		
		loadMessages();
		
	}

	/**
	 * Localization for CRL dialog
	 * 
	 */
	private void loadMessages() {
		// Labels come from user.dir/languages/Xades_<language>.properties, for example
		// Xades_en.properties for an English locale; if that file cannot be read, rb stays null
		// and the built-in texts remain.
		LocaleProvider lp = new LocaleProvider();
		ResourceBundle rb = null;
		Reader r = null;
		try {
			String path = System.getProperty("user.dir") + "/languages/Xades_" + lp.getLocale().getLanguage() + ".properties";
			r = XadesFiles.openReader(path);
			rb = new PropertyResourceBundle(r);
			// The first reader is closed here because r is reassigned next, and the finally block
			// closes only the reader held last.
			r.close();

			path = System.getProperty("user.dir") + "/languages/XadesMessages_" + lp.getLocale().getLanguage() + ".properties";
			r = XadesFiles.openReader(path);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (r != null) r.close();
			} catch (IOException e) {
				logger.error(e.getMessage());
			}
		}
		if (rb != null) {
			this.setTitle(rb.getString("crl_title"));
			this.okButton.setText(rb.getString("crl_okBtn"));
			this.cancelButton.setText(rb.getString("crl_cancelBtn"));
			this.noCrlRadio.setText(rb.getString("crl_nocheck"));
			this.fetchCrlRadio.setText(rb.getString("crl_check"));
		}
	}

	/**
	 * Stores the chosen CRL check mode and closes the dialog
	 * 
	 */
	void saveSelection() {
		// The stored value is always normalized to 0 or 1, whatever value was loaded.
		if (noCrlRadio.isSelected()) {
			settings.setCrlMethodValidating(0);
		} else {
			settings.setCrlMethodValidating(1);
		}
		dispose();
	}

	void cancel() {
		dispose();
	}
}
