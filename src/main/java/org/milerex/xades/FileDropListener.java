/*
 * Handles drops for SignerPanel: accepts the drop, reads the dropped file list and passes its
 * first entry to the panel's addFile only when that entry is a regular file. The drag-tracking
 * callbacks are empty.
 */
package org.milerex.xades;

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

	private SignerPanel owner;

	FileDropListener(SignerPanel panel) {
		this.owner = panel;

	}

	@Override
	public final void dragEnter(DropTargetDragEvent dtde) {

	}

	@Override
	public final void dragExit(DropTargetEvent dte) {

	}

	@Override
	public final void dragOver(DropTargetDragEvent dtde) {

	}

	@Override
	public final void dropActionChanged(DropTargetDragEvent dtde) {

	}

	@Override
	public final void drop(DropTargetDropEvent dtde) {

		List list = null;

		int action = dtde.getDropAction();
		dtde.acceptDrop(action);

		try {

			Transferable tr = dtde.getTransferable();

			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {

				list = (List) tr.getTransferData(DataFlavor.javaFileListFlavor);

			}

			if (list == null || !((File) list.get(0)).isFile()) {
				return;
			}

			owner.addFile((File) list.get(0));

		} catch (UnsupportedFlavorException | IOException ufe) {
			SignerPanel.logger.error(ufe.getMessage(), ufe);
		} finally {
			// This also runs after the early return, so a rejected directory drop still reports
			// success. Only a missing file-list flavor or a failed read reports false.
			dtde.dropComplete(list != null);
		}
	}
}
