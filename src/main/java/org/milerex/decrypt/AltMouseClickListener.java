package org.milerex.decrypt;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class AltMouseClickListener extends MouseAdapter {
	private EncryptPanel owner;

	AltMouseClickListener(EncryptPanel owner) {
		this.owner = owner;
	}

	public final void mouseClicked(MouseEvent event) {
		this.owner.certFieldMouseClicked(event);
	}
}
