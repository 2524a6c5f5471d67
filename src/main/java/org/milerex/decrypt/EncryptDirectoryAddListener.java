/*
 * Forwards each action event, with the panel given at construction, to the static
 * EncryptDirectoryPanel.chooseInputDirectory handler.
 */
package org.milerex.decrypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptDirectoryAddListener implements ActionListener {
	private EncryptDirectoryPanel owner;

	EncryptDirectoryAddListener(EncryptDirectoryPanel owner) {
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent event) {
		EncryptDirectoryPanel.chooseInputDirectory(this.owner, event);
	}
}
