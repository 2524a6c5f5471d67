/*
 * Handles a drop on one of two panel kinds. It accepts the drop, reads the dropped file list, and
 * passes only the first entry on: a PdfSignPanel adds it as a file, and any other panel selects it
 * as a directory.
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

import javax.swing.JPanel;

/**
 * Drop of a file on the "sign one" panel or of a directory on the "sign directory" panel.
 */
final class FileDropListener extends DropTargetAdapter {

	private JPanel panel;

	FileDropListener(JPanel panel) {
		this.panel = panel;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void drop(DropTargetDropEvent event) {
		// Accepted before the data is read, as AWT expects.
		event.acceptDrop(event.getDropAction());
		try {
			Transferable transferable = event.getTransferable();
			if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
				return;
			List<File> droppedFiles = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
			// An empty drop does nothing, and every entry after the first is ignored.
			if (droppedFiles == null || droppedFiles.isEmpty())
				return;
			// Any panel that is not a PdfSignPanel is cast to SignerPanel, so it must be one.
			if (panel instanceof PdfSignPanel)
				((PdfSignPanel) panel).addFile(droppedFiles.get(0));
			else
				((SignerPanel) panel).selectDirectory(droppedFiles.get(0));
		} catch (UnsupportedFlavorException | IOException e) {
			PdfSignPanel.logger.error(e.getMessage(), e);
		}
	}
}
