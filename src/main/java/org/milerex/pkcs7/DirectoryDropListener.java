/*
 * Lets a SignerPanel receive a folder by drag and drop. Only drop does any work: it reads the
 * dropped list as a Java file list and passes the first entry to SignerPanel.addFiles when that
 * entry is a directory. The drag-tracking callbacks are empty, so no drag is rejected before the
 * drop.
 */
package org.milerex.pkcs7;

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

final class DirectoryDropListener
        implements DropTargetListener
{
    private SignerPanel multiPanel;

    
    DirectoryDropListener(SignerPanel signerPanel)
    {
        multiPanel = signerPanel;
    }
    

    public final void dragEnter(DropTargetDragEvent event)
    {
    }
    

    public final void dragOver(DropTargetDragEvent event)
    {
    }
    

    public final void dropActionChanged(DropTargetDragEvent event)
    {
    }
    

    public final void dragExit(DropTargetEvent event)
    {
    }
    

    public final void drop(DropTargetDropEvent event)
    {
        List<File> droppedFiles = null;
        // The drop is accepted before its contents are checked, so plain files or unsupported data
        // still complete as a drop and are then ignored.
        event.acceptDrop(event.getDropAction());
        try {
            Transferable transferable = event.getTransferable();
            if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                droppedFiles = (List<File>)transferable.getTransferData(DataFlavor.javaFileListFlavor);
            }
            // Only the first dropped entry is considered; any further entries are ignored.
            if ((droppedFiles != null) && (droppedFiles.get(0).isDirectory())) {
                multiPanel.addFiles(droppedFiles.get(0));
            }
        } catch (UnsupportedFlavorException ex)
        {
            SignerPanel.logger.error(ex.getMessage(), ex);
        }
        catch (IOException ex) {
            SignerPanel.logger.error(ex.getMessage(), ex);
        }
    }
}
