/*
 * Action listener that tells its EncryptFilePanel to reset the encrypt button text whenever its
 * source control fires.
 */
package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptFileArchiveListener implements ActionListener {
    private EncryptFilePanel panel;

    EncryptFileArchiveListener(EncryptFilePanel encryptPanel) {
        this.panel = encryptPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        panel.clearEncryptButtonText();
    }
}
