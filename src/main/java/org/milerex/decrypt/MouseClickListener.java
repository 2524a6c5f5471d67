package org.milerex.decrypt;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseClickListener extends MouseAdapter {
	private PkcsDirectoryPanel owner;

	MouseClickListener(PkcsDirectoryPanel owner) {
		this.owner = owner;
	}

	public final void mouseClicked(MouseEvent event) {
		PkcsDirectoryPanel.chooseCertificate(this.owner, event);
	}
}
