/*
 * Handles choosing the local store: it empties the certificate table, refills it from the keystore
 * and enables the add, remove and view buttons, so those entries can be managed.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LocalRadioListener implements ActionListener
{
   private CertificateDialog dialog;
   
   LocalRadioListener(CertificateDialog dialog)
   {
      this.dialog = dialog;
   }

   public final void actionPerformed(ActionEvent e)
   {
      dialog.clearRows();

      dialog.refreshTableFromStore();

      dialog.addButton.setEnabled(true);
      dialog.removeButton.setEnabled(true);
      dialog.viewButton.setEnabled(true);
   }

}
