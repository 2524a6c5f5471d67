/*
 * Passes the action command of each clicked button to the verifier panel's openCertificate, so one
 * listener serves any number of signer buttons.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action commands to the verifier panel.
 *
 */

final class SignerButtonListener implements ActionListener {
  private SignatureVerifierPanel panel;

  SignerButtonListener(SignatureVerifierPanel panel) {
    this.panel = panel;
  }

  @Override
  public final void actionPerformed(ActionEvent event) {
    this.panel.openCertificate(event.getActionCommand());
  }
}
