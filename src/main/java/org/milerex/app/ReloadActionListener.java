package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ReloadActionListener
implements ActionListener {

	private DecryptPanel owner;

	ReloadActionListener(DecryptPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent ae) {
		DecryptPanel.startDecryption(this.owner);

	}

}
