/*
 * Each click opens a new CertificateDialog over the shared ReaderFactory.settings object, always
 * passing the fixed string "validating".
 */
package org.milerex.signing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class TrustedCertsButtonListener
  implements ActionListener
{
  TrustedCertsButtonListener(PdfValidationPanel panel)
  {
  }

  @Override
  public final void actionPerformed(ActionEvent event)
  {
    CertificateDialog certificateDialog = new CertificateDialog(ReaderFactory.settings, "validating");
    // The dialog is shown right after it is built, and nothing is read back from it here.
    certificateDialog.setVisible(true);
  }
}
