/*
 * Action listener that calls updateOutputPath on its EncryptFilePanel, passing null as the path
 * argument.
 */
package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptFileBrowseListener implements ActionListener {
    private EncryptFilePanel panel;

    EncryptFileBrowseListener(EncryptFilePanel encryptPanel) {
        this.panel = encryptPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        panel.updateOutputPath(null);
    }
}
