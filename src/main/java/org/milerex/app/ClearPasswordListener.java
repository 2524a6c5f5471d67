package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClearPasswordListener implements ActionListener {
	private EncryptPanel2 owner;

	ClearPasswordListener(EncryptPanel2 encryptPanel2) {
		this.owner = encryptPanel2;
	}

	@Override
	public final void actionPerformed(ActionEvent evt) {
		EncryptPanel2.clearEncryptButtonText(owner);
	}
}
