/*
 * Handles choosing the European source: it empties the certificate table and disables the add,
 * remove and view buttons, since no rows remain to act on.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EuropeanRadioListener implements ActionListener
{
   private CertificateDialog dialog;
   
   EuropeanRadioListener(CertificateDialog dialog)
   {
      this.dialog = dialog;
   }

   public final void actionPerformed(ActionEvent e)
   {
      dialog.clearRows();

      dialog.addButton.setEnabled(false);
      dialog.removeButton.setEnabled(false);
      dialog.viewButton.setEnabled(false);
   }

}
