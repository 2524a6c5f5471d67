/*
 * Clears the panel's file row and output field and disables its action buttons when the Remove
 * button fires.
 */
package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RemoveButtonListener implements ActionListener {

    private DecryptFilePanel decPanel;

    RemoveButtonListener(final DecryptFilePanel panel) {

	decPanel = panel;
    }

	@Override
	public final void actionPerformed(final ActionEvent evt) {

		decPanel.resetControls();
    }
}
