package org.milerex.callback;

import java.awt.Component;
import java.io.IOException;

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

import org.milerex.signer.SigningCertificate;

/**
 * Asks for the PIN of the card that holds the chosen certificate.
 */
public class PinCallbackHandler implements CallbackHandler {

	private final Component owner;

	private final SigningCertificate certificate;

	public PinCallbackHandler(Component owner, SigningCertificate certificate) {
		this.owner = owner;
		this.certificate = certificate;
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (!(callback instanceof PasswordCallback)) {
				throw new UnsupportedCallbackException(callback);
			}
			JPasswordField pinField = new JPasswordField(10);
			JPanel panel = new JPanel(new GridLayout(0, 1));
			panel.add(new JLabel("Сертификат: " + certificate.getSubject()));
			panel.add(new JLabel("Моля, въведете ПИН кода на смарт картата:"));
			panel.add(pinField);
			Object[] options = { "OK", "Смяна на сертификата", "Отказ" };
			JOptionPane pane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
					options, options[0]);
			pinField.addActionListener(e -> pane.setValue(options[0]));
			JDialog dialog = pane.createDialog(owner, "ПИН код");
			dialog.addWindowFocusListener(new WindowAdapter() {
				@Override
				public void windowGainedFocus(WindowEvent e) {
					pinField.requestFocusInWindow();
				}
			});
			dialog.setVisible(true);
			dialog.dispose();
			if (options[1].equals(pane.getValue())) {
				throw new IOException("CHANGE_CERTIFICATE");
			}
			if (!options[0].equals(pane.getValue())) {
				throw new IOException("PIN entry cancelled");
			}
			((PasswordCallback) callback).setPassword(pinField.getPassword());
		}
	}
}
