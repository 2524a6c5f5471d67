/*
 * Forwards each action event, with the panel given at construction, to the static
 * EncryptDirectoryPanel.removeDirectory handler, the same one EncryptDirectoryRemoveListener
 * calls.
 */
package org.milerex.decrypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptDirectoryNewListener implements ActionListener {
	private EncryptDirectoryPanel owner;

	EncryptDirectoryNewListener(EncryptDirectoryPanel owner) {
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent event) {
		EncryptDirectoryPanel.removeDirectory(this.owner, event);
	}
}
