/*
 * Decrypts the file shown in a DecryptFilePanel when its Decrypt button fires. It saves the
 * panel's check boxes and folder into the shared SignatureValidator.pdfOptions and lets the user
 * pick a smart-card certificate. It then registers a SunPKCS11 provider for that card and fetches
 * the matching private key, retrying after a wrong PIN or a changed certificate. The input is
 * checked with PdfReader: if it opens without a key the user is told so, and otherwise
 * PdfCrypto.decryptPdf writes the output named in the panel. The finally block removes the
 * providers added here and closes the card sessions.
 */
package org.milerex.app;

import com.itextpdf.text.pdf.PdfReader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.swing.JOptionPane;

import iaik.pkcs.pkcs11.TokenException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.milerex.signer.CardConnector;
import org.milerex.signer.CardSelector;
import org.milerex.signer.CertificateKeyPair;
import org.milerex.signer.ErrorMessages;
import org.milerex.signer.SigningCertificate;

final class DecryptButtonListener implements ActionListener {

	private DecryptFilePanel decPanel;

	DecryptButtonListener(final DecryptFilePanel dec) {

		decPanel = dec;
	}

	@Override
	public final void actionPerformed(final ActionEvent evt) {

		// STORE OPTIONS
		SignatureValidator.pdfOptions.setArchiveOneDec(decPanel.archiveCheckBox
				.isSelected());
		SignatureValidator.pdfOptions.setOverwriteOneDec(decPanel.overwriteCheckBox
				.isSelected());
		SignatureValidator.pdfOptions.setWorkingDir(decPanel.lastDirectory);

		SigningCertificate sc;
		Provider provider = null;
		Provider bcProvider = null;
		try {

			DecryptFilePanel.logger.info("CHECK CERTIFICATE");
			if ((sc = CardSelector.selectCertificate()) == null) {

				JOptionPane.showMessageDialog(null, "[15]"
						+ ErrorMessages.errorMessages[15],
						decPanel.messages.getString("title2"),
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			CertificateKeyPair k = null;
			int retryNum = 0;
			// Allows at most five attempts. A wrong PIN, a new certificate choice, an
			// unrecoverable key or a missing algorithm each use one attempt, while a locked PIN or
			// a cancelled PIN prompt ends the action at once.
			while (retryNum < 5) {

				DecryptFilePanel.logger.info("Smart Card Serial number: " + sc.getTokenSerial()
						+ ", Certificate Serial number: " + sc.getSerial()
						+ ", Issuer: " + sc.getIssuer() + ", Valid to: "
						+ sc.getExpiry());

				final String libraryPath = sc.getLibraryPath();

				String str = "name=SmartCard\nlibrary=" + libraryPath
						+ "\nslot=" + sc.getSlotId();

				// The "--" prefix makes SunPKCS11 read the text that follows as its configuration
				// itself rather than as a file path.
				provider = Security.getProvider("SunPKCS11").configure("--" + str);

				try {

					k = CardConnector.findPrivateKey(provider, sc);
					// The provider is registered only after the key is found, so a failed attempt
					// installs nothing and the next attempt configures a fresh one.
					Security.addProvider(provider);
					break;
				} catch (KeyStoreException kse) {

					DecryptFilePanel.logger.error(kse.getMessage(), kse);
					// BAD PASSWORD CHANCE
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					PrintStream ps = new PrintStream(baos);
					kse.printStackTrace(ps);
					String message = baos.toString();
					ps.flush();
					ps.close();
					baos.close();
					if (message.indexOf("CHANGE_CERTIFICATE") >= 0) {

						sc = CardSelector.selectCertificate();
						retryNum++;
					} else if (message.indexOf("CKR_PIN_INCORRECT") >= 0) {

						JOptionPane.showMessageDialog(null, "[18]"
								+ ErrorMessages.errorMessages[18],
								decPanel.messages.getString("title2"),
								JOptionPane.ERROR_MESSAGE);
						retryNum++;
					} else if (message.indexOf("CKR_PIN_LOCKED") >= 0) {

						JOptionPane.showMessageDialog(null, "[28]"
								+ ErrorMessages.errorMessages[28],
								decPanel.messages.getString("title2"),
								JOptionPane.ERROR_MESSAGE);
						return;
					} else if (message.indexOf("CKR_FUNCTION_CANCELED") >= 0
							|| message
									.indexOf("Unable to perform password callback") >= 0) {

						return;
					} else {

						// Unrecognised key store errors reach the generic catch below, which logs
						// them and shows decPDFdir_msg15.
						throw kse;
					}
				} catch (UnrecoverableKeyException uke) {

					DecryptFilePanel.logger.error(uke.getMessage(), uke);
					retryNum++;
				} catch (NoSuchAlgorithmException nsae) {

					DecryptFilePanel.logger.error(nsae.getMessage(), nsae);
					retryNum++;
				}
			}
			// Input and output come from the panel state set by addFile and chooseOutputFile.
			File iFile = new File(decPanel.fileTable.getValueAt(0, 0)
					.toString());
			File oFile = new File(decPanel.outputField.getText());

			bcProvider = new BouncyCastleProvider();
			// addProvider returns -1 when a provider of that name is already present; clearing
			// bcProvider then keeps the finally block from removing it.
			if (Security.addProvider(bcProvider) == -1) {
				bcProvider = null; // installed before: it stays
			}

			try {

				new PdfReader(iFile.getAbsolutePath());
				// FILE IS NOT ENCRYPTED
				JOptionPane.showMessageDialog(decPanel,
						decPanel.messages.getString("decPDFone_msg12"),
						decPanel.messages.getString("title3"),
						JOptionPane.INFORMATION_MESSAGE);
			} catch (IOException ioe) {

				PdfCrypto.decryptPdf(iFile, oFile, k,
						decPanel.archiveCheckBox.isSelected());
			}

			// A missing or empty output file counts as failure, whichever branch ran above.
			if (!oFile.exists() || oFile.length() <= 0) {

				JOptionPane.showMessageDialog(decPanel,
						decPanel.messages.getString("decPDFone_msg14"),
						decPanel.messages.getString("title2"),
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			JOptionPane.showMessageDialog(decPanel,
					decPanel.messages.getString("decPDFone_msg13"),
					decPanel.messages.getString("title3"),
					JOptionPane.INFORMATION_MESSAGE);
		} catch (IOException | TokenException | CertificateException te) {

			DecryptFilePanel.logger.error(te.getMessage(), te);
			JOptionPane.showMessageDialog(null, decPanel.messages
					.getString("decPDFdir_msg15"), decPanel.messages
					.getString("title2"), JOptionPane.ERROR_MESSAGE);
		} catch (Exception ex) {

			DecryptFilePanel.logger.error(ex.getMessage(), ex);
			JOptionPane.showMessageDialog(null, decPanel.messages
					.getString("decPDFdir_msg15"), decPanel.messages
					.getString("title2"), JOptionPane.ERROR_MESSAGE);
		} finally {

			if (provider != null) {

				// removeProvider returns silently for a name that is not installed, so a provider
				// that was configured but never added causes no error here.
				Security.removeProvider(provider.getName());
			}
			if (bcProvider != null) {

				Security.removeProvider(bcProvider.getName());
			}
			CardConnector.closeAll();
		}
    }
}
