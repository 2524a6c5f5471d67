/*
 * Starts decryption on an action event by handing the owning panel to its static startDecryption
 * method; nothing from the event is used.
 */
package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DecryptDirectoryButtonListener
implements ActionListener {

	private DecryptDirectoryPanel owner;

	DecryptDirectoryButtonListener(DecryptDirectoryPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent ae) {
		DecryptDirectoryPanel.startDecryption(this.owner);

	}

}
