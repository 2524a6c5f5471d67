package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelActionListener implements ActionListener {
    private EncryptPanel panel;

    CancelActionListener(EncryptPanel encryptPanel) {
        this.panel = encryptPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        panel.encrypt();
    }
}
