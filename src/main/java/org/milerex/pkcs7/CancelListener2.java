package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelListener2 implements ActionListener {

	private TimestampDialog dialog;

	CancelListener2(TimestampDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e) {
		TimestampDialog dialogRef = this.dialog;

		dialogRef.dispose();
	}

}
