/*
 * Opens a new CertificateDialog over the shared XadesFiles.options with the mode string "signing"
 * each time its action fires.
 */
package org.milerex.xades;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class TrustedCertsButtonListener implements ActionListener {



	@Override
	public final void actionPerformed(ActionEvent e) {

		CertificateDialog signocspcertdisplay = new CertificateDialog(XadesFiles.options, "signing");
		signocspcertdisplay.setVisible(true);

	}

}
