/*
 * Mouse listener that makes any click on its component confirm the dialog's current selection.
 */
package org.milerex.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ChooseButtonListener extends MouseAdapter {
	private CertSelectionDialog dialog;

	ChooseButtonListener(CertSelectionDialog signCertDialog) {
		dialog = signCertDialog;
	}

	public final void mouseClicked(MouseEvent e) {
		dialog.confirmSelection();
	}
}
