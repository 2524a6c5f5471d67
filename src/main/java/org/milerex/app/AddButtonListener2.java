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
  private EncryptPanel2 panel;

  AddButtonListener2(final EncryptPanel2 dance)
  {
    this.panel = dance;
  }

  public final void actionPerformed(final ActionEvent dance)
  {
    EncryptPanel2.addDirectory(panel, null);
  }
}
