/*
 * Reacts to the no-timestamp option being chosen by greying out the timestamp server URL field so
 * it can't be edited.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class NoTimestampListener implements ActionListener {

	private TimestampDialog dialog;

	NoTimestampListener(TimestampDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e) {
		// disable the ts url field
		dialog.tsUrlField.setEnabled(false);
		dialog.tsUrlField.setEditable(false);
	}

}
