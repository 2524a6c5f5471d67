/*
 * Builds a small fixed-layout window for choosing whether signatures get a timestamp, which TSA
 * URL to use and whether the TS connection is protected, then writes the choices into a shared
 * XadesOptions. The constructor places components by absolute bounds, wires the listeners and
 * fills the controls from the current settings. It then replaces the hard-coded captions with ones
 * from localized property files. The settings object is changed by the OK button and by the
 * credentials popup that opens when the protected-TS box is ticked; Cancel only disposes.
 */
package org.milerex.xades;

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
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;
import org.milerex.locale.LocaleProvider;
import org.milerex.ui.CredentialsPanel;

@SuppressWarnings("javadoc")
public class TimestampSettingsFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger
			.getLogger(TimestampSettingsFrame.class.getName());
	/**
	 * Package-private, unlike most other controls; its caption is a default that the constructor
	 * replaces when the Xades language file loads.
	 */
	final JRadioButton noTimestampRadio = new JRadioButton(
			"Не добавяй удостоверено време към подписа");
	private final JRadioButton addTimestampRadio = new JRadioButton(
			"Добави удостоверено време към подписа");
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private final JPanel urlPanel = new JPanel();
	final JTextField tsaUrlField = new JTextField();
	private final JLabel exampleLabel = new JLabel(
			"Пример: http://ts.tsServer.com");
	final JCheckBox timestampCheckBox = new JCheckBox("Защитен TS");
	private final JButton okButton = new JButton("OK");
	private final JButton cancelButton = new JButton("Cancel");
	private JPanel contentPanel;

	/**
	 * Options object supplied by the caller. The listeners write to it directly, so the caller
	 * sees changes as soon as they are made.
	 */
	XadesOptions settings;
	/**
	 * Filled at the end of the constructor. Every listener that reads it runs later, on user
	 * action, so the late load comes in time when the file exists.
	 */
	ResourceBundle messages;

	/**
	 * Create the frame.
	 */
	public TimestampSettingsFrame(XadesOptions settings) {

		this.settings = settings;

		// Alias for use inside the anonymous listeners, where this would refer to the listener
		// itself.
		TimestampSettingsFrame frame = this;

		this.setType(Type.POPUP);
		this.setTitle("Време на подписване");
		this.setResizable(false);
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setBounds(100, 100, 375, 210);
		// Runs after setBounds, so the position changes while the 375x210 size is kept.
		this.setLocationRelativeTo(this.getOwner());

		contentPanel = new JPanel();
		contentPanel.setFont(new Font("Arial", Font.PLAIN, 14));
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPanel);
		// With a null layout, sizes and positions come only from the setBounds calls that follow.
		contentPanel.setLayout(null);

		buttonGroup.add(noTimestampRadio);
		// The radio buttons only toggle whether the URL field can be edited; nothing is saved
		// until OK.
		noTimestampRadio.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				tsaUrlField.setEnabled(false);
				tsaUrlField.setEditable(false);
			}
		});
		noTimestampRadio.setFont(new Font("Arial", Font.PLAIN, 14));
		noTimestampRadio.setMargin(new Insets(0, 0, 0, 0));
		noTimestampRadio.setBounds(5, 5, 350, 20);
		contentPanel.add(noTimestampRadio);

		buttonGroup.add(addTimestampRadio);
		addTimestampRadio.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				tsaUrlField.setEnabled(true);
				tsaUrlField.setEditable(true);
			}
		});
		addTimestampRadio.setMargin(new Insets(0, 0, 0, 0));
		addTimestampRadio.setFont(new Font("Arial", Font.PLAIN, 14));
		addTimestampRadio.setBounds(5, 30, 350, 20);
		contentPanel.add(addTimestampRadio);

		urlPanel.setPreferredSize(new Dimension(400, 100));
		urlPanel.setFont(new Font("Arial", Font.PLAIN, 14));
		urlPanel.setBorder(new TitledBorder(null,
				"URL адрес на Timestamp сървър", TitledBorder.LEADING,
				TitledBorder.TOP, null, null));
		urlPanel.setBounds(5, 60, 350, 80);
		contentPanel.add(urlPanel);
		urlPanel.setLayout(null);

		tsaUrlField.setMargin(new Insets(0, 0, 0, 0));
		tsaUrlField.setFont(new Font("Arial", Font.PLAIN, 14));
		tsaUrlField.setBounds(10, 20, 300, 27);
		tsaUrlField.setColumns(10);
		urlPanel.add(tsaUrlField);

		exampleLabel.setBounds(10, 50, 170, 17);
		urlPanel.add(exampleLabel);
		// Ticking the box opens a separate credentials window filled with the stored TS user and
		// password. Unticking does nothing, so previously stored credentials remain.
		timestampCheckBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				AbstractButton abstractButton = (AbstractButton) e.getSource();
				boolean selected = abstractButton.isSelected();

				if (selected) {

					final JFrame dialog = new JFrame(
							messages.getString("tsframe_10"));
					dialog.setBounds(new Rectangle(10, 10, 280, 150));
					dialog.getContentPane().setLayout(null);
					dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
					dialog.setResizable(false);

					final CredentialsPanel credentialsPanel = new CredentialsPanel(
							messages.getString("tsframe_11"),
							messages.getString("tsframe_12"),
							frame.settings.getTsUser(),
							frame.settings.getTsPass());

					credentialsPanel.setBounds(0, 0, 255, 65);
					dialog.getContentPane().add(credentialsPanel);

					JButton okButton = new JButton(
							messages.getString("tsframe_13"));
					okButton.setBounds(110, 80, 65, 30);
					okButton.addActionListener(new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent e) {

							// Credentials are stored only when the trimmed password is non-empty;
							// a blank password closes the window and keeps the old values. These
							// writes happen at once, so pressing Cancel on the main window
							// afterwards does not undo them.
							boolean passwordEmpty = false;

							if (credentialsPanel.getPassword().trim() == null
									|| credentialsPanel.getPassword().trim()
											.equalsIgnoreCase("")) {

								passwordEmpty = true;
							}

							if (passwordEmpty == false) {
								frame.settings.setTsUser(credentialsPanel
										.getUsername().trim());
								frame.settings.setTsPass(credentialsPanel
										.getPassword().trim());
							}

							dialog.dispose();
						}
					});
					dialog.getContentPane().add(okButton);

					JButton cancelButton = new JButton(
							messages.getString("tsframe_14"));
					cancelButton.setBounds(180, 80, 65, 30);
					cancelButton.addActionListener(new FrameDisposer(frame,
							dialog));
					dialog.getContentPane().add(cancelButton);

					dialog.setLocationRelativeTo(frame);
					dialog.setVisible(true);
				}
			}
		});
		timestampCheckBox.setMargin(new Insets(0, 0, 0, 0));
		timestampCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
		timestampCheckBox.setBounds(200, 50, 120, 20);
		urlPanel.add(timestampCheckBox);

		// Choosing no timestamp disables TSA signing. Otherwise an empty URL field shows a warning
		// and returns, leaving the window open with nothing saved. A URL with surrounding spaces
		// is stored trimmed.
		okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				if (noTimestampRadio.isSelected()) {
					frame.settings.disableTsaSigning();
				} else {
					if (tsaUrlField.getText() == null
							|| tsaUrlField.getText().equalsIgnoreCase("")) {
						JOptionPane.showMessageDialog(null, messages.getString("tsframe_1"),
								messages.getString("title1"),
								JOptionPane.WARNING_MESSAGE);
						return;
					}
					frame.settings.setTsaUrlSigning(tsaUrlField.getText().trim());
					frame.settings.setTsaSigning(true);
				}

				// Saved in both branches, so the protected-TS flag is kept even when timestamping
				// is turned off.
				frame.settings.setTsSecurity(timestampCheckBox.isSelected());

				frame.dispose();
			}
		});
		okButton.setMargin(new Insets(0, 0, 0, 0));
		okButton.setFont(new Font("Arial", Font.PLAIN, 14));
		okButton.setBounds(160, 150, 80, 25);
		contentPanel.add(okButton);
		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Closes without writing the radio, URL or checkbox state back to settings.
				frame.dispose();
			}
		});
		cancelButton.setFont(new Font("Arial", Font.PLAIN, 14));
		cancelButton.setMargin(new Insets(0, 0, 0, 0));
		cancelButton.setBounds(250, 150, 80, 25);
		contentPanel.add(cancelButton);

		// The initial state mirrors the settings: the selected radio button and the URL field's
		// editability follow isTsaSigning, and a stored URL is shown even when timestamping is
		// off.
		if (frame.settings.isTsaSigning()) {
			addTimestampRadio.setSelected(true);
			tsaUrlField.setEnabled(true);
			tsaUrlField.setEditable(true);
		} else {
			noTimestampRadio.setSelected(true);
			tsaUrlField.setEnabled(false);
			tsaUrlField.setEditable(false);
		}
		
		if (frame.settings.getTsaUrlSigning() != null) {
			
			tsaUrlField.setText(frame.settings.getTsaUrlSigning());
		}

		timestampCheckBox.setSelected(frame.settings.isTsSecurity());

		// Two bundles are read for the current locale's language from the languages folder under
		// the working directory: Xades_ for captions and XadesMessages_ for dialog texts. The
		// first reader is closed before the variable is reused, and the finally block closes the
		// second. If the first read fails, neither bundle is set.
		LocaleProvider provider = new LocaleProvider();
		ResourceBundle resourceBundle = null;
		Reader reader = null;

		try {

			reader = XadesFiles.openReader(System.getProperty("user.dir")
					+ "/languages/Xades_" + provider.getLocale().getLanguage()
					+ ".properties");
			resourceBundle = new PropertyResourceBundle(reader);
			reader.close();

			reader = XadesFiles.openReader(System.getProperty("user.dir")
					+ "/languages/XadesMessages_" + provider.getLocale().getLanguage()
					+ ".properties");
			messages = new PropertyResourceBundle(reader);
		} catch (IOException e) {

			logger.error(e.getMessage(), e);
		} finally {

			try {

				if (reader != null) {

					reader.close();
				}
			} catch (IOException e) {

				logger.error(e.getMessage());
			}
		}

		// Captions are replaced only when the caption file loaded; otherwise the hard-coded texts
		// stay. The URL panel's title is changed on its existing TitledBorder.
		if (resourceBundle != null) {

			this.setTitle(resourceBundle.getString("tsa_title"));
			okButton.setText(resourceBundle.getString("tsa_okBtn"));
			cancelButton.setText(resourceBundle.getString("tsa_cancelBtn"));
			noTimestampRadio.setText(resourceBundle.getString("tsa_radio1Sign"));
			addTimestampRadio.setText(resourceBundle.getString("tsa_radio2Sign"));
			timestampCheckBox.setText(resourceBundle.getString("tsa_cbTSSec"));
			exampleLabel.setText(resourceBundle.getString("tsa_label3Sign"));
			TitledBorder border = (TitledBorder) urlPanel.getBorder();
			border.setTitle(resourceBundle.getString("tsa_panel4Sign"));
		}
	}
}
