package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Add button listener class. Add the selected directory
 * in the file chooser to the selected directories table.
 *
 */
final class EncryptDirectoryAddListener implements ActionListener
{
  private EncryptDirectoryPanel panel;

  EncryptDirectoryAddListener(final EncryptDirectoryPanel panel)
  {
    this.panel = panel;
  }

  /**
   * Passing null makes addDirectory open a directory chooser instead of using a given directory.
   */
  public final void actionPerformed(final ActionEvent event)
  {
    EncryptDirectoryPanel.addDirectory(panel, null);
  }
}
