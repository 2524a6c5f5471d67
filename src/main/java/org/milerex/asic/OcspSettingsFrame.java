/*
 * Shows a small window where the user chooses whether signing checks certificate validity against
 * an OCSP server. The choice is written into the shared SignerSettings only when OK is pressed.
 * The constructor places the components at absolute positions and preselects the radio button that
 * matches the current settings. It then replaces the built-in labels with texts from a language
 * file chosen by the locale's language code. Cancel, or closing the window, disposes it without
 * changing the settings.
 */
package org.milerex.asic;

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

public class OcspSettingsFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(OcspSettingsFrame.class.getName());

	
	
	private final JRadioButton noCheckButton = new JRadioButton("Не проверявай валидността на сертификата спрямо OCSP сървър");
	private final JRadioButton checkButton = new JRadioButton("Провери валидността на сертификата спрямо OCSP сървър");
	/**
	 * Groups both radio buttons so that selecting one clears the other.
	 */
	private final ButtonGroup buttonGroup = new ButtonGroup();
	
	private final JButton okButton = new JButton("OK");
	private final JButton cancelButton = new JButton("Cancel");
	private JPanel contentPane;
	/**
	 * Shared settings object: it is read to preselect a button and written only by the OK handler.
	 */
	private SignerSettings settings;
	private final JSeparator separator = new JSeparator();	


	/**
	 * Create the frame.
	 */
	public OcspSettingsFrame(SignerSettings settings) {
		this.settings = settings;
		setResizable(false);
		this.setType(Type.POPUP);
		this.setTitle("OCSP настройки");
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setBounds(100, 100, 380, 125);
		// This overrides the 100,100 position from setBounds; with a null owner the window is
		// centered on screen.
		this.setLocationRelativeTo(this.getOwner());
		contentPane = new JPanel();
		contentPane.setFont(new Font("Arial", Font.PLAIN, 14));
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// With a null layout, each component below must get explicit bounds or it has no size and
		// does not show.
		contentPane.setLayout(null);
		
		buttonGroup.add(noCheckButton);

		noCheckButton.setMargin(new Insets(0, 0, 0, 0));
		noCheckButton.setFont(new Font("Arial", Font.PLAIN, 14));
		noCheckButton.setBounds(5, 5, 350, 20);
		contentPane.add(noCheckButton);

		buttonGroup.add(checkButton);

		checkButton.setMargin(new Insets(0, 0, 0, 0));
		checkButton.setFont(new Font("Arial", Font.PLAIN, 14));
		checkButton.setBounds(5, 30, 350, 20);
		contentPane.add(checkButton);
		
		// A selected no-check button calls disableOcspCheck, otherwise validation is switched on;
		// the window closes in both cases.
		okButton.addActionListener(e -> {
			if (noCheckButton.isSelected()) {
				this.settings.disableOcspCheck();
			}
			else {
				this.settings.setOcspCheckValidating(true);
			}
			this.dispose();
		});

		
		okButton.setMargin(new Insets(0, 0, 0, 0));
		okButton.setFont(new Font("Arial", Font.PLAIN, 14));
		okButton.setBounds(190, 65, 80, 25);
		contentPane.add(okButton);

		cancelButton.addActionListener(e -> {
			this.dispose();
		});

		cancelButton.setMargin(new Insets(0, 0, 0, 0));
		cancelButton.setFont(new Font("Arial", Font.PLAIN, 14));
		cancelButton.setBounds(280, 65, 80, 25);
		contentPane.add(cancelButton);
		separator.setBounds(30, 60, 300, 2);
		contentPane.add(separator);

		// This runs after both buttons are in the group, so selecting one here leaves only one
		// selected.
		if (this.settings.isOcspCheckValidating()) {
			checkButton.setSelected(true);
		}
		else {
			noCheckButton.setSelected(true);
		}
		LocaleProvider lprov = new LocaleProvider();
		ResourceBundle messages = null;
		Reader reader = null;
		try {
			// Label texts come from languages/ASiC_<language>.properties under the working
			// directory, for example ASiC_en.properties for an English locale.
			reader = ParamsReaders.openReader(System.getProperty("user.dir") + "/languages/ASiC_" + lprov.getLocale()
					.getLanguage() + ".properties");
			messages = new PropertyResourceBundle(reader);
			reader.close();
			reader = ParamsReaders.openReader(System.getProperty("user.dir") + "/languages/ASiCMessages_" + lprov
					.getLocale().getLanguage() + ".properties");
		}
		catch (IOException e) {
			// If the first file cannot be read, messages stays null and the built-in labels
			// remain.
			logger.error(e.getMessage(), e);
		}
		finally {
			try {
				if (reader != null) {
					reader.close();
				}
			}
			catch (IOException e) {
				logger.error(e.getMessage());
			}
		}
		
		// Every key must be present, otherwise getString throws MissingResourceException and the
		// constructor fails.
		if (messages != null) {
			this.setTitle(messages.getString("ocsp_title"));
			this.okButton.setText(messages.getString("ocsp_okBtn"));
			this.cancelButton.setText(messages.getString("ocsp_cancelBtn"));
			this.noCheckButton.setText(messages.getString("ocsp_nocheck"));
			this.checkButton.setText(messages.getString("ocsp_check"));
		}

	}

}
