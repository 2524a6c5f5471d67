/*
 * Listens to the archive check box of a DecryptFilePanel and blanks the decrypt button's caption
 * on each click.
 */
package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ArchiveCheckListener implements ActionListener {

    private DecryptFilePanel decPanel;

    ArchiveCheckListener(final DecryptFilePanel panel) {

	decPanel = panel;
    }

	@Override
	public final void actionPerformed(final ActionEvent evt) {

		decPanel.decryptButton.setText("");
    }
}
