/*
 * Action listener that calls EncryptDirectoryPanel.selectOutputPath for its panel whenever it
 * fires, passing null instead of a chosen file.
 */
package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptDirectoryBrowseListener implements ActionListener {
	private EncryptDirectoryPanel owner;

	EncryptDirectoryBrowseListener(EncryptDirectoryPanel panel) {
		this.owner = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent evt) {
		EncryptDirectoryPanel.selectOutputPath(owner, null);
	}
}
