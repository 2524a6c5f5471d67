/*
 * Reacts to the add-timestamp option being chosen by making the timestamp server URL field enabled
 * and editable again.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class TimestampEnableListener implements ActionListener {

	private TimestampDialog dialog;

	TimestampEnableListener(TimestampDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e) {
		// enable the ts url field
		dialog.tsUrlField.setEnabled(true);
		dialog.tsUrlField.setEditable(true);
	}

}
