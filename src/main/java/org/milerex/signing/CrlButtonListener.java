/*
 * Each button click opens a newly built CrlDialog that works on the shared ReaderFactory.settings
 * object.
 */
package org.milerex.signing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CrlButtonListener
  implements ActionListener
{
  CrlButtonListener(PdfValidationPanel panel)
  {
  }

  @Override
  public final void actionPerformed(ActionEvent event)
  {
    // A new dialog is created on every click, and no instance is kept between clicks.
    CrlDialog crlDialog = new CrlDialog(ReaderFactory.settings);
    crlDialog.setVisible(true);
  }
}
