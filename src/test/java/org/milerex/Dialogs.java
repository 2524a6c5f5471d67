package org.milerex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * Plays the user in front of the program's modal dialogs between {@link #answer()} and {@link #stop()}: a message or
 * confirm box is answered OK (its first option, if it has its own) and its text kept in {@link #messages}; a PIN box
 * gets the next of {@link #pins}, or 1234; a file chooser takes the file set in {@link #choose}, or else the one it
 * offers; a list (the card's certificates) is answered with its first item.
 */
public final class Dialogs {

	/** The file the next file chooser takes; null: it takes the file it offers. */
	public static volatile File choose;

	/** The PINs that the next PIN boxes get, in order; once they are used up, 1234. */
	public static final Queue<String> pins = new ConcurrentLinkedQueue<>();

	/** How many PIN boxes were answered. */
	public static final AtomicInteger pinBoxes = new AtomicInteger();

	/** The texts of the boxes answered, in order. */
	public static final List<String> messages = new CopyOnWriteArrayList<>();

	private static Thread answerer;

	/**
	 * The dialogs seen showing. A JOptionPane's dialog resets its value when its "shown" event is handled, which can
	 * come after the first look at it: an answer given then is lost and the dialog ends as closed.
	 */
	private static final Set<Window> seen = Collections
			.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Window, Boolean>()));

	static {
		// MouseEvent's first use takes the toolkit's lock: made here, before any window shows, it can't deadlock with
		// the X event thread, which waits for the same class while it holds that lock
		new MouseEvent(new JList<Object>(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false);
	}

	private Dialogs() {
	}

	/**
	 * Starts answering the dialogs (if not yet) and forgets the texts kept so far.
	 */
	public static synchronized void answer() {
		// The texts are cleared even when the answerer already runs, so each test starts with
		// none.
		messages.clear();
		if (answerer != null) {
			return;
		}
		// Each pass looks at the windows on the event thread, then sleeps 100 ms; an interrupt in
		// either ends the thread, while other errors are printed and polling goes on.
		answerer = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					SwingUtilities.invokeAndWait(() -> {
						for (Window window : Window.getWindows()) {
							if (window.isShowing() && window instanceof JDialog) {
								answer((JDialog) window);
							}
						}
					});
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// A daemon, so a test run can end while it still polls.
		answerer.setDaemon(true);
		answerer.start();
	}

	/**
	 * Stops answering, so that the dialogs of other tests are left to them.
	 */
	public static synchronized void stop() {
		if (answerer != null) {
			// The thread may finish its current pass after this returns.
			answerer.interrupt();
			answerer = null;
		}
	}

	private static void answer(JDialog dialog) {
		if (seen.add(dialog)) {
			return; // answered from the next look on, once the dialog's own "shown" event is handled
		}
		JOptionPane pane = find(dialog, JOptionPane.class);
		if (pane != null) {
			// A pane that already holds a value is left alone while it closes, so it is not
			// answered or recorded twice.
			if (pane.getValue() != JOptionPane.UNINITIALIZED_VALUE) {
				return;
			}
			JPasswordField pin = find(pane, JPasswordField.class);
			if (pin != null) {
				String next = pins.poll();
				pin.setText(next != null ? next : "1234");
				pinBoxes.incrementAndGet();
			} else {
				messages.add(String.valueOf(pane.getMessage()));
			}
			Object[] options = pane.getOptions();
			// A box with its own options gets the first of them, any other OK_OPTION.
			pane.setValue(options != null ? options[0] : Integer.valueOf(JOptionPane.OK_OPTION));
			return;
		}
		JFileChooser chooser = find(dialog, JFileChooser.class);
		if (chooser != null) {
			// The chosen file is used once: it is cleared before approving, so the next chooser
			// takes its own.
			File file = choose;
			choose = null;
			// Without a file, the Basic UI's approve action accepts what the chooser offers; this
			// needs a chooser UI of that type.
			if (file != null) {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			} else {
				((BasicFileChooserUI) chooser.getUI()).getApproveSelectionAction().actionPerformed(null);
			}
			return;
		}
		JList<?> list = find(dialog, JList.class);
		if (list != null && list.getModel().getSize() > 0) {
			list.setSelectedIndex(0);
			// A double click (count 2) at 5,5 on the selected first item accepts it.
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2,
					false));
		}
	}

	/**
	 * Answers the next PIN prompt (PinCallbackHandler's dialog): types the PIN, if one is given, and presses the
	 * button named. For tests that don't let {@link #answer()} type 1234.
	 */
	public static void answerPin(String pin, String button) {
		// A thread of its own, since window() may wait up to 10 s; a failure is thrown there, not
		// in the calling test.
		Thread answer = new Thread(() -> {
			try {
				JDialog dialog = window(JDialog.class);
				if (pin != null) {
					SwingUtilities.invokeAndWait(() -> find(dialog, JPasswordField.class).setText(pin));
				}
				click(dialog, button);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		answer.setDaemon(true);
		answer.start();
	}

	/**
	 * @return the texts of the boxes answered since the last call.
	 */
	public static List<String> answered() {
		// Only the copied texts are removed, so one added meanwhile stays unless its text equals a
		// copied one.
		List<String> texts = new ArrayList<String>(messages);
		messages.removeAll(texts);
		return texts;
	}

	/**
	 * @return the text of the last box answered, null if none.
	 */
	public static String last() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	/**
	 * Waits up to 60 s for a box whose text starts with the given text.
	 *
	 * @return that text, no longer kept.
	 */
	public static String await(String start) throws InterruptedException {
		// 600 looks 100 ms apart make the 60 s; only the first matching text is removed.
		for (int i = 0; i < 600; i++) {
			for (String s : messages) {
				if (s.startsWith(start)) {
					messages.remove(s);
					return s;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog \"" + start + "\" in " + messages);
	}

	/**
	 * @return the component itself or the first component of the given type inside it, null if none.
	 */
	public static <T> T find(Component component, Class<T> type) {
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
	public static void click(Container container, String text) throws Exception {
		// Runs on the event thread; if no button has the text, nothing is clicked and no error is
		// raised.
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
	 * @return the showing window of the given type, seen on two looks, waiting for it up to 10 s.
	 */
	public static <T extends Window> T window(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				// seen.add is false only on a second sighting, and the answerer's looks count too.
				if (type.isInstance(window) && window.isShowing() && !seen.add(window)) {
					return type.cast(window);
				}
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("no " + type.getSimpleName() + " shown");
	}

	/**
	 * @return the value in the given column of the first row of the first table inside the container.
	 */
	public static Object cell(Container container, int column) {
		// The container must hold a JTable with at least one row.
		return find(container, JTable.class).getValueAt(0, column);
	}
}
