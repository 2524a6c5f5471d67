/*
 * Forwards each action event to removeButtonActionPerformed on the EncryptFilePanel given at
 * construction, sharing that handler with EncryptFileNewListener.
 */
package org.milerex.decrypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptFileRemoveListener implements ActionListener {
	private EncryptFilePanel owner;

	EncryptFileRemoveListener(EncryptFilePanel owner) {
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent event) {
		this.owner.removeButtonActionPerformed(event);
	}
}
