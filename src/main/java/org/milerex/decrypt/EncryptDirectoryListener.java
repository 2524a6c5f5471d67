/*
 * Forwards each action event, with the panel given at construction, to the static
 * EncryptDirectoryPanel.startEncryption handler.
 */
package org.milerex.decrypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptDirectoryListener implements ActionListener {
	private EncryptDirectoryPanel owner;

	EncryptDirectoryListener(EncryptDirectoryPanel owner) {
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent event) {
		EncryptDirectoryPanel.startEncryption(this.owner, event);
	}
}
