/*
 * Forwards each action event to encryptButtonActionPerformed on the EncryptFilePanel given at
 * construction; this listener holds no state of its own.
 */
package org.milerex.decrypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptFileListener implements ActionListener {
	private EncryptFilePanel owner;

	EncryptFileListener(EncryptFilePanel owner) {
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent event) {
		this.owner.encryptButtonActionPerformed(event);
	}
}
