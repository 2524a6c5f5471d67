/*
 * Handles drag and drop onto the signing panel's file area: on a drop it reads the dropped file
 * list and passes the first entry to AsicSignPanel.addFile when that entry is a regular file. The
 * other drag callbacks do nothing.
 */
package org.milerex.asic;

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

final class FileToSignDropListener
  implements DropTargetListener
{
  private AsicSignPanel panel;

  FileToSignDropListener(AsicSignPanel panel)
  {
    this.panel = panel;
  }

  @Override
  public final void dropActionChanged(DropTargetDragEvent event)
  {
  }
  
  @Override
  public final void drop(DropTargetDropEvent event)
  {
    // The drop is accepted with the user's action before its content is inspected; content without
    // a file list then simply returns.
    event.acceptDrop(event.getDropAction());
    try
    {
      Transferable transferable = event.getTransferable();
      if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        return;
      }
      List files = (List) transferable.getTransferData(DataFlavor.javaFileListFlavor);
      // Only the first entry counts: dropping a folder listed before a file adds nothing, and an
      // empty list is ignored.
      if (!files.isEmpty() && ((File) files.get(0)).isFile()) {
        AsicSignPanel.addFile(panel, (File) files.get(0));
      }
    }
    catch (UnsupportedFlavorException e)
    {
      AsicSignPanel.log.error(e.getMessage(), e);
    }
    catch (IOException e)
    {
      AsicSignPanel.log.error(e.getMessage(), e);
    }
  }
  
  @Override
  public final void dragOver(DropTargetDragEvent event) {}
  
  @Override
  public final void dragExit(DropTargetEvent event) {}
  
  @Override
  public final void dragEnter(DropTargetDragEvent event) {}
}
