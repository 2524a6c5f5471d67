/*
 * Forwards each action event, with the panel given at construction, to the static
 * EncryptDirectoryPanel.clearOutputDirectory handler.
 */
package org.milerex.decrypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptDirectoryArchiveListener implements ActionListener {
	private EncryptDirectoryPanel owner;

	EncryptDirectoryArchiveListener(EncryptDirectoryPanel owner) {
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent event) {
		EncryptDirectoryPanel.clearOutputDirectory(this.owner, event);
	}
}
