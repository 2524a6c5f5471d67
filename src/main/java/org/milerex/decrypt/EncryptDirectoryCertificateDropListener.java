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
 * <p>Handle drop of a file onto the file list.</p>

 */
final class EncryptDirectoryCertificateDropListener implements DropTargetListener {
    
    /**
     * Owner.
     */
	private EncryptDirectoryPanel owner;
	
	/**
	 * The owning panel receives the dropped certificate file.
	 */
	EncryptDirectoryCertificateDropListener(EncryptDirectoryPanel owner) {
		this.owner = owner;
	}

	/**
	 * Listen to drop action changed.
	 * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
	 */
	public final void dropActionChanged(DropTargetDragEvent e) {		
	}

	/**
	 * Action on dropping a file into the list.
	 * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
	 */
	@SuppressWarnings("unchecked")
	public final void drop(DropTargetDropEvent e) {
		// The drop must be accepted before the transfer data can be read.
		e.acceptDrop(e.getDropAction());
        
		Transferable tr = null;
		List<File> files = null;
        try {
            tr = e.getTransferable();
			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            	files = (List<File>) tr.getTransferData(DataFlavor.javaFileListFlavor);
            }
			// Only the first file is used. A dropped folder, or data without a file list, is
			// ignored.
			if (files == null) {
            	return;
            } else if (files.get(0).isFile() ) {
				EncryptDirectoryPanel.setDroppedCertificate(owner, files.get(0));
            }
        } catch (UnsupportedFlavorException ex) {
        	EncryptDirectoryPanel.LOG.error(ex.getMessage(), ex);
        } catch (IOException ex) {
        	EncryptDirectoryPanel.LOG.error(ex.getMessage(), ex);
        } finally {
        	// Always reports the drop as complete, even when nothing was read, so the drag
        	// operation ends.
        	e.dropComplete(true);
        }
    }
	
	/**
	 * Action on dragging a file over the list.
	 * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
	 */
	public final void dragOver(DropTargetDragEvent e) {		
	}
	
	/**
	 * Action on dragging a file out of the list.
	 * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
	 */
	public final void dragExit(DropTargetEvent e) {		
	}

	/**
	 * Action on dragging a file into the list area.
	 * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
	 */
	public final void dragEnter(DropTargetDragEvent e) {		
	}
}
