/*
 * Applies the OCSP choice from the settings frame when OK is pressed, then closes the frame.
 */
package org.milerex.signing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OcspOkListener implements ActionListener {
   private org.milerex.signing.OcspSettingsFrame settingsFrame;

   OcspOkListener(org.milerex.signing.OcspSettingsFrame frame) {
      settingsFrame = frame;
   }

   public final void actionPerformed(ActionEvent event) {
      // Any state other than the no-check button selected turns validating OCSP checking on; the
      // frame is disposed in both branches.
      if (settingsFrame.noCheckButton.isSelected()) {
         settingsFrame.settings.disableOcspCheck();
      } else {
         settingsFrame.settings.setOcspCheckValidating(true);
      }

      settingsFrame.dispose();
   }
}
