/*
 * Handles files dropped onto the file panel. When the first dropped item is a regular file it is
 * selected as input, and if selectFile returns true the panel proposes an output file for it.
 * Other drag events do nothing, and transfer errors are logged through the panel's logger.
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

final class EncryptFileDropListener implements DropTargetListener {
	private EncryptFilePanel owner;
	
	EncryptFileDropListener(EncryptFilePanel owner) {
		this.owner = owner;
	}

	public final void dropActionChanged(DropTargetDragEvent dtde) {}

	public final void drop(DropTargetDropEvent dte) {
	      try {
	    	 List<File> dragList = null;
	         // The drop is accepted with the source's proposed action before the data is read.
	         dte.acceptDrop(dte.getDropAction());

	         Transferable temp = dte.getTransferable();

	         if (temp.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
	        	 dragList = (List<File>) temp.getTransferData(DataFlavor.javaFileListFlavor);
	         }
	        
	         // The && chain short-circuits, so selectFile runs only for a regular file and
	         // proposeOutputFile runs only after selectFile accepted it.
	         if(dragList != null && dragList.get(0).isFile() == true && this.owner.selectFile(dragList.get(0)) == true) {
	        	 this.owner.proposeOutputFile(dragList.get(0));
	         }
	      } catch (UnsupportedFlavorException ex) {
	    	  EncryptFilePanel.logger.error(ex.getMessage(), ex);
	      } catch (IOException ex) {
	    	  EncryptFilePanel.logger.error(ex.getMessage(), ex);
	      }
	}

	public final void dragOver(DropTargetDragEvent dtde) {}

	public final void dragExit(DropTargetEvent dte) {}

	public final void dragEnter(DropTargetDragEvent dtde) {}
}
