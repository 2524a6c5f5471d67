package org.milerex.decrypt;

import java.awt.Cursor;
import java.io.File;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.milerex.progress.TaskProgressDialog;

/**
 * Scans the contents of a directory. It reports the number of encrypted (.enc)
 * files and the number of other files. A progress monitor is shown.
 * 
 */
public class DecryptDirectoryScanner extends Thread {
	/** Logger variable */
	private static final Logger log = Logger.getLogger(DecryptDirectoryScanner.class.getName());

	/** The directory to scan */
	private File dir;

	/** The form that shows the results */
	private DecryptDirectoryPanel window;

	/** Language bundle */
	private ResourceBundle messages;

	/**
	 * Constructor
	 * 
	 * @param dir		the folder to scan
	 * @param window	the form that shows the results
	 * @param messages	language bundle
	 */
	public DecryptDirectoryScanner(File dir, DecryptDirectoryPanel window, ResourceBundle messages) {
		this.dir = dir;
		this.window = window;
		this.messages = messages;
	}

	/**
	 * Counts the number of files in the folder
	 * 
	 */
	@Override
	public void run() {
		super.run();

		// skip folders in the process
		File pdf_files[] = dir.listFiles(new DecryptDirectoryFileFilter(this));

		// progress dialog
		TaskProgressDialog dialog = new TaskProgressDialog(window, messages.getString("decPKCS7dir_msg8"));

		// Without a listing the dialog is never begun, and both counts stay zero.
		if (pdf_files != null) {
			dialog.beginTask(messages.getString("decPKCS7dir_msg9"), pdf_files.length, true);
		} else {
			log.error("pdf_files is null");
			// the folder could not be listed, so there is nothing to count
			pdf_files = new File[0];
		}

		// show a wait cursor
		window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		int pdfs = 0;			// count of files that are not encrypted
		int encryptedPdfs = 0;	// count of encrypted files

		// count each file
		for (File f : pdf_files) {
			// After a cancel, the partial counts reached so far are still written to the table.
			if (dialog.isCanceled()) {
				// break if user clicked on 'cancel'
				break;
			} else {
				// The check is case-insensitive, so x.ENC also counts as encrypted.
				if (f.getAbsolutePath().toLowerCase().endsWith(".enc")) {
					// encrypted file
					encryptedPdfs++;
				} else {
					pdfs++;
				}

				dialog.worked(1);
			}
		}

		// restore cursor
		window.setCursor(Cursor.getDefaultCursor());

		// update the GUI
		window.setTableValue(1, encryptedPdfs);
		window.setTableValue(2, pdfs);
	}
}
