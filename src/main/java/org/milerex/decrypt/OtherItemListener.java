package org.milerex.decrypt;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * <p>Item listener forwarding state changes to the decrypt panel.</p>

 */
final class OtherItemListener implements ItemListener {
	
	private DecryptPanel2 owner;
	
	OtherItemListener(final DecryptPanel2 owner) {
		this.owner = owner;
	}

	public final void itemStateChanged(ItemEvent e) {
		DecryptPanel2.archiveCheckItemStateChanged(owner, e);
	}
}
