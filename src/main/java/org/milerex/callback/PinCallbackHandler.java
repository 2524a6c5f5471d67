/*
 * Shows a modal PIN dialog for each PasswordCallback and passes the typed PIN back through it.
 * Labels and button texts come from a properties file for the language LocaleProvider gives. The
 * dialog names the certificate's subject and offers OK, a change-certificate choice and cancel.
 * Only OK fills the callback; the other two end handling with an IOException whose message tells
 * them apart.
 */
package org.milerex.callback;

import java.awt.Component;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.PropertyResourceBundle;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.milerex.locale.LocaleProvider;
import org.milerex.signer.SigningCertificate;

/**
 * Asks for the PIN of the card that holds the chosen certificate, with the texts of languages/TakingCert_<lang>.
 */
public class PinCallbackHandler implements CallbackHandler {

	/**
	 * Parent component the dialog is placed over.
	 */
	private final Component owner;

	/**
	 * Its subject is shown in the dialog's first label.
	 */
	private final SigningCertificate certificate;

	public PinCallbackHandler(Component owner, SigningCertificate certificate) {
		this.owner = owner;
		this.certificate = certificate;
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		PropertyResourceBundle messages;
		// The texts are read from languages/ under the working directory before any callback is
		// handled, so a missing file fails the whole call with an IOException.
		try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("user.dir"), "languages",
				"TakingCert_" + new LocaleProvider().getLocale().getLanguage() + ".properties"))) {
			messages = new PropertyResourceBundle(reader);
		}
		for (Callback callback : callbacks) {
			// Any other callback type stops the loop, and callbacks before it have already been
			// filled.
			if (!(callback instanceof PasswordCallback)) {
				throw new UnsupportedCallbackException(callback);
			}
			JPasswordField pinField = new JPasswordField(10);
			JPanel panel = new JPanel(new GridLayout(0, 1));
			panel.add(new JLabel(messages.getString("pin_certificate") + certificate.getSubject()));
			panel.add(new JLabel(messages.getString("pin_prompt")));
			panel.add(pinField);
			Object[] options = { "OK", messages.getString("pin_change"), messages.getString("pin_cancel") };
			JOptionPane pane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
					options, options[0]);
			// Enter in the field sets the pane value to OK, which closes the dialog just as the
			// button does.
			pinField.addActionListener(e -> pane.setValue(options[0]));
			JDialog dialog = pane.createDialog(owner, messages.getString("pin_title"));
			// Focus goes back to the field whenever the dialog gains it, so typing lands there and
			// not on the OK button.
			dialog.addWindowFocusListener(new WindowAdapter() {
				@Override
				public void windowGainedFocus(WindowEvent e) {
					pinField.requestFocusInWindow();
				}
			});
			// The dialog from createDialog is modal, so this blocks until a choice is made or the
			// window is closed.
			dialog.setVisible(true);
			dialog.dispose();
			if (options[1].equals(pane.getValue())) {
				throw new IOException("CHANGE_CERTIFICATE");
			}
			// Closing the window or choosing cancel leaves a value other than OK and is reported
			// as a cancel.
			if (!options[0].equals(pane.getValue())) {
				throw new IOException("PIN entry cancelled");
			}
			((PasswordCallback) callback).setPassword(pinField.getPassword());
		}
	}
}
