package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptActionListener implements ActionListener {

	private EncryptPanel2 owner;

	EncryptActionListener(EncryptPanel2 encryptPanel2) {
		this.owner = encryptPanel2;
	}

	@Override
	public final void actionPerformed(ActionEvent evt) {
		EncryptPanel2.encryptDirectory(owner);
	}
}
