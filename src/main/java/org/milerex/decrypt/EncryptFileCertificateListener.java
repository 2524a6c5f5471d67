/*
 * Forwards each mouse click to certFieldMouseClicked on the EncryptFilePanel given at
 * construction; other mouse events do nothing.
 */
package org.milerex.decrypt;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class EncryptFileCertificateListener extends MouseAdapter {
	private EncryptFilePanel owner;

	EncryptFileCertificateListener(EncryptFilePanel owner) {
		this.owner = owner;
	}

	public final void mouseClicked(MouseEvent event) {
		this.owner.certFieldMouseClicked(event);
	}
}
