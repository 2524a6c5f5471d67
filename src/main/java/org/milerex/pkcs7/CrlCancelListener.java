/*
 * Closes the CRL settings dialog without writing the radio choice back to the settings object.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CrlCancelListener implements ActionListener {

	private final CrlCheckDialog dialog;

	CrlCancelListener(CrlCheckDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e) {
		dialog.dispose();
	}

}
