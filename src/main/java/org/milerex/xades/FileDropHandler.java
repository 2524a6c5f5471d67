/*
 * Handles a file dropped on the XML verify panel: only the first dropped item is taken, and only
 * if it is a regular file. If the panel accepts it, validation starts at once.
 */
package org.milerex.xades;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

final class FileDropHandler extends DropTargetAdapter {

	private VerifyPanel owner;

	FileDropHandler(VerifyPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void drop(DropTargetDropEvent dtde) {
		List list = null;
		// The drop is accepted before the data is read; dropComplete reports success whenever a
		// file list was obtained, even if the file was ignored.
		dtde.acceptDrop(dtde.getDropAction());
		try {
			Transferable tr = dtde.getTransferable();
			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				list = (List) tr.getTransferData(DataFlavor.javaFileListFlavor);
			}
			if (list == null || !((File) list.get(0)).isFile()) {
				return;
			}
			if (owner.addFile((File) list.get(0))) {
				owner.validateFile();
			}
		} catch (UnsupportedFlavorException | IOException e) {
			VerifyPanel.logger.error(e.getMessage(), e);
		} finally {
			dtde.dropComplete(list != null);
		}
	}
}
