package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ResetActionListener2 implements ActionListener {
    private EncryptPanel panel;

    ResetActionListener2(EncryptPanel encryptPanel) {
        this.panel = encryptPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        panel.updateOutputPath(null);
    }
}
