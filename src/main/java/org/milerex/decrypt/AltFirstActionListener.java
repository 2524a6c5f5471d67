package org.milerex.decrypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AltFirstActionListener implements ActionListener {
	private EncryptPanel owner;

	AltFirstActionListener(EncryptPanel owner) {
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent event) {
		this.owner.addButtonActionPerformed(event);
	}
}
