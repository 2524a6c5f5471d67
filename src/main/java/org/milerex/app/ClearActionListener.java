package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClearActionListener
implements ActionListener {

	private DecryptPanel owner;

	ClearActionListener(DecryptPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent ae) {
		DecryptPanel.selectOutputDirectory(this.owner, null);

	}

}
