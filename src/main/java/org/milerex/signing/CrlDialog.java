/*
 * Window that lets the user choose whether certificates are checked against a CRL: no check, or
 * fetch the list from the certificate's distribution point. The constructor lays out two grouped
 * radios and OK/Cancel buttons at fixed positions, preselects a radio from the owner's stored
 * value, then swaps the built-in texts for localized ones. The listener classes keep a reference
 * to this dialog; OK writes the selection back to the owner and disposes, and Cancel only
 * disposes.
 */
package org.milerex.signing;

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

/**
 * Конфигуриране/проверка валидността на удостоверения,
 * за способ за проверка наличието в CRL
 * , тип: без необходимост от проверяване
 * , CRL file/Point distribution 
 *      
 * 
 */

public class CrlDialog extends JFrame {

	
	private static final long serialVersionUID = 1L;
	

	private static final Logger logger = Logger.getLogger(CrlDialog.class.getName());
	
	
	
	private JPanel contentPanel;
	final JRadioButton noCheckRadio = new JRadioButton("Не проверявай валидността на сертификата спрямо CRL");
	final JRadioButton checkRadio = new JRadioButton("Вземи CRL файла от CRL Distribution point на сертификата");
	private final JSeparator separator = new JSeparator();
	private final JButton okButton = new JButton("OK");
	private final JButton cancelButton = new JButton("Cancel");
	
	/**
	 * Options object that is read at construction for the initial selection and written by
	 * CrlOkListener on OK.
	 */
	SignerOptions owner;
	private final ButtonGroup buttonGroup = new ButtonGroup();
	

	/**
	 * 
	 * @param owner the options holding the CRL check setting
	 */
	public CrlDialog(SignerOptions owner) {
		
		this.owner = owner;
		final CrlDialog dialog = this;
		
		dialog.setTitle("CRL проверка");
		dialog.setResizable(false);
		dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		dialog.setBounds(100, 100, 435, 130);
		// contentPanel is still null here, so the window is centred on the screen.
		dialog.setLocationRelativeTo(dialog.contentPanel);
				
		contentPanel = new JPanel();
		contentPanel.setFont(new Font("Arial", Font.PLAIN, 14));
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		dialog.setContentPane(contentPanel);
		// With a null layout, every child needs the explicit setBounds call given below.
		contentPanel.setLayout(null);
		
		// Grouping both radios keeps exactly one of them selected at a time.
		buttonGroup.add(noCheckRadio);
		
		
		noCheckRadio.addActionListener(new CrlNoCheckListener(dialog));
		
		noCheckRadio.setMargin(new Insets(0, 0, 0, 0));
		noCheckRadio.setFont(new Font("Arial", Font.PLAIN, 14));
		noCheckRadio.setBounds(5, 5, 420, 20);
		contentPanel.add(noCheckRadio);
		buttonGroup.add(checkRadio);
		
		checkRadio.addActionListener(new CrlCheckListener(dialog));
		
		
		checkRadio.setMargin(new Insets(0, 0, 0, 0));
		checkRadio.setFont(new Font("Arial", Font.PLAIN, 14));
		checkRadio.setBounds(5, 30, 420, 20);
		contentPanel.add(checkRadio);
		separator.setBounds(10, 60, 410, 2);
		contentPanel.add(separator);

		okButton.addActionListener(new CrlOkListener(dialog));
		
		okButton.setMargin(new Insets(0, 0, 0, 0));
		okButton.setFont(new Font("Arial", Font.PLAIN, 14));
		okButton.setBounds(210, 70, 80, 25);
		contentPanel.add(okButton);
		
		cancelButton.addActionListener(new CrlCancelListener(dialog));
		
		cancelButton.setFont(new Font("Arial", Font.PLAIN, 14));
		cancelButton.setMargin(new Insets(0, 0, 0, 0));
		cancelButton.setBounds(300, 70, 80, 25);
		contentPanel.add(cancelButton);
		
		// Any stored value other than 0 selects the distribution-point option, matching
		// CrlOkListener, which writes only 0 or 1.
		if (owner.getCrlMethodValidating() == 0) {
			noCheckRadio.setSelected(true);
		} else {
			checkRadio.setSelected(true);
		}
		
/////////////////////////////////////////////////////////
// Localize
		
		LocaleProvider localeProvider = new LocaleProvider();

		ResourceBundle rb = null;
		Reader stream = null;

		try {
			// The path is the working directory plus languages/PDF_<language>.properties, for
			// example PDF_en.properties for English; an IOException leaves rb null and the
			// built-in texts stay.
			stream = ReaderFactory.openReader(System.getProperty("user.dir") + "/languages/PDF_"
					+ localeProvider.getLocale().getLanguage() + ".properties");
			rb = new PropertyResourceBundle(stream);
			stream.close();

			stream = ReaderFactory.openReader(System.getProperty("user.dir") + "/languages/PDFMessages_"
					+ localeProvider.getLocale().getLanguage() + ".properties");
		} catch (IOException ie) {
			logger.error(ie.getMessage(), ie);
		} finally {
			// Closes whatever reader stream holds last, normally the messages file, because the
			// first reader was already closed; a failure to close is only logged.
			try {
				if (stream != null)
					stream.close();
			} catch (IOException ioe) {
				logger.error(ioe.getMessage());
			}
		}

		
		// The texts are applied only when the first file loaded; getString throws
		// MissingResourceException if any of these keys is absent.
		if (rb != null) {
			setTitle(rb.getString("crl_title"));
			okButton.setText(rb.getString("crl_okBtn"));
			cancelButton.setText(rb.getString("crl_cancelBtn"));
			noCheckRadio.setText(rb.getString("crl_nocheck"));
			checkRadio.setText(rb.getString("crl_check"));
		
		}
		
	}	
}
