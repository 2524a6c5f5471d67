/*
 * Opens a certificate dialog over the shared XadesFiles.options in "validating" mode each time the
 * attached button fires.
 */
package org.milerex.xades;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CertificatesButtonListener implements ActionListener {



	@Override
	public final void actionPerformed(ActionEvent e) {

		CertificateDialog trustedcertdisplay = new CertificateDialog(XadesFiles.options, "validating");
		trustedcertdisplay.setVisible(true);

	}

}
