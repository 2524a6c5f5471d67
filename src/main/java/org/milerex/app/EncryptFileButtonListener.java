/*
 * Action listener that starts encryption by calling encrypt() on its EncryptFilePanel each time it
 * fires.
 */
package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptFileButtonListener implements ActionListener {
    private EncryptFilePanel panel;

    EncryptFileButtonListener(EncryptFilePanel encryptPanel) {
        this.panel = encryptPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        panel.encrypt();
    }
}
