package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SecondActionListener implements ActionListener
{
   private CrlCheckDialog owner;
   
   SecondActionListener(CrlCheckDialog owner)
   {
      this.owner = owner;
   }

   public final void actionPerformed(ActionEvent e)
   {
      CrlCheckDialog.access$100(owner);
   }

}
