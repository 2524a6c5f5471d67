package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class TimestampEnableListener implements ActionListener {

	private TimestampDialog dialog;

	TimestampEnableListener(TimestampDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e) {
		TimestampDialog dialogRef = this.dialog;
		// enable the ts url field
		dialogRef.tsUrlField.setEnabled(true);
		dialogRef.tsUrlField.setEditable(true);
	}

}
