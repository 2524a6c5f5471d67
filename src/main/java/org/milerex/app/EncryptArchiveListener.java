package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptArchiveListener implements ActionListener {
    private EncryptFilePanel panel;

    EncryptArchiveListener(EncryptFilePanel encryptPanel) {
        this.panel = encryptPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        panel.clearEncryptButtonText();
    }
}
