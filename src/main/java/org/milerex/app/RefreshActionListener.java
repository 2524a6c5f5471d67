package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RefreshActionListener
implements ActionListener {

	private DecryptDirectoryPanel owner;

	RefreshActionListener(DecryptDirectoryPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent ae) {
		this.owner.removeSelectedRow();

	}

}
