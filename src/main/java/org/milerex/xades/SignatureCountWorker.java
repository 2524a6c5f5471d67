package org.milerex.xades;

import java.awt.Cursor;
import java.io.File;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.milerex.progress.TaskProgressDialog;

/**
 * Counts the files of a directory and those of them which are signed XML
 * files. A progress monitor is shown and the counts go to the panel's table.
 */
public class SignatureCountWorker extends Thread {

	private static final Logger logger = Logger.getLogger(SignatureCountWorker.class.getName());

	private File directory;
	private XadesSignPanel panel;
	private ResourceBundle messages;
	private boolean countAllFiles;

	/**
	 * @param countAllFiles
	 *            true - every file is counted, false - only the .xml files
	 */
	public SignatureCountWorker(File directory, XadesSignPanel panel, ResourceBundle messages, boolean countAllFiles) {
		this.directory = directory;
		this.panel = panel;
		this.messages = messages;
		this.countAllFiles = countAllFiles;
	}

	@Override
	public void run() {
		File[] files = this.directory.listFiles(new FileOnlyFilter(null));
		if (files == null) {
			logger.error("filesAndDirs is null");
			files = new File[0];
		}

		TaskProgressDialog dialog = new TaskProgressDialog(this.panel, this.messages.getString("dirpanel_msg3"));
		dialog.beginTask(this.messages.getString("dirpanel_msg3"), files.length, true);
		this.panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		int total = 0;
		int signed = 0;
		for (File file : files) {
			// A cancel stops the scan; the partial counts are still written to the table.
			if (dialog.isCanceled()) {
				break;
			}
			boolean xml = file.getName().toLowerCase().endsWith(".xml");
			// The total takes every file when countAllFiles is set, but only XML files are tested
			// for a signature.
			if (xml || this.countAllFiles) {
				total++;
			}
			if (xml && SigningThread.containsSignature(file)) {
				signed++;
			}
			dialog.worked(1);
		}

		this.panel.setCursor(Cursor.getDefaultCursor());
		// Row 0: column 1 gets the signed count, column 2 the total.
		this.panel.setCellValue(0, 1, Integer.toString(signed));
		this.panel.setCellValue(0, 2, Integer.toString(total));
	}
}
