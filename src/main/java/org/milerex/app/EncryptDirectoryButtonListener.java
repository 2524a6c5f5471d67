/*
 * Action listener that starts directory encryption by calling
 * EncryptDirectoryPanel.encryptDirectory for the panel given at construction.
 */
package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptDirectoryButtonListener implements ActionListener {

	private EncryptDirectoryPanel owner;

	EncryptDirectoryButtonListener(EncryptDirectoryPanel panel) {
		this.owner = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent evt) {
		EncryptDirectoryPanel.encryptDirectory(owner);
	}
}
