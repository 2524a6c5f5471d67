/*
 * Accepts a file dragged onto the encrypt panel and hands it to EncryptFilePanel.addPdfFile. Only
 * drop() does any work. The other drag callbacks are empty, so nothing is checked or rejected
 * before the drop itself.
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

final class EncryptDropListener implements DropTargetListener {
    private EncryptFilePanel panel;

    EncryptDropListener(EncryptFilePanel encryptPanel) {
        this.panel = encryptPanel;
    }

    @Override
    public final void dragEnter(DropTargetDragEvent event) {
    }

    @Override
    public final void dragOver(DropTargetDragEvent event) {
    }

    @Override
    public final void dropActionChanged(DropTargetDragEvent event) {
    }

    @Override
    public final void dragExit(DropTargetEvent event) {
    }

    @Override
    public final void drop(DropTargetDropEvent event) {
        event.acceptDrop(event.getDropAction());

        try {
            Transferable transferable = event.getTransferable();
            List files = null;
            // The transfer is read only as a Java file list; any other flavor leaves files null,
            // and nothing is added.
            if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                files = (List) transferable.getTransferData(DataFlavor.javaFileListFlavor);
            }

            // Only the first dropped entry is used, and only when it is a regular file, so a
            // dropped directory is ignored.
            if (files != null && ((File) files.get(0)).isFile()) {
                panel.addPdfFile((File) files.get(0));
            }
        } catch (UnsupportedFlavorException e) {
            // Both read failures are logged through the panel's static logger, and the panel
            // itself is left unchanged.
            EncryptFilePanel.log.error(e.getMessage(), e);
        } catch (IOException e) {
            EncryptFilePanel.log.error(e.getMessage(), e);
        }

    }
}
