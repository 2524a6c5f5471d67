/*
 * Handles files dropped onto the file panel's certificate area and passes the first dropped item
 * to setCertificateFile when it is a regular file. Other drag events do nothing, and transfer
 * errors are logged through the panel's logger. The drop is reported complete on every path.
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

final class EncryptFileCertificateDropListener implements DropTargetListener {
	private EncryptFilePanel owner;
	
	EncryptFileCertificateDropListener(EncryptFilePanel owner) {
		this.owner = owner;
	}

	public final void dropActionChanged(DropTargetDragEvent dtde) {}

	public final void drop(DropTargetDropEvent dte) {
	      try {
	    	 List<File> dragList = null;
	         // The drop is accepted with the source's proposed action before its data is read.
	         dte.acceptDrop(dte.getDropAction());

	         Transferable temp = dte.getTransferable();

	         if (temp.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
	        	 dragList = (List<File>) temp.getTransferData(DataFlavor.javaFileListFlavor);
		         } 
	         
				// A drop without a file list, or whose first item is a directory or a path that is
				// not a file, is ignored, and later items are never looked at.
				if (dragList == null || dragList.get(0).isFile() != true) {
					return;
				}
				
				this.owner.setCertificateFile(dragList.get(0));
	         
	      } catch (UnsupportedFlavorException ex) {
	    	  EncryptFilePanel.logger.error(ex.getMessage(), ex);
	      } catch (IOException ex) {
	    	  EncryptFilePanel.logger.error(ex.getMessage(), ex);
	      } finally {
	    	  // Runs after the early return and after caught errors too, so success is always
	    	  // reported to the drag source.
	    	  dte.dropComplete(true);
	      }
	}

	public final void dragOver(DropTargetDragEvent dtde) {}

	public final void dragExit(DropTargetEvent dte) {}

	public final void dragEnter(DropTargetDragEvent dtde) {}

}
