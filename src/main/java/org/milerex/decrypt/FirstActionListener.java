package org.milerex.decrypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FirstActionListener implements ActionListener {
	private PkcsDirectoryPanel owner;

	FirstActionListener(PkcsDirectoryPanel owner) {
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent event) {
		PkcsDirectoryPanel.chooseInputDirectory(this.owner, event);
	}
}
