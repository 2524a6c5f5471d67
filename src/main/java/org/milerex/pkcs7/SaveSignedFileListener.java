/*
 * Saves the content carried inside the verified signature to a file the user picks. The bytes are
 * written unchanged, and any I/O failure is only logged.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;

final class SaveSignedFileListener implements ActionListener {
	private SignatureVerifierPanel panel;

	SaveSignedFileListener(SignatureVerifierPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		byte[] signedBytes = this.panel.verifyResult.getContentBytes();
		// With no content bytes the action ends here, before any dialog is shown.
		if (signedBytes == null) {
			return;
		}
		try {
			JFileChooser chooser = new JFileChooser(
					FileUtil.config.getWorkingDir());
			chooser.setDialogTitle(this.panel.messages.getString("msg46"));
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			File selectedFile = new File(this.panel.fileTable.getToolTipText());
			// The last extension is dropped, then every "signed" and "_" is removed, so
			// "doc_signed.pdf.p7m" becomes "doc.pdf". setSelectedFile then moves the dialog to the
			// source file's folder.
			String outFileName = selectedFile.getName().substring(0,
					selectedFile.getName().lastIndexOf('.'));
			chooser.setSelectedFile(new File(selectedFile.getParentFile(), outFileName.replace(
					"signed", "").replace("_", "")));
			int retVal = chooser.showSaveDialog(this.panel);
			if (retVal == 0) {
				File file = chooser.getSelectedFile();
				// FileOutputStream truncates an existing file of the same name.
				FileOutputStream out = new FileOutputStream(file);
				out.write(signedBytes);
				out.flush();
				out.close();
			}
		} catch (IOException ex) {
			SignatureVerifierPanel.logger.error(ex.getMessage(), ex);
		}
	}
}
