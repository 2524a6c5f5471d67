/*
 * Handles files dropped onto the directory panel. If the first dropped item is not a regular file,
 * it goes to the panel as the input directory, and it is also set as the output directory only
 * when the panel accepts it. Drag-over, enter, exit and action-change events do nothing, and
 * transfer errors are logged through the panel's logger.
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

final class EncryptDirectoryDropListener implements DropTargetListener {
	
	private EncryptDirectoryPanel owner;
	
	EncryptDirectoryDropListener(EncryptDirectoryPanel owner) {
		this.owner = owner;
	}
	
	public final void dropActionChanged(DropTargetDragEvent event) {}

	public final void drop(DropTargetDropEvent event) {
	    try {
	    	List dragList = null;
	    	
	        // The drop is accepted with the action the source proposed before its data is read.
	        event.acceptDrop(event.getDropAction());

	        Transferable temp = event.getTransferable();

	        if(temp.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
	        	dragList = (List) temp.getTransferData(DataFlavor.javaFileListFlavor);
	        }
	        
	        if (dragList != null) {
				// Only the first item is looked at, and a regular file ends the drop here, so only
				// a directory or a path that is not a file goes on.
				if (((File) dragList.get(0)).isFile()) {			
					return;
				}
				
				// Only a true result from loadDroppedDirectory lets the same item become the
				// output directory.
				if (EncryptDirectoryPanel.loadDroppedDirectory(owner, (File) dragList.get(0)) == true) {
					EncryptDirectoryPanel.setDroppedOutputDirectory(owner, (File) dragList.get(0));
				}
	    	}
	    } catch (UnsupportedFlavorException ex) {
	    	EncryptDirectoryPanel.LOG.error(ex.getMessage(), ex);
	    } catch (IOException ex) {
	    	EncryptDirectoryPanel.LOG.error(ex.getMessage(), ex);
	    }
	}

	public final void dragOver(DropTargetDragEvent event) {}

	public final void dragExit(DropTargetEvent event) {}

	public final void dragEnter(DropTargetDragEvent event) {}
}
