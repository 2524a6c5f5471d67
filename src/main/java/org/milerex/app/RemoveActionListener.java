/*
 * Remove button handler: calls reset on its EncryptFilePanel, which empties the table and the
 * certificate and output fields.
 */
package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RemoveActionListener implements ActionListener {

	private EncryptFilePanel owner;

	RemoveActionListener(EncryptFilePanel encryptPanel) {
		this.owner = encryptPanel;
	}

	@Override
	public final void actionPerformed(ActionEvent evt) {
		owner.reset();
	}
}
