package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToggleActionListener
implements ActionListener {

	private DecryptPanel owner;

	ToggleActionListener(DecryptPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent ae) {
		DecryptPanel.clearDecryptButtonText(this.owner);

	}

}
