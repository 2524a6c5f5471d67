/*
 * Cancel button handler that disposes the CRL dialog without writing the radio choice back to the
 * owner options.
 */
package org.milerex.signing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CrlCancelListener implements ActionListener {
	
	private CrlDialog dialog;
	
	CrlCancelListener(CrlDialog dialog) {
		this.dialog = dialog;
	}	
	
	
	public final void actionPerformed(ActionEvent e) {	
		dialog.dispose();
	}	
}
