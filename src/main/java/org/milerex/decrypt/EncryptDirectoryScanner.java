package org.milerex.decrypt;

import java.awt.Cursor;
import java.io.File;
import java.util.ResourceBundle;

import org.milerex.progress.TaskProgressDialog;

/**
 * Scans the contents of a directory. It reports the total number of files
 * and the number of encrypted (.enc) files. A progress monitor is shown.
 *
 */
public class EncryptDirectoryScanner extends Thread {

	/**
	 * Logger variable
	 */
	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(EncryptDirectoryScanner.class.getName());

	/**
	 * The form that shows the results
	 */
	private EncryptDirectoryPanel window;
	/**
	 * Language bundle
	 */
	private ResourceBundle messages;
	/**
	 * The directory to scan
	 */
	private File dir;

	/**
	 * Constructor
	 *
	 * @param dir the folder to scan
	 * @param window the form that shows the results
	 * @param messages language bundle
	 */
	public EncryptDirectoryScanner(File dir, EncryptDirectoryPanel window, ResourceBundle messages) {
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
		// The thread is built without a Runnable, so this call does nothing; all the work follows
		// it.
		super.run();

		// skip folders in the process
		File pkcs7_files[] = dir.listFiles(new EncryptDirectoryFileFilter(this));

		// progress dialog
		TaskProgressDialog dialog = new TaskProgressDialog(window, messages.getString("encPKCS7dir_msg14"));

		// beginTask runs only when the listing succeeded. On failure the loop below runs zero
		// times and both counts end up 0.
		if (pkcs7_files != null) {
			dialog.beginTask(messages.getString("encPKCS7dir_msg15"), pkcs7_files.length, true);
		} else {
			log.error("pkcs7_files is null");
			// the folder could not be listed, so there is nothing to count
			pkcs7_files = new File[0];
		}

		// show a wait cursor
		window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		int pkcs7 = pkcs7_files.length;
		int encryptedPkcs7 = 0;	// count of encrypted files

		// count each file
		for (File f : pkcs7_files) {
			// On cancel the loop stops early. The total still counts every listed entry, but the
			// encrypted count covers only the entries checked so far.
			if (dialog.isCanceled()) {
				// break if user clicked on 'cancel'
				break;
			} else {

				// Case-insensitive, so DATA.ENC also counts as encrypted.
				if (f.getName().toLowerCase().endsWith(".enc")) {
					// and if encrypted

					encryptedPkcs7++;
				}

				dialog.worked(1);
			}
		}

		// restore cursor
		window.setCursor(Cursor.getDefaultCursor());

		// update the GUI
		window.setTableValue(1, pkcs7);
		window.setTableValue(2, encryptedPkcs7);
	}
}
