/*
 * Forwards an Enter key press to the dialog's confirmSelection; every other key is ignored.
 */
package org.milerex.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class EnterKeyListener extends KeyAdapter {
	private CertSelectionDialog dialog;

	EnterKeyListener(CertSelectionDialog signCertDialog) {
		dialog = signCertDialog;
	}

	public final void keyPressed(KeyEvent keyevent) {
		if (keyevent.getKeyCode() == KeyEvent.VK_ENTER) {
			dialog.confirmSelection();
		}
	}
}
