/*
 * Handles the detailed-report button by offering a PDF name beside the loaded signed file, asking
 * where to save it, and writing the panel's latest verification result through
 * ValidationPdfWriter. When the current locale's language is "bg", the localized writer method is
 * used.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.milerex.locale.LocaleProvider;
import org.milerex.report.ValidationPdfWriter;

final class SaveDetailedReportListener implements ActionListener {
	private SignatureVerifierPanel panel;

	SaveDetailedReportListener(SignatureVerifierPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// The table tooltip holds the absolute path that the panel stored when the file was
		// loaded.
		File file = new File(this.panel.fileTable.getToolTipText());
		JFileChooser chooser = new JFileChooser(file.getParentFile());
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setFileFilter(new FileNameExtensionFilter("PDF files", "pdf"));
		// The name is cut at its first dot, so "contract.pdf.p7m" becomes
		// "contract_DetailedReport.pdf".
		chooser.setSelectedFile(new File(file.getName().substring(0,
				file.getName().indexOf('.'))
				+ "_DetailedReport.pdf"));
		int retval = chooser.showSaveDialog(this.panel);
		// 0 is JFileChooser.APPROVE_OPTION; cancelling the dialog writes nothing.
		if (retval == 0) {
			File outFile = chooser.getSelectedFile();
			ValidationPdfWriter pdfWriter =
				new ValidationPdfWriter(this.panel.verifyResult,
					this.panel.messages);
			LocaleProvider localeProvider = new LocaleProvider();
			if (localeProvider.getLocale().getLanguage().equalsIgnoreCase("bg")) {
				pdfWriter.writeLocalizedDetailedReport(outFile);
			} else {
				pdfWriter.writeDetailedReport(outFile);
			}
		}
	}
}
