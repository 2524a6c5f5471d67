/*
 * Each click opens a new TimestampDialog on the shared ReaderFactory.settings object; the listener
 * itself keeps no state between clicks.
 */
package org.milerex.signing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class TimestampButtonListener
  implements ActionListener
{
  TimestampButtonListener(PdfSettingsPanel panel)
  {
  }

  @Override
  public final void actionPerformed(ActionEvent event)
  {
    TimestampDialog timestampDialog = new TimestampDialog(ReaderFactory.settings);
    timestampDialog.setVisible(true);
  }
}
