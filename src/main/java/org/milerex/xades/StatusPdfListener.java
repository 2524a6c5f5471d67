/*
 * On an action, opens a save dialog beside the file whose path is the table's tooltip text, then
 * writes a summary PDF of the owner panel's validation result and messages only if the user
 * approves.
 */
package org.milerex.xades;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.milerex.report.ValidationPdfWriter;

final class StatusPdfListener implements ActionListener {

	private VerifyPanel owner;

	StatusPdfListener(VerifyPanel owner) {
		this.owner = owner;
	}
	@Override
	public final void actionPerformed(ActionEvent e) {
		File file = new File(owner.fileTable.getToolTipText());
		JFileChooser fileChooser = new JFileChooser(file.getParentFile());
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter pdfFileFilter = new FileNameExtensionFilter("PDF files", "pdf");
		fileChooser.setFileFilter(pdfFileFilter);
		// Cuts the name at its first dot, so invoice.signed.xml proposes invoice_status.pdf.
		fileChooser.setSelectedFile(new File(file.getName().substring(0, file.getName().indexOf('.')) + "_status.pdf"));
    	int returnVal = fileChooser.showSaveDialog(owner);
    	if (returnVal == JFileChooser.APPROVE_OPTION) {
    		File target = fileChooser.getSelectedFile();
    		// The writer reads the panel's result and messages only after the dialog closes.
    		ValidationPdfWriter validationPdfWriter = new ValidationPdfWriter(owner.validationResult, owner.messages);
    		validationPdfWriter.writeSummaryReport(target);
    	}
	}
}
