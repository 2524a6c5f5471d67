/*
 * Removes the selected certificate from the keystore for the dialog's mode, by the name in its
 * first column. It then drops the same index from the table and from the dialog's certificate list
 * so that the two stay aligned.
 */
package org.milerex.xades;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;

import org.milerex.certificates.CertificateStore;

final class RemoveCertificateListener implements ActionListener
{
	private CertificateDialog dialog;

	RemoveCertificateListener(CertificateDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		// With no row selected, getSelectedRow gives -1 and the model lookup throws
		// ArrayIndexOutOfBoundsException. A warning then asks the user to select a certificate,
		// and nothing is removed.
		try
		{
			int tableLine = this.dialog.certTable.getSelectedRow();
			DefaultTableModel tableModel = (DefaultTableModel) this.dialog.certTable.getModel();
			 
			String name = (String) tableModel.getValueAt(tableLine, 0);

			CertificateStore.removeCertificate(name, this.dialog.mode.equalsIgnoreCase("signing") ? this.dialog.options.getJksFileSigning() : this.dialog.options.getJksFileValidating());


			tableModel.removeRow(tableLine);
			this.dialog.certificates.remove(tableLine);
			return;
		}
		catch (ArrayIndexOutOfBoundsException ai)
		{
			 JOptionPane.showMessageDialog(
					  null,
					  "Моля, изберете сертификат",
					  "Внимание",
					   JOptionPane.WARNING_MESSAGE);
		}
	}

}
