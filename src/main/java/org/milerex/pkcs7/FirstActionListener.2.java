package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FirstActionListener implements ActionListener
{
   private CrlCheckDialog owner;
   
   FirstActionListener(CrlCheckDialog owner)
   {
      this.owner = owner;
   }

   public final void actionPerformed(ActionEvent e)
   {
      CrlCheckDialog.access$000(owner);
   }

}
