/*
 * Removes the selected trusted certificate from the key store file for the dialog's mode, then
 * from the table and from the dialog's certificates list.
 */
package org.milerex.pkcs7;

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

   public final void actionPerformed(ActionEvent e)
   {
      try
      {
         int row = dialog.certTable.getSelectedRow();

         DefaultTableModel model = (DefaultTableModel)dialog.certTable.getModel();

         // The first column's value is the key passed to the store.
         String hash = (String)model.getValueAt(row, 0);

         CertificateStore.removeCertificate(hash, dialog.mode.equalsIgnoreCase("signing") ? dialog.controller.getJksFileSigning() : dialog.controller.getJksFileValidating());

         // The store changes first, so the row stays if removeCertificate throws; removing the
         // same index from the model and the list keeps them aligned.
         model.removeRow(row);
         dialog.certificates.remove(row);
      }
      catch(ArrayIndexOutOfBoundsException ae)
      {
         // no row selected: the model rejects index -1
         JOptionPane.showMessageDialog(null, "Моля, изберете сертификат", "Внимание", JOptionPane.WARNING_MESSAGE);
      }
   }

}
