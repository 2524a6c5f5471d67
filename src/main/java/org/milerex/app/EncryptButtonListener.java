package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptButtonListener implements ActionListener {
    private EncryptFilePanel panel;

    EncryptButtonListener(EncryptFilePanel encryptPanel) {
        this.panel = encryptPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        panel.encrypt();
    }
}
