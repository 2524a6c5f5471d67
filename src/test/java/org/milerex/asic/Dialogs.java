package org.milerex.asic;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * Answers the program's modal dialogs while a test runs: a message or confirm dialog gets OK (its message is kept),
 * a file chooser takes the file it offers.
 */
final class Dialogs {

	static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

	private static Thread answerer;

	static synchronized void answer() {
		messages.clear();
		if (answerer != null) {
			return;
		}
		answerer = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						try {
							SwingUtilities.invokeAndWait(() -> close((Container) window));
						} catch (Exception e) {
							return;
						}
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		answerer.setDaemon(true);
		answerer.start();
	}

	/**
	 * Stops answering, so that the dialogs of other tests are left to them.
	 */
	static synchronized void stop() {
		if (answerer != null) {
			answerer.interrupt();
			answerer = null;
		}
	}

	private static void close(Container container) {
		for (Component component : container.getComponents()) {
			if (component instanceof JOptionPane) {
				messages.add(String.valueOf(((JOptionPane) component).getMessage()));
				((JOptionPane) component).setValue(JOptionPane.OK_OPTION);
				return;
			} else if (component instanceof JFileChooser) {
				((BasicFileChooserUI) ((JFileChooser) component).getUI()).getApproveSelectionAction().actionPerformed(null);
				return;
			} else if (component instanceof Container) {
				close((Container) component);
			}
		}
	}
}
