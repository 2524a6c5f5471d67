/*
 * Starts the program: prints heap figures, picks the Nimbus look and feel and points the JSSE
 * trust store at TrustedCerts.jks. It then either opens the main window or, when the last argument
 * is "sign", signs the file named by the other arguments with a smart card. Signing loads
 * pkcs7_params.ini into FileUtil.config and a language bundle, lets CardSelector pick a
 * certificate, opens its key through a SunPKCS11 provider built from the card's library and slot,
 * and passes the key to CadesSigner. The provider and card connections are released in a finally
 * block before the process exits.
 */
package org.milerex.main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.LogManager;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;
import org.milerex.locale.LocaleProvider;
import org.milerex.pkcs7.CadesSigner;
import org.milerex.pkcs7.FileUtil;
import org.milerex.pkcs7.Pkcs7Options;
import org.milerex.progress.ConfigDefaults;
import org.milerex.signer.CardConnector;
import org.milerex.signer.CardSelector;
import org.milerex.signer.ErrorMessages;
import org.milerex.signer.SigningCertificate;


/**
 * <p><b>Viewer</b> is the entry point of the application: it opens the main frame
 * or signs the file given on the command line.
 */
public abstract class Viewer {

	private static final Logger logger = Logger.getLogger(Viewer.class.getName());

	/**
	 * Arguments are the file path, possibly split at spaces by the shell, optionally followed by
	 * "sign"; with no arguments only the main window opens.
	 */
	@SuppressWarnings("restriction")
	public static void main(String[] args) {

		// Heap size utilization statistics.
		Runtime rt = Runtime.getRuntime();
		System.out.println("##### Heap utilization statistics [MB] #####");
		// Integer division by 1024*1024 truncates to whole megabytes: 52,428,800 bytes prints 50.
		System.out.println("Used Memory:" + (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024));
		System.out.println("Free Memory:" + (rt.freeMemory()) / (1024 * 1024));
		System.out.println("Total Memory:" + rt.totalMemory() / (1024 * 1024));
		System.out.println("Max Memory:" + rt.maxMemory() / (1024 * 1024));

		try {
			// If Nimbus is not installed, the loop ends without a change and Swing's default look
			// and feel stays.
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
			logger.error(e.getMessage(), e);
		}

		ConfigDefaults.createDefaultIniFiles();
		// Makes the same TrustedCerts.jks that CertificateStore.loadTrustedCertificates() reads
		// the default trust store for TLS connections.
		System.setProperty("javax.net.ssl.trustStore", System.getProperty("user.dir") + "/" + "TrustedCerts.jks");
		System.setProperty("javax.net.ssl.trustStorePassword", "1234");

		logger.info("Version 2.03 Release Date - 09.02.2022");
		logger.info(System.getProperty("os.name") + " " + System.getProperty("os.arch"));
		logger.info("Java " + System.getProperty("java.version") + ", " + System.getProperty("sun.arch.data.model") + "bit");

		// This returns before logging.properties is read, so that java.util.logging configuration
		// applies only when arguments are given.
		if (args.length == 0) {
			// Open the main window without a file
			@SuppressWarnings("unused")
			MainFrame mf = new MainFrame();
			return;
		}

		try {
			LogManager.getLogManager().readConfiguration(new FileInputStream(System.getProperty("user.dir") + "/" + "logging.properties"));
		} catch (SecurityException | IOException e) {
			logger.error(e.getMessage(), e);
		}

		// The comparison ignores case, so "SIGN" also triggers signing. Any other last argument
		// opens args[0] alone in the main window.
		boolean signFile = args[args.length - 1].equalsIgnoreCase("sign");
		if (args.length == 0 || !signFile) {
			MainFrame mf = new MainFrame();
			mf.openFile(args[0]);
		} else {
			// The options go into the static FileUtil.config, which is read further down for the
			// output extension, archiving, sign level and hash.
			FileUtil.config = new Pkcs7Options(System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator + "pkcs7_params.ini");
			LocaleProvider localeProvider = new LocaleProvider();
			ResourceBundle messages = null;
			Reader in = null;
			try {
				in = FileUtil.openReader(System.getProperty("user.dir") + "/languages/PKCS7Messages_" + localeProvider.getLocale().getLanguage() + ".properties");
				messages = new PropertyResourceBundle(in);
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}

			// Declared outside the try so the finally block can unregister the provider and close
			// card connections.
			Provider p = null;
			KeyStore.PrivateKeyEntry privateKeyEntry = null;
			CardConnector cardConnector = null;
			int exitStatus = 0;
			try {
				logger.info("START SIGNING FROM CONTEXT MENU");
				SigningCertificate signing = CardSelector.selectCertificate();
				// Returning here still runs the finally block but skips System.exit.
				if (signing == null) {
					JOptionPane.showMessageDialog(null, "[15]" + ErrorMessages.errorMessages[15], messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				cardConnector = new CardConnector();
				// Makes up to five attempts. Each builds a provider config from the selected
				// certificate's library and slot, so a certificate re-selected after
				// CHANGE_CERTIFICATE is used on the next pass. If all five fail, privateKeyEntry
				// stays null and signing goes on with it.
				for (int i = 0; i < 5; i++) {
					logger.info("Certificate Serial number: " + signing.getSerial());
					String p11_config = "name=SmartCard\nlibrary=" + signing.getLibraryPath() + "\nslot=" + signing.getSlotId();
					// The "--" prefix makes configure read the argument as configuration text
					// rather than a file name.
					p = Security.getProvider("SunPKCS11").configure("--" + p11_config);
					Security.addProvider(p);
					try {
						privateKeyEntry = CardConnector.findPrivateKeyEntry(p, signing);
						break;
					} catch (KeyStoreException e2) {
						logger.error(e2.getMessage(), e2);
						// Inspect the stack trace to tell the card errors apart
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						PrintStream ps = new PrintStream(baos);
						e2.printStackTrace(ps);
						String message = baos.toString();
						ps.flush();
						ps.close();
						baos.close();
						// CHANGE_CERTIFICATE and CKR_PIN_INCORRECT lead to another attempt. A
						// locked PIN or a cancelled PIN prompt ends main without System.exit. Any
						// other text is rethrown to the outer catch, giving error 3 and exit
						// status 1.
						if (message.indexOf("CHANGE_CERTIFICATE") >= 0) {
							signing = CardSelector.selectCertificate();
						} else if (message.indexOf("CKR_PIN_INCORRECT") >= 0) {
							JOptionPane.showMessageDialog(null, "[18]" + ErrorMessages.errorMessages[18], messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
						} else if (message.indexOf("CKR_PIN_LOCKED") >= 0) {
							JOptionPane.showMessageDialog(null, "[28]" + ErrorMessages.errorMessages[28], messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
							return;
						} else if (message.indexOf("CKR_FUNCTION_CANCELED") >= 0 || message.indexOf("Unable to perform password callback") >= 0) {
							return;
						} else {
							// Rethrow any other card error
							throw e2;
						}
					} catch (NoSuchAlgorithmException | UnrecoverableEntryException e2) {
						// These are only logged, and the loop tries again.
						logger.error(e2.getMessage(), e2);
					}
				}

				CadesSigner sign = new CadesSigner();
				// The certificate is checked before any output is made; an invalid one only shows
				// a message.
				if (!sign.validateCertificate(signing.getCertificate())) {
					JOptionPane.showMessageDialog(new JFrame(), "Invalid certificate", messages.getString("title4"), JOptionPane.INFORMATION_MESSAGE);
				} else {
					StringBuilder fileNameBuilder = new StringBuilder();
					// All arguments but the trailing "sign" are joined with spaces: ["C:\My",
					// "Doc.pdf", "sign"] gives "C:\My Doc.pdf".
					for (int i = 0; i < args.length - 1; i++) {
						fileNameBuilder.append(args[i]);
						fileNameBuilder.append(" ");
					}
					logger.info(fileNameBuilder.toString().trim());
					File file = new File(fileNameBuilder.toString().trim());
					// Output name: "_signed" goes before the extension
					int sPos = file.getName().indexOf(".");
					if (sPos < 0)
						sPos = file.getName().length();
					logger.info(file.getName());
					File out = new File(file.getParent() + File.separator + file.getName().substring(0, sPos) + "_signed" + file.getName().substring(sPos) + (FileUtil.config.getAttachedOne() ? ".p7m" : ".p7s"));
					boolean zipOutput = FileUtil.config.getArchiveOne();
					boolean enveloping = FileUtil.config.getAttachedOne();
					int format = FileUtil.config.getSignLevelOne();
					// The configured sign level indexes this array, from 0 for BASELINE_B up to 3
					// for BASELINE_LTA. An index outside it throws into the outer catch.
					String[] formatSignLevel = { "BASELINE_B", "BASELINE_T", "BASELINE_LT", "BASELINE_LTA" };
					String signLevel = formatSignLevel[format];
					int hash = FileUtil.config.getHashOne();
					// The configured hash index chooses the digest: 0 gives SHA256, 1 gives
					// SHA512.
					String[] digestAlgorithms = { "SHA256", "SHA512" };
					sign.signFile(file, out, zipOutput, enveloping, signLevel, digestAlgorithms[hash], (int) signing.getSlotId(), signing.getLibraryPath(), privateKeyEntry);
					// Success is judged by the output file existing after signFile returns.
					if (!out.exists() || out.length() < 0) {
						JOptionPane.showMessageDialog(new JFrame(), messages.getString("msg16") + file, messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(new JFrame(), messages.getString("msg17") + out, messages.getString("title4"), JOptionPane.INFORMATION_MESSAGE);
					}
				}
			} catch (Exception e1) {
				logger.error(e1.getMessage(), e1);
				// Any exception escaping the attempts or the signing shows error 3 and sets exit
				// status 1.
				JOptionPane.showMessageDialog(null, "[3]" + ErrorMessages.errorMessages[3], messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
				exitStatus = 1;
			} finally {
				// Runs on every path through the try, including the early returns, so the
				// SunPKCS11 provider is removed by name and CardConnector.closeAll is called.
				if (p != null)
					Security.removeProvider(p.getName());
				if (cardConnector != null)
					CardConnector.closeAll();
			}
			// Reached only when signing ran to the end or failed with an exception, giving 0 or 1.
			System.exit(exitStatus);
		}
	}
}
