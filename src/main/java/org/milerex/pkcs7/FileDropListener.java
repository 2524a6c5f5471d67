/*
 * Accepts files dropped onto a panel, takes the first entry of a dropped file list, and asks the
 * panel to load it. Signatures are verified only when that load reports success. The other drag
 * callbacks do nothing.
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

/**
 * Listens for drag 'n drops, loads the first dropped file and, if it was loaded, verifies its signatures.
 *
 */

final class FileDropListener implements DropTargetListener {
  private SignatureVerifierPanel panel;

  FileDropListener(SignatureVerifierPanel panel) {
    this.panel = panel;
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
    List fileArray = null;
    // The drop is accepted with whatever action the source chose, before its transferred data is
    // read.
    event.acceptDrop (event.getDropAction());
    try {
      Transferable transferable = event.getTransferable();

      if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        fileArray = (List) transferable.getTransferData(DataFlavor.javaFileListFlavor);
      }

      if (fileArray != null) {
        // Only the first dropped file is used; any others are ignored.
        File file = (File)fileArray.get(0);
        // Directories and missing paths fail isFile, so nothing is loaded for them.
        if (file.isFile()
            && this.panel.loadFile(file)) {
          this.panel.verifySignatures();
        }
      }
    } catch (UnsupportedFlavorException | IOException e) {
      // Read failures are logged only, and the drop still finishes below.
      SignatureVerifierPanel.logger.error(e.getMessage(), e);
    }
    // Completion is reported as successful even when loading or reading failed.
    event.dropComplete(true);
  }
}
