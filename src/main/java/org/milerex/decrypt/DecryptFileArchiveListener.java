package org.milerex.decrypt;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * <p>Item listener forwarding state changes to the decrypt panel.</p>

 */
final class DecryptFileArchiveListener implements ItemListener {
	
	private DecryptFilePanel owner;
	
	DecryptFileArchiveListener(final DecryptFilePanel owner) {
		this.owner = owner;
	}

	public final void itemStateChanged(ItemEvent e) {
		// Forwards archive checkbox changes to the panel's static handler, along with its owner.
		DecryptFilePanel.archiveCheckItemStateChanged(owner, e);
	}
}
