/*
 * Saves the selected radio as the controller's trust method, then closes the dialog.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OkButtonListener implements ActionListener
{
   private CertificateDialog dialog;
   
   OkButtonListener(CertificateDialog dialog)
   {
      this.dialog = dialog;
   }

   public final void actionPerformed(ActionEvent e)
   {
      // The MS store radio maps to 1, the European radio to 2 and anything else to 3. In "signing"
      // mode (compared case-insensitively) the value is stored as the signing method, and in any
      // other mode as the validating method.
      if(dialog.mode.equalsIgnoreCase("signing"))
      {
         if(dialog.msStoreRadio.isSelected())
            dialog.controller.setTrustMethodSigning(1);
         else if(dialog.europeanRadio.isSelected())
            dialog.controller.setTrustMethodSigning(2);
         else
            dialog.controller.setTrustMethodSigning(3);
      }
      else
      {
         if(dialog.msStoreRadio.isSelected())
            dialog.controller.setTrustMethodValidating(1);
         else if(dialog.europeanRadio.isSelected())
            dialog.controller.setTrustMethodValidating(2);
         else
            dialog.controller.setTrustMethodValidating(3);
      }
      
      dialog.dispose();
   }
}
