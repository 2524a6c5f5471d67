/*
 * Each button click opens a newly built OcspSettingsFrame that works on the shared
 * ReaderFactory.settings object.
 */
package org.milerex.signing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OcspButtonListener
  implements ActionListener
{
  OcspButtonListener(PdfValidationPanel panel)
  {
  }

  @Override
  public final void actionPerformed(ActionEvent event)
  {
    // A new frame is created on every click, and the listener keeps no reference to it afterwards.
    OcspSettingsFrame ocspSettings = new OcspSettingsFrame(ReaderFactory.settings);
    ocspSettings.setVisible(true);
  }
}
