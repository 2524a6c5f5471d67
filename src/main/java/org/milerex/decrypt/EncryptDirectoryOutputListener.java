/*
 * Forwards each action event, with the panel given at construction, to the static
 * EncryptDirectoryPanel.chooseOutputDirectory handler.
 */
package org.milerex.decrypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptDirectoryOutputListener implements ActionListener {
	private EncryptDirectoryPanel owner;

	EncryptDirectoryOutputListener(EncryptDirectoryPanel owner) {
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent event) {
		EncryptDirectoryPanel.chooseOutputDirectory(this.owner, event);
	}
}
