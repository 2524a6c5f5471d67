/*
 * Builds a fixed-layout Swing window where the user chooses whether a signature gets a timestamp,
 * enters the timestamp server URL and can open a second window for server credentials. The
 * constructor reads the current choices from the shared SignerOptions to preset the controls, and
 * the OK handler writes them back. Cancel or closing the window leaves the options unchanged,
 * apart from credentials already applied in the second window. After the controls are wired,
 * localized texts are loaded from properties files under the working directory and replace the
 * built-in labels when loading succeeds.
 */
package org.milerex.signing;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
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
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

import org.milerex.locale.LocaleProvider;
import org.milerex.ui.CredentialsPanel;

/**
 * Dialog for adding timestamp support while signing the PDF
 */
public class TimestampDialog extends JFrame
{

	private static final long serialVersionUID = 1L;

	/** Logger. Used for error logging */
	private static final Logger logger = Logger.getLogger(TimestampDialog.class.getName());

	/** Radio button. Used for not setting timestamp */
	private final JRadioButton noTimestampButton = new JRadioButton("Не добавяй удостоверено време към подписа");
	/** Radio button. Used for setting timestamp */
	private final JRadioButton addTimestampButton = new JRadioButton("Добави удостоверено време към подписа");
	
	/** Button group for radio buttons */
	private final ButtonGroup buttonGroup = new ButtonGroup();
	/** Panel for TSA URL address and see example url */
	private final JPanel urlPanel = new JPanel();
	/** Field for entering TSA URL address */
	private final JTextField urlField = new JTextField();
	/** Label with example of TSA URL address */
	private final JLabel exampleLabel = new JLabel("Пример: http://ts.tsServer.com");
	/**
	 * Check box whose state is saved as the timestamp security flag on OK; ticking it also opens
	 * the credentials window.
	 */
	private final JCheckBox securedCheckBox = new JCheckBox("Защитен TS");
	/** Button for closing the dialog window and setting timestamp */
	private final JButton okButton = new JButton("OK");
	/** Button for closing the dialog window and canceling any timestamp setting */
	private final JButton cancelButton = new JButton("Cancel");
	
	/** Content panel. Here go all <code>JComponent</code> */
	private JPanel contentPanel;
	
	/** Settings of the signer */
	private SignerOptions settings;
	
	/**
	 * Bundle of message texts for the warning and the credentials window; it is filled only at the
	 * end of the constructor, so only listeners that run after construction read it.
	 */
	private ResourceBundle messages;

	/**
	 * Construct the dialog
	 */
	public TimestampDialog(SignerOptions settings)
	{
		// The options object is kept by reference and every listener writes straight into it, so
		// the caller sees the changes without any return value.
		this.settings = settings;
		setType(Window.Type.POPUP);
		setTitle("Време на подписване");
		setResizable(false);
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 375, 210);
		// A frame has no owner here, and with a null argument Swing centers the window on the
		// screen.
		setLocationRelativeTo(getOwner());
		contentPanel = new JPanel();
		contentPanel.setFont(new Font("Arial", Font.PLAIN, 14));
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPanel);
		// With no layout manager, every component is placed by setBounds in pixels and must fit
		// inside the 375 by 210 frame.
		contentPanel.setLayout(null);
		
		// The button group makes the two radio buttons mutually exclusive; their listeners let the
		// URL field take input only while a timestamp is wanted.
		buttonGroup.add(noTimestampButton);
		noTimestampButton.addActionListener((ActionEvent action) ->
		{
				urlField.setEnabled(false);
				urlField.setEditable(false);
		});
		noTimestampButton.setFont(new Font("Arial", Font.PLAIN, 14));
		noTimestampButton.setMargin(new Insets(0, 0, 0, 0));
		noTimestampButton.setBounds(5, 5, 350, 20);
		contentPanel.add(noTimestampButton);
		buttonGroup.add(addTimestampButton);
		addTimestampButton.addActionListener((ActionEvent action) ->
		{
				urlField.setEnabled(true);
				this.urlField.setEditable(true);
		});
		addTimestampButton.setMargin(new Insets(0, 0, 0, 0));
		addTimestampButton.setFont(new Font("Arial", Font.PLAIN, 14));
		addTimestampButton.setBounds(5, 30, 350, 20);
		contentPanel.add(addTimestampButton);
		
		urlPanel.setPreferredSize(new Dimension(400, 100));
		urlPanel.setFont(new Font("Arial", Font.PLAIN, 14));
		urlPanel.setBorder(new TitledBorder(null, "URL адрес на Timestamp сървър", TitledBorder.LEADING,
				TitledBorder.TOP, null, null));
		urlPanel.setBounds(5, 60, 350, 80);
		contentPanel.add(urlPanel);
		// Child bounds below are relative to this panel, not to the frame.
		urlPanel.setLayout(null);
		
		urlField.setMargin(new Insets(0, 0, 0, 0));
		urlField.setFont(new Font("Arial", Font.PLAIN, 14));
		urlField.setBounds(10, 20, 300, 27);
		urlField.setColumns(10);
		urlPanel.add(urlField);
		exampleLabel.setBounds(10, 50, 170, 17);
		urlPanel.add(exampleLabel);
		securedCheckBox.addActionListener((ActionEvent action) ->
		{
				// The handler acts only when the box becomes selected; unticking it just changes
				// the flag that OK saves.
				final AbstractButton abstractButton = (AbstractButton) action.getSource();
				if (abstractButton.isSelected())
				{
					JFrame credentialsFrame = new JFrame(messages.getString("tsframe_10"));
					credentialsFrame.setBounds(new Rectangle(10, 10, 280, 150));
					credentialsFrame.getContentPane().setLayout(null);
					credentialsFrame.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
					credentialsFrame.setResizable(false);
					
					// The panel is prefilled with the user name and password already stored in the
					// options.
					CredentialsPanel credPanel = new CredentialsPanel(
						messages.getString("tsframe_11"),
						messages.getString("tsframe_12"), 
						this.settings.getTsUser(),
						this.settings.getTsPass());
					credPanel.setBounds(0, 0, 255, 65);
					credentialsFrame.getContentPane().add(credPanel);
				
					JButton applyCredentialsButton = new JButton(messages.getString("tsframe_13"));
					applyCredentialsButton.setBounds(110, 80, 65, 30);
					applyCredentialsButton.addActionListener((ActionEvent applyAction) ->
					{
						// Credentials are stored only when the trimmed password is non-empty; a
						// blank password keeps the stored user and password, and the window closes
						// either way.
						if (credPanel.getPassword().trim() != null 
								&& !credPanel.getPassword().trim().equalsIgnoreCase(""))
						{
							this.settings.setTsUser(credPanel.getUsername().trim());
							this.settings.setTsPass(credPanel.getPassword().trim());
						}
						credentialsFrame.dispose();
					});
					credentialsFrame.getContentPane().add(applyCredentialsButton);
					
					JButton cancelCredButton = new JButton(messages.getString("tsframe_14"));
					cancelCredButton.setBounds(180, 80, 65, 30);
					cancelCredButton.addActionListener((ActionEvent cancelAction) ->
					{
						credentialsFrame.dispose();
					});
					credentialsFrame.getContentPane().add(cancelCredButton);
					// Centering on this dialog keeps the credentials window over the timestamp
					// window.
					credentialsFrame.setLocationRelativeTo(this);
					credentialsFrame.setVisible(true);
				}
		});
		
		securedCheckBox.setMargin(new Insets(0, 0, 0, 0));
		securedCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
		securedCheckBox.setBounds(200, 50, 120, 20);
		urlPanel.add(securedCheckBox);
		
		okButton.addActionListener((ActionEvent action) ->
		{
				if (noTimestampButton.isSelected())
					TimestampDialog.this.settings.disableTsaSigning();
				else
				{
					if (urlField.getText() == null || urlField.getText().equalsIgnoreCase(""))
					{
						JOptionPane.showMessageDialog(null, messages.getString("tsframe_1"),
								messages.getString("title1"), JOptionPane.WARNING_MESSAGE);
						return;
					}
					TimestampDialog.this.settings.setTsaUrlSigning(urlField.getText().trim());
					TimestampDialog.this.settings.setTsaSigning(true);
				}
				// The security flag is saved in both branches, even when timestamping is turned
				// off.
				TimestampDialog.this.settings.setTsSecurity(securedCheckBox.isSelected());
				dispose();
		});
		okButton.setMargin(new Insets(0, 0, 0, 0));
		okButton.setFont(new Font("Arial", Font.PLAIN, 14));
		okButton.setBounds(160, 150, 80, 25);
		contentPanel.add(okButton);
		cancelButton.addActionListener((ActionEvent action) ->
		{
				dispose();
		});
		cancelButton.setFont(new Font("Arial", Font.PLAIN, 14));
		cancelButton.setMargin(new Insets(0, 0, 0, 0));
		cancelButton.setBounds(250, 150, 80, 25);
		contentPanel.add(cancelButton);
		
		// Presetting the radio button and the field state from the options keeps the field's
		// enabled state consistent with the selection, just as the radio listeners do.
		if (this.settings.isTsaSigning())
		{
			this.addTimestampButton.setSelected(true);
			urlField.setEnabled(true);
			this.urlField.setEditable(true);
		}
		else
		{
			this.noTimestampButton.setSelected(true);
			urlField.setEnabled(false);
			this.urlField.setEditable(false);
		}
		
		// A null URL in the options leaves the field empty.
		if (this.settings.getTsaUrlSigning() != null)
			this.urlField.setText(this.settings.getTsaUrlSigning());
		this.securedCheckBox.setSelected(this.settings.isTsSecurity());
		
		final LocaleProvider localeProvider = new LocaleProvider();
		// For a locale whose language is "bg", this yields the working directory followed by
		// /languages/PDF_bg.properties; the messages file below follows the same pattern with the
		// PDFMessages_ prefix.
		final String languagePath = System.getProperty("user.dir")
				+ "/languages/PDF_"
				+ localeProvider.getLocale().getLanguage() 
				+ ".properties";
		
		ResourceBundle properties = null;
		final String messagesProperties = System.getProperty("user.dir")
				+ "/languages/PDFMessages_"
				+ localeProvider.getLocale().getLanguage()
				+ ".properties";
		Reader reader = null;
		try
		{
			// The first reader is closed before the variable is reused, so the finally block only
			// has to close whichever reader is still open when a step fails or finishes.
			reader = ReaderFactory.openReader(languagePath);
			properties = new PropertyResourceBundle(reader);
			reader.close();
			reader = ReaderFactory.openReader(messagesProperties);
			this.messages = new PropertyResourceBundle(reader);
		}
		catch (IOException e)
		{
			// On failure the error is logged and construction continues; the properties bundle
			// then stays null, so the built-in texts remain.
			logger.error(e.getMessage(), e);
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (IOException e)
			{
				logger.error(e.getMessage());
			}
		}
		
		// Each key is looked up only when the interface bundle loaded, replacing the hard-coded
		// texts set when the fields were created.
		if (properties != null)
		{
			this.setTitle(properties.getString("tsa_title"));
			this.okButton.setText(properties.getString("tsa_okBtn"));
			this.cancelButton.setText(properties.getString("tsa_cancelBtn"));
			this.noTimestampButton.setText(properties.getString("tsa_radio1Sign"));
			this.addTimestampButton.setText(properties.getString("tsa_radio2Sign"));
			this.securedCheckBox.setText(properties.getString("tsa_cbTSSec"));
			this.exampleLabel.setText(properties.getString("tsa_label3Sign"));
			
			// The border was created above as a TitledBorder, so the cast holds, and changing its
			// title in place relabels the URL panel.
			TitledBorder border = (TitledBorder) this.urlPanel.getBorder();
			border.setTitle(properties.getString("tsa_panel4Sign"));
		}
	}
}
