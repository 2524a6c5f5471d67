/*
 * On action, clears the dialog's rows and refills them through fillTableFromStore, leaving only
 * the view button enabled while add and remove stay disabled.
 */
package org.milerex.xades;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class StoreSelectListener implements ActionListener
{
	private CertificateDialog dialog;

	StoreSelectListener(CertificateDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		this.dialog.clearRows();
		this.dialog.fillTableFromStore();
		this.dialog.addButton.setEnabled(false);
		this.dialog.removeButton.setEnabled(false);
		this.dialog.viewButton.setEnabled(true);
		
	}
}
