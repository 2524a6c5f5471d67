/*
 * Builds a fixed-layout window that chooses whether signatures get a timestamp, which server URL
 * to use and whether the server is reached securely, starting from the values in the shared
 * SignerSettings. The two radio buttons are wired to NoTimestampListener and
 * TimestampEnableListener, which toggle the URL field. The secure checkbox is wired to
 * TimestampCheckListener, which asks for credentials, and OK and Cancel go to TimestampOkListener
 * and TimestampCancelListener. Those listeners reach the package-private fields, settings and
 * messages directly. Labels start as built-in defaults and are replaced from per-language
 * properties files under the working directory when they load.
 */
package org.milerex.pkcs7;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;
import org.milerex.locale.LocaleProvider;
import org.milerex.progress.SignerSettings;

public class TimestampDialog extends JFrame {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = Logger
			.getLogger(TimestampDialog.class.getName());

	private JPanel contentPanel;

	/**
	 * Package-private, along with tsUrlField, tsSecureCheck, settings and messages, so the
	 * listener classes can read and change them.
	 */
	final JRadioButton noTimestampRadio = new JRadioButton(
			"Не добавяй удостоверено време към подписа");
	private final JRadioButton addTimestampRadio = new JRadioButton(
			"Добави удостоверено време към подписа");
	private final ButtonGroup radioGroup = new ButtonGroup();
	private final JPanel tsPanel = new JPanel();
	final JTextField tsUrlField = new JTextField();
	private final JLabel exampleLabel = new JLabel(
			"Пример: http://ts.tsServer.com");
	final JCheckBox tsSecureCheck = new JCheckBox("Защитен TS");
	private final JButton okButton = new JButton("OK");
	private final JButton cancelButton = new JButton("Cancel");
	SignerSettings settings;
	/**
	 * Message texts for the listeners' windows; FileUtil.KEYS is kept unless the language-specific
	 * messages file loads in the constructor.
	 */
	ResourceBundle messages = FileUtil.KEYS;

	public TimestampDialog(SignerSettings settings) {
		this.settings = settings;
		// initialize JFrame
		setType(Window.Type.POPUP);

		this.setTitle("Време на подписване");
		this.setResizable(false);
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setBounds(100, 100, 375, 210);
		// The frame is built without an owner, so getOwner() returns null and the window is
		// centered on the screen; the earlier setBounds still fixes its size.
		this.setLocationRelativeTo(this.getOwner());
		contentPanel = new JPanel();
		contentPanel.setFont(new Font("Arial", Font.PLAIN, 14));
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPanel);
		// Null layout: each component is placed by its own setBounds call inside the 375x210
		// frame.
		contentPanel.setLayout(null);

		/* Radio Button 1 ---------------------------------------------------------- */
		radioGroup.add(noTimestampRadio);
		noTimestampRadio.addActionListener(new NoTimestampListener(this));
		noTimestampRadio.setFont(new Font("Arial", Font.PLAIN, 14));
		noTimestampRadio.setMargin(new Insets(0, 0, 0, 0));
		noTimestampRadio.setBounds(5, 5, 350, 20);
		contentPanel.add(noTimestampRadio);
		/* Radio Button 2 ---------------------------------------------------------- */
		radioGroup.add(addTimestampRadio);
		addTimestampRadio.addActionListener(new TimestampEnableListener(this));
		addTimestampRadio.setMargin(new Insets(0, 0, 0, 0));
		addTimestampRadio.setFont(new Font("Arial", Font.PLAIN, 14));
		addTimestampRadio.setBounds(5, 30, 350, 20);
		contentPanel.add(addTimestampRadio);

		// The null layout doesn't use the preferred size; the setBounds call below gives the panel
		// its real 350x80 area.
		tsPanel.setPreferredSize(new Dimension(400, 100));
		tsPanel.setFont(new Font("Arial", Font.PLAIN, 14));
		tsPanel.setBorder(new TitledBorder(null,
				"URL адрес на Timestamp сървър", TitledBorder.LEADING,
				TitledBorder.TOP, null, null));
		tsPanel.setBounds(5, 60, 350, 80);
		contentPanel.add(tsPanel);
		tsPanel.setLayout(null);
		/* text field for entering the timestamp server url ------------------- */
		tsUrlField.setMargin(new Insets(0, 0, 0, 0));
		tsUrlField.setFont(new Font("Arial", Font.PLAIN, 14));
		tsUrlField.setBounds(10, 20, 300, 27);
		tsUrlField.setColumns(10);
		tsPanel.add(tsUrlField);
		/* label with a sample url ------------------------------------------ */
		exampleLabel.setBounds(10, 50, 170, 17);
		tsPanel.add(exampleLabel);

		// The listener fires only on user clicks, so the setSelected call later in this
		// constructor doesn't open the credentials window.
		tsSecureCheck.addActionListener(new TimestampCheckListener(this));
		tsSecureCheck.setMargin(new Insets(0, 0, 0, 0));
		tsSecureCheck.setFont(new Font("Arial", Font.PLAIN, 14));
		tsSecureCheck.setBounds(200, 50, 120, 20);
		tsPanel.add(tsSecureCheck);
		/* Button OK ---------------------------------------------------------------- */
		okButton.addActionListener(new TimestampOkListener(this));
		okButton.setMargin(new Insets(0, 0, 0, 0));
		okButton.setFont(new Font("Arial", Font.PLAIN, 14));
		okButton.setBounds(160, 150, 80, 25);
		contentPanel.add(okButton);
		/* Button Cancel -------------------------------------------------------- */
		cancelButton.addActionListener(new TimestampCancelListener(this));
		cancelButton.setFont(new Font("Arial", Font.PLAIN, 14));
		cancelButton.setMargin(new Insets(0, 0, 0, 0));
		cancelButton.setBounds(250, 150, 80, 25);
		contentPanel.add(cancelButton);

		// setSelected fires no action event, so the URL field's state is set here by hand to match
		// what the radio listeners would do.
		if (this.settings.isTsaSigning()) {
			addTimestampRadio.setSelected(true);
			tsUrlField.setEnabled(true);
			tsUrlField.setEditable(true);
		} else {
			noTimestampRadio.setSelected(true);
			tsUrlField.setEnabled(false);
			tsUrlField.setEditable(false);
		}

		// With no saved URL the field stays empty; pressing OK with the timestamp option chosen
		// then shows a warning instead of closing.
		if (this.settings.getTsaUrlSigning() != null)
			tsUrlField.setText(this.settings.getTsaUrlSigning());

		tsSecureCheck.setSelected(this.settings.isTsSecurity());

		LocaleProvider lp = new LocaleProvider();
		ResourceBundle bundle = null;
		Reader reader = null;

		try {
			// If the first file can't be opened, bundle and messages both keep their defaults. If
			// only the second fails, the labels are translated but messages stays FileUtil.KEYS.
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
			this.messages = new PropertyResourceBundle(reader);
		} catch (FileNotFoundException exc) {
			LOG.error(exc.getMessage(), exc);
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

		if (bundle != null) {
			this.setTitle(bundle.getString("tsa_title"));
			this.okButton.setText(bundle.getString("tsa_okBtn"));
			this.cancelButton.setText(bundle.getString("tsa_cancelBtn"));
			this.noTimestampRadio.setText(bundle.getString("tsa_radio1Sign"));
			this.addTimestampRadio.setText(bundle.getString("tsa_radio2Sign"));
			this.tsSecureCheck.setText(bundle.getString("tsa_cbTSSec"));
			this.exampleLabel.setText(bundle.getString("tsa_label3Sign"));

			// The panel's border was created as a TitledBorder above, so the cast holds, and
			// changing the title updates it in place.
			TitledBorder border = (TitledBorder) this.tsPanel.getBorder();
			border.setTitle(bundle.getString("tsa_panel4Sign"));
		}
	}

}
