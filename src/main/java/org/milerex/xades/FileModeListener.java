/*
 * On action, clears the dialog's rows, refills them through fillTableFromFiles, then enables the
 * add, remove and view buttons, the only listener here that enables all three.
 */
package org.milerex.xades;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FileModeListener implements ActionListener
{
	private CertificateDialog dialog;

	FileModeListener(CertificateDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		this.dialog.clearRows();
		this.dialog.fillTableFromFiles();
		this.dialog.addButton.setEnabled(true);
		this.dialog.removeButton.setEnabled(true);
		this.dialog.viewButton.setEnabled(true);
	}

}
