/*
 * Handles drops onto the file decrypt panel. When the first dropped item is a regular file, the
 * panel's static helpers add it and then derive the output location from it. Drag callbacks are
 * empty, and flavour or read errors are logged rather than shown.
 */
package org.milerex.decrypt;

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
 * <p>Drop handler for DecryptFilePanel to add a dropped file.</p>

 */
final class DecryptFileDropListener implements DropTargetListener {
	private DecryptFilePanel owner;
	
	DecryptFileDropListener(DecryptFilePanel owner) {
		this.owner = owner;
	}

	public final void dropActionChanged(DropTargetDragEvent e) {		
	}

	@SuppressWarnings("unchecked")
	public final void drop(DropTargetDropEvent e) {
		e.acceptDrop(e.getDropAction());
        
		Transferable tr = null;
		List<File> files = null;
        try {
            tr = e.getTransferable();
            if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            	files = (List<File>) tr.getTransferData(DataFlavor.javaFileListFlavor);
            }
            // Without a file-list flavour, files stays null and the drop ends here; directories
            // and other non-files fall through both branches and are ignored.
            if (files == null) {
            	return;
            } else if (files.get(0).isFile()) {
            	if (DecryptFilePanel.addFile(owner, files.get(0))) {
                	// Output is derived only after a successful add, so a rejected file leaves the
                	// output field unchanged.
                	DecryptFilePanel.setOutputFromFile(owner, files.get(0));
            	}
            }
        } catch (UnsupportedFlavorException ex) {
        	DecryptFilePanel.LOGGER.error(ex.getMessage(), ex);
        } catch (IOException ex) {
        	DecryptFilePanel.LOGGER.error(ex.getMessage(), ex);
        }
    }
	
	public final void dragOver(DropTargetDragEvent e) {		
	}
	
	public final void dragExit(DropTargetEvent e) {		
	}


	public final void dragEnter(DropTargetDragEvent e) {		
	}
}
