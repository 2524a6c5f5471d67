/*
 * Forwards each action event to addButtonActionPerformed on the EncryptFilePanel given at
 * construction.
 */
package org.milerex.decrypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptFileAddListener implements ActionListener {
	private EncryptFilePanel owner;

	EncryptFileAddListener(EncryptFilePanel owner) {
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent event) {
		this.owner.addButtonActionPerformed(event);
	}
}
