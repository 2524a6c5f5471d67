package org.milerex.xades;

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

/**
 * Extends the level of the XAdES signatures of the signed XML files in a
 * directory. A progress monitor is shown and a summary at the end.
 */
public class BatchExtendWorker extends Thread {
	private static final Logger logger = Logger.getLogger(BatchExtendWorker.class.getName());
	private File directory;
	private String outputDir;
	private String suffix;
	private JPanel parentPanel;
	private boolean zipOutput;
	private String level;
	private boolean overwrite;
	private ResourceBundle messages;

	public BatchExtendWorker(JPanel parentPanel, File directory, String outputDir, String suffix, boolean zipOutput,
			String level, boolean overwrite) {
		this.directory = directory;
		this.outputDir = outputDir;
		// A blank suffix writing into the source directory becomes "_extended"; any other is
		// trimmed and joined with '_'.
		if (suffix == null || suffix.trim().equalsIgnoreCase("")) {
			if (directory.getAbsolutePath().equalsIgnoreCase(outputDir)) {
				this.suffix = "_extended";
			} else {
				this.suffix = "";
			}
		} else {
			this.suffix = "_" + suffix.trim();
		}
		this.parentPanel = parentPanel;
		this.zipOutput = zipOutput;
		this.level = level;
		this.overwrite = overwrite;
		LocaleProvider localeProvider = new LocaleProvider();
		Reader reader = null;
		try {
			reader = XadesFiles.openReader(System.getProperty("user.dir") + "/languages/XadesMessages_"
					+ localeProvider.getLocale().getLanguage() + ".properties");
			messages = new PropertyResourceBundle(reader);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	@Override
	public void run() {
		// Every regular file is one progress step, and the summary's total counts them all, not
		// only the XML files.
		File[] files = directory.listFiles(new FileOnlyFilter(null));
		if (files == null) {
			logger.error("filesAndDirs is null");
			files = new File[0];
		}
		int extendedCount = 0;
		parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		TaskProgressDialog progressDialog = new TaskProgressDialog(parentPanel, messages.getString("msg25"));
		progressDialog.beginTask(messages.getString("msg25_1"), files.length, true);
		XadesSignatureService xadesService = new XadesSignatureService();
		if (xadesService.prepareVerifier()) {
			for (File file : files) {
				// Cancel stops the loop, but the summary is still shown with the counts so far.
				if (progressDialog.isCanceled()) {
					break;
				}
				if (file.getName().toLowerCase().endsWith(".xml") && SigningThread.containsSignature(file)) {
					// The suffix goes before the last '.', and the extension becomes .xml or .zip:
					// "a.b.xml" with "_x" gives "a.b_x.zip" when zipped.
					File outputFile = new File(outputDir + File.separator
							+ file.getName().substring(0, file.getName().lastIndexOf('.')) + suffix
							+ (zipOutput ? ".zip" : ".xml"));
					if (outputFile.exists()) {
						if (!overwrite) {
							progressDialog.worked(1);
							continue;
						}
						// With overwriting on, the old output is deleted first, so a failed
						// extension leaves no old file to be counted.
						outputFile.delete();
					}
					xadesService.extend(file, outputFile, zipOutput, level);
					// Only an existing, non-empty output counts as extended.
					if (outputFile.exists() && outputFile.length() > 0) {
						extendedCount++;
					}
				}
				progressDialog.worked(1);
			}
			String message = messages.getString("msg26") + " . . . . . . . . . . . . . . " + files.length + "\n\r"
					+ messages.getString("msg28") + " . . . . . . . . . . . . . . . . . . . . . " + extendedCount;
			JOptionPane.showMessageDialog(parentPanel, message, messages.getString("msg29"),
					JOptionPane.INFORMATION_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(parentPanel, "Invalid certificate", messages.getString("title1"),
					JOptionPane.WARNING_MESSAGE);
		}
		parentPanel.setCursor(Cursor.getDefaultCursor());
	}
}
