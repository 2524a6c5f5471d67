/*
 * Action handler for the no-check radio that marks it selected, letting the shared button group
 * clear the check option.
 */
package org.milerex.signing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CrlNoCheckListener implements ActionListener {

	private CrlDialog dialog;
	
	CrlNoCheckListener(CrlDialog dialog) {
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent ae) {	
		// set the first option selected
		dialog.noCheckRadio.setSelected(true);
	}
}
