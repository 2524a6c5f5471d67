/*
 * Builds the one window, created on first request, for entering proxy host, port, user name and
 * password. On construction it reads proxy.properties from DesktopSignerParams under the working
 * directory and prefills host, port and user; the password field starts empty. The package-visible
 * fields are read by OkButtonListener, which saves the values and disposes the frame, while
 * getInstance keeps handing back the same object.
 */
package org.milerex.progress;

import java.awt.Font;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class ProxySettingsFrame extends JFrame
{

	private static final long	serialVersionUID = 1L;

	/**
	 * Also used by OkButtonListener for its save errors.
	 */
	static final Logger logger = Logger.getLogger(ProxySettingsFrame.class.getName());

	private JPanel				contentPanel;
	private JLabel				hostLabel;
	JTextField					hostField;
	private JLabel				portLabel;
	JTextField					portField;
	private JLabel				userLabel;
	JTextField					userField;
	private JLabel				passwordLabel;
	JPasswordField				passwordField;
	private JButton				okButton;

	private static ProxySettingsFrame instance;

	/** the proxy password, kept for this run only (proxy.properties holds no password) */
	static char[] password;

	/**
	 * Instance constructor
	 */
	private ProxySettingsFrame()
	{
		Properties proxyProps = new Properties();
		InputStream in = null;
		File proxyFile = null;
		proxyFile = new File(System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator
				+ "proxy.properties");

		try {
			in = new FileInputStream(proxyFile);
			// A missing or unreadable file is only logged, so proxyProps stays empty and every
			// field starts blank.
			proxyProps.load(in);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error(e.getMessage());
				}
			}
		}

		// setType must run before the frame becomes displayable, or Swing throws
		// IllegalComponentStateException.
		this.setType(Window.Type.POPUP);
		this.setResizable(false);
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.setBounds(0, 0, 250, 250);
		// A frame built without an owner has a null owner here, which centres it on screen.
		this.setLocationRelativeTo(this.getOwner());
		// A JPanel uses FlowLayout, so labels and fields wrap in the order they are added.
		contentPanel = new JPanel();
		contentPanel.setFont(new Font("Arial", Font.PLAIN, 14));
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPanel);
		hostLabel = new JLabel("Proxy host: ");
		hostLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		contentPanel.add(hostLabel);
		hostField = new JTextField();
		hostField.setFont(new Font("Arial", Font.PLAIN, 14));
		hostField.setColumns(10);

		// The empty default avoids a null when the key is absent, and empty values are not copied
		// in.
		if (proxyProps.getProperty("host", "").isEmpty() == false) {
			hostField.setText(proxyProps.getProperty("host"));
		}

		contentPanel.add(hostField);
		portLabel = new JLabel("Proxy port: ");
		portLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		contentPanel.add(portLabel);
		// No formatter is given, so the port is taken as plain text and stored as a string.
		portField = new JFormattedTextField();
		portField.setFont(new Font("Arial", Font.PLAIN, 14));
		portField.setColumns(10);

		if (proxyProps.getProperty("port", "").isEmpty() == false) {
			portField.setText(proxyProps.getProperty("port"));
		}

		contentPanel.add(portField);
		userLabel = new JLabel("Username: ");
		userLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		contentPanel.add(userLabel);
		userField = new JTextField();
		userField.setFont(new Font("Arial", Font.PLAIN, 14));
		userField.setColumns(10);

		if (proxyProps.getProperty("user", "").isEmpty() == false) {
			userField.setText(proxyProps.getProperty("user"));
		}

		contentPanel.add(userField);
		passwordLabel = new JLabel("Password: ");
		passwordLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		contentPanel.add(passwordLabel);
		passwordField = new JPasswordField();
		passwordField.setFont(new Font("Arial", Font.PLAIN, 14));
		passwordField.setColumns(10);
		contentPanel.add(passwordField);
		okButton = new JButton("Ok");
		okButton.setFont(new Font("Arial", Font.PLAIN, 14));
		// The listener gets this frame so it can read the field values and dispose the frame.
		okButton.addActionListener(new OkButtonListener(this));
		contentPanel.add(okButton);
	}

	/**
	 * Returns an object of the current class.
	 * @return ProxySettingsFrame A ProxySetting Dialog object
	 */
	public static ProxySettingsFrame getInstance()
	{
		if (instance != null)
		{
			return instance;
		}
		else
		{
			// Only the first call reads proxy.properties; later calls reuse the frame without
			// rereading the file.
			instance = new ProxySettingsFrame();
			return instance;
		}
	}

}
