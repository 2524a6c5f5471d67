/*
 * Saves the CRL choice into the dialog's settings (0 for no check, 1 for a distribution-point
 * check), then closes the dialog.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CrlOkListener implements ActionListener {

	private final CrlCheckDialog dialog;

	CrlOkListener(CrlCheckDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if (dialog.noCrlRadio.isSelected()) {
			dialog.settings.setCrlMethodValidating(0);
		} else {
			dialog.settings.setCrlMethodValidating(1);
		}
		dialog.dispose();
	}

}
