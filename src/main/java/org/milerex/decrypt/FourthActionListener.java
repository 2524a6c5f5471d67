package org.milerex.decrypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FourthActionListener implements ActionListener {
	private PkcsDirectoryPanel owner;

	FourthActionListener(PkcsDirectoryPanel owner) {
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent event) {
		PkcsDirectoryPanel.chooseOutputDirectory(this.owner, event);
	}
}
