/*
 * Background thread that lists a directory's PDFs and opens each one with no credentials. It
 * counts those whose opening IOException message contains "Bad certificate", and shows progress in
 * a cancellable dialog. At the end it writes the bad count to column 1 and the number of listed
 * files to column 2 of the encrypt panel's table.
 */
package org.milerex.app;

import com.itextpdf.text.pdf.PdfReader;

import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.util.PropertyResourceBundle;

import org.apache.log4j.Logger;

import org.milerex.progress.TaskProgressDialog;

public final class PdfBadCertCountThread extends Thread {
	
	private static final Logger log = Logger.getLogger(PdfReadableCountThread.class.getName());
	
	private File directory;
	private EncryptDirectoryPanel panel;
	private PropertyResourceBundle messages;
	
	public PdfBadCertCountThread(File d, EncryptDirectoryPanel ep, PropertyResourceBundle messages) {
		this.directory = d;
		this.panel=ep;
		this.messages=messages;
	}
	
	@Override
	public final void run() {

		super.run();
		File[] pdfFiles;
		pdfFiles = directory.listFiles(new EncryptFileFilter(this));
		TaskProgressDialog pd = new TaskProgressDialog(panel,
				messages.getString("encPDFdir_msg14"));
		
		// listFiles returns null for a non-directory or on an I/O error. The thread then ends
		// without changing the table or the cursor.
		if (pdfFiles!=null){
			pd.beginTask(messages.getString("encPDFdir_msg15"), pdfFiles.length, true);
		} else {
			log.error("pdfFiles is null");
			return;
		}		
		panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		int filesWithErrorCount = 0;
		
		for (File f : pdfFiles)	{
			if (pd.isCanceled()) {
				break;
			}
			try {
				// The reader is created only to test whether the file opens.
				new PdfReader(f.getAbsolutePath());
			} catch (IOException e) {
				if (e.getMessage().indexOf("Bad certificate")>=0) {
					filesWithErrorCount++;
				}				
				log.error(e.getMessage(), e);
			}
			pd.worked(1);
		}
		panel.setCursor(Cursor.getDefaultCursor());
		panel.setTableValue(1, filesWithErrorCount);
		// This counts all listed files even if the user cancelled partway through.
		panel.setTableValue(2, pdfFiles.length);
	}

}
