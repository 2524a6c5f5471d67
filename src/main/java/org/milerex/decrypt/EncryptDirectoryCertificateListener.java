/*
 * Forwards each mouse click, with the panel given at construction, to the static
 * EncryptDirectoryPanel.chooseCertificate handler; other mouse events keep MouseAdapter's empty
 * defaults.
 */
package org.milerex.decrypt;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class EncryptDirectoryCertificateListener extends MouseAdapter {
	private EncryptDirectoryPanel owner;

	EncryptDirectoryCertificateListener(EncryptDirectoryPanel owner) {
		this.owner = owner;
	}

	public final void mouseClicked(MouseEvent event) {
		EncryptDirectoryPanel.chooseCertificate(this.owner, event);
	}
}
