/*
 * Panel with fixed-position username and password labels and fields, filled from the given
 * strings. A null label text keeps the default "Username" or "Password" label. The getters return
 * the current field contents with leading and trailing spaces trimmed.
 */
package org.milerex.ui;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public final class CredentialsPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private JTextField usernameField;
	private JPasswordField passwordField;

	public CredentialsPanel(String userLabelText, String passwordLabelText, String usernameStr, String passwordStr) {
		setLayout(null);

		JLabel usernameLabel = new JLabel("Username");
		if (userLabelText != null) {
			usernameLabel.setText(userLabelText);
		}
		usernameLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		usernameLabel.setBounds(10, 13, 90, 15);
		add(usernameLabel);

		JLabel passwordLabel = new JLabel("Password");
		if (passwordLabelText != null) {
			passwordLabel.setText(passwordLabelText);
		}
		passwordLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		passwordLabel.setBounds(10, 48, 90, 15);
		add(passwordLabel);

		usernameField = new JTextField();
		usernameField.setBounds(105, 5, 150, 26);
		add(usernameField);
		usernameField.setColumns(20);
		usernameField.setText(usernameStr);

		passwordField = new JPasswordField();
		passwordField.setBounds(105, 40, 150, 26);
		add(passwordField);
		passwordField.setColumns(10);
		// The password is shown masked, but it is set from a plain String.
		passwordField.setText(passwordStr);
	}

	public final String getUsername() {
		return usernameField.getText().trim();
	}

	public final String getPassword() {
		// Builds a String from the field's char array and trims it, so a password with surrounding
		// spaces loses them.
		return new String(passwordField.getPassword()).trim();
	}
}
