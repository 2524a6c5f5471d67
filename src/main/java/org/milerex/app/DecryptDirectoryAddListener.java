/*
 * Forwards a button action to the owning panel's static addDirectory, passing null where the drop
 * listener passes the dropped directory.
 */
package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DecryptDirectoryAddListener
implements ActionListener {

	private DecryptDirectoryPanel owner;

	DecryptDirectoryAddListener(DecryptDirectoryPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent ae) {
		DecryptDirectoryPanel.addDirectory(this.owner, null);

	}

}
