package org.milerex.decrypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ThirdActionListener implements ActionListener {
	private PkcsDirectoryPanel owner;

	ThirdActionListener(PkcsDirectoryPanel owner) {
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent event) {
		PkcsDirectoryPanel.clearOutputDirectory(this.owner, event);
	}
}
