package org.milerex.decrypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptFileArchiveListener implements ActionListener {
	private EncryptPanel owner;

	EncryptFileArchiveListener(EncryptPanel owner) {
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent event) {
		this.owner.archiveCheckActionPerformed(event);
	}
}
