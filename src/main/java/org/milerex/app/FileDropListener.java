/*
 * Drop handler for an EncryptDirectoryPanel's certificate input. On a drop it reads the dropped
 * file list and, when the first entry is a regular file, passes it to
 * EncryptDirectoryPanel.selectCertificate. The drag-tracking callbacks do nothing.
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

final class FileDropListener implements DropTargetListener {
	private EncryptDirectoryPanel owner;

	FileDropListener(EncryptDirectoryPanel panel) {
		this.owner = panel;
	}

	@Override
	public final void dragOver(DropTargetDragEvent evt) {
	}

	@Override
	public final void dropActionChanged(DropTargetDragEvent evt) {
	}

	@Override
	public final void drop(DropTargetDropEvent evt) {
		List<File> droppedFiles = null;

		// The drop is accepted with the proposed action before its contents are checked, so drops
		// without a file list are accepted too.
		evt.acceptDrop(evt.getDropAction());
		try {
			final Transferable t = evt.getTransferable();
			if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
				droppedFiles = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
			// Only the first dropped item counts, and it must be a file rather than a directory;
			// no extension is checked here.
			if (droppedFiles != null && droppedFiles.get(0).isFile())
				EncryptDirectoryPanel.selectCertificate(owner, droppedFiles.get(0));
		} catch (UnsupportedFlavorException | IOException ex) {
			// Errors reading the dropped data are only logged; the user gets no message.
			EncryptDirectoryPanel.logger.error(ex.getMessage(), ex);
			return;
		}
	}

	@Override
	public final void dragExit(DropTargetEvent evt) {
	}

	@Override
	public final void dragEnter(DropTargetDragEvent evt) {
	}
}
