package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BrowseFileListener implements ActionListener {
	private EncryptPanel2 owner;

	BrowseFileListener(EncryptPanel2 encryptPanel2) {
		this.owner = encryptPanel2;
	}

	@Override
	public final void actionPerformed(ActionEvent evt) {
		EncryptPanel2.selectOutputPath(owner, null);
	}
}
