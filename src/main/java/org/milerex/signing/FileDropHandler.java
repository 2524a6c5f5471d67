/*
 * Takes a file-list drop on the verify panel and loads the first dropped file into it. It starts
 * signature verification only when loading reports success. Transfer failures are logged through
 * the panel's logger.
 */
package org.milerex.signing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Drop of a PDF (or a zip holding it) on the verify panel: load it, then validate it.
 */
final class FileDropHandler extends DropTargetAdapter {

	private PdfVerifyPanel panel;

	FileDropHandler(PdfVerifyPanel panel) {
		this.panel = panel;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void drop(DropTargetDropEvent event) {
		// Transfer data can be read only after the drop is accepted.
		event.acceptDrop(event.getDropAction());
		try {
			Transferable transferable = event.getTransferable();
			if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
				return;
			List<File> droppedFiles = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
			// Only the first file counts; an empty list or a folder ends the drop quietly.
			if (droppedFiles == null || droppedFiles.isEmpty() || !droppedFiles.get(0).isFile())
				return;
			if (panel.loadFile(droppedFiles.get(0)))
				panel.verifySignatures();
		} catch (UnsupportedFlavorException | IOException e) {
			PdfVerifyPanel.logger.error(e.getMessage(), e);
		}
	}
}
