/*
 * Small window that lets the user choose how certificate revocation is checked, and writes that
 * choice into the shared AsicParams object. The value written is 0 for no CRL check and 1 for
 * fetching the CRL from the certificate's distribution point. The constructor builds every
 * component at fixed bounds and preselects the radio button that matches the current setting. It
 * then swaps the built-in captions for texts from the language file of the current locale, when
 * that file can be read. Only the OK handler writes back; Cancel and closing the window just
 * dispose of it.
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

public class CrlDialog extends JFrame {


	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(CrlDialog.class.getName());
	private JPanel contentPanel;
	private final JRadioButton noCheckRadio = new JRadioButton("Не проверявай валидността на сертификата спрямо CRL");
	private final JRadioButton fetchCrlRadio = new JRadioButton("Вземи CRL файла от CRL Distribution point на сертификата");
	private final JSeparator separator = new JSeparator();
	private final JButton okButton = new JButton("OK");
	private final JButton cancelButton = new JButton("Cancel");
	/**
	 * Settings object passed in by the caller; the OK handler changes it in place, so the caller
	 * sees the new value without a return value.
	 */
	private AsicParams params;
	/**
	 * Groups the two radio buttons so that selecting one clears the other.
	 */
	private final ButtonGroup radioGroup = new ButtonGroup();
	
	
	public CrlDialog(AsicParams params) {
		final CrlDialog dialog = this;
		this.params = params;
		dialog.setTitle("CRL проверка");
		dialog.setResizable(false);
		dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		dialog.setBounds(100, 100, 435, 130);
		// contentPanel is still null here, so Swing centers the window on screen, replacing the
		// 100,100 origin set just above.
		dialog.setLocationRelativeTo(contentPanel);
		contentPanel = new JPanel();
		contentPanel.setFont(new Font("Arial", Font.PLAIN, 14));
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		dialog.setContentPane(contentPanel);
		// Null layout: every child below is placed by its own setBounds, so the 435x130 frame size
		// has to stay in step with those bounds.
		contentPanel.setLayout(null);
	
			radioGroup.add(noCheckRadio);
			noCheckRadio.setMargin(new Insets(0, 0, 0, 0));
			noCheckRadio.setFont(new Font("Arial", Font.PLAIN, 14));
			noCheckRadio.setBounds(5, 5, 420, 20);
			contentPanel.add(noCheckRadio);
		
			radioGroup.add(fetchCrlRadio);
			fetchCrlRadio.setMargin(new Insets(0, 0, 0, 0));
			fetchCrlRadio.setFont(new Font("Arial", Font.PLAIN, 14));
			fetchCrlRadio.setBounds(5, 30, 420, 20);
			contentPanel.add(fetchCrlRadio);
		
			separator.setBounds(10, 60, 410, 2);
			contentPanel.add(separator);
		
			// Anything other than the no-check radio maps to 1, so this dialog only ever stores 0
			// or 1.
			okButton.addActionListener(event -> {
				if (noCheckRadio.isSelected())
					dialog.params.setCrlMethodValidating(0);
				else
					dialog.params.setCrlMethodValidating(1);
				dialog.dispose();
			});
			okButton.setMargin(new Insets(0, 0, 0, 0));
			okButton.setFont(new Font("Arial", Font.PLAIN, 14));
			okButton.setBounds(210, 70, 80, 25);
			contentPanel.add(okButton);
			
			cancelButton.addActionListener(event -> dialog.dispose());
			cancelButton.setFont(new Font("Arial", Font.PLAIN, 14));
			cancelButton.setMargin(new Insets(0, 0, 0, 0));
			cancelButton.setBounds(300, 70, 80, 25);
			contentPanel.add(cancelButton);
		// Preselection mirrors the OK mapping: 0 selects no check, and any other stored value
		// selects CRL fetching.
		if (dialog.params.getCrlMethodValidating() == 0)
			noCheckRadio.setSelected(true);
		else
			fetchCrlRadio.setSelected(true);
		LocaleProvider lp = new LocaleProvider();
		Reader input = null;
		String path = null;
		ResourceBundle bundle = null;
		try {
			// The file name comes from the locale language code; for example, language bg gives
			// languages/ASiC_bg.properties under the working directory.
			path = System.getProperty("user.dir") +"/languages/ASiC_" + lp.getLocale().getLanguage() + ".properties";
			input = ParamsReaders.openReader(path);
			bundle = new PropertyResourceBundle(input);
			input.close();
			path = System.getProperty("user.dir") +"/languages/ASiCMessages_" + lp.getLocale().getLanguage() + ".properties";
			input = ParamsReaders.openReader(path);
		} catch (IOException e) {
			// On a read failure bundle stays null, and the hard-coded captions above stay in
			// place.
			log.error(e.getMessage(), e);
		} finally {
			try {
				if (input != null)
					input.close();
			} catch (IOException e) {
				log.error(e.getMessage());
			}
		}
		// ResourceBundle.getString throws MissingResourceException if any of these keys is absent
		// from the file.
		if (bundle != null) {
			dialog.setTitle(bundle.getString("crl_title"));
			okButton.setText(bundle.getString("crl_okBtn"));
			cancelButton.setText(bundle.getString("crl_cancelBtn"));
			noCheckRadio.setText(bundle.getString("crl_nocheck"));
			fetchCrlRadio.setText(bundle.getString("crl_check"));
		}
	}

}
