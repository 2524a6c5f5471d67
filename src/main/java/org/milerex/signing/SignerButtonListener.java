package org.milerex.signing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The signer button of a signature on the verify panel: opens the signer's certificate.
 */
final class SignerButtonListener implements ActionListener {

	private PdfVerifyPanel panel;

	SignerButtonListener(PdfVerifyPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		// The button's action command selects whose certificate is shown; the listener holds no
		// other state.
		PdfVerifyPanel.showCertificate(panel, event.getActionCommand());
	}
}
