/*
 * Lets files be dropped onto the decrypt panel: when the drop carries a Java file list, its first
 * entry goes to the panel's addDirectory if it is a directory. The drag-phase callbacks are empty,
 * so no drag is rejected before the drop.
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

final class DecryptDirectoryDropListener
implements DropTargetListener {

	private DecryptDirectoryPanel owner;

	DecryptDirectoryDropListener(DecryptDirectoryPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void dropActionChanged(DropTargetDragEvent dtde) { }

	@Override
	public final void drop(DropTargetDropEvent dtde) {
		List<File> files = null;
		// The drop is accepted with the user's chosen action before any data is read, so it counts
		// as accepted even when no directory results.
		dtde.acceptDrop(dtde.getDropAction());
		try {
			Transferable transferable = dtde.getTransferable();
			if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				files = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
			}
			// only a dropped directory is accepted
			if (files != null) {
				// Only the first dropped item is examined, so any further dropped directories are
				// ignored.
				File file = files.get(0);
				if (file.isDirectory()) {
					DecryptDirectoryPanel.addDirectory(this.owner, file);
				}
			}
		} catch (UnsupportedFlavorException | IOException ex) {
			// Failures reading the transfer data are logged through the panel's shared logger and
			// not rethrown.
			DecryptDirectoryPanel.log.error(ex.getMessage(), ex);
		}
	}

	@Override
	public final void dragOver(DropTargetDragEvent dtde) { }

	@Override
	public final void dragExit(DropTargetEvent dte) { }

	@Override
	public final void dragEnter(DropTargetDragEvent dtde) { }

}
