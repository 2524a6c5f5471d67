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
      if(dialog.mode.equalsIgnoreCase("signing"))
      {
         if(dialog.msStoreRadio.isSelected())
            dialog.controller.setSigningTrustSource(1);
         else if(dialog.europeanRadio.isSelected())
            dialog.controller.setSigningTrustSource(2);
         else
            dialog.controller.setSigningTrustSource(3);
      }
      else
      {
         if(dialog.msStoreRadio.isSelected())
            dialog.controller.setVerifyingTrustSource(1);
         else if(dialog.europeanRadio.isSelected())
            dialog.controller.setVerifyingTrustSource(2);
         else
            dialog.controller.setVerifyingTrustSource(3);
      }
      
      dialog.dispose();
   }
}
