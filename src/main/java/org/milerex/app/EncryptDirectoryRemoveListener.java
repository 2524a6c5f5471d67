/*
 * Action listener whose only effect is to call resetForm on the EncryptDirectoryPanel it was
 * constructed with.
 */
package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptDirectoryRemoveListener implements ActionListener {
	private EncryptDirectoryPanel owner;

	EncryptDirectoryRemoveListener(EncryptDirectoryPanel panel) {
		this.owner = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent evt) {
		owner.resetForm();
	}
}
