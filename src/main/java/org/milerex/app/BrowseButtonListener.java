/*
 * Opens the output chooser of a DecryptFilePanel when its browse button fires, by passing
 * chooseOutputFile a null file.
 */
package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BrowseButtonListener implements ActionListener {

    private DecryptFilePanel decPanel;

    BrowseButtonListener(final DecryptFilePanel panel) {

	decPanel = panel;
    }

	@Override
	public final void actionPerformed(final ActionEvent evt) {

		decPanel.chooseOutputFile(null);
    }
}
