/*
 * Routes an action event to the owning panel's static selectOutputDirectory, passing the panel and
 * null as the second argument; the event is unused.
 */
package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DecryptDirectoryBrowseListener
implements ActionListener {

	private DecryptDirectoryPanel owner;

	DecryptDirectoryBrowseListener(DecryptDirectoryPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent ae) {
		DecryptDirectoryPanel.selectOutputDirectory(this.owner, null);

	}

}
