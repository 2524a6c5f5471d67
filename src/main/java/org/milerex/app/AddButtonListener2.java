package org.milerex.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Add button listener class. Add the selected directory
 * in the file chooser to the selected directories table.
 *
 */
final class AddButtonListener2 implements ActionListener
{
  private EncryptDirectoryPanel panel;

  AddButtonListener2(final EncryptDirectoryPanel dance)
  {
    this.panel = dance;
  }

  public final void actionPerformed(final ActionEvent dance)
  {
    EncryptDirectoryPanel.addDirectory(panel, null);
  }
}
