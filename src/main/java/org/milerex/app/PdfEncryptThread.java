/*
 * Encrypts every PDF in one directory on a background thread and writes each result into an output
 * directory. The constructor fixes the name suffix. run() registers the Bouncy Castle provider for
 * the batch and walks the filtered file list under a cancellable progress dialog. It passes each
 * file to PdfCrypto.encryptPdf and finally shows a dialog with the totals.
 */
package org.milerex.app;

import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.PropertyResourceBundle;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.milerex.progress.TaskProgressDialog;

public class PdfEncryptThread extends Thread {
	private EncryptDirectoryPanel parent;
	private File directory;
	private String outputDir;
	private boolean archive;
	private X509Certificate certificate;
	
	private PropertyResourceBundle messages;
	
	private String suffix;
	private boolean overwrite;
	
	private static final Logger LOGGER = Logger.getLogger(PdfEncryptThread.class.getName());
	
	public PdfEncryptThread(EncryptDirectoryPanel parent, PropertyResourceBundle propertyResourceBundle, File directory,
			String outputDir, boolean archive, X509Certificate certificate, boolean overwrite, String suffix) {		
		this.parent = parent;
		this.messages = propertyResourceBundle;
		this.directory = directory;
		this.outputDir = outputDir;
		this.archive = archive;
		this.certificate = certificate;
		this.overwrite = overwrite;;
		// A blank suffix becomes "_enc" when the input and output directories match
		// case-insensitively, and is empty otherwise. A given suffix is trimmed and prefixed, so "
		// v2 " becomes "_v2".
		if (suffix == null || suffix.trim().equalsIgnoreCase("")) {
			if (directory.getAbsolutePath().equalsIgnoreCase(outputDir)) {
				suffix = "_enc";
			} else {
				suffix = "";
			}
		} else {
			suffix = "_" + suffix.trim();
		}
		this.suffix = suffix;			
	}

	public void run() {
		super.run();
		Provider provider = new BouncyCastleProvider();
		// addProvider returns -1 when a provider of that name is already present, so only a
		// provider this run added gets removed afterwards.
		boolean installed = Security.addProvider(provider) != -1;
		
		File[] allPDFs = directory.listFiles(new PdfFileFilter(this));
		int errorsCount = 0;
		
		int encryptedCount = 0;
		
		TaskProgressDialog progressDialog = new TaskProgressDialog(parent, messages.getString("encPDFdir_msg16"));
		// listFiles returns null for a non-directory or on an I/O error. An empty array is
		// substituted so the summary still appears and reports zero.
		if (allPDFs != null) {
			progressDialog.beginTask(messages.getString("encPDFdir_msg17"), allPDFs.length, true);
		} else {
			LOGGER.error("allPDFs is null");
			allPDFs = new File[0];
		}
		
		for (File pdfFile : allPDFs) {
			if (progressDialog.isCanceled()) {
				break;
			}
			File outFile = null;
			try {			
				// check if pdf is already encrypted
				PdfReader reader = new PdfReader(pdfFile.getAbsolutePath());
				if (archive) {
					// "report.pdf" becomes "report.zip" when archiving, or "report_enc.pdf" with
					// the suffix "_enc".
					outFile = new File(outputDir + File.separator + pdfFile.getName().substring(0, pdfFile.getName().lastIndexOf('.')) + ".zip");
				} else {
					outFile = new File(outputDir + File.separator + pdfFile.getName().substring(0, pdfFile.getName().lastIndexOf('.')) + suffix + ".pdf");
				}
				// An existing target is replaced only when overwrite is set. Otherwise the file is
				// skipped and counted in neither total.
				if (outFile.exists()) {
					if (overwrite) {
						boolean del = outFile.delete();
						if (del)
							PdfCrypto.encryptPdf(certificate, pdfFile, outFile, archive);	
						encryptedCount++;	
					}				
				} else {
					PdfCrypto.encryptPdf(certificate, pdfFile, outFile, archive);
					encryptedCount++;
				}							
			}  catch (IOException e) {
				// PDF file is already encrypted
				errorsCount++;
				LOGGER.error("Exception in EncryptDirPanel.java because file " + pdfFile + " is already encrypted");
			} catch (Exception ex) { 
				// Other failures delete any partial output and show an error dialog, and the loop
				// then continues with the next file.
				if (outFile != null) 
					outFile.delete();
				LOGGER.error(ex.getMessage(), ex);
				JOptionPane.showMessageDialog(null, messages.getString("encPDFdir_msg13"), messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
			}
			progressDialog.worked(1);
		}
	
		if (installed)
			Security.removeProvider(provider.getName());
		
		// The first figure is the number of files listed, not the number processed, so it stays
		// the same after a cancel.
		String showMessage = messages.getString("encPDFdir_msg8") + " . . . . . . . . . . " + allPDFs.length + "\n\r" +
				messages.getString("encPDFdir_msg9") + " . . . . . . . .  . . . " + errorsCount + "\n\r" +
				messages.getString("encPDFdir_msg10") + " . . . . . . . . . . . . " + encryptedCount;
		
		JOptionPane.showMessageDialog(parent, showMessage, messages.getString("encPDFdir_msg11"),
				JOptionPane.INFORMATION_MESSAGE);
			
	}
}
