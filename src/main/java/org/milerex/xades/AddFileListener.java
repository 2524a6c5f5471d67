/*
 * Forwards every action event from its source to the owning verify panel's addFile, passing null
 * as the argument.
 */
package org.milerex.xades;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AddFileListener implements ActionListener {
	private VerifyPanel owner;
	AddFileListener(VerifyPanel owner) {
		this.owner = owner;
	}
	@Override
	public final void actionPerformed(ActionEvent e) {
		owner.addFile(null);
	}
}
