/*
 * Opens the selected certificate through MilerexUtils.openCertificate, which writes it to a
 * temporary .cer file for the system viewer, or shows the dialog's warning when nothing is
 * selected.
 */
package org.milerex.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

import org.milerex.progress.MilerexUtils;
import org.milerex.signer.SigningCertificate;

final class ViewButtonListener extends MouseAdapter {

	private CertSelectionDialog dialog;

	ViewButtonListener(CertSelectionDialog signCertDialog) {
		dialog = signCertDialog;
	}

	public final void mouseClicked(MouseEvent e) {
		// Overwrites the dialog's selectedIndex but not selectedCertificate, so viewing does not
		// count as choosing.
		dialog.selectedIndex = dialog.certList.getSelectedIndex();
		if (dialog.selectedIndex < 0) {
			JOptionPane.showMessageDialog(dialog, dialog.messages.getString("cld_msg1"),
					dialog.messages.getString("title1"), JOptionPane.WARNING_MESSAGE);
		} else {
			SigningCertificate cert = dialog.certificates.get(dialog.selectedIndex);
			MilerexUtils.openCertificate(cert.getCertificate());
		}
	}
}
