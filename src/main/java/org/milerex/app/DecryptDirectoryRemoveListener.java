/*
 * Removes the panel's selected row on an action event, calling the instance method
 * removeSelectedRow rather than a static panel method like the other listeners.
 */
package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DecryptDirectoryRemoveListener
implements ActionListener {

	private DecryptDirectoryPanel owner;

	DecryptDirectoryRemoveListener(DecryptDirectoryPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent ae) {
		this.owner.removeSelectedRow();

	}

}
