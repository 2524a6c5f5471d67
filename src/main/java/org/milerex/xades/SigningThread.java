/*
 * Signs every regular file of one folder into an output folder through XadesSignatureService,
 * showing a progress dialog and then a summary. The constructor derives the output-name suffix and
 * loads the localized message bundle. Run lists the files and checks the certificate once for the
 * whole batch. It then loops over the files, building each output name, choosing to sign, skip or
 * overwrite, and counting the results. Its finally block closes the card connections, restores the
 * cursor and removes the security provider. containsSignature is the static XML check that
 * separates already-signed files.
 */
package org.milerex.xades;

import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.milerex.locale.LocaleProvider;
import org.milerex.progress.TaskProgressDialog;
import org.milerex.signer.CardConnector;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SigningThread extends Thread {

	private static final Logger logger = Logger
			.getLogger(SigningThread.class.getName());

	private File directory;
	private String outputDir;
	/**
	 * Either empty or beginning with an underscore; it is appended to each file's base name before
	 * the .zip or .xml extension.
	 */
	private String suffix;
	private boolean zipOutput;
	private boolean overwrite;
	private boolean oversign;
	private String signatureType;
	private JPanel parentPanel;
	private String role;
	private X509Certificate certificate;
	private String level;
	private String hashAlgorithm;
	private Provider provider;
	private int slotId;
	private String libraryPath;
	private KeyStore.PrivateKeyEntry privateKeyEntry;
	private CardConnector signer;
	private ResourceBundle messages;

	/**
	 * @param source
	 *            the folder with files to be processed
	 */
	public SigningThread(File source, String outputDir, String suffix,
			boolean zipOutput, boolean overwrite, boolean oversign,
			String signatureType, JPanel parentPanel, String role,
			X509Certificate certificate, Provider provider, String level,
			String hashAlgorithm, int slotId, String libraryPath,
			KeyStore.PrivateKeyEntry privateKeyEntry, CardConnector signer) {

		this.directory = source;
		this.outputDir = outputDir;

		// With a blank suffix, '_signed' is used when the source's absolute path equals outputDir
		// ignoring case; otherwise there is no suffix. This keeps the overwrite path from deleting
		// an input that shares the output's name. Example: source and output both C:\docs with a
		// null suffix turn a.xml into a_signed.xml; a suffix of ' v2 ' gives a_v2.xml.
		if (suffix == null || suffix.trim().equalsIgnoreCase("")) {

			if (this.directory.getAbsolutePath()
					.equalsIgnoreCase(this.outputDir)) {

				this.suffix = "_signed";
			} else {

				this.suffix = "";
			}
		} else {

			this.suffix = "_" + suffix.trim();
		}

		this.zipOutput = zipOutput;
		this.overwrite = overwrite;
		this.oversign = oversign;
		this.signatureType = signatureType;
		this.parentPanel = parentPanel;
		this.role = role;
		this.certificate = certificate;
		this.level = level;
		this.hashAlgorithm = hashAlgorithm;
		this.provider = provider;
		this.slotId = slotId;
		this.libraryPath = libraryPath;
		this.privateKeyEntry = privateKeyEntry;
		this.signer = signer;

		// Loads XadesMessages_<language>.properties from the languages folder under the working
		// directory. If it cannot be read, messages stays null, and run reads every dialog text
		// from it.
		LocaleProvider localeProvider = new LocaleProvider();
		Reader reader = null;

		try {

			reader = XadesFiles.openReader(System.getProperty("user.dir")
					+ "/languages/XadesMessages_"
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

		// 1. Get the directory listing
		File[] filesAndDirs = this.directory.listFiles(new FileOnlyFilter(
				this));

		// 2. Get Count
		int count = 0;
		
		// listFiles returns null when the source is not a readable directory. The empty array then
		// makes both loops do nothing, and the summary reports zero files.
		if (filesAndDirs != null) {
			
			count = filesAndDirs.length;
		} else {
			
			logger.error("filesAndDirs is null");
			filesAndDirs = new File[0];
		}
		
		int signed = 0;
		int resignedCount = 0;

		// 3. Sign the files
		this.parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		try {

			// Monitor progress
			TaskProgressDialog progressDialog = new TaskProgressDialog(
					this.parentPanel, messages.getString("msg25"));
			// The progress total is the number of listed files. Each file that reaches the end of
			// a loop body advances it by one.
			progressDialog.beginTask(messages.getString("msg25_1"), count, true);

			XadesSignatureService xadesService = new XadesSignatureService();

			// A certificate that does not match skips every file and shows only a warning.
			boolean bCertMatch = xadesService.checkSigningCertificate(certificate);

			if (bCertMatch == true) {

				// ENVELOPED signing handles only files whose path ends in .xml in any letter case;
				// other files are skipped but still advance the progress. The other branch signs
				// every file except already-signed XML files when oversign is off.
				if (signatureType.equalsIgnoreCase("ENVELOPED")) {

					for (File file : filesAndDirs) {

						// Check cancellation
						if (progressDialog.isCanceled()) {
							break;
						}

						File outputFile = null;
						// The base name is cut at the last dot, or kept whole when there is none.
						// With suffix _signed, report.v1.xml becomes report.v1_signed.xml (or .zip
						// when zipOutput is set), and README becomes README_signed.xml.
						int dotPos = file.getName().lastIndexOf('.');
						if (dotPos < 0)
							dotPos = file.getName().length();

						if (this.zipOutput == true) {

							outputFile = new File(outputDir
									+ File.separator
									+ file.getName().substring(0,
											dotPos) + suffix
									+ ".zip");
						} else {

							outputFile = new File(outputDir
									+ File.separator
									+ file.getName().substring(0,
											dotPos) + suffix
									+ ".xml");
						}

						if (file.getAbsolutePath().toLowerCase().endsWith(".xml")) {

							if (this.containsSignature(file)) {

								// Counts files that already carry a signature, whether or not they
								// are signed again.
								signed++;

								if (this.oversign == true) {

									// An existing output is kept and the file skipped unless
									// overwrite is set, in which case the output is deleted first.
									// A skipped file leaves the loop by continue, so it does not
									// advance the progress dialog.
									if (outputFile.exists() == true) {

										if (this.overwrite == false) {
											continue;
										} else {
											outputFile.delete();
										}
									}

									xadesService.sign(file, outputFile,
											this.signatureType, this.zipOutput,
											this.role, this.level,
											this.hashAlgorithm, this.slotId,
											this.libraryPath,
											this.privateKeyEntry);
								}
							} else {

								if (outputFile.exists() == true) {

									if (this.overwrite == false) {
										continue;
									} else {
										outputFile.delete();
									}
								}

								xadesService.sign(file, outputFile, this.signatureType,
										this.zipOutput, this.role, this.level,
										this.hashAlgorithm, this.slotId,
										this.libraryPath, this.privateKeyEntry);
							}

							// A file counts as signed when its output exists with content after
							// this step. With oversign off, an already-signed file reaches this
							// check without any sign call.
							if (outputFile.exists() == true
									&& outputFile.length() > 0) {
								resignedCount++;
							}

						}

						progressDialog.worked(1);
					}
				} else {

					for (File file : filesAndDirs) {

						// Check cancellation
						if (progressDialog.isCanceled()) {
							break;
						}

						File outputFile = null;
						int dotPos = file.getName().lastIndexOf('.');
						if (dotPos < 0)
							dotPos = file.getName().length();

						if (this.zipOutput == true) {

							outputFile = new File(outputDir
									+ File.separator
									+ file.getName().substring(0,
											dotPos) + suffix
									+ ".zip");
						} else {

							outputFile = new File(outputDir
									+ File.separator
									+ file.getName().substring(0,
											dotPos) + suffix
									+ ".xml");
						}

						// Unlike the ENVELOPED branch, this .xml test matches lower case only. A
						// file named X.XML goes to the else branch and is signed without the
						// signature check.
						if (file.getName().endsWith(".xml")
								&& this.containsSignature(file)) {

							signed++;

							if (this.oversign == true) {

								if (outputFile.exists() == true) {

									if (this.overwrite == false) {
										continue;
									} else {
										outputFile.delete();
									}
								}

								xadesService.sign(file, outputFile,
										this.signatureType, this.zipOutput,
										this.role, this.level,
										this.hashAlgorithm, this.slotId,
										this.libraryPath,
										this.privateKeyEntry);
							}
						} else {

							if (outputFile.exists() == true) {

								if (this.overwrite == false) {
									continue;
								} else {
									outputFile.delete();
								}
							}

							xadesService.sign(file, outputFile, this.signatureType,
									this.zipOutput, this.role, this.level,
									this.hashAlgorithm, this.slotId,
									this.libraryPath, this.privateKeyEntry);
						}

						if (outputFile.exists() == true && outputFile.length() > 0) {
							resignedCount++;
						}

						progressDialog.worked(1);
					}
				}

				// The summary lines give the listed files, the files found already signed and the
				// outputs present after signing.
				String message = messages.getString("msg26")
						+ " . . . . . . . . . . . . . . " + count + "\n\r"
						+ messages.getString("msg27")
						+ "  . . . . . . . . . . . . . . . . . " + signed + "\n\r"
						+ messages.getString("msg28")
						+ " . . . . . . . . . . . . . . . . . . . . . "
						+ resignedCount;

				JOptionPane.showMessageDialog(this.parentPanel, message,
						messages.getString("msg29"), JOptionPane.INFORMATION_MESSAGE);
			
			} else {
			
				JOptionPane.showMessageDialog(parentPanel, "Invalid certificate",
						this.messages.getString("title1"),
						JOptionPane.WARNING_MESSAGE);
			
			}
		} finally {

			// Runs on success, cancellation or exception. It closes all card connections, restores
			// the normal cursor and unregisters the provider by name.
			CardConnector.closeAll();

			this.parentPanel.setCursor(Cursor.getDefaultCursor());

			Security.removeProvider(provider.getName());
		}
	}

	/**
	 * Parses the file and reports whether any element has the qualified name ds:Signature. The
	 * match is on that literal prefix, so a signature element written with another prefix or with
	 * none is not found. Files that cannot be read or parsed are logged and count as unsigned.
	 */
	static boolean containsSignature(File file) {

		boolean signed = false;

		try {

			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			documentBuilderFactory.setNamespaceAware(true);
			// Do not resolve external entities or DTDs from the parsed files
			documentBuilderFactory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			documentBuilderFactory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			documentBuilderFactory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();
			Document document = documentBuilder.parse(file);

			NodeList nodes = document.getElementsByTagName("ds:Signature");

			if (nodes.getLength() > 0) {
				signed = true;
			}
		} catch (IOException | ParserConfigurationException | SAXException ioe) {

			logger.error(ioe.getMessage(), ioe);
		}

		return signed;
	}
}
