/*
 * Receives items dragged onto the sign panel's table area and passes the first one to
 * SignPanel.setDirectory, which checks that it is a directory and shows an error if not. The
 * drag-tracking callbacks do nothing.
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

final class DirectoryDropListener implements DropTargetListener {
    /**
     * Panel that receives the dropped directory; set once in the constructor.
     */
    private SignPanel owner;

    DirectoryDropListener(SignPanel dirPanel) {
        this.owner = dirPanel;
    }

    public final void dropActionChanged(DropTargetDragEvent dtde) {
    }

    public final void drop(DropTargetDropEvent dtde) {
        List fileList = null;
        // The drop is accepted before its payload is read. A payload without the file-list flavor
        // leaves fileList null, so nothing changes.
        dtde.acceptDrop(dtde.getDropAction());
        try {
            Transferable tr = dtde.getTransferable();
            if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                fileList = (List) tr.getTransferData(DataFlavor.javaFileListFlavor);

            }

            if (fileList != null) {
                // Only the first of several dropped items is used.
                this.owner.setDirectory((File) fileList.get(0));
            }
        } catch (UnsupportedFlavorException | IOException e) {
            SignPanel.logger.error(e.getMessage(), e);
        }
    }

    public final void dragOver(DropTargetDragEvent dtde) {
    }

    public final void dragExit(DropTargetEvent dte) {
    }

    public final void dragEnter(DropTargetDragEvent dtde) {
    }
}
