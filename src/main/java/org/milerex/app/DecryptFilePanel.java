/*
 * Builds the single-file decryption screen: a one-row table for the encrypted input, overwrite and
 * archive check boxes, an output path field, and Add, Remove, browse and Decrypt buttons at fixed
 * pixel bounds. The listener classes it creates reach back into its package-private fields, and
 * every reader of the table uses row 0 only. The constructor loads the saved options into the
 * static SignatureValidator.pdfOptions, and loads labels and messages from property files. The
 * messages bundle must be loaded before any dialog text is fetched. chooseOutputFile turns the
 * input into an output path and enables Decrypt once that path passes its checks.
 */
package org.milerex.app;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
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

public class DecryptFilePanel extends JPanel implements Localizable{

    private static final long serialVersionUID = 1L;
    
    /**
     * Shared with the listener classes, which log through it.
     */
    static final Logger logger = Logger.getLogger(DecryptFilePanel.class.getName());
    
    private final JPanel filePanel = new JPanel();
    private final JScrollPane tableScrollPane = new JScrollPane();
    final JTable fileTable = new JTable();
    private final JButton addButton = new JButton("Add");
    final JButton removeButton = new JButton("Remove");
    private final JPanel settingsPanel = new JPanel();
    final JCheckBox overwriteCheckBox = new JCheckBox("Overwrite");
    final JCheckBox archiveCheckBox = new JCheckBox("Archive");
    private final JSeparator separator = new JSeparator();
    private final JLabel saveLabel = new JLabel("Save result in");
    final JTextField outputField = new JTextField();
    final JButton browseButton = new JButton("...");
    final JButton decryptButton = new JButton("Decrypt");
    /**
     * Holds dialog texts keyed by names such as "title2"; loadLanguage fills it from
     * PDFMessages_<language>.properties, and it is null until then.
     */
    ResourceBundle messages;
    /**
     * The start folder for the file choosers; it is updated after each accepted input or output,
     * and DecryptButtonListener saves it into the options.
     */
    String lastDirectory;

    public DecryptFilePanel() { setPreferredSize(new Dimension(780, 300));
        setFont(new Font("Arial", Font.PLAIN, 14));
	// With a null layout every component below is placed by setBounds, so the sizes here and in
	// the child panels must be kept consistent by hand.
	this.setLayout(null);
		filePanel.setBorder(new TitledBorder(UIManager
			.getBorder("TitledBorder.border"), "Decrypt file",
			TitledBorder.LEADING, TitledBorder.TOP, null, new Color(
				0, 0, 0)));
		filePanel.setFont(new Font("Arial", Font.PLAIN, 14));
		filePanel.setBounds(5, 5, 760, 80);
		this.add(filePanel);
		filePanel.setLayout(null);
		tableScrollPane.setFont(new Font("Arial", Font.PLAIN, 14));
		tableScrollPane.setBounds(15, 20, 600, 45);
		filePanel.add(tableScrollPane);
		// Starts with one row of two null cells; the panel holds a single input file, always in
		// row 0.
		fileTable.setModel(new DecryptFileTableModel(this,
			new Object[][] { new Object[2] }, new String[] { "File",
				"Size (KB)" }));
		fileTable.getColumnModel().getColumn(0).setPreferredWidth(500);
		fileTable.getColumnModel().getColumn(1).setPreferredWidth(100);
		fileTable.setFont(new Font("Arial", Font.PLAIN, 14));
		tableScrollPane.setViewportView(fileTable);
		addButton.addActionListener(new AddButtonListener(this));
		addButton.setMargin(new Insets(0, 0, 0, 0));
		addButton.setFont(new Font("Arial", Font.PLAIN, 14));
		addButton.setBounds(630, 15, 100, 25);
		filePanel.add(addButton);
		removeButton.addActionListener(new RemoveButtonListener(this));
		removeButton.setMargin(new Insets(0, 0, 0, 0));
		removeButton.setFont(new Font("Arial", Font.PLAIN, 14));
		removeButton.setBounds(630, 45, 100, 25);
		filePanel.add(removeButton);
		settingsPanel.setFont(new Font("Arial", Font.PLAIN, 14));
		settingsPanel.setBorder(new TitledBorder(null, "Settings",
			TitledBorder.LEADING, TitledBorder.TOP, null, null));
		settingsPanel.setBounds(5, 95, 760, 100);
		this.add(settingsPanel);
		settingsPanel.setLayout(null);
		overwriteCheckBox.setMargin(new Insets(0, 0, 0, 0));
		overwriteCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
		overwriteCheckBox.setBounds(10, 20, 300, 20);
		settingsPanel.add(overwriteCheckBox);
		archiveCheckBox.addActionListener(new ArchiveCheckListener(this));
		archiveCheckBox.setMargin(new Insets(0, 0, 0, 0));
		archiveCheckBox.setFont(new Font("Arial", Font.PLAIN, 14));
		archiveCheckBox.setBounds(350, 20, 100, 20);
		settingsPanel.add(archiveCheckBox);
		separator.setBounds(30, 50, 700, 2);
		settingsPanel.add(separator);
		saveLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		saveLabel.setBounds(15, 60, 170, 15);
		settingsPanel.add(saveLabel);
		outputField.setEnabled(false);
		outputField.setMargin(new Insets(0, 0, 0, 0));
		outputField.setFont(new Font("Arial", Font.PLAIN, 14));
		outputField.setBounds(210, 60, 480, 27);
		outputField.setColumns(10);
		settingsPanel.add(outputField);
		browseButton.addActionListener(new BrowseButtonListener(this));
		browseButton.setMargin(new Insets(0, 0, 0, 0));
		browseButton.setFont(new Font("Arial", Font.PLAIN, 14));
		browseButton.setBounds(700, 60, 40, 25);
		settingsPanel.add(browseButton);
		decryptButton.addActionListener(new DecryptButtonListener(this));
		decryptButton.setMargin(new Insets(0, 0, 0, 0));
		decryptButton.setFont(new Font("Arial", Font.PLAIN, 14));
		decryptButton.setBounds(630, 200, 120, 25);
		this.add(decryptButton);

		// OPTIONS
		SignatureValidator.pdfOptions = null;
		// Replaces the shared options object with one read from
		// DesktopSignerParams/pdf_encrypt.ini under the working directory, so the panel built last
		// owns the options that DecryptButtonListener writes to.
		SignatureValidator.pdfOptions = new PdfOptions(System
			.getProperty("user.dir")
			+ File.separator
			+ "DesktopSignerParams"
			+ File.separator + "pdf_encrypt.ini");
		archiveCheckBox.setSelected(SignatureValidator.pdfOptions
			.isArchiveOneDec());
		overwriteCheckBox.setSelected(SignatureValidator.pdfOptions
			.isOverwriteOneDec());
		// Falls back to the DesktopSignerParams folder when no working directory was saved.
		lastDirectory = SignatureValidator.pdfOptions.getWorkingDir() != null ? SignatureValidator.pdfOptions
			.getWorkingDir() :

			System.getProperty("user.dir") + File.separator
				+ "DesktopSignerParams";

		// LOAD LANGUAGE
		loadLanguage();
	// DRAG AND DROP
	filePanel.setDropTarget(new DropTarget(filePanel, new FileDropHandler(
		this)));
    }

	/**
	 * Returns the panel to its empty state: the buttons that need a file are disabled, the output
	 * path is cleared and the table goes back to one empty row. Remove calls it, and so does
	 * addFile before showing a new file.
	 */
	final void resetControls() {
		try {

		    removeButton.setEnabled(false);
		    browseButton.setEnabled(false);
		    decryptButton.setEnabled(false);
		    outputField.setText("");
		    outputField.setEnabled(false);
	    clearTable(this.fileTable);
		} catch (java.lang.ArrayIndexOutOfBoundsException ex) {

		    // An index error while clearing the table is reported as nothing being selected.
		    logger.error("NOT SELECTED ITEM TO REMOVE");
		    JOptionPane.showMessageDialog(this, messages
			    .getString("encPDFone_msg8"), messages
			    .getString("title2"), JOptionPane.ERROR_MESSAGE);
		}
    }

    /**
     * Empties the data vector without firing an event, and then addRow fires one. The int given to
     * Vector is only a capacity; DefaultTableModel sizes the inserted row to the column count, so
     * row 0 becomes two nulls.
     */
    private static void clearTable(JTable table) {
	DefaultTableModel model = (DefaultTableModel) table.getModel();
	int columns = model.getColumnCount();
	model.getDataVector().clear();
	model.addRow(new Vector(columns));
    }

    /**
     * Choose Output file
     *
     * @param file the added input file, or null to choose the output file in a dialog
     */
	void chooseOutputFile(File file) {
	// fileName ends up as the candidate output path, and file as the path it came from: the
	// chooser's selection, or the input file when one is passed.
	String fileName;

	if (file == null) {

	    JFileChooser fc = new JFileChooser(lastDirectory);
	    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    fc.setDialogTitle(messages.getString("decPDFone_msg5"));
	    // Proposes the input name with its extension set by archive mode, so C:\docs\a.pdf becomes
	    // C:\docs\a.zip, or stays C:\docs\a.pdf.
	    String selectedFile = fileTable.getValueAt(0, 0).toString();

	    FileNameExtensionFilter filter;
	    if (archiveCheckBox.isSelected()) {

		filter = new FileNameExtensionFilter(messages
			.getString("decPDFone_msg6"), "zip");
		fc.setSelectedFile(new File(selectedFile.substring(0,
			selectedFile.lastIndexOf('.')) + ".zip"));
	    } else {

		filter = new FileNameExtensionFilter(messages
			.getString("decPDFone_msg7"), "pdf");
		fc.setSelectedFile(new File(selectedFile.substring(0,
			selectedFile.lastIndexOf('.')) + ".pdf"));
	    }

	    fc.resetChoosableFileFilters();
	    fc.setFileFilter(filter);
	    fc.setAcceptAllFileFilterUsed(false);

	    int returnVal = fc.showOpenDialog(this);
	    // Cancelling returns and leaves the current output as it was.
	    if (returnVal != JFileChooser.APPROVE_OPTION) {
		return;
	    }

	    fileName = fc.getSelectedFile().getAbsolutePath();
	    file = fc.getSelectedFile();
	} else {
	    // Places the output next to the input with the same base name. With the archive box clear
	    // this gives the input's own path, so the check below rejects it and the user has to
	    // browse for another name.
	    String inName = new File(fileTable.getValueAt(0, 0).toString())
		    .getName();
	    File noutFile;
	    if (archiveCheckBox.isSelected()) {

		noutFile = new File(file.getParentFile(), inName.substring(0,
			inName.lastIndexOf('.'))
			+ ".zip");
	    } else {

		noutFile = new File(file.getParentFile(), inName.substring(0,
			inName.lastIndexOf('.'))
			+ ".pdf");
	    }
	    fileName = noutFile.getAbsolutePath();
	}

	// OUTPUT MUST NOT BE THE INPUT FILE
	if (fileName.equalsIgnoreCase(fileTable.getValueAt(0, 0).toString())) {

	    // The comparison ignores case, so C:\A.PDF and c:\a.pdf count as the same file.
	    JOptionPane.showMessageDialog(null, messages
		    .getString("decPDFdir_msg16"), messages
		    .getString("title2"), JOptionPane.ERROR_MESSAGE);
	    return;
	}

	// The extension test looks at the source path rather than fileName, and it is case-sensitive.
	if (file.getAbsolutePath().endsWith(".pdf")
		|| file.getAbsolutePath().endsWith(".zip")) {
	    if (file.getAbsolutePath().endsWith(".pdf")) {

		if (archiveCheckBox.isSelected() && !fileName.endsWith(".zip")) {

		    // A .pdf chosen in archive mode gets .zip appended, so out.pdf becomes out.pdf.zip.
		    fileName += ".zip";
		}

		outputField.setText(fileName);
	    } else {

		// Picking a .zip output switches archive mode on.
		this.archiveCheckBox.setSelected(true);
		outputField.setText(fileName);
	    }
	} else {

	    JOptionPane.showMessageDialog(null, messages
		    .getString("decPDFone_msg8"), messages
		    .getString("title2"), JOptionPane.ERROR_MESSAGE);
	    outputField.setText("");
	    return;
	}

	lastDirectory = file.getParent();
	// From here on, file is the final output path, which may differ from the selection by an
	// appended .zip.
	file = new File(fileName);
	if (file.exists()) {

	    if (!overwriteCheckBox.isSelected()) {

		// Without the overwrite box an existing output is refused whichever button is pressed,
		// because the dialog result is never read.
		JOptionPane.showConfirmDialog(null, messages
			.getString("decPDFone_msg11"), messages
			.getString("title1"), JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.ERROR_MESSAGE);
		outputField.setText("");
		return;
	    } else {

		int act = JOptionPane.showConfirmDialog(null, messages
			.getString("decPDFone_msg9"), messages
			.getString("title1"), JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.ERROR_MESSAGE);

		if (act != JOptionPane.OK_OPTION) {

		    outputField.setText("");
		    return;
		}

		// The existing output is deleted right away, so the old file is gone even if decryption
		// never runs.
		if (!file.delete()) {

		    JOptionPane.showConfirmDialog(null, messages
			    .getString("decPDFone_msg10"), messages
			    .getString("title1"), JOptionPane.OK_CANCEL_OPTION,
			    JOptionPane.ERROR_MESSAGE);
		    outputField.setText("");
		    return;
		}
		outputField.setText(file.getAbsolutePath());
	    }
	}
	// Decrypt is switched on once a non-empty output path has passed every check above.
	if (outputField.getText() != null
		&& !outputField.getText().equalsIgnoreCase("")) {

	    decryptButton.setEnabled(true);
	}
    }

    /**
     * Reads PDF_<language>.properties for the labels and PDFMessages_<language>.properties for the
     * dialog texts. Both come from the languages folder under the working directory, in the
     * language of LocaleProvider's locale.
     */
    private void loadLanguage() {

	LocaleProvider lp = new LocaleProvider();
	ResourceBundle res = null;
	Reader reader = null;
	try {

	    String path = System.getProperty("user.dir") + "/languages/PDF_"
		    + lp.getLocale().getLanguage() + ".properties";
	    // The files are read as UTF-8 through an explicit Reader.
	    reader = new BufferedReader(new InputStreamReader(
		    new FileInputStream(path), Charset.forName("UTF-8")));
	    res = new PropertyResourceBundle(reader);
	    // The first reader is closed before the variable is reused, because the finally block
	    // closes only the second one.
	    reader.close();

	    String pathMessage = System.getProperty("user.dir")
		    + "/languages/PDFMessages_" + lp.getLocale().getLanguage()
		    + ".properties";
	    reader = new BufferedReader(new InputStreamReader(
		    new FileInputStream(pathMessage), Charset.forName("UTF-8")));
	    messages = new PropertyResourceBundle(reader);
	} catch (IOException e) {

	    // A missing or unreadable file is only logged. If the label file fails, the message file
	    // is not read, and messages keeps its previous value.
	    logger.error(e.getMessage(), e);
	} finally {

	    try {

		if (reader != null) {

		    reader.close();
		}
	    } catch (IOException e) {

		logger.error(e.getMessage());
	    }
	}
	// Without a label bundle, the default captions set in the field initialisers and the
	// constructor stay in place.
	if (res != null) {

	    /*
	     * DECRYPT1 USE NEXT KEYS dec1_cbOverwrite dec1_cbArchive
	     * dec1_BtnAdd dec1_BtnRem dec1_BtnDecrypt dec1_label1
	     * dec1_table1col1 dec1_table1col2 dec1_panel1 dec1_panel2
	     */
	    overwriteCheckBox.setText(res.getString("dec1_cbOverwrite"));
	    archiveCheckBox.setText(res.getString("dec1_cbArchive"));
	    addButton.setText(res.getString("dec1_BtnAdd"));
	    removeButton.setText(res.getString("dec1_BtnRem"));
	    decryptButton.setText(res.getString("dec1_BtnDecrypt"));
	    saveLabel.setText(res.getString("dec1_label1"));
	    fileTable.getColumnModel().getColumn(0).setHeaderValue(
		    res.getString("dec1_table1col1"));
	    fileTable.getColumnModel().getColumn(1).setHeaderValue(
		    res.getString("dec1_table1col2"));

	    TitledBorder titledBorder = (TitledBorder) filePanel.getBorder();
	    titledBorder.setTitle(res.getString("dec1_panel1"));
	    titledBorder = (TitledBorder) settingsPanel.getBorder();
	    titledBorder.setTitle(res.getString("dec1_panel2"));
	}
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.milerex.locale.Localizable#reloadLanguage()
	 */
	@Override
	public final void reloadLanguage() {

		// Lets a language change re-read both property files; labels and border titles are
		// replaced, and a missing file leaves them as they were.
		loadLanguage();
	}
}
