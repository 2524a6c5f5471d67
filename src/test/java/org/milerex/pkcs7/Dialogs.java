package org.milerex.pkcs7;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Plays the user in front of the dialogs the jobs open: every message or confirm box is answered OK, and the next
 * file chooser takes the file set in {@link #choose}.
 */
final class Dialogs {

	static volatile File choose;

	static volatile int answered;

	static {
		Thread user = new Thread(() -> {
			while (true) {
				for (Window window : Window.getWindows()) {
					if (window.isShowing()) {
						JOptionPane pane = find(window, JOptionPane.class);
						JFileChooser chooser = find(window, JFileChooser.class);
						if (pane != null) {
							answered++;
							SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
						} else if (chooser != null && choose != null) {
							File file = choose;
							choose = null;
							SwingUtilities.invokeLater(() -> {
								chooser.setSelectedFile(file);
								chooser.approveSelection();
							});
						}
					}
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		user.setDaemon(true);
		user.start();
	}

	static <T> T find(Component component, Class<T> type) {
		if (type.isInstance(component)) {
			return type.cast(component);
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Clicks the button with the given text inside the container.
	 */
	static void click(Container container, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> click0(container, text));
	}

	private static boolean click0(Container container, String text) {
		for (Component child : container.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				((AbstractButton) child).doClick();
				return true;
			}
			if (child instanceof Container && click0((Container) child, text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the showing window of the given type, waiting for it up to 10 s.
	 */
	static <T extends Window> T window(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing()) {
					return type.cast(window);
				}
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("no " + type.getSimpleName() + " shown");
	}
}
