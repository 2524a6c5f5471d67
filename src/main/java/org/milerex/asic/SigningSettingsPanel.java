/*
 * Builds a fixed-layout panel for signing settings, with buttons for timestamp and
 * trusted-certificate dialogs and a reset button, each with a label to its right. Each dialog
 * receives whatever ParamsReaders.params holds when its button is clicked, so a reset changes what
 * later dialogs see. The labels start with Bulgarian text and are replaced from property files
 * chosen by the current locale's language. The same load fills the messages bundle that the reset
 * dialogs read, and reloadLanguage repeats it when the language changes.
 */
package org.milerex.asic;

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

public class SigningSettingsPanel extends JPanel implements Localizable {

	private static final long serialVersionUID = 1L;
	private final static Logger log = Logger.getLogger(SigningSettingsPanel.class.getName());

	private final JButton timestampButton = new JButton("Timestamp");
	private final JButton certificatesButton = new JButton("<html>Trusted<br>certificates</html>");
	private final JButton resetButton = new JButton("Reset");
	private final JLabel timeLabel = new JLabel("Време на подписване");
	private final JLabel certificatesLabel = new JLabel("Удостоверени сертификати");
	private final JLabel defaultsLabel = new JLabel("Възстанови първоначалните настройки");

	/**
	 * Filled by loadLabels, which the constructor calls; the reset handler reads msg30, msg31 and
	 * title5 from it.
	 */
	private ResourceBundle messages;

	public SigningSettingsPanel() {

		this.setPreferredSize(new Dimension(590, 350));
		// With no layout manager, every child sits at its setBounds pixel rectangle: buttons in a
		// column at x=5 and labels at x=150, level with their button. For example, reset spans y
		// 135–160 and its label y 140–160.
		this.setLayout(null);

		timestampButton.addActionListener(e -> {
			// params is read at click time, not at construction, so a dialog opened after a reset
			// gets the reloaded object.
			final TimestampDialog timestampDialog = new TimestampDialog(ParamsReaders.params);
			timestampDialog.setVisible(true);
		});
		timestampButton.setFont(new Font("Arial", Font.PLAIN, 14));
		timestampButton.setMargin(new Insets(0, 0, 0, 0));
		timestampButton.setBounds(5, 5, 130, 70);
		this.add(timestampButton);

		certificatesButton.addActionListener(e -> {
			// The mode string picks the signing setting in the shared dialog; ValidationPanel
			// passes "validating".
			final CertificateDialog certificatesDialog = new CertificateDialog(ParamsReaders.params, "signing");
			certificatesDialog.setVisible(true);
		});
		certificatesButton.setMargin(new Insets(0, 0, 0, 0));
		certificatesButton.setFont(new Font("Arial", Font.PLAIN, 14));
		certificatesButton.setBounds(5, 80, 130, 50);
		this.add(certificatesButton);

		resetButton.addActionListener(e -> {
			final int selectedOption = JOptionPane.showConfirmDialog(null, 
					messages.getString("msg30"), messages.getString("title5"), JOptionPane.OK_CANCEL_OPTION);
			
			// Cancel or closing the confirmation skips the reset entirely.
			if (selectedOption == JOptionPane.OK_OPTION) {
				try {
					// Overwrites DesktopSignerParams/asic_params.ini under the working directory
					// with asic_default.ini, then rebuilds the shared params from the overwritten
					// file. An IOException from these steps skips the success message and is only
					// logged.
					MilerexUtils.copyFile(System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "asic_default.ini",
							System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "asic_params.ini");
					ParamsReaders.params = new AsicParams(System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "asic_params.ini");
					
					JOptionPane.showMessageDialog(this.getParent(), messages.getString("msg31"), messages.getString("title5"),
							JOptionPane.INFORMATION_MESSAGE);
				} catch (IOException e1) {
					log.info(e1.getMessage(), e1);
				}
			}
		});
		resetButton.setFont(new Font("Arial", Font.PLAIN, 14));
		resetButton.setMargin(new Insets(0, 0, 0, 0));
		resetButton.setBounds(5, 135, 130, 25);
		this.add(resetButton);

		timeLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		timeLabel.setBounds(150, 35, 170, 20);
		this.add(timeLabel);

		certificatesLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		certificatesLabel.setBounds(150, 100, 200, 20);
		this.add(certificatesLabel);

		defaultsLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		defaultsLabel.setBounds(150, 140, 280, 20);
		this.add(defaultsLabel);
		
		loadLabels();
	}

	/**
	 * Reads ASiC_<lang>.properties for label texts and ASiCMessages_<lang>.properties for messages
	 * from the languages folder under the working directory. For language "en" the first path ends
	 * in /languages/ASiC_en.properties.
	 */
	private void loadLabels() {
		final LocaleProvider localeProvider = new LocaleProvider();
		ResourceBundle translations = null;
		Reader reader = null;

		try {
			String filePath = System.getProperty("user.dir") + "/languages/ASiC_" + localeProvider.getLocale().getLanguage() + ".properties";
			reader = ParamsReaders.openReader(filePath);
			translations = new PropertyResourceBundle(reader);
			// The first reader is closed here because the variable is reused; the finally block
			// closes only the reader it last holds.
			reader.close();
			
			filePath = System.getProperty("user.dir") + "/languages/ASiCMessages_" + localeProvider.getLocale().getLanguage() + ".properties";
			reader = ParamsReaders.openReader(filePath);
			messages = new PropertyResourceBundle(reader);
		} catch (IOException e) {
			// On failure the labels keep their current text, and messages keeps whatever it held
			// before.
			log.error(e.getMessage(), e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				log.error(e.getMessage());
			}
		}

		// translations is null only when the first file failed, so the labels keep their existing
		// text.
		if (translations != null) {
			timeLabel.setText(translations.getString("sett_label1"));
			certificatesLabel.setText(translations.getString("sett_label4"));
			defaultsLabel.setText(translations.getString("sett_label5"));
		}
	}

	@Override
	public final void reloadLanguage() {
		loadLabels();
	}
}
