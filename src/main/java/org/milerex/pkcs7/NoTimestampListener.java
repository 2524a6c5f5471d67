package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class NoTimestampListener implements ActionListener {

	private TimestampDialog dialog;

	NoTimestampListener(TimestampDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e) {
		TimestampDialog dialogRef = this.dialog;
		// disable the ts url field
		dialogRef.tsUrlField.setEnabled(false);
		dialogRef.tsUrlField.setEditable(false);
	}

}
