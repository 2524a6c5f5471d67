/*
 * Forwards each action event to outputBrowseButtonActionPerformed on the EncryptFilePanel given at
 * construction; the panel does all the work.
 */
package org.milerex.decrypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptFileOutputListener implements ActionListener {
	private EncryptFilePanel owner;

	EncryptFileOutputListener(EncryptFilePanel owner) {
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent event) {
		this.owner.outputBrowseButtonActionPerformed(event);
	}
}
