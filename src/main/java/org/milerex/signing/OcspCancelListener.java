/*
 * Closes the OCSP settings frame without changing any setting, so Cancel discards whatever was
 * chosen in it.
 */
package org.milerex.signing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OcspCancelListener implements ActionListener {
   private OcspSettingsFrame settingsFrame;

   OcspCancelListener(OcspSettingsFrame frame) {
      settingsFrame = frame;
   }

   public final void actionPerformed(ActionEvent event) {
      settingsFrame.dispose();
   }
}
