package org.milerex.decrypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FifthActionListener implements ActionListener {
	private EncryptDirectoryPanel owner;

	FifthActionListener(EncryptDirectoryPanel owner) {
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent event) {
		EncryptDirectoryPanel.removeDirectory(this.owner, event);
	}
}
