package org.milerex.decrypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FifthActionListener implements ActionListener {
	private PkcsDirectoryPanel owner;

	FifthActionListener(PkcsDirectoryPanel owner) {
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent event) {
		PkcsDirectoryPanel.removeDirectory(this.owner, event);
	}
}
