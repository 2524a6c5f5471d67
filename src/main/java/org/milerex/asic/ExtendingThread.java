/*
 * Runs a batch job that extends the signatures of the container files in a source directory and
 * writes each result to a target directory under a derived name. The constructor settles the name
 * suffix and loads a localized message bundle. run lists the matching files, drives a cancellable
 * progress dialog, calls SigningService once per file, and reports the totals in a dialog. A wait
 * cursor is shown while it works.
 */
package org.milerex.asic;

import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.milerex.locale.LocaleProvider;
import org.milerex.progress.TaskProgressDialog;

public class ExtendingThread extends Thread {
	private static final Logger logger = Logger.getLogger(ExtendingThread.class.getName());
	private File sourceDir;
	private String targetDir;
	private String suffix;
	private JPanel parentPanel;
	private boolean overwrite;
	private String signatureLevel;
	private ResourceBundle messages;
	public ExtendingThread(JPanel parentPanel, File sourceDir, String targetDir, 
			String suffix, String signatureLevel, boolean overwrite) {
		this.sourceDir = sourceDir;
		this.targetDir = targetDir;
		// A blank suffix stays empty when the target differs from the source (compared ignoring
		// case). When they match it becomes "_signed", so outputs get a different name from their
		// inputs.
		if (suffix == null || suffix.trim().equalsIgnoreCase( "")) {
			if (!this.sourceDir.getAbsolutePath().equalsIgnoreCase(this.targetDir)) {
				this.suffix = "";
			}
			else {
				this.suffix = "_signed";
			}
		}
		else {
			// For example, " v2 " becomes "_v2".
			this.suffix = "_"+suffix.trim();
		}
		this.parentPanel = parentPanel;
		this.overwrite = overwrite;
		this.signatureLevel = signatureLevel;
		LocaleProvider lprov = new LocaleProvider();
		Reader reader = null;
		try {
			// The bundle is picked by the locale's language code from the languages folder under
			// the working directory.
			reader = ParamsReaders.openReader(System.getProperty("user.dir")+"/languages/ASiCMessages_"+lprov.getLocale().getLanguage()+".properties");
			messages = new PropertyResourceBundle(reader);
		} 
		catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
		finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} 
			catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	@Override
	public void run() {
		int totalCount = 0;
		int signedCount = 0;
		File[] containers = null;
		containers = sourceDir.listFiles(new ContainerFileFilter());
		if (containers != null) {
			totalCount = containers.length;
		}
		else {
			logger.error("files and dirs in null");
		}
		parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		TaskProgressDialog tp = new TaskProgressDialog(parentPanel, messages.getString("msg25"));
		tp.beginTask( messages.getString("msg25_1"), totalCount, true);
		SigningService signingService = new SigningService();
		// If the verifier fails to start, no file is processed and only the certificate message is
		// shown.
		if (signingService.initVerifier()) {
			if (containers != null) {
				for (File cont : containers) {
					if (tp.isCanceled()) {
						break;
					}
					// The suffix goes before the last dot, so "a.asice" with "_signed" becomes
					// "a_signed.asice" in targetDir.
					File output = new File(targetDir+File.separator+cont.getName().substring(0,cont.getName().lastIndexOf('.'))+suffix+cont.getName().substring(cont.getName().lastIndexOf('.')));
					if (output.exists()) {
						if (overwrite) {
							output.delete();
						}
						else {
							// A skipped file does not advance the progress dialog.
							continue;
						}
					}
					signingService.extendSignature(cont, output.getAbsolutePath(), signatureLevel);
					// A file counts as signed only when a non-empty output exists after the call.
					if (output.exists() && output.length() > 0) {
						signedCount++;
					}
					tp.worked(1);
				}
			}
			String text = messages.getString("msg26") + " . . . . . . . . . . . . . . " + totalCount+"\n\r";
			text += messages.getString("msg28") + " . . . . . . . . . . . . . . . . . . . . . "+signedCount;
			JOptionPane.showMessageDialog(parentPanel, text, messages.getString("msg29"), JOptionPane.INFORMATION_MESSAGE);
		}
		else {
			JOptionPane.showMessageDialog(parentPanel, "Invalid certificate", messages.getString("msg29"), JOptionPane.INFORMATION_MESSAGE);
		}
		parentPanel.setCursor(Cursor.getDefaultCursor());
	}
}
