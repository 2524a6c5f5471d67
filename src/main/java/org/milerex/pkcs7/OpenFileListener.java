/*
 * Forwards every action event to the verifier panel's loadFile, passing null instead of a file, so
 * the panel decides what gets loaded.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OpenFileListener implements ActionListener {
	private SignatureVerifierPanel panel;

	OpenFileListener(SignatureVerifierPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		panel.loadFile(null);
	}

}
