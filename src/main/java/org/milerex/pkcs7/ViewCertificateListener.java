/*
 * Opens the certificate selected in the dialog's table for viewing, or shows a warning when no row
 * is selected and getSelectedRow returns -1.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;

import javax.swing.JOptionPane;

import org.milerex.progress.MilerexUtils;

final class ViewCertificateListener implements ActionListener
{
   private CertificateDialog dialog;
   
   ViewCertificateListener(CertificateDialog dialog)
   {
      this.dialog = dialog;
   }

   public final void actionPerformed(ActionEvent e)
   {
      int row = dialog.certTable.getSelectedRow();

      if(row < 0)
         JOptionPane.showMessageDialog(dialog, "Моля, изберете сертификат!", "Внимание", JOptionPane.WARNING_MESSAGE);
      else
      {
         // The selected row index doubles as the index into the dialog's certificates list, which
         // relies on that list matching the table rows one for one.
         X509Certificate cert = (X509Certificate)dialog.certificates.get(row);

         MilerexUtils.openCertificate(cert);
      }
   }

}
