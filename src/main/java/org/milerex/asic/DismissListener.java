/*
 * Disposes the frame passed at construction whenever an action event arrives, such as a Cancel
 * button click.
 */
package org.milerex.asic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

final class DismissListener implements ActionListener {
	private final JFrame frame;
	
	DismissListener(TimestampDialog dialog, final JFrame frame) {
		
		this.frame = frame;
	}
	
	@Override public final void actionPerformed(final ActionEvent actionEvent) {
		
		frame.dispose();
	}
}
