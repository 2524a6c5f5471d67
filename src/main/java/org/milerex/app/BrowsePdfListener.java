/*
 * Forwards the Add button click to EncryptFilePanel.addPdfFile with null, which makes the panel
 * open its PDF file chooser.
 */
package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BrowsePdfListener implements ActionListener {

	private EncryptFilePanel owner;

	BrowsePdfListener(EncryptFilePanel encryptPanel) {
		this.owner = encryptPanel;
	}

	@Override
	public final void actionPerformed(ActionEvent evt) {
		owner.addPdfFile(null);
	}
}
