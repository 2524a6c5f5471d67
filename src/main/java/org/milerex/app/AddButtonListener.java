/*
 * Puts one encrypted PDF into the single table row of a DecryptFilePanel. The file is either
 * passed in or picked in a file chooser when the Add button fires. It is checked by opening it
 * with PdfReader without any key: if that succeeds the file is not encrypted and is rejected, and
 * an IOException whose message contains "Bad" is rejected too. When a file is accepted, the panel
 * is reset, row 0 gets its path and size, chooseOutputFile derives a default output, and the
 * remove and browse buttons are enabled.
 */
package org.milerex.app;

import com.itextpdf.text.pdf.PdfReader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

final class AddButtonListener implements ActionListener {

    private DecryptFilePanel decPanel;

    AddButtonListener(final DecryptFilePanel decrypt) {

	decPanel = decrypt;
    }

	@Override
	public final void actionPerformed(final ActionEvent evt) {

		// Passing null makes addFile ask for the file in a chooser.
		addFile(decPanel, null);
	}

	/**
	 * Adds an encrypted PDF file to the panel; a null file is asked for in a
	 * file chooser.
	 */
	static void addFile(final DecryptFilePanel decPanel, File inputFile) {

	    if (inputFile != null) {
		// The extension test is case-insensitive, so "Scan.PDF" passes.
		if (!(inputFile.getAbsolutePath().toLowerCase()
			.endsWith(".pdf"))) {
		    JOptionPane.showMessageDialog(decPanel, decPanel.messages
			    .getString("decPDFone_msg4"), decPanel.messages
			    .getString("title2"), JOptionPane.ERROR_MESSAGE);
		    return;
		}
		try {
		    // Success here means the file opened without any key, so there is nothing to decrypt.
		    new PdfReader(inputFile.getAbsolutePath());
		    JOptionPane.showMessageDialog(decPanel, decPanel.messages
			    .getString("decPDFone_msg2"), decPanel.messages
			    .getString("title2"), JOptionPane.ERROR_MESSAGE);
		    return;
		} catch (IOException ioe) {
		    // Any other IOException falls through, and the file is accepted.
		    if (ioe.getMessage() != null
			    && ioe.getMessage().indexOf("Bad") >= 0) {
			JOptionPane.showMessageDialog(decPanel,
				decPanel.messages.getString("decPDFone_msg3"),
				decPanel.messages.getString("title2"),
				JOptionPane.ERROR_MESSAGE);
			return;
		    }
		}
	    } else {
		JFileChooser fc = new JFileChooser(decPanel.lastDirectory);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileNameExtensionFilter filter = new FileNameExtensionFilter(
			decPanel.messages.getString("decPDFone_msg1"), "pdf");
		fc.resetChoosableFileFilters();
		fc.setAcceptAllFileFilterUsed(false);
		fc.setFileFilter(filter);

		int returnVal = fc.showOpenDialog(decPanel);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
		    inputFile = fc.getSelectedFile();
		    String fileName = inputFile.getAbsolutePath();
		    try {
			new PdfReader(fileName);
			JOptionPane.showMessageDialog(decPanel,
				decPanel.messages.getString("decPDFone_msg2"),
				decPanel.messages.getString("title2"),
				JOptionPane.ERROR_MESSAGE);
			return;
		    } catch (IOException ioe) {
			if (ioe.getMessage() != null
				&& ioe.getMessage().indexOf("Bad") >= 0) {
			    JOptionPane.showMessageDialog(decPanel,
				    decPanel.messages
					    .getString("decPDFone_msg3"),
				    decPanel.messages.getString("title2"),
				    JOptionPane.ERROR_MESSAGE);
			    return;
			}
			
			// Other failures are logged; only a selected file that does not exist is rejected, and
			// anything else is accepted.
			DecryptFilePanel.logger.error(ioe.getMessage(), ioe);
			if (!inputFile.exists()) {
			    JOptionPane
				    .showMessageDialog(
					    decPanel,
					    decPanel.messages
						    .getString("encPDFone_msg5")
						    + fileName,
					    decPanel.messages
						    .getString("title1"),
					    JOptionPane.ERROR_MESSAGE);
			    return;
			}
		    }
		}
	    }
	    if (inputFile != null) {
		decPanel.lastDirectory = inputFile.getParent();
	    }

	    // This runs even when the chooser was cancelled, so cancelling also clears a file already
	    // in the table.
	    decPanel.resetControls();
		if (inputFile != null) {
			decPanel.fileTable.setValueAt(inputFile.getAbsolutePath(), 0, 0);
			// The size is in whole KB by integer division, so 5000 bytes gives 4.
			decPanel.fileTable.setValueAt(inputFile.length() / 1024, 0, 1);
		} else {
			DecryptFilePanel.logger.error("File is nullable");
			return;
		}
		// DEFINE OUTPUT FILE
		decPanel.chooseOutputFile(inputFile);
		decPanel.removeButton.setEnabled(true);
		decPanel.browseButton.setEnabled(true);

	}

    }
