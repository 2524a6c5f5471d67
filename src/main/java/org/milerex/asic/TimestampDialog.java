/*
 * Builds a fixed-size window where the user chooses whether signatures get a timestamp, enters the
 * timestamp server URL and toggles a secured mode, then writes those choices into the
 * SignerSettings passed in. The constructor places every control at absolute pixel positions and
 * wires the listeners. It then seeds the controls from the current settings and finally replaces
 * the default labels with texts read from a language file. OK copies the choices into the settings
 * and closes the window; Cancel closes it without saving. Checking the secure box opens a separate
 * credentials window whose OK is handled by TsaEntryOkListener and whose Cancel is handled by
 * DismissListener.
 */
package org.milerex.asic;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.Reader;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;
import org.milerex.locale.LocaleProvider;
import org.milerex.progress.SignerSettings;
import org.milerex.ui.CredentialsPanel;

public class TimestampDialog extends JFrame {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(TimestampDialog.class.getName());
	private final JRadioButton noTimestampRadio = new JRadioButton("Не добавяй удостоверено време към подписа");
	private final JRadioButton addTimestampRadio = new JRadioButton("Добави удостоверено време към подписа");
	private final ButtonGroup radioGroup = new ButtonGroup();
	private final JPanel urlPanel = new JPanel();
	private final JTextField urlField = new JTextField();
	private final JLabel exampleLabel = new JLabel("Пример: http://ts.tsServer.com"); 
	private final JCheckBox secureCheckBox = new JCheckBox("Защитен TS");
	private final JButton okButton = new JButton("OK");
	private final JButton cancelButton = new JButton("Cancel");
	private JPanel contentPanel;
	/**
	 * Package-private so that TsaEntryOkListener can store the entered credentials in it directly.
	 */
	SignerSettings settings;
	/**
	 * Popup and warning texts; the listeners read it only when clicked, which is after the
	 * constructor has loaded it at its end.
	 */
	private ResourceBundle messages;
	
	public TimestampDialog(SignerSettings settings) {
		
		this.settings = settings;
		// Captured for the anonymous listeners, where this would refer to the listener instead of
		// the window.
		final TimestampDialog dialog = this;
		this.setType(Type.POPUP);
		this.setTitle("Време на подписване");
		this.setResizable(false);
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.setBounds(100, 100, 375, 210);
		// A top-level frame has a null owner, so this centers the window on screen and replaces
		// the 100,100 origin set above.
		this.setLocationRelativeTo(dialog.getOwner());
		this.contentPanel = new JPanel();
		this.contentPanel.setFont(new Font("Arial", Font.PLAIN, 14));
		this.contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		this.setContentPane(contentPanel);
		// With a null layout each child is placed only by its setBounds call, so moving a control
		// means editing its coordinates.
		this.contentPanel.setLayout(null);
		
		this.radioGroup.add(noTimestampRadio);
		this.noTimestampRadio.addActionListener(new ActionListener() {	
			@Override public void actionPerformed(ActionEvent e) {
				// Choosing no timestamp locks the URL field but keeps its text.
				urlField.setEnabled(false);
				urlField.setEditable(false);
			}
		});
		this.noTimestampRadio.setFont(new Font("Arial", Font.PLAIN, 14));
		this.noTimestampRadio.setMargin(new Insets(0,0,0,0));
		this.noTimestampRadio.setBounds(5, 5, 350, 20);
		this.contentPanel.add(noTimestampRadio);
		
		this.radioGroup.add(addTimestampRadio);
		this.addTimestampRadio.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				urlField.setEnabled(true);
				urlField.setEditable(true);
			}
		});
		this.addTimestampRadio.setMargin(new Insets(0,0,0,0));
		this.addTimestampRadio.setFont(new Font("Arial", Font.PLAIN, 14));
		this.addTimestampRadio.setBounds(5, 30, 350, 20);
		this.contentPanel.add(addTimestampRadio);
		
		this.urlPanel.setPreferredSize(new Dimension(400, 100));
		this.urlPanel.setFont(new Font("Arial", Font.PLAIN, 14));
		this.urlPanel.setBorder(new TitledBorder(null, "URL адрес на Timestamp сървър", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		this.urlPanel.setBounds(5, 60, 350, 80);
		this.contentPanel.add(urlPanel);
		this.urlPanel.setLayout(null);
		
		this.urlField.setMargin(new Insets(0,0,0,0));
		this.urlField.setFont(new Font("Arial", Font.PLAIN, 14));
		this.urlField.setBounds(10, 20, 300, 27);
		this.urlField.setColumns(10);
		this.urlPanel.add(urlField);
		
		this.exampleLabel.setBounds(10, 50, 170, 17);
		this.urlPanel.add(exampleLabel);
		
		this.secureCheckBox.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				AbstractButton abstractButton = (AbstractButton) e.getSource();
				// Only checking the box opens the credentials window; unchecking it opens nothing
				// and leaves stored credentials as they are.
				if (abstractButton.isSelected()) {
					// Ask for the timestamp server credentials
					JFrame frame = new JFrame(messages.getString("tsframe_10"));
					frame.setBounds(new Rectangle(10, 10, 280, 150));
					frame.getContentPane().setLayout(null);
					frame.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
					frame.setResizable(false);
			
					// Prefilled with the user and password already held in the settings.
					CredentialsPanel entryPanel = new CredentialsPanel(messages.getString("tsframe_11"), messages.getString("tsframe_12"), settings.getTsUser(), settings.getTsPass());
					entryPanel.setBounds(0, 0, 255, 65);
					frame.getContentPane().add(entryPanel);
					
					JButton frameOkButton = new JButton(messages.getString("tsframe_13"));
					frameOkButton.setBounds(110, 80, 65, 30);
					// Both buttons close only this small window; neither changes the checkbox, so
					// it stays checked even after Cancel.
					frameOkButton.addActionListener(new TsaEntryOkListener(dialog, entryPanel, frame));
					frame.getContentPane().add(frameOkButton);
					
					JButton frameCancelButton = new JButton(messages.getString("tsframe_14"));
					frameCancelButton.setBounds(180, 80, 65, 30);
					frameCancelButton.addActionListener(new DismissListener(dialog, frame));
					frame.getContentPane().add(frameCancelButton);
					
					frame.setLocationRelativeTo(dialog);
					frame.setVisible(true);
				}
			}
		});
		this.secureCheckBox.setMargin(new Insets(0,0,0,0));
		this.secureCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
		this.secureCheckBox.setBounds(200, 50, 120, 20);
		this.urlPanel.add(secureCheckBox);
		
		this.okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// With no timestamp chosen, the URL text is not saved and no URL check is made.
				if (noTimestampRadio.isSelected()) {
					settings.disableTsaSigning();
				}
				else {
					// An empty field shows a warning and returns early, keeping the window open
					// and the settings untouched; a field of only spaces passes and is saved as an
					// empty string after trimming.
					if (urlField.getText() == null || urlField.getText().equalsIgnoreCase("")) {
						JOptionPane.showMessageDialog(null, messages.getString("tsframe_1"), messages.getString("title1"), JOptionPane.WARNING_MESSAGE);
						return;
					}
					settings.setTsaUrlSigning(urlField.getText().trim());
					settings.setTsaSigning(true);
				}
				// Runs in both branches, so the secure flag is stored even when timestamping is
				// off.
				settings.setTsSecurity(secureCheckBox.isSelected());
				dispose();
			}	
		});
		this.okButton.setMargin(new Insets(0,0,0,0));
		this.okButton.setFont(new Font("Arial", Font.PLAIN, 14));
		this.okButton.setBounds(160, 150, 80, 25);
		this.contentPanel.add(okButton);
		
		this.cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		this.cancelButton.setFont(new Font("Arial", Font.PLAIN, 14));
		this.cancelButton.setMargin(new Insets(0,0,0,0));
		this.cancelButton.setBounds(250, 150, 80, 25);
		this.contentPanel.add(cancelButton);
		
		// setSelected fires no action event on the radio buttons, so the URL field's enabled state
		// is set here by hand to match.
		if (settings.isTsaSigning()) {
			this.addTimestampRadio.setSelected(true);
			this.urlField.setEnabled(true);
			this.urlField.setEditable(true);
		}
		else {	
			this.noTimestampRadio.setSelected(true);
			this.urlField.setEnabled(false);
			this.urlField.setEditable(false);
		}
		if (settings.getTsaUrlSigning() != null) {
			this.urlField.setText(settings.getTsaUrlSigning());
		}
		// Setting the checkbox this way fires no action event, so no credentials window opens
		// while the dialog is built.
		this.secureCheckBox.setSelected(settings.isTsSecurity());
		
		LocaleProvider provider = new LocaleProvider();
		
		// Localized UI texts and messages are read from the languages folder
		ResourceBundle bundle = null;
		Reader reader = null;
		try {
			// The path joins the working directory and the locale's language code, e.g. language
			// en gives user.dir/languages/ASiC_en.properties.
			reader = ParamsReaders.openReader(System.getProperty("user.dir") + "/languages/ASiC_" + provider.getLocale().getLanguage() + ".properties");
			bundle = new PropertyResourceBundle(reader);
			
			// Closed before the variable is reused, since the finally block closes only the last
			// reader assigned.
			reader.close();
			
			reader = ParamsReaders.openReader(System.getProperty("user.dir") + "/languages/ASiCMessages_" + provider.getLocale().getLanguage() + ".properties");
			this.messages = new PropertyResourceBundle(reader);
			
		} catch (IOException e) {
			// A missing or unreadable file is only logged; the window still opens, keeping the
			// built-in labels if the first file failed.
			logger.error(e.getMessage(), e);
		}
		finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ex) {
				logger.error(ex.getMessage());
			}
		}
		// Texts are replaced only when the UI bundle loaded; otherwise the literals given at field
		// creation stay visible.
		if (bundle != null) {
			this.setTitle(bundle.getString("tsa_title"));
			this.okButton.setText(bundle.getString("tsa_okBtn"));
			this.cancelButton.setText(bundle.getString("tsa_cancelBtn"));
			this.noTimestampRadio.setText(bundle.getString("tsa_radio1Sign"));
			this.addTimestampRadio.setText(bundle.getString("tsa_radio2Sign"));
			this.secureCheckBox.setText(bundle.getString("tsa_cbTSSec"));
			this.exampleLabel.setText(bundle.getString("tsa_label3Sign"));
			// The cast holds because the panel's border was set to a TitledBorder when it was laid
			// out.
			TitledBorder titledBorder = (TitledBorder) this.urlPanel.getBorder();
			titledBorder.setTitle(bundle.getString("tsa_panel4Sign"));
		}
	}
}
