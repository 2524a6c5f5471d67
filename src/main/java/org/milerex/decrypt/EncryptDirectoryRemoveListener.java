/*
 * Forwards each action event, with the panel given at construction, to the static
 * EncryptDirectoryPanel.removeDirectory handler, shared with EncryptDirectoryNewListener.
 */
package org.milerex.decrypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptDirectoryRemoveListener implements ActionListener {
	private EncryptDirectoryPanel owner;

	EncryptDirectoryRemoveListener(EncryptDirectoryPanel owner) {
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent event) {
		EncryptDirectoryPanel.removeDirectory(this.owner, event);
	}
}
