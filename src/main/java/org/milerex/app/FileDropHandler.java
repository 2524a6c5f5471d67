/*
 * Drop listener for a DecryptFilePanel: on a drop it accepts the action, reads the dropped file
 * list and passes only its first entry to AddButtonListener.addFile, if that entry is a regular
 * file. Drops that carry no file list, or whose first entry is a directory, are ignored. Transfer
 * errors are only logged. The drag callbacks do nothing.
 */
package org.milerex.app;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Concrete implementation to manage file drop event.
 * 
 */
final class FileDropHandler implements DropTargetListener
{
  private DecryptFilePanel owner;

  FileDropHandler(final DecryptFilePanel panel)
  {
    this.owner = panel;
  }

  public final void dragExit(final DropTargetEvent evento)
  {
  }

  public final void drop(final DropTargetDropEvent evento)
  {
    evento.acceptDrop(evento.getDropAction());
    List dropped = null;
    try
    {
      final Transferable packet = evento.getTransferable();
      if (packet.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
      {
        dropped = (List) packet.getTransferData(DataFlavor.javaFileListFlavor);
      }

      // Only index 0 is examined, so dropping three PDFs adds just the first one.
      if ((dropped == null) || !((File) dropped.get(0)).isFile()) { return; }
      AddButtonListener.addFile(this.owner, (File) dropped.get(0));
    }
    catch (final UnsupportedFlavorException e)
    {
      DecryptFilePanel.logger.error(e.getMessage(), e);
    }
    catch (final IOException e)
    {
      DecryptFilePanel.logger.error(e.getMessage(), e);
    }
  }

  public final void dragOver(final DropTargetDragEvent evento)
  {
  }

  public final void dropActionChanged(final DropTargetDragEvent evento)
  {
  }

  public final void dragEnter(final DropTargetDragEvent evento)
  {
  }
}
