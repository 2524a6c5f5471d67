/*
 * Decrypts a list of files on its own thread, with a progress dialog that advances one step per
 * file and a summary dialog at the end. Every setting comes from the constructor. run reuses the
 * signer's provider for each file and removes it only after the whole list has been tried.
 */
package org.milerex.decrypt;

import java.io.File;
import java.security.Security;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.bouncycastle.openpgp.PGPException;
import org.milerex.progress.TaskProgressDialog;
import org.milerex.signer.CardConnector;
import org.milerex.signer.CertificateKeyPair;

/**
 * <p>Decrypt task - decrypt all files in the list.</p>

 */
public class DecryptTask extends Thread {

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(DecryptTask.class.getName());

	/**
	 * Parent.
	 */
	private DecryptDirectoryPanel parent;

	/**
	 * Resource bundle.
	 */
	private ResourceBundle messages;

	/**
	 * Array of files do decrypt.
	 */
	private File[] files;

	/**
	 * Decrypt to directory.
	 */
	private boolean toDirectory;

	/**
	 * Overwrite flag (not read by this task).
	 */
	private boolean overwrite;

	/**
	 * Output prefix.
	 */
	private String outputPrefix;

	/**
	 * Output file name.
	 */
	private String outputFile;

	/**
	 * Certificate key pair.
	 */
	private CertificateKeyPair signer;

	/**
	 * Constructor.
	 * @param msgs resource bundle
	 */
	public DecryptTask(DecryptDirectoryPanel parent, ResourceBundle msgs, File[] files, boolean toDirectory,
			String outputPrefix, String outputFile, CertificateKeyPair signer, boolean overwrite) {
		this.parent = parent;
		this.messages = msgs;
		this.files = files;
		this.toDirectory = toDirectory;
		this.overwrite = overwrite;
		this.outputPrefix = outputPrefix;
		this.outputFile = outputFile;
		this.signer = signer;
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		super.run();
		File file;
		int decrypted = 0;
		int processed = 0;
		TaskProgressDialog progress = new TaskProgressDialog(parent, messages.getString("decPKCS7dir_msg10"));
		progress.beginTask(messages.getString("decPKCS7dir_msg11"), files.length, true);
		for (int i = 0, j = files.length; i < j; i++) {
			file = files[i];
			String ofile;
			if (toDirectory) {
				// The output is the prefix plus the input name with every ".enc" swapped for
				// ".zip", so prefix "out/" and "data.enc" give "out/data.zip"; otherwise every
				// file is written to the same outputFile.
				ofile = outputPrefix + file.getName().replace(".enc", ".zip");
			} else {
				ofile = outputFile;
			}
			try {
				// A non-null result counts as decrypted; a PGPException shows an error dialog and
				// is logged, but the loop goes on to the next file.
				if (FileCrypto.decryptFile(file, new File(ofile), signer, signer.getProvider(), toDirectory) != null) {
					decrypted++;
				}
			} catch (PGPException ex) {
				JOptionPane.showMessageDialog(null,
						messages.getString("decPKCS7dir_msg7"),
						messages.getString("title2"),
						JOptionPane.ERROR_MESSAGE);
				LOGGER.error(ex.getMessage(), ex);
			}
			// processed rises for failures too, so three files with one failure report 3 processed
			// and 2 decrypted.
			processed++;
			progress.worked(1);
		}
		// Cleanup runs only after the loop, since every file shares the signer's provider and card
		// connections.
		Security.removeProvider(signer.getProvider().getName());
		CardConnector.closeAll();
		// The middle summary line is a fixed 0, not a counted value.
		String result = messages.getString("decPKCS7dir_msg4") + " . . . . . . . . . . . . " + processed + "\n\r"
		+ messages.getString("decPKCS7dir_msg5") + " . . . . . . . . . . . . . . . 0" + "\n\r"
		+ messages.getString("decPKCS7dir_msg6") + " . . . . . . . . . . . . . . . . . . " + decrypted;
		JOptionPane.showMessageDialog(parent, result,
				messages.getString("title3"), JOptionPane.INFORMATION_MESSAGE);
	}

}
