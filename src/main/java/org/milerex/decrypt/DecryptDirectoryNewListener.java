package org.milerex.decrypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * <p>Action listener forwarding events to the decrypt panel.</p>

 */
final class DecryptDirectoryNewListener implements ActionListener {

	private DecryptDirectoryPanel owner;
	
	DecryptDirectoryNewListener(DecryptDirectoryPanel owner) {
		this.owner = owner;
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public final void actionPerformed(ActionEvent e) {
		// New decryption button; clears source, output and counts through resetTable.
		owner.resetActionPerformed(e);
	}
}
