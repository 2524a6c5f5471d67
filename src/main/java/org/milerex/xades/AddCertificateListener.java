/*
 * Handles the add button of the certificate dialog: the user picks one certificate file, it is
 * stored in the keystore for the dialog's mode, and the table is rebuilt from that keystore.
 */
package org.milerex.xades;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;

import javax.swing.JFileChooser;

import org.milerex.certificates.CertificateStore;
import org.milerex.progress.MilerexUtils;
import org.milerex.progress.CertFileFilter;

final class AddCertificateListener implements ActionListener
{
	private CertificateDialog dialog;

	AddCertificateListener(final CertificateDialog dialog) {
		this.dialog = dialog;
	}

	// Adds a trusted certificate chosen from a file
	@Override
	public final void actionPerformed(final ActionEvent e)
	{
		// The chooser opens in the configured working directory and accepts only single files
		// ending in cer, pem or crt.
		JFileChooser chooser = new JFileChooser( this.dialog.options.getWorkingDir() );
		chooser.setDialogTitle("Отвори сертификат");
		CertFileFilter certFilter = new CertFileFilter();
		certFilter.addExtension("cer");
		certFilter.addExtension("pem");
		certFilter.addExtension("crt");
		certFilter.setDescription("cer, pem, crt files");
		chooser.setFileFilter(certFilter);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		final int answer = chooser.showOpenDialog(this.dialog.contentPanel);
		// Cancelling or closing the chooser leaves the keystore and the table untouched.
		if (answer == JFileChooser.APPROVE_OPTION) {
			final X509Certificate certificate = MilerexUtils.loadCertificate(chooser.getSelectedFile());
			CertificateStore.addCertificate(certificate, this.dialog.mode.equalsIgnoreCase("signing") ? this.dialog.options.getJksFileSigning() : this.dialog.options.getJksFileValidating());
			// Clearing before refilling matters because fillTableFromFiles only appends rows;
			// without it every certificate would appear twice.
			this.dialog.clearRows();
			this.dialog.fillTableFromFiles();
		}
	}

}
