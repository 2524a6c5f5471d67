/*
 * Answers a token's password request by showing a modal information dialog, then returns null, so
 * no characters are supplied.
 */
package org.milerex.asic;

import eu.europa.esig.dss.token.PasswordInputCallback;

import javax.swing.JOptionPane;

public final class PinPromptCallback implements PasswordInputCallback {

	@Override
	public final char[] getPassword() {
		JOptionPane.showMessageDialog(null, "Please enter PIN", "title", JOptionPane.INFORMATION_MESSAGE);
		return null;
	}
}
