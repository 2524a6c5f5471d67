/*
 * Mouse listener that calls chooseCertificate with a null file on its EncryptFilePanel for each
 * click.
 */
package org.milerex.app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class EncryptFileCertificateClickListener extends MouseAdapter {
    private EncryptFilePanel parentPanel;

    EncryptFileCertificateClickListener(EncryptFilePanel encryptPanel) {
        this.parentPanel = encryptPanel;
    }

    public final void mouseClicked(MouseEvent event) {
        parentPanel.chooseCertificate(null);
    }
}
