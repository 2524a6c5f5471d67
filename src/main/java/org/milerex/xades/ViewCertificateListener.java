/*
 * Opens the certificate behind the selected table row, or shows a warning when no row is selected.
 */
package org.milerex.xades;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;

import javax.swing.JOptionPane;

import org.milerex.progress.MilerexUtils;

final class ViewCertificateListener implements ActionListener
{
	private CertificateDialog dialog;

	ViewCertificateListener(CertificateDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		int row = this.dialog.certTable.getSelectedRow();
		if (row < 0)
		{
			JOptionPane.showMessageDialog(this.dialog, "Моля, изберете сертификат!", "Внимание", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// get certificate from our field.
		X509Certificate certificate = (X509Certificate) this.dialog.certificates.get(row);
		MilerexUtils.openCertificate(certificate);
	}

}
