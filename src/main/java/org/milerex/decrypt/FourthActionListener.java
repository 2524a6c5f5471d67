package org.milerex.decrypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FourthActionListener implements ActionListener {
	private EncryptDirectoryPanel owner;

	FourthActionListener(EncryptDirectoryPanel owner) {
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent event) {
		EncryptDirectoryPanel.chooseOutputDirectory(this.owner, event);
	}
}
