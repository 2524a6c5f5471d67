package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ResetActionListener3
implements ActionListener {

	private DecryptPanel owner;

	ResetActionListener3(DecryptPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent ae) {
		DecryptPanel.addDirectory(this.owner, null);

	}

}
