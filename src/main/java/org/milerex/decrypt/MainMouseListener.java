package org.milerex.decrypt;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * <p>Mouse listener forwarding clicks to the decrypt panel.</p>

 */
final class MainMouseListener extends MouseAdapter {
	
	private DecryptDirectoryPanel owner;
	
	MainMouseListener(DecryptDirectoryPanel owner) {
		this.owner = owner;
	}
		
	/* (non-Javadoc)
	 * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
	 */
	public final void mouseClicked(MouseEvent e) {
		owner.outputDirFieldMouseClicked(e);
	}
}
