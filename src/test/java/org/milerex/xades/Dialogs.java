package org.milerex.xades;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Plays the user in front of the dialogs the jobs open: each message or confirm box is answered OK and its text
 * kept, and the next file chooser takes the file set in {@link #choose}.
 */
final class Dialogs {

	static volatile File choose;

	static final List<String> messages = new ArrayList<String>();

	static {
		Thread user = new Thread(() -> {
			while (true) {
				for (Window window : Window.getWindows()) {
					JOptionPane pane = window.isShowing() ? find(window, JOptionPane.class) : null;
					JFileChooser chooser = window.isShowing() ? find(window, JFileChooser.class) : null;
					if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
						synchronized (messages) {
							messages.add(String.valueOf(pane.getMessage()));
						}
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

	/**
	 * @return the texts of the boxes answered since the last call.
	 */
	static List<String> answered() {
		synchronized (messages) {
			List<String> texts = new ArrayList<String>(messages);
			messages.clear();
			return texts;
		}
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

	static Object cell(Container panel, int column) {
		return find(panel, JTable.class).getValueAt(0, column);
	}
}
