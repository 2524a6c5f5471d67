/*
 * Saves the timestamp dialog's choices into settings and closes it, refusing to close when a
 * timestamp is requested without a server URL.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class TimestampOkListener implements ActionListener {

	private TimestampDialog dialog;

	TimestampOkListener(TimestampDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// In case the first radio button is selected
		if (dialog.noTimestampRadio.isSelected()) {
			dialog.settings.disableTsaSigning();
		} else { // In case the second radio button is selected
			// On an empty URL a warning is shown and the method returns, so neither the URL nor
			// the secure flag is saved and the dialog stays open.
			if (dialog.tsUrlField.getText() == null
					|| dialog.tsUrlField.getText().equalsIgnoreCase("")) {
				JOptionPane.showMessageDialog(null,
						dialog.messages.getString("tsframe_1"),
						dialog.messages.getString("title1"),
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			dialog.settings.setTsaUrlSigning(dialog.tsUrlField.getText()
					.trim());
			dialog.settings.setTsaSigning(true);
		}
		dialog.settings.setTsSecurity(dialog.tsSecureCheck.isSelected());
		dialog.dispose();
	}

}
