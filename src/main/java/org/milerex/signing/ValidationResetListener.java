/*
 * After confirmation, resets PDF settings from the validation page. It copies pdf_default.ini over
 * pdf_params.ini under the working directory's DesktopSignerParams folder and rebuilds the shared
 * ReaderFactory.settings from it. This is the same pair of files the signing page's reset uses.
 * The dialog texts come from the panel's messages bundle.
 */
package org.milerex.signing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.milerex.progress.MilerexUtils;

final class ValidationResetListener
  implements ActionListener
{
  private PdfValidationPanel panel;

  ValidationResetListener(PdfValidationPanel panel)
  {
    this.panel = panel;
  }

  @Override
  public final void actionPerformed(ActionEvent event)
  {
    int n = JOptionPane.showConfirmDialog(null, this.panel.messages.getString("msg30"), this.panel.messages.getString("title5"), JOptionPane.OK_CANCEL_OPTION);

    if (n == JOptionPane.OK_OPTION)
    {
      try
      {
        // Copying first ensures SignerOptions rereads the restored file and not the old
        // parameters. An IOException is logged through PdfValidationPanel.LOG, and no dialog
        // reports it.
        MilerexUtils.copyFile(System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "pdf_default.ini", System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "pdf_params.ini");
        ReaderFactory.settings = new SignerOptions(System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "pdf_params.ini");
        JOptionPane.showMessageDialog(this.panel.getParent(), this.panel.messages
          .getString("msg31"), this.panel
          .messages.getString("title5"), JOptionPane.INFORMATION_MESSAGE);
      }
      catch (IOException e) {
        PdfValidationPanel.LOG.error(e.getMessage(), e);
      }
    }
  }
}
