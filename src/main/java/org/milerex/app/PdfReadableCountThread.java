/*
 * Background thread that lists a directory's PDFs and opens each one with no credentials. Files
 * that open without an IOException count as readable, and a cancellable dialog shows progress. At
 * the end it calls setColumnValue with the readable count for column 1 and the number of listed
 * files for column 2.
 */
package org.milerex.app;

import com.itextpdf.text.pdf.PdfReader;

import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import org.milerex.progress.TaskProgressDialog;

public class PdfReadableCountThread extends Thread {
	
	private static final Logger log = Logger.getLogger(PdfReadableCountThread.class.getName());
	
	private File directory;
	private DecryptDirectoryPanel panel;
	private ResourceBundle messages;
	
	public PdfReadableCountThread(File d, DecryptDirectoryPanel dp, ResourceBundle messages) {
		this.directory = d;
		this.panel=dp;
		this.messages=messages;
	}
	
	@Override
	public void run() {

		super.run();
		File[] pdfFiles;
		pdfFiles = directory.listFiles(new DecryptFileFilter(this));
		TaskProgressDialog pd = new TaskProgressDialog(panel,
				messages.getString("decPDFdir_msg8"));
		
		// A null list ends the thread without touching the table or the cursor.
		if (pdfFiles!=null){
			pd.beginTask(messages.getString("decPDFdir_msg9"), pdfFiles.length, true);
		} else {
			log.error("pdfFiles is null");
			return;
		}	

		panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		int readableFilesCount = 0;
		
		for (File f : pdfFiles)	{
			if (pd.isCanceled()) {
				break;
			}
			try {
				new PdfReader(f.getAbsolutePath());
				readableFilesCount++;
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
			pd.worked(1);
		}
		panel.setCursor(Cursor.getDefaultCursor());
		panel.setColumnValue(1, readableFilesCount);
		// With 10 listed files and a cancel after 4, of which 3 opened, the table shows 3 and 10.
		panel.setColumnValue(2, pdfFiles.length);
	}

}
