/*
 * Forwards each action event to removeButtonActionPerformed on the EncryptFilePanel given at
 * construction, the same handler EncryptFileRemoveListener calls.
 */
package org.milerex.decrypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptFileNewListener implements ActionListener {
	private EncryptFilePanel owner;

	EncryptFileNewListener(EncryptFilePanel owner) {
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent event) {
		this.owner.removeButtonActionPerformed(event);
	}
}
