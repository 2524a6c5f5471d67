/*
 * On action, clears the dialog's rows and disables its add, remove and view buttons, without
 * calling either fill method on the dialog.
 */
package org.milerex.xades;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EuropeSelectListener implements ActionListener
{
	private CertificateDialog dialog;

	EuropeSelectListener(CertificateDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		this.dialog.clearRows();
		this.dialog.addButton.setEnabled(false);
		this.dialog.removeButton.setEnabled(false);
		this.dialog.viewButton.setEnabled(false);
	}

}
