package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RemoveButtonListener implements ActionListener {

    private DecryptPanel2 decPanel;

    RemoveButtonListener(final DecryptPanel2 enc) {

	decPanel = enc;
    }

	@Override
	public final void actionPerformed(final ActionEvent evt) {

		decPanel.resetControls();
    }
}
