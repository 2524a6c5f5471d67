/*
 * OK button handler that saves the radio choice into the owner options, 0 for no check and 1 for
 * check, then closes the dialog.
 */
package org.milerex.signing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CrlOkListener implements ActionListener {
	
	private CrlDialog dialog;
	
	CrlOkListener(CrlDialog dialog) {
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent arg0) {
		// close and store choice
		if (dialog.noCheckRadio.isSelected()) {
			// no crl check
			dialog.owner.setCrlMethodValidating(0);
		} else {
			dialog.owner.setCrlMethodValidating(1);
		}
		dialog.dispose();
	}
	
	
}
