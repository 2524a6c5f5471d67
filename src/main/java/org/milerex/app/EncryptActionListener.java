package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptActionListener implements ActionListener {

	private EncryptDirectoryPanel owner;

	EncryptActionListener(EncryptDirectoryPanel panel) {
		this.owner = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent evt) {
		EncryptDirectoryPanel.encryptDirectory(owner);
	}
}
