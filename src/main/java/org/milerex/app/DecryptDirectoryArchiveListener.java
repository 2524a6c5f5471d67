/*
 * Reacts to an action event by calling the owning panel's static clearDecryptButtonText with that
 * panel; the event itself is not used.
 */
package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DecryptDirectoryArchiveListener
implements ActionListener {

	private DecryptDirectoryPanel owner;

	DecryptDirectoryArchiveListener(DecryptDirectoryPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent ae) {
		DecryptDirectoryPanel.clearDecryptButtonText(this.owner);

	}

}
