/*
 * Closes the timestamp dialog without changing settings, since nothing is copied back from its
 * fields.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class TimestampCancelListener implements ActionListener {

	private TimestampDialog dialog;

	TimestampCancelListener(TimestampDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e) {

		dialog.dispose();
	}

}
