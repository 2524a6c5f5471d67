/*
 * Handles OK in the timestamp credentials window: copies the trimmed user name and password into
 * the timestamp dialog's settings, then closes that window.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

import org.milerex.ui.CredentialsPanel;

final class TimestampTestListener implements ActionListener {

	private TimestampDialog dialog;
	private final CredentialsPanel urlPanel;
	private final JFrame frame;

	TimestampTestListener(TimestampDialog dialog,
			final CredentialsPanel urlPanel, final JFrame frame) {
		this.dialog = dialog;
		this.urlPanel = urlPanel;
		this.frame = frame;
	}

	public final void actionPerformed(ActionEvent e) {
		// Credentials are saved only when the trimmed password is non-empty; a password made only
		// of spaces closes the window without storing anything.
		if (this.urlPanel.getPassword().trim() != null
				&& !this.urlPanel.getPassword().trim().equalsIgnoreCase("")) {
			// Store login and pass
			dialog.settings
					.setTsUser(this.urlPanel.getUsername().trim());
			dialog.settings
					.setTsPass(this.urlPanel.getPassword().trim());

		}
		this.frame.dispose();
	}

}
