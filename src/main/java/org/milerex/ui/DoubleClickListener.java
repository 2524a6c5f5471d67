/*
 * Mouse listener that confirms the dialog's current selection on a double click; its other mouse
 * events do nothing.
 */
package org.milerex.ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

final class DoubleClickListener implements MouseListener {
	private CertSelectionDialog dialog;

	DoubleClickListener(CertSelectionDialog selectionDialog) {
		this.dialog = selectionDialog;
	}

	public final void mouseClicked(MouseEvent e) {
		// Only a click count of exactly 2 confirms, so single clicks and a third rapid click are
		// ignored.
		if (e.getClickCount() == 2) {
			dialog.confirmSelection();
			return;
		}
	}

	public final void mouseEntered(MouseEvent mouseevent) {
	}

	public final void mouseExited(MouseEvent mouseevent) {
	}

	public final void mousePressed(MouseEvent mouseevent) {
	}

	public final void mouseReleased(MouseEvent mouseevent) {
	}
}
