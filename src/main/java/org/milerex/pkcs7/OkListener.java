package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class OkListener implements ActionListener {

	private TimestampDialog dialog;

	OkListener(TimestampDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		TimestampDialog dialogRef = this.dialog;
		// In case the first radio button is selected
		if (dialogRef.noTimestampRadio.isSelected()) {
			dialogRef.settings.disableTsaSigning();
		} else { // In case the second radio button is selected
			if (dialogRef.tsUrlField.getText() == null
					|| dialogRef.tsUrlField.getText().equalsIgnoreCase("")) {
				JOptionPane.showMessageDialog(null,
						dialogRef.messages.getString("tsframe_1"),
						dialogRef.messages.getString("title1"),
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			dialogRef.settings.setTsaUrlSigning(dialogRef.tsUrlField.getText()
					.trim());
			dialogRef.settings.setTsaSigning(true);
		}
		dialogRef.settings.setTsSecurity(dialogRef.tsSecureCheck.isSelected());
		dialogRef.dispose();
	}

}
