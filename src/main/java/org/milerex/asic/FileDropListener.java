/*
 * Handles files dropped onto a SignatureVerifyPanel; only the drop callback acts, and the four
 * drag callbacks do nothing. On a drop it reads the dropped file list, passes its first entry to
 * the panel's addFile, and runs validateSignatures only when addFile returns true. Flavor or I/O
 * failures while reading the drop are logged through the panel's static logger.
 */
package org.milerex.asic;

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

	private SignatureVerifyPanel panel;
	
	FileDropListener(SignatureVerifyPanel panel) {
		this.panel = panel;
	}
	@Override
	public final void dragEnter(DropTargetDragEvent dtde) {
	
	}

	@Override
	public final void dragOver(DropTargetDragEvent dtde) {
		
	}

	@Override
	public final void dropActionChanged(DropTargetDragEvent dtde) {
		
	}

	@Override
	public final void dragExit(DropTargetEvent dte) {
	
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void drop(DropTargetDropEvent event) {
		
		List<File> droppedFiles = null;
	    // The drop is accepted with the user's chosen action before the data is read, so it counts
	    // as accepted even when nothing usable follows.
	    event.acceptDrop(event.getDropAction());
	    try {
	        Transferable transferable = event.getTransferable();

	        if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
	            droppedFiles = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
	        }
	        if (droppedFiles == null)
	            return;
	        // Only the first dropped item is used; a directory ends the drop without any message.
	        if (!droppedFiles.get(0).isFile())
	        	return;
	        boolean valid = panel.addFile(droppedFiles.get(0));
	        if (valid)
	        	panel.validateSignatures();
	        else
	        	return;
	    } catch (UnsupportedFlavorException  | IOException e) {
	    	SignatureVerifyPanel.log.error(e.getMessage(), e);
	    } 
	}

}
