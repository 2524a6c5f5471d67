package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ResetActionListener implements ActionListener {
	private EncryptDirectoryPanel owner;

	ResetActionListener(EncryptDirectoryPanel panel) {
		this.owner = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent evt) {
		owner.resetForm();
	}
}
