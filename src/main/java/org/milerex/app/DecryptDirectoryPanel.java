/*
 * Lets the user choose one directory of PDFs, shows how many of its PDFs open, picks an output
 * directory and starts decrypting the whole directory with a private key found on a smart card.
 * The table always has a single row: column 0 holds the directory path, column 1 the readable
 * count and column 2 the total. addDirectory fills that row with "-" placeholders and starts
 * PdfReadableCountThread, which later writes the counts through setColumnValue. The listener
 * classes get this panel and call the static helpers below. Checkbox states and the last directory
 * are read from SignatureValidator.pdfOptions and written back there when decryption starts.
 */
package org.milerex.app;

import iaik.pkcs.pkcs11.TokenException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

import org.milerex.locale.LocaleProvider;
import org.milerex.locale.Localizable;
import org.milerex.signer.SigningCertificate;
import org.milerex.signer.CertificateKeyPair;
import org.milerex.signer.CardSelector;
import org.milerex.signer.ErrorMessages;
import org.milerex.signer.CardConnector;

public class DecryptDirectoryPanel extends JPanel implements Localizable {

	private static final long serialVersionUID = 1L;
	
	final static Logger log = Logger.getLogger(DecryptDirectoryPanel.class.getName());
	
	private final JPanel filePanel = new JPanel();
	private final JScrollPane scrollPane = new JScrollPane();
	/**
	 * Package-private fields like this one are read and changed by the static helpers through the
	 * panel reference they are passed.
	 */
	final JTable table = new JTable();
	private final JButton addButton = new JButton("Add");
	final JButton removeButton = new JButton("Remove");
	private final JPanel settingsPanel = new JPanel();
	
	final JCheckBox overwriteBox = new JCheckBox("Overwrite");
	final JCheckBox archiveBox = new JCheckBox("Archive");
	private final JSeparator separator = new JSeparator();
	private final JLabel saveLabel = new JLabel("Save result in");
	final JTextField outputField = new JTextField();
	final JButton browseButton = new JButton("...");
	final JButton decryptButton = new JButton("Decrypt");
	private final JLabel postfixLabel = new JLabel("Postfix. Example : FileName_postfix.pdf");
	final JTextField postfixField = new JTextField();
	
	/**
	 * Set by loadLanguage from the PDFMessages properties file. It stays null while that file
	 * cannot be read, and every dialog in this class reads its text from here.
	 */
	ResourceBundle messages;
	/**
	 * Starting folder for both file choosers. addDirectory and setOutputDirectory update it, and
	 * startDecryption saves it as the working directory.
	 */
	String lastDirectory;

	/**
	 * Create the panel.
	 */
	public DecryptDirectoryPanel() {
		setPreferredSize(new Dimension(780, 300));
		setFont(new Font("Arial", Font.PLAIN, 14));
		// With a null layout, every child is placed by its own setBounds in absolute pixels, so
		// moving one control means editing its bounds by hand.
		setLayout(null);
		filePanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Decrypt file", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		filePanel.setFont(new Font("Arial", Font.PLAIN, 14));
		filePanel.setBounds(5, 5, 760, 80);
		add(filePanel);
		filePanel.setLayout(null);
		scrollPane.setFont(new Font("Arial", Font.PLAIN, 14));
		scrollPane.setBounds(15, 20, 600, 45);
		filePanel.add(scrollPane);
		// Starts with one empty row, because every setValueAt in this class writes to row 0.
		table.setModel(new DecryptDirectoryTableModel(
			this,
			new Object[][] {
				{null, null, null},
			},
			new String[] {
				"Directory", "Decrypted", "Total"
			}
		));
		table.getColumnModel().getColumn(0).setPreferredWidth(450);
		table.setFont(new Font("Arial", Font.PLAIN, 14));
		scrollPane.setViewportView(table);
		addButton.addActionListener(new DecryptDirectoryAddListener(this));
		addButton.setMargin(new Insets(0, 0, 0, 0));
		addButton.setFont(new Font("Arial", Font.PLAIN, 14));
		addButton.setBounds(630, 15, 100, 25);
		filePanel.add(addButton);
		removeButton.addActionListener(new DecryptDirectoryRemoveListener(this));
		removeButton.setMargin(new Insets(0, 0, 0, 0));
		removeButton.setFont(new Font("Arial", Font.PLAIN, 14));
		removeButton.setBounds(630, 45, 100, 25);
		filePanel.add(removeButton);
		settingsPanel.setFont(new Font("Arial", Font.PLAIN, 14));
		settingsPanel.setBorder(new TitledBorder(null, "Settings", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		settingsPanel.setBounds(5, 95, 760, 130);
		add(settingsPanel);
		settingsPanel.setLayout(null);
		overwriteBox.setMargin(new Insets(0, 0, 0, 0));
		overwriteBox.setFont(new Font("Arial", Font.PLAIN, 14));
		overwriteBox.setBounds(10, 20, 300, 20);
		settingsPanel.add(overwriteBox);
		archiveBox.addActionListener(new DecryptDirectoryArchiveListener(this));
		archiveBox.setMargin(new Insets(0, 0, 0, 0));
		archiveBox.setFont(new Font("Arial", Font.PLAIN, 14));
		archiveBox.setBounds(350, 20, 100, 20);
		settingsPanel.add(archiveBox);
		separator.setBounds(30, 50, 700, 2);
		settingsPanel.add(separator);
		saveLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		saveLabel.setBounds(15, 60, 170, 15);
		settingsPanel.add(saveLabel);
		// The user cannot type a path here. The field is filled only through setOutputDirectory,
		// which runs from the chooser, from a dropped or added directory, or from the browse
		// button.
		outputField.setEnabled(false);
		outputField.setMargin(new Insets(0, 0, 0, 0));
		outputField.setFont(new Font("Arial", Font.PLAIN, 14));
		outputField.setBounds(210, 60, 480, 27);
		outputField.setColumns(10);
		settingsPanel.add(outputField);
		browseButton.addActionListener(new DecryptDirectoryBrowseListener(this));
		browseButton.setMargin(new Insets(0, 0, 0, 0));
		browseButton.setFont(new Font("Arial", Font.PLAIN, 14));
		browseButton.setBounds(700, 60, 40, 25);
		settingsPanel.add(browseButton);
		postfixLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		postfixLabel.setBounds(15, 100, 360, 15);
		settingsPanel.add(postfixLabel);
		postfixField.setMargin(new Insets(0, 0, 0, 0));
		postfixField.setFont(new Font("Arial", Font.PLAIN, 14));
		postfixField.setBounds(390, 93, 100, 27);
		postfixField.setColumns(10);
		settingsPanel.add(postfixField);
		decryptButton.addActionListener(new DecryptDirectoryButtonListener(this));
		decryptButton.setMargin(new Insets(0, 0, 0, 0));
		decryptButton.setFont(new Font("Arial", Font.PLAIN, 14));
		decryptButton.setBounds(630, 230, 120, 25);
		add(decryptButton);
		
		// Restores the checkbox states saved by the last startDecryption run.
		archiveBox.setSelected(SignatureValidator.pdfOptions.isArchiveDirDec());
		overwriteBox.setSelected(SignatureValidator.pdfOptions.isOverwriteDirDec());
		// When no working directory is saved, the chooser starts in the DesktopSignerParams folder
		// under the process working directory.
		lastDirectory = SignatureValidator.pdfOptions.getWorkingDir()!=null?SignatureValidator.pdfOptions.getWorkingDir():System.getProperty("user.dir")+File.separator+"DesktopSignerParams";
		
		// Must run after every component above exists, because it sets their texts and the table
		// headers.
		loadLanguage();
		
		filePanel.setDropTarget(new DropTarget (filePanel, new DecryptDirectoryDropListener(this)));
	}	
	
	/**
	 * Resets the whole panel, not just one row. It disables remove, browse and decrypt, clears and
	 * disables the output field, and puts back a single blank table row. If the table throws
	 * ArrayIndexOutOfBoundsException, a "nothing selected" error dialog is shown instead.
	 */
	final void removeSelectedRow() {
		try {
			removeButton.setEnabled(false);
			browseButton.setEnabled(false);
			decryptButton.setEnabled(false);
			outputField.setText("");
			outputField.setEnabled(false);
			
			clearTable(table);
		} catch (ArrayIndexOutOfBoundsException e) {
			log.error("NOT SELECTED ITEM TO REMOVE");
			JOptionPane.showMessageDialog(this, messages.getString("encPDFone_msg8"), 
					messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
		}
	}		
	
	/**
	 * Empties the data vector in place, then adds one blank row. After this, row 0 always exists
	 * for setValueAt(..., 0, col).
	 */
	private static void clearTable(JTable table) {
		DefaultTableModel tableModel = (DefaultTableModel) table.getModel();
		int columnCount = tableModel.getColumnCount();
		tableModel.getDataVector().clear();
		// The argument only sets the vector's capacity, so its size is 0. addRow pads the row with
		// nulls up to the model's column count.
		Vector vector = new Vector(columnCount);
		tableModel.addRow(vector);
	}
	
	/**
	 * A null file opens a directories-only chooser at lastDirectory, and cancelling returns with
	 * nothing changed. A non-directory shows decPDFdir_msg1 and leaves the field as it was.
	 */
	private void setOutputDirectory(File file) {
		if (file==null) {
			final JFileChooser fc = new JFileChooser(lastDirectory);
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int returnVal = fc.showOpenDialog(DecryptDirectoryPanel.this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				file = fc.getSelectedFile();
			} else {
				return;
			}
		}
		
		if (file.isDirectory()) {
			lastDirectory = file.getAbsolutePath();
			outputField.setText(file.getAbsolutePath());
		} else {
			JOptionPane.showMessageDialog(DecryptDirectoryPanel.this, messages.getString("decPDFdir_msg1"), 
					messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
		}
		
		// This checks the field, not the file just chosen. If an earlier path is already in the
		// field, decrypt stays enabled even after a rejected choice.
		if ((outputField.getText()!=null) && (!outputField.getText().equalsIgnoreCase(""))) {
			decryptButton.setEnabled(true);
		}			
	}
	
	/**
	 * PdfReadableCountThread calls this from its run method, with column 1 for the readable count
	 * and column 2 for the total.
	 */
	public final void setColumnValue(int columnIndex, int count) {
		table.setValueAt(count, 0, columnIndex);
	}

	@Override
	public final void reloadLanguage() {
		loadLanguage();
	}
	
	/**
	 * Builds paths from the current locale's language code. For "en" it reads
	 * languages/PDF_en.properties for labels and languages/PDFMessages_en.properties for messages,
	 * both as UTF-8, under the working directory. If the first file fails, neither file is
	 * applied. If only the second fails, the labels still update but messages keeps its previous
	 * value.
	 */
	private void loadLanguage() {
		LocaleProvider lp = new LocaleProvider();
        Reader reader = null;
        ResourceBundle resource = null;
        try {
            String propertyFile = System.getProperty("user.dir") + "/languages/PDF_" + lp.getLocale().getLanguage() + ".properties";
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(propertyFile), Charset.forName("UTF-8")));
            resource = new PropertyResourceBundle(reader);
            // The first reader is closed here before the variable is reused. The finally block
            // then closes whichever reader is current.
            reader.close();
            propertyFile = System.getProperty("user.dir") + "/languages/PDFMessages_" + lp.getLocale().getLanguage() + ".properties";
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(propertyFile), Charset.forName("UTF-8")));
            this.messages = new PropertyResourceBundle(reader);
        } catch (IOException e) {
        	log.error(e.getMessage(), e);
        } finally {
            try {
                if (reader != null) {
                	reader.close();
                }
            } catch (IOException e) {
            	log.error(e.getMessage());
            }
        }
        
        // Applied only when the labels file loaded; otherwise the English defaults from the field
        // initializers stay.
        if (resource != null) {
            overwriteBox.setText(resource.getString("dec2_cbOverwrite"));
            archiveBox.setText(resource.getString("dec2_cbArchive"));
            this.addButton.setText(resource.getString("dec2_BtnAdd"));
            this.removeButton.setText(resource.getString("dec2_BtnRem"));
            this.decryptButton.setText(resource.getString("dec2_BtnDecrypt"));

            this.saveLabel.setText(resource.getString("dec2_label1"));
            this.postfixLabel.setText(resource.getString("dec2_label2"));
            // Column indexes match the "Directory", "Decrypted", "Total" order of the model built
            // in the constructor.
            this.table.getColumnModel().getColumn(0).setHeaderValue(resource.getString("dec2_table1col1"));
            this.table.getColumnModel().getColumn(1).setHeaderValue(resource.getString("dec2_table1col2"));
            this.table.getColumnModel().getColumn(2).setHeaderValue(resource.getString("dec2_table1col3"));
            // The casts hold because the constructor gave both panels a TitledBorder.
            TitledBorder titledBorder = (TitledBorder) this.filePanel.getBorder();
            titledBorder.setTitle(resource.getString("dec2_panel1"));
            titledBorder = (TitledBorder) this.settingsPanel.getBorder();
            titledBorder.setTitle(resource.getString("dec2_panel2"));
      }       
	}
	
	/**
	 * A null file opens a directories-only chooser, and cancelling returns with nothing changed.
	 * Otherwise the panel is reset and row 0 is filled. Counting starts in the background, and the
	 * chosen directory becomes the default output directory.
	 */
	static void addDirectory(DecryptDirectoryPanel panel, File file) {
		if (file == null) {
			final JFileChooser fc = new JFileChooser(panel.lastDirectory);
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			FileNameExtensionFilter filter = new FileNameExtensionFilter(panel.messages.getString("decPDFone_msg1"), "pdf");
			fc.resetChoosableFileFilters();
			fc.setAcceptAllFileFilterUsed(false);
			fc.setFileFilter(filter);
			if (fc.showOpenDialog(panel) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			file = fc.getSelectedFile();
		}
		// Must run first. It clears the table and disables the buttons, which would otherwise undo
		// the value and button settings that follow.
		panel.removeSelectedRow();
		panel.table.setValueAt(file.getAbsolutePath(), 0, 0);
		// The "-" placeholders remain until the count thread overwrites columns 1 and 2.
		panel.table.setValueAt("-", 0, 1);
		panel.table.setValueAt("-", 0, 2);
		// Counting opens every PDF, so it runs on its own thread and the event thread returns at
		// once.
		PdfReadableCountThread countThread = new PdfReadableCountThread(file, panel, panel.messages);
		countThread.start();
		// For a directory this parent path does not last: setOutputDirectory on the next line sets
		// lastDirectory to the directory itself.
		panel.lastDirectory = file.getParent();
		panel.setOutputDirectory(file);
		// Re-enabled here because removeSelectedRow disabled them.
		panel.removeButton.setEnabled(true);
		panel.browseButton.setEnabled(true);
	}
	
	static void clearDecryptButtonText(DecryptDirectoryPanel panel) {
		panel.decryptButton.setText("");
	}
	
	/**
	 * Lets package listeners reach the private setOutputDirectory. Passing null opens the chooser.
	 */
	static void selectOutputDirectory(DecryptDirectoryPanel panel, File file) {
		panel.setOutputDirectory(file);
	}
	
	/**
	 * Saves the option values first, so they persist even when the card step fails. It then finds
	 * a certificate and opens its private key on the card, then starts DecryptDirectoryTask. Every
	 * failure ends in an error dialog or a silent return; no exception escapes.
	 */
	static void startDecryption(DecryptDirectoryPanel panel) {
		SignatureValidator.pdfOptions.setArchiveDirDec(panel.archiveBox.isSelected());
		SignatureValidator.pdfOptions.setOverwriteDirDec(panel.overwriteBox.isSelected());
		SignatureValidator.pdfOptions.setWorkingDir(panel.lastDirectory);
		try {
			log.info("CHECK CERTIFICATE");
			SigningCertificate cardCertificate = CardSelector.selectCertificate();
			// A null certificate shows error 15 and stops before any card access.
			if (cardCertificate == null) {
				JOptionPane.showMessageDialog(null, "[15]" + ErrorMessages.errorMessages[15],
						panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			CertificateKeyPair keyPair = null;
			// up to five attempts to open the key on the smart card
			for (int attempt = 0; attempt < 5; attempt++) {
				log.info("Smart Card Serial number: " + cardCertificate.getTokenSerial()
						+ ", Certificate Serial number: " + cardCertificate.getSerial()
						+ ", Issuer: " + cardCertificate.getIssuer()
						+ ", Valid to: " + cardCertificate.getExpiry());
				String library = cardCertificate.getLibraryPath();
				// SunPKCS11 configuration text that names the card's PKCS#11 library and slot.
				String config = "name=SmartCard\nlibrary=" + library + "\nslot=" + cardCertificate.getSlotId();
				// The "--" prefix makes configure treat the argument as inline configuration text
				// rather than a file name. Each attempt builds a new configured provider instance.
				Provider pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + config);
				try {
					keyPair = CardConnector.findPrivateKey(pkcs11Provider, cardCertificate);
					// Registered only after the key is found, so failed attempts leave no provider
					// installed.
					Security.addProvider(pkcs11Provider);
					break;
				} catch (KeyStoreException e) {
					log.error(e.getMessage(), e);
					// The full stack trace is searched as text, so a marker from any cause in the
					// exception chain is detected.
					ByteArrayOutputStream traceBytes = new ByteArrayOutputStream();
					PrintStream traceStream = new PrintStream(traceBytes);
					e.printStackTrace(traceStream);
					String trace = traceBytes.toString();
					traceStream.flush();
					traceStream.close();
					traceBytes.close();
					if (trace.indexOf("CHANGE_CERTIFICATE") >= 0) {
						// Switches to another certificate; the next attempt uses it.
						cardCertificate = CardSelector.selectCertificate();
					} else if (trace.indexOf("CKR_PIN_INCORRECT") >= 0) {
						JOptionPane.showMessageDialog(null, "[18]" + ErrorMessages.errorMessages[18],
								panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
					} else if (trace.indexOf("CKR_PIN_LOCKED") >= 0) {
						JOptionPane.showMessageDialog(null, "[28]" + ErrorMessages.errorMessages[28],
								panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
						return;
					} else if (trace.indexOf("CKR_FUNCTION_CANCELED") >= 0
							|| trace.indexOf("Unable to perform password callback") >= 0) {
						// A cancelled PIN prompt ends quietly with no dialog.
						return;
					} else {
						// Unrecognized key store errors leave the loop. The catch-all below logs
						// them and shows decPDFdir_msg15.
						throw e;
					}
				} catch (UnrecoverableKeyException | NoSuchAlgorithmException e) {
					log.error(e.getMessage(), e);
				}
			}
			if (keyPair == null) {
				JOptionPane.showMessageDialog(null, panel.messages.getString("decPDFdir_msg15"),
						panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Source is the path in cell (0,0). The output field text and the postfix are passed
			// exactly as typed or chosen.
			DecryptDirectoryTask decryptThread = new DecryptDirectoryTask(panel, panel.messages,
					new File(panel.table.getValueAt(0, 0).toString()), panel.archiveBox.isSelected(),
					panel.outputField.getText(), keyPair, panel.postfixField.getText());
			decryptThread.start();
		} catch (IOException | TokenException | CertificateException e) {
			log.error(e.getMessage(), e);
			JOptionPane.showMessageDialog(null, panel.messages.getString("decPDFdir_msg15"),
					panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			JOptionPane.showMessageDialog(null, panel.messages.getString("decPDFdir_msg15"),
					panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
}
