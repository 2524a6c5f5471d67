/*
 * Encrypts each regular file directly inside one directory on a background thread and writes each
 * result to the output directory with a .zip or .enc suffix. A summary dialog follows when the
 * loop ends. Progress and cancellation go through a TaskProgressDialog parented to the panel, and
 * FileCrypto.encryptFile does the encryption with the chosen certificate. An existing target is
 * replaced only when overwriting is allowed, and the source is deleted after a successful
 * encryption when deleteSource is set.
 */
package org.milerex.decrypt;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.bouncycastle.openpgp.PGPException;
import org.milerex.progress.TaskProgressDialog;

public class EncryptDirectoryTask extends Thread {

	private final static Logger logger = Logger.getLogger(EncryptDirectoryTask.class.getName());

	private EncryptDirectoryPanel owner;
	private ResourceBundle messages;
	private File directory;
	private boolean archive;
	private boolean overwrite;
	private boolean deleteSource;
	/**
	 * Used as a plain string prefix joined directly to the file name, so it must already end with
	 * a separator: "/out/" plus "a.txt" gives "/out/a.txt.enc".
	 */
	private String outputDirectory;
	private X509Certificate certificate;

	public EncryptDirectoryTask (EncryptDirectoryPanel owner, ResourceBundle messages, File directory, boolean archive, boolean overwrite,
			boolean deleteSource, String outputDirectory, X509Certificate certificate) {

		this.owner = owner;
		this.messages = messages;
		this.directory = directory;
		this.archive = archive;
		this.overwrite = overwrite;
		this.deleteSource = deleteSource;
		this.outputDirectory = outputDirectory;
		this.certificate = certificate;
	}
	
	@Override
	public void run() {
		super.run();
		
		FileCrypto fileCrypto = new FileCrypto();
		int fileNumber = 0;
		int fileEncOk = 0;
		File encryptedFile;

		// The count covers every entry, subdirectories included, so it sets both the progress
		// total and the first summary figure.
		fileNumber = this.directory.listFiles().length;
		
		TaskProgressDialog taskProgress = new TaskProgressDialog(this.owner, this.messages.getString("encPKCS7dir_msg16"));
		taskProgress.beginTask(this.messages.getString("encPKCS7dir_msg17"), fileNumber, true);
		for (File sourceFile : directory.listFiles()) {
			if (sourceFile.isFile()) {

				// Cancellation is checked only before a regular file, so a running encryption
				// always finishes before the loop stops.
				if (taskProgress.isCanceled()) {
					break;
				}

				String name = sourceFile.getName();

				// With archive set, "report.pdf" becomes "report.pdf.zip" and FileCrypto wraps the
				// encrypted data in a zip; otherwise the raw CMS output goes to "report.pdf.enc".
				if (this.archive == true) {
					encryptedFile = new File(this.outputDirectory + name + ".zip");
				}
				else {
					encryptedFile = new File(this.outputDirectory + sourceFile.getName() + ".enc");
				}

				try {
					// A skipped existing target is neither counted in fileEncOk nor reported to
					// the user.
					if (encryptedFile.exists() == true) {
						// an existing target is replaced only when overwriting is enabled and it could be deleted
						if (overwrite == true) {
							if (encryptedFile.delete() == true) {
								fileCrypto.encryptFile(certificate, sourceFile, encryptedFile, archive);
								fileEncOk++;

								// The source is removed only after encryptFile returned without
								// throwing.
								if (this.deleteSource == true) {
									sourceFile.delete();
								}
							}
						}
					}
					else {
						fileCrypto.encryptFile(certificate, sourceFile, encryptedFile, archive);
						fileEncOk++;
						if (this.deleteSource == true) {
							sourceFile.delete();
						}
					}
				} catch (PGPException e) {
					// On failure the partly written target is removed and an error dialog is shown
					// for this file, then the loop goes on with the next entry.
					encryptedFile.delete();
					JOptionPane.showMessageDialog(null, messages.getString("encPKCS7dir_msg13"), messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
					logger.error(e.getMessage(), e);
				}
			}
			
			// Progress advances once per directory entry, subdirectories included, which matches
			// the fileNumber total.
			taskProgress.worked(1);
		}

		// The summary shows the entry count and the number of files encrypted; the middle figure
		// is the literal 0.
		String msg = this.messages.getString("encPKCS7dir_msg8") + " . . . . . . . . . . "
				+ fileNumber + "\n\r" + this.messages.getString("encPKCS7dir_msg9")
				+ " . . . . . . . .  . . . 0" + "\n\r" + this.messages.getString("encPKCS7dir_msg10")
				+ " . . . . . . . . . . . . " + fileEncOk;
		// The dialog is shown from this worker thread after the loop ends or is canceled.
		JOptionPane.showMessageDialog(this.owner, msg, this.messages.getString("encPKCS7dir_msg11"), JOptionPane.INFORMATION_MESSAGE);
	}
}
