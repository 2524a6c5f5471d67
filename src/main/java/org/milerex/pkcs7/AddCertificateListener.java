/*
 * Lets the user pick a certificate file and adds it to the keystore for the dialog's current mode.
 * The chooser opens in the controller's working directory and shows only files with the cer, pem
 * or crt extensions. When the user approves a file, it is loaded as an X509 certificate and
 * stored, and the dialog's table is cleared and rebuilt from the store.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;

import javax.swing.JFileChooser;

import org.milerex.certificates.CertificateStore;
import org.milerex.progress.CertFileFilter;
import org.milerex.progress.MilerexUtils;

final class AddCertificateListener implements ActionListener
{
   private CertificateDialog dialog;
   
   AddCertificateListener(CertificateDialog dialog)
   {
      this.dialog = dialog;
   }

   public final void actionPerformed(ActionEvent e)
   {
      final JFileChooser fc = new JFileChooser(dialog.controller.getWorkingDir());

      fc.setDialogTitle("Отвори сертификат");

      CertFileFilter filter = new CertFileFilter();

      filter.addExtension("cer");
      filter.addExtension("pem");
      filter.addExtension("crt");
      filter.setDescription("cer, pem, crt files");

      fc.setFileFilter(filter);

      fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

      int returnVal = fc.showOpenDialog(dialog.contentPanel);

      if(returnVal == JFileChooser.APPROVE_OPTION)
      {
         X509Certificate certificate = MilerexUtils.loadCertificate(fc.getSelectedFile());

         // Any mode other than "signing" (compared case-insensitively) sends the certificate to
         // the validating keystore.
         CertificateStore.addCertificate(certificate, dialog.mode.equalsIgnoreCase("signing") ? dialog.controller.getJksFileSigning() : dialog.controller.getJksFileValidating());

         dialog.clearRows();

         dialog.refreshTableFromStore();
      }
   }

}
