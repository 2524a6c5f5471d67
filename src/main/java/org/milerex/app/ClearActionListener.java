package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClearActionListener
implements ActionListener {

	private DecryptDirectoryPanel owner;

	ClearActionListener(DecryptDirectoryPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent ae) {
		DecryptDirectoryPanel.selectOutputDirectory(this.owner, null);

	}

}
