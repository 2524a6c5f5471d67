/*
 * Closes the certificate dialog by disposing it whenever the action this listener is registered on
 * fires.
 */
package org.milerex.xades;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelListener implements ActionListener
{
	private CertificateDialog dialog;

	CancelListener(CertificateDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		this.dialog.dispose();
	}

}
