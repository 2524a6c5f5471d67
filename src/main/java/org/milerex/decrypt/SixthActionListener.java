package org.milerex.decrypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SixthActionListener implements ActionListener {
	private PkcsDirectoryPanel owner;

	SixthActionListener(PkcsDirectoryPanel owner) {
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent event) {
		PkcsDirectoryPanel.startEncryption(this.owner, event);
	}
}
