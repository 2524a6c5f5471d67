/*
 * Action handler for the check radio that marks it selected, so the button group in CrlDialog
 * clears the no-check option.
 */
package org.milerex.signing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CrlCheckListener implements ActionListener {

	private CrlDialog dialog;
	
	CrlCheckListener(CrlDialog dialog) {
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent ae) {	
		// set the second option selected
		dialog.checkRadio.setSelected(true);
	}
}
