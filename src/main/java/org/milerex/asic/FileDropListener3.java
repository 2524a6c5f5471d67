package org.milerex.asic;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;

final class FileDropListener3
  implements DropTargetListener
{
  FileDropListener3(AsicSignPanel panel)
  {
  }

  @Override
  public final void dropActionChanged(DropTargetDragEvent event)
  {
  }
  
  @Override
  public final void drop(DropTargetDropEvent event)
  {
    event.acceptDrop(event.getDropAction());
    try
    {
      Transferable transferable = event.getTransferable();
      if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        return;
      }
      transferable.getTransferData(DataFlavor.javaFileListFlavor);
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
