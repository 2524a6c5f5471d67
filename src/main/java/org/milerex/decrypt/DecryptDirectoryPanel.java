/*
 * Builds a Swing panel for choosing a source directory of encrypted files and an output directory,
 * setting options, and starting decryption with a private key from a smart card. A source
 * directory arrives by drag and drop or through the Add button's chooser. Both paths reset the
 * one-row table, start a DecryptDirectoryScanner thread, fill row 0 and enable the output field.
 * Choosing an output directory then enables the decrypt buttons, so the order is source, output,
 * decrypt. The decrypt handler saves the options, opens the key through a configured SunPKCS11
 * provider and hands the .enc files to a DecryptTask thread.
 */
package org.milerex.decrypt;

import iaik.pkcs.pkcs11.TokenException;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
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
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;
import org.milerex.app.SignatureValidator;
import org.milerex.locale.LocaleProvider;
import org.milerex.locale.Localizable;
import org.milerex.pkcs7.FileUtil;
import org.milerex.signer.SigningCertificate;
import org.milerex.signer.CardSelector;
import org.milerex.signer.ErrorMessages;
import org.milerex.signer.CertificateKeyPair;
import org.milerex.signer.CardConnector;

public class DecryptDirectoryPanel extends javax.swing.JPanel implements Localizable{

	private static final long serialVersionUID = 0L;

	static final Logger log = Logger.getLogger(DecryptDirectoryPanel.class.getName());
	
	/**
	 * Start directory for every file chooser. It is set to the last chosen source or output path
	 * and is saved as the working directory when decryption starts.
	 */
	String selectedDir;
	/**
	 * Texts for dialog messages. It starts as FileUtil.KEYS and is replaced only when loadTexts
	 * can read the localized messages file.
	 */
	ResourceBundle bundle = FileUtil.KEYS;
	
	private javax.swing.JPanel dropPanel;
    private javax.swing.JScrollPane tableScroll;
    /**
     * Row 0 carries all data: column 0 is the source directory path, columns 1 and 2 take counts
     * through setTableValue, and column 3 is the number of entries in the directory.
     */
    JTable fileTable;
    private javax.swing.JButton addButton;
    JButton removeButton;
    private javax.swing.JPanel optionsPanel;
    JCheckBox overwriteCheck;
    JCheckBox archiveCheck;
    private javax.swing.JCheckBox deleteOriginalCheck;
    private javax.swing.JLabel outputLabel;
    /**
     * Holds the output directory, which is also the base of every output file name. It is disabled
     * until a source directory has been opened.
     */
    JTextField outputDirField;
    /**
     * An empty text here makes the decrypt handler use the prefix signed.
     */
    JFormattedTextField prefixField;
    private javax.swing.JLabel prefixLabel;
    private javax.swing.JPanel actionsPanel;
    JButton newDecryptButton;
    JButton decryptButton;

    /**
     * Components must exist before the saved options are applied and before loadTexts replaces
     * their built-in labels, so initComponents runs first and the drop target is attached last.
     */
    public DecryptDirectoryPanel(){
        initComponents();
        
        archiveCheck.setSelected(SignatureValidator.helper.getArchiveDirDec());
        overwriteCheck.setSelected(SignatureValidator.helper.getOverwriteDirDec());
        // With no saved working directory, choosers start in a DesktopSignerParams folder under
        // the process's current directory.
        selectedDir=(SignatureValidator.helper.getWorkingDir()!=null?
        		SignatureValidator.helper.getWorkingDir():
        		System.getProperty("user.dir")+File.separator+"DesktopSignerParams"
        		);
        loadTexts();
        dropPanel.setDropTarget(new DropTarget(dropPanel, new DecryptDirectoryDropListener(this)));
    }
    
    /**
     * Returns the panel to its start state: the rows are dropped and one empty row, with as many
     * cells as there are columns, is added back so that row 0 exists for later setValueAt calls;
     * the output and decrypt controls are disabled again.
     */
    final void resetTable(){
    	DefaultTableModel model =(DefaultTableModel)fileTable.getModel();
        int columns = model.getColumnCount();
        model.getDataVector().clear();
        // Clearing the data vector directly fires no table event, so the table is repainted
        // through the event that addRow fires.
        model.addRow(new Vector(columns));
        
        outputDirField.setText("");
        outputDirField.setEnabled(false);
        decryptButton.setEnabled(false);
        newDecryptButton.setEnabled(false);
    }
    
    /**
     * Reads two UTF-8 properties files from the languages folder under the current directory,
     * named after the locale's language: PKCS7_ for widget labels and PKCS7Messages_ for dialog
     * messages. For language bg they are languages/PKCS7_bg.properties and
     * languages/PKCS7Messages_bg.properties. Read errors are only logged.
     */
    private void loadTexts() {
		BufferedReader input =null;
		ResourceBundle labels = null;
    	try{
    		LocaleProvider lProvider =new LocaleProvider();
			String sourceFile=System.getProperty("user.dir")+
				"/languages/PKCS7_"+lProvider.getLocale().getLanguage()+".properties";
			input=new BufferedReader(new InputStreamReader(new FileInputStream(sourceFile), 
					Charset.forName("UTF-8")));
			labels = new PropertyResourceBundle(input);
			input.close();
			
			sourceFile=System.getProperty("user.dir")+
				"/languages/PKCS7Messages_"+lProvider.getLocale().getLanguage()+".properties";
			input=new BufferedReader(new InputStreamReader(new FileInputStream(sourceFile), 
					Charset.forName("UTF-8")));
			// The bundle is replaced only after this read succeeds. If the messages file is
			// missing, the old message texts stay, while labels from the first file are still
			// applied below.
			bundle = new PropertyResourceBundle(input);		
		} catch (FileNotFoundException e1) {
			log.error(e1.getMessage(),e1);
		} catch (IOException e1) {
			log.error(e1.getMessage(),e1);
		}finally {
			try {
				if (input!=null)input.close();
			} catch (IOException e1) {
				log.error(e1.getMessage());
			}
		}
		if (labels == null) {
			return; // the built-in texts stay
		}
    	
		// Every key must be present in the labels file; a missing one makes getString throw
		// MissingResourceException, and the labels after it keep their previous text.
		overwriteCheck.setText(labels.getString("decpkcs7Dir_cb1"));
		archiveCheck.setText(labels.getString("decpkcs7Dir_cb2"));
		deleteOriginalCheck.setText(labels.getString("decpkcs7Dir_cb3"));
		
		addButton.setText(labels.getString("decpkcs7Dir_btn1"));
		removeButton.setText(labels.getString("decpkcs7Dir_btn2"));
		newDecryptButton.setText(labels.getString("decpkcs7Dir_btn3"));
		decryptButton.setText(labels.getString("decpkcs7Dir_btn4"));
		
		outputLabel.setText(labels.getString("decpkcs7Dir_label1"));
		prefixLabel.setText(labels.getString("decpkcs7Dir_label2"));

		((TitledBorder)dropPanel.getBorder()).setTitle(labels.getString("decpkcs7Dir_panel1"));
		((TitledBorder)optionsPanel.getBorder()).setTitle(labels.getString("decpkcs7Dir_panel2"));
		((TitledBorder)actionsPanel.getBorder()).setTitle(labels.getString("decpkcs7Dir_panel3"));
		
		// All four column headers come from the labels file in column order.
		TableColumnModel tcm =fileTable.getColumnModel();
		tcm.getColumn(0).setHeaderValue(labels.getString("decpkcs7Dir_table1col1"));
		tcm.getColumn(1).setHeaderValue(labels.getString("decpkcs7Dir_table1col2"));
		tcm.getColumn(2).setHeaderValue(labels.getString("decpkcs7Dir_table1col3"));
		tcm.getColumn(3).setHeaderValue(labels.getString("decpkcs7Dir_table1col4"));
	}
	
    /** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		// Lays the form out with null layouts and fixed coordinates. The Cyrillic texts set here
		// are defaults that loadTexts overwrites when a labels file is found.
		dropPanel = new javax.swing.JPanel();
        tableScroll = new javax.swing.JScrollPane();
        fileTable = new javax.swing.JTable();
        addButton = new javax.swing.JButton();
        removeButton = new javax.swing.JButton();
        optionsPanel = new javax.swing.JPanel();
        overwriteCheck = new javax.swing.JCheckBox();
        archiveCheck = new javax.swing.JCheckBox();
        deleteOriginalCheck = new javax.swing.JCheckBox();
        outputLabel = new javax.swing.JLabel();
        outputDirField = new javax.swing.JTextField();
        prefixField = new javax.swing.JFormattedTextField();
        prefixLabel = new javax.swing.JLabel();
        actionsPanel = new javax.swing.JPanel();
        newDecryptButton = new javax.swing.JButton();
        decryptButton = new javax.swing.JButton();

        // With a null layout each child shows only after setBounds, so every add below is followed
        // by explicit bounds.
        setLayout(null);

        dropPanel.setBorder(new javax.swing.border.TitledBorder(null, "PDF файл за декриптиране", javax.swing.border.TitledBorder.LEADING, javax.swing.border.TitledBorder.TOP));
        dropPanel.setLayout(null);

        // The model gets this panel and starts with one row whose cells are null except for an
        // empty total.
        fileTable.setModel(new DecryptDirectoryTableModel(this,
            new Object [][] {
                {null, null, null, ""}
            },
            new String [] {
                "Директория", "За декриптиране", "Декриптирани", "Общо"
            }
        ));
        TableColumnModel columnModel =fileTable.getColumnModel();
  		// The preferred widths 475 + 95 + 60 + 45 add up to 675, the width given to the scroll
  		// pane below.
  		columnModel.getColumn(0).setPreferredWidth(475);
  		columnModel.getColumn(1).setPreferredWidth(95);
  		columnModel.getColumn(2).setPreferredWidth(60);
  		columnModel.getColumn(3).setPreferredWidth(45);
        tableScroll.setViewportView(fileTable);
        dropPanel.add(tableScroll);
        tableScroll.setBounds(10, 18, 675, 45);
        addButton.setText("Добави");
        addButton.setPreferredSize(new Dimension(100, 25));
        addButton.setMargin(new Insets(0,0,0,0));
        addButton.addActionListener(new DecryptDirectoryAddListener(this));
        dropPanel.add(addButton);
        // The bounds reuse the preferred size set above, giving a 100 by 25 button at x 695, y 14.
        addButton.setBounds(new Rectangle(new Point(695, 14), addButton.getPreferredSize()));
        removeButton.setText("Премахни");
        removeButton.setPreferredSize(new Dimension(100, 25));
        removeButton.setEnabled(false);
        removeButton.setMargin(new Insets(0,0,0,0));
        removeButton.addActionListener(new DecryptDirectoryRemoveListener(this));
        dropPanel.add(removeButton);
        removeButton.setBounds(new Rectangle(new Point(695, 41), removeButton.getPreferredSize()));
        
        Rectangle bounds;
        Dimension minimumSize = new Dimension();
        // The minimum size is the largest right and bottom edge among the children plus the
        // border's right and bottom insets. For example, the remove button at x 695 with width 100
        // gives a width of 795 before the right inset is added.
        for (int i = 0, n = dropPanel.getComponentCount(); i < n; i++) {
            bounds = dropPanel.getComponent(i).getBounds();
            minimumSize.width = Math.max(bounds.x + bounds.width, minimumSize.width);
            minimumSize.height = Math.max(bounds.y + bounds.height, minimumSize.height);
        }
        Insets insets = dropPanel.getInsets();
        minimumSize.width += insets.right;
        minimumSize.height += insets.bottom;
        dropPanel.setMinimumSize(minimumSize);
        dropPanel.setPreferredSize(minimumSize);
        add(dropPanel);
        // The three sub-panels share the width 810 and are stacked at y 5, 85 and 195.
        dropPanel.setBounds(5, 5, 810, 75);

        optionsPanel.setBorder(new javax.swing.border.TitledBorder(null, "Опции", javax.swing.border.TitledBorder.LEADING, javax.swing.border.TitledBorder.TOP));
        optionsPanel.setLayout(null);

        overwriteCheck.setText("Презапиши резултата, ако съществува");
        overwriteCheck.setMargin(new Insets(0,0,0,0));
        optionsPanel.add(overwriteCheck);
        overwriteCheck.setBounds(new Rectangle(new Point(10, 21), overwriteCheck.getPreferredSize()));
        archiveCheck.setText("Архивирай");
        archiveCheck.setMargin(new Insets(0,0,0,0));
        optionsPanel.add(archiveCheck);
        archiveCheck.setBounds(new Rectangle(new Point(320, 21), archiveCheck.getPreferredSize()));
        deleteOriginalCheck.setText("Изтрий оригиналният файл");
        deleteOriginalCheck.setMargin(new Insets(0,0,0,0));
        optionsPanel.add(deleteOriginalCheck);
        deleteOriginalCheck.setBounds(new Rectangle(new Point(550, 21), deleteOriginalCheck.getPreferredSize()));
        outputLabel.setText("Запиши резултата в :");
        optionsPanel.add(outputLabel);
        outputLabel.setBounds(new Rectangle(new Point(10, 50), outputLabel.getPreferredSize()));
        outputDirField.setPreferredSize(new Dimension(600, 26));
        outputDirField.setEnabled(false);
        outputDirField.setMargin(new Insets(0,0,0,0));
        // Mouse events on the field go to a listener built on this panel.
        // outputDirFieldMouseClicked acts only while the field is enabled.
        outputDirField.addMouseListener(new DecryptDirectoryOutputListener(this));
        optionsPanel.add(outputDirField);
        outputDirField.setBounds(new Rectangle(new Point(140, 43), outputDirField.getPreferredSize()));
        prefixField.setPreferredSize(new Dimension(60, 26));
        prefixField.setMargin(new Insets(0,0,0,0));
        optionsPanel.add(prefixField);
        prefixField.setBounds(new Rectangle(new Point(10, 70), prefixField.getPreferredSize()));
        prefixLabel.setText("Префикс на резултата. Пример : prefix_filename.pdf");
        optionsPanel.add(prefixLabel);
        prefixLabel.setBounds(new Rectangle(new Point(80, 75), prefixLabel.getPreferredSize()));
        minimumSize = new Dimension();
        for (int i = 0, n = optionsPanel.getComponentCount(); i < n; i++) {
            bounds = optionsPanel.getComponent(i).getBounds();
            minimumSize.width = Math.max(bounds.x + bounds.width, minimumSize.width);
            minimumSize.height = Math.max(bounds.y + bounds.height, minimumSize.height);
        }
        insets = optionsPanel.getInsets();
        minimumSize.width += insets.right;
        minimumSize.height += insets.bottom;
        optionsPanel.setMinimumSize(minimumSize);
        optionsPanel.setPreferredSize(minimumSize);
        add(optionsPanel);
        optionsPanel.setBounds(5, 85, 810, 105);

        actionsPanel.setBorder(new javax.swing.border.TitledBorder(null, "Действия", javax.swing.border.TitledBorder.LEADING, javax.swing.border.TitledBorder.TOP));
        actionsPanel.setLayout(null);

        newDecryptButton.setText("Ново декриптиране");
        newDecryptButton.setPreferredSize(new Dimension(150, 25));
        newDecryptButton.setMargin(new Insets(0,0,0,0));
        newDecryptButton.setEnabled(false);
        newDecryptButton.addActionListener(new DecryptDirectoryNewListener(this));
        actionsPanel.add(newDecryptButton);
        newDecryptButton.setBounds(new Rectangle(new Point(20, 20), newDecryptButton.getPreferredSize()));
        decryptButton.setText("Декриптирай");
        decryptButton.setPreferredSize(new Dimension(105, 25));
        decryptButton.setMargin(new Insets(0,0,0,0));
        decryptButton.setEnabled(false);
        decryptButton.addActionListener(new DecryptDirectoryListener(this));
        actionsPanel.add(decryptButton);
        decryptButton.setBounds(new Rectangle(new Point(690, 20), decryptButton.getPreferredSize()));
        minimumSize = new Dimension();
        for (int i = 0, n = actionsPanel.getComponentCount(); i < n; i++) {
            bounds = actionsPanel.getComponent(i).getBounds();
            minimumSize.width = Math.max(bounds.x + bounds.width, minimumSize.width);
            minimumSize.height = Math.max(bounds.y + bounds.height, minimumSize.height);
        }
        insets = actionsPanel.getInsets();
        minimumSize.width += insets.right;
        minimumSize.height += insets.bottom;
        actionsPanel.setMinimumSize(minimumSize);
        actionsPanel.setPreferredSize(minimumSize);
        add(actionsPanel);
        actionsPanel.setBounds(5, 195, 810, 55);
        minimumSize = new Dimension();
        // The panel's own size is found the same way from its three sub-panels; the actions panel
        // at y 195 with height 55 gives a height of 250 plus the bottom inset.
        for (int i = 0, n = getComponentCount(); i < n; i++) {
            bounds = getComponent(i).getBounds();
            minimumSize.width = Math.max(bounds.x + bounds.width, minimumSize.width);
            minimumSize.height = Math.max(bounds.y + bounds.height, minimumSize.height);
        }
        insets = getInsets();
        minimumSize.width += insets.right;
        minimumSize.height += insets.bottom;
        setMinimumSize(minimumSize);
        setPreferredSize(minimumSize);
	}
	
	/**
	 * Writes a count into row 0 of the given column. It relies on row 0 existing, which the
	 * initial model and resetTable both provide.
	 */
	public final void setTableValue(int column, int status){
		this.fileTable.setValueAt(status, 0, column);
	}

	/**
	 * Re-reads both properties files, so labels and messages follow a changed locale.
	 */
	@Override
	public final void reloadLanguage() {
		loadTexts();
	}

	/** Opens a dropped directory as decryption source. */
	boolean openDirectory(File file) {
		// The reset runs first, so a rejected drop still leaves an empty table and disabled output
		// controls. selectedDir is updated even when the path is not a directory.
		resetTable();
		String path = file.getAbsolutePath();
		selectedDir = path;
		if (file.isDirectory()) {
			// The scanner runs on its own thread, started before row 0 is filled in below.
			new DecryptDirectoryScanner(file, this, bundle).start();
			fileTable.setValueAt(path, 0, 0);
			fileTable.setValueAt("-", 0, 1);
			fileTable.setValueAt("-", 0, 2);
			// Counts every entry in the directory, including subfolders and non-.enc files; 3 .enc
			// files and 2 others give 5.
			fileTable.setValueAt(file.list().length, 0, 3);
			outputDirField.setEnabled(true);
			removeButton.setEnabled(true);
			// True only when the path was a directory and a scanner was started.
			return true;
		}
		JOptionPane.showMessageDialog(this, bundle.getString("decPKCS7dir_msg2"), bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/** Uses a dropped directory as output directory. */
	void setOutputDirectory(File file) {
		// Does nothing until a source directory has enabled the field.
		if (outputDirField.isEnabled()) {
			String path = file.getAbsolutePath();
			if (file.isDirectory()) {
				selectedDir = path;
				outputDirField.setText(path);
				// The decrypt buttons are enabled only here and in outputDirFieldMouseClicked, so
				// a source and an output directory are both needed before decryption.
				decryptButton.setEnabled(true);
				newDecryptButton.setEnabled(true);
				return;
			}
			JOptionPane.showMessageDialog(this, bundle.getString("decPKCS7dir_msg2"), bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
		}
	}

	void addButtonActionPerformed(ActionEvent event) {
		// Same flow as openDirectory, but the directory comes from a chooser that starts at
		// selectedDir. The reset runs before the dialog, so cancelling still clears the previous
		// selection.
		resetTable();
		JFileChooser chooser = new JFileChooser(selectedDir);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle(bundle.getString("decPKCS7dir_msg1"));
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File selectedFile = chooser.getSelectedFile();
			String path = selectedFile.getAbsolutePath();
			selectedDir = path;
			if (selectedFile.isDirectory()) {
				new DecryptDirectoryScanner(selectedFile, this, bundle).start();
				fileTable.setValueAt(path, 0, 0);
				fileTable.setValueAt("-", 0, 1);
				fileTable.setValueAt("-", 0, 2);
				// Column 3 counts all directory entries, as in openDirectory.
				fileTable.setValueAt(selectedFile.list().length, 0, 3);
				outputDirField.setEnabled(true);
				removeButton.setEnabled(true);
				return;
			}
			JOptionPane.showMessageDialog(this, bundle.getString("decPKCS7dir_msg2"), bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
		}
	}

	void resetActionPerformed(ActionEvent event) {
		resetTable();
	}

	/**
	 * Same as setOutputDirectory, but the directory comes from a chooser, and only while the field
	 * is enabled.
	 */
	void outputDirFieldMouseClicked(MouseEvent event) {
		if (outputDirField.isEnabled()) {
			JFileChooser chooser = new JFileChooser(selectedDir);
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setDialogTitle(bundle.getString("decPKCS7dir_msg1"));
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				File selectedFile = chooser.getSelectedFile();
				String path = selectedFile.getAbsolutePath();
				if (selectedFile.isDirectory()) {
					selectedDir = path;
					outputDirField.setText(path);
					decryptButton.setEnabled(true);
					newDecryptButton.setEnabled(true);
					return;
				}
				JOptionPane.showMessageDialog(this, bundle.getString("decPKCS7dir_msg2"), bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	void decryptButtonActionPerformed(ActionEvent event) {
		// The options and working directory are saved before any card access, so they persist even
		// if no key is opened.
		SignatureValidator.helper.setArchiveDirDec(archiveCheck.isSelected());
		SignatureValidator.helper.setOverwriteDirDec(overwriteCheck.isSelected());
		SignatureValidator.helper.setWorkingDir(selectedDir);
		try {
			log.info("CHECK CERTIFICATE");
			// Returning null here ends the action with error message 15.
			SigningCertificate certificate = CardSelector.selectCertificate();
			if (certificate == null) {
				JOptionPane.showMessageDialog(null, "[15]" + ErrorMessages.errorMessages[15],
						bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			CertificateKeyPair key = null;
			// up to five attempts to open the key on the smart card
			for (int attempt = 0; attempt < 5; attempt++) {
				log.info("Smart Card Serial number: " + certificate.getTokenSerial()
						+ ", Certificate Serial number: " + certificate.getSerial()
						+ ", Issuer: " + certificate.getIssuer()
						+ ", Valid to: " + certificate.getExpiry());
				// Inline SunPKCS11 configuration; the leading -- passed to configure marks it as
				// configuration text rather than a file name. Library lib.so and slot 0 give
				// name=SmartCard, library=lib.so and slot=0 on separate lines.
				String config = "name=SmartCard\nlibrary=" + certificate.getLibraryPath() + "\nslot=" + certificate.getSlotId();
				Provider provider = Security.getProvider("SunPKCS11").configure("--" + config);
				try {
					key = CardConnector.findPrivateKey(provider, certificate);
					// The provider is registered only after the key is found; a failed attempt
					// builds a fresh provider on the next pass.
					Security.addProvider(provider);
					break;
				} catch (KeyStoreException e1) {
					log.error(e1.getMessage(), e1);
					// The printed stack trace, causes included, is searched as text for the
					// token's error names.
					ByteArrayOutputStream traceBuffer = new ByteArrayOutputStream();
					PrintStream traceStream = new PrintStream(traceBuffer);
					e1.printStackTrace(traceStream);
					String stackTrace = traceBuffer.toString();
					traceStream.flush();
					traceStream.close();
					traceBuffer.close();
					// Another certificate is chosen for the next attempt. A wrong PIN shows a
					// message and the loop retries. A locked PIN ends the action. Cancellation or
					// a failed password callback returns silently. Any other case is rethrown and
					// reaches the generic Exception handler below.
					if (stackTrace.indexOf("CHANGE_CERTIFICATE") > 0) {
						certificate = CardSelector.selectCertificate();
					} else if (stackTrace.indexOf("CKR_PIN_INCORRECT") > 0) {
						JOptionPane.showMessageDialog(null, "[18]" + ErrorMessages.errorMessages[18],
								bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
					} else if (stackTrace.indexOf("CKR_PIN_LOCKED") > 0) {
						JOptionPane.showMessageDialog(null, "[28]" + ErrorMessages.errorMessages[28],
								bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
						return;
					} else if (stackTrace.indexOf("CKR_FUNCTION_CANCELED") <= 0
							&& stackTrace.indexOf("Unable to perform password callback") <= 0) {
						throw e1;
					} else {
						return;
					}
				} catch (UnrecoverableKeyException e1) {
					// These key errors are only logged, and the loop tries again with the same
					// certificate.
					log.error(e1.getMessage(), e1);
				} catch (NoSuchAlgorithmException e1) {
					log.error(e1.getMessage(), e1);
				}
			}
			if (key == null) {
				return; // no attempt opened the key
			}
			// The source path is read back from row 0 of the table, and only regular files ending
			// in .enc are passed on.
			File[] files = new File(fileTable.getValueAt(0, 0).toString()).listFiles(new EncFileFilter(this));
			String prefix = prefixField.getText().equalsIgnoreCase("") ? "signed" : prefixField.getText();
			// With output directory /out and an empty prefix field, files are named /out/signed_
			// followed by the source name.
			String outputPrefix = outputDirField.getText() + File.separator + prefix + "_";
			// Decryption runs on its own thread, and this handler returns as soon as the thread is
			// started.
			new DecryptTask(this, bundle, files, archiveCheck.isSelected(), outputPrefix,
					outputDirField.getText(), key, overwriteCheck.isSelected()).start();
			return;
		} catch (IOException e1) {
			log.error(e1.getMessage(), e1);
			return;
		} catch (TokenException e1) {
			log.error(e1.getMessage(), e1);
			return;
		} catch (CertificateException e1) {
			log.error(e1.getMessage(), e1);
			return;
		} catch (Exception e1) {
			log.error(e1.getMessage(), e1);
			JOptionPane.showMessageDialog(null, bundle.getString("decPDFdir_msg15"), bundle.getString("title2"), JOptionPane.ERROR_MESSAGE);
			return;
		}
	}
}
