/*
 * Stand-in for the closed Asprise JProgressDialog library: places the dialog over its frame.
 */
package com.asprise.util.ui.progress;

import java.awt.Frame;

import javax.swing.JDialog;

public class h {

	public static void a(JDialog dialog, Frame frame) {
		dialog.setLocationRelativeTo(frame);
	}
}
