/*
 * Forwards each action event to archiveCheckActionPerformed on the EncryptFilePanel given at
 * construction, so the panel handles the toggle.
 */
package org.milerex.decrypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptFileArchiveListener implements ActionListener {
	private EncryptFilePanel owner;

	EncryptFileArchiveListener(EncryptFilePanel owner) {
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent event) {
		this.owner.archiveCheckActionPerformed(event);
	}
}
