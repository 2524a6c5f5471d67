package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ArchiveCheckListener implements ActionListener {

    private DecryptPanel2 decPanel;

    ArchiveCheckListener(final DecryptPanel2 enc) {

	decPanel = enc;
    }

	@Override
	public final void actionPerformed(final ActionEvent evt) {

		decPanel.decryptButton.setText("");
    }
}
