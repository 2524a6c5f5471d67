/*
 * Handles OK in the credentials window: copies the trimmed user name and password into the owning
 * dialog's settings and closes that window.
 */
package org.milerex.asic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

import org.milerex.ui.CredentialsPanel;

final class TsaEntryOkListener implements ActionListener {
	
	private TimestampDialog dialog;
	private final CredentialsPanel entryPanel;
	private final JFrame frame;
	
	TsaEntryOkListener(TimestampDialog dialog, final CredentialsPanel entryPanel, final JFrame frame) {
		this.dialog = dialog;
		this.entryPanel = entryPanel;
		this.frame = frame;
	}
	
	@Override public final void actionPerformed(final ActionEvent actionEvent) {

		// Credentials are stored only when the trimmed password is non-blank; otherwise both
		// stored values stay unchanged. The window closes either way.
		if (entryPanel.getPassword().trim() != null && 
				!entryPanel.getPassword().trim().equalsIgnoreCase("")) {
			this.dialog.settings.setTsUser(entryPanel.getUsername().trim());
			this.dialog.settings.setTsPass(entryPanel.getPassword().trim());
		}
		
		frame.dispose();
	}
}
