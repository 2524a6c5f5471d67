package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action commands to the main frame.
 *
 */

final class ToolbarActionListener implements ActionListener {
  private SignatureVerifierPanel mainFrame;

  ToolbarActionListener(SignatureVerifierPanel mainFrame) {
    this.mainFrame = mainFrame;
  }

  @Override
  public final void actionPerformed(ActionEvent event) {
    this.mainFrame.openCertificate(event.getActionCommand());
  }
}
