package org.milerex.decrypt;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseClickListener extends MouseAdapter {
	private EncryptDirectoryPanel owner;

	MouseClickListener(EncryptDirectoryPanel owner) {
		this.owner = owner;
	}

	public final void mouseClicked(MouseEvent event) {
		EncryptDirectoryPanel.chooseCertificate(this.owner, event);
	}
}
