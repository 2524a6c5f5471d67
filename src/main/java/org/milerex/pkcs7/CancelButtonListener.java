/*
 * Closes the certificate dialog on cancel, so the radio selection never reaches the controller.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelButtonListener implements ActionListener
{
   private CertificateDialog dialog;
   
   CancelButtonListener(CertificateDialog dialog)
   {
      this.dialog = dialog;
   }

   public final void actionPerformed(ActionEvent e)
   {
      dialog.dispose();
   }

}
