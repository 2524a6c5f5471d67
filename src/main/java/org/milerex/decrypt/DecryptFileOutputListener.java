package org.milerex.decrypt;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * <p>Mouse listener forwarding clicks to the decrypt panel.</p>

 */
final class DecryptFileOutputListener extends MouseAdapter {
	
	/**
	 * The panel whose output field this listener watches.
	 */
	private DecryptFilePanel owner;
	
	
	DecryptFileOutputListener(final DecryptFilePanel owner) {
		this.owner = owner;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
	 */
	public final void mouseClicked(MouseEvent e) {
		// The handler itself does nothing while the output field is disabled, so clicks before a
		// file is chosen are ignored.
		DecryptFilePanel.outputFieldMouseClicked(owner, e);
	}
}
