package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ResetActionListener implements ActionListener {
	private EncryptPanel2 owner;

	ResetActionListener(EncryptPanel2 encryptPanel2) {
		this.owner = encryptPanel2;
	}

	@Override
	public final void actionPerformed(ActionEvent evt) {
		owner.resetForm();
	}
}
