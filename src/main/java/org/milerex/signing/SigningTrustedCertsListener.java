/*
 * Opens the trusted certificates dialog in the "signing" context over the shared
 * ReaderFactory.settings; the panel passed in is ignored.
 */
package org.milerex.signing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SigningTrustedCertsListener
  implements ActionListener
{
  SigningTrustedCertsListener(PdfSettingsPanel panel)
  {
  }

  @Override
  public final void actionPerformed(ActionEvent event)
  {
    CertificateDialog certificateDialog = new CertificateDialog(ReaderFactory.settings, "signing");
    certificateDialog.setVisible(true);
  }
}
