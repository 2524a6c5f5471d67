/*
 * Action listener that, on any action event, calls EncryptDirectoryPanel.clearEncryptButtonText
 * for the panel it was built with.
 */
package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptDirectoryArchiveListener implements ActionListener {
	private EncryptDirectoryPanel owner;

	EncryptDirectoryArchiveListener(EncryptDirectoryPanel panel) {
		this.owner = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent evt) {
		EncryptDirectoryPanel.clearEncryptButtonText(owner);
	}
}
