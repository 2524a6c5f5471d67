/*
 * Handles choosing the MS store source: it empties the table, refills it through
 * refreshTableDefault and enables only the view button, so listed certificates can be inspected
 * but not added or removed.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MsStoreRadioListener implements ActionListener
{
   private CertificateDialog dialog;
   
   MsStoreRadioListener(CertificateDialog dialog)
   {
      this.dialog = dialog;
   }

   public final void actionPerformed(ActionEvent e)
   {
      dialog.clearRows();

      dialog.refreshTableDefault();

      dialog.addButton.setEnabled(false);
      dialog.removeButton.setEnabled(false);
      dialog.viewButton.setEnabled(true);
   }
}
