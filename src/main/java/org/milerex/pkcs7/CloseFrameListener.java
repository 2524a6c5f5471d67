/*
 * An action listener that closes the given Swing frame whenever its action fires, by disposing it.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

final class CloseFrameListener implements ActionListener {

	private final JFrame frame;

	CloseFrameListener(TimestampDialog dialog, final JFrame frame) {
		this.frame = frame;
	}

	public final void actionPerformed(ActionEvent e) {
		// Disposing releases the window's native resources as well as hiding it.
		this.frame.dispose();
	}

}
