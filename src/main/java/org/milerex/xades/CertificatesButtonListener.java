package org.milerex.xades;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CertificatesButtonListener implements ActionListener {



	@Override
	public final void actionPerformed(ActionEvent e) {

		CertificateDialog trustedcertdisplay = new CertificateDialog(AppSettings.params, "validating");
		trustedcertdisplay.setVisible(true);

	}

}
