/*
 * Builds and drives a Swing form for encrypting every file of one directory to a single X.509
 * certificate. The constructor lays out components by absolute bounds, restores the archive and
 * overwrite choices and the working directory from SignatureValidator.helper, loads localized
 * texts, and installs drop targets on the input and certificate panels. The static handlers near
 * the end are the actions for buttons, mouse clicks and drops; they change this panel's
 * package-visible fields directly. The one-row table describes the chosen input directory, and
 * setTableValue lets other code write counts into it. The encrypt and new-encryption buttons are
 * enabled only once both the output field and the certificate field hold text.
 */
package org.milerex.decrypt;

import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;
import org.milerex.app.SignatureValidator;
import org.milerex.locale.Localizable;
import org.milerex.locale.LocaleProvider;
import org.milerex.pkcs7.FileUtil;

public class EncryptDirectoryPanel extends JPanel implements Localizable {
	
	private static final long serialVersionUID = 1L;
	static final Logger LOG = Logger.getLogger(EncryptDirectoryPanel.class
			.getName());

	/**
	 * Starts as FileUtil.KEYS and is replaced only if the messages properties file loads in
	 * applyLocalization; the same bundle is handed to the scanner and the encryption task, so a
	 * later reload does not reach a task already created.
	 */
	ResourceBundle messages = FileUtil.KEYS;

	/**
	 * Start folder for every file chooser; it is overwritten by each chosen input or output
	 * directory and by the parent folder of each chosen certificate, and startEncryption saves it
	 * back to the helper as the working directory.
	 */
	String directory;
	private JPanel mainPanel;
	private JPanel inputPanel;
	private JScrollPane tableScrollPane;
	JTable table;
	private JButton addButton;
	JButton removeButton;
	private JPanel optionsPanel;
	JCheckBox overwriteCheckBox;
	JCheckBox archiveCheckBox;
	JCheckBox deleteOriginalCheckBox;
	private JPanel outputPanel;
	private JLabel outputLabel;
	JTextField outputField;
	JButton outputButton;
	JFormattedTextField prefixField;
	private JLabel prefixLabel;
	private JPanel actionPanel;
	JButton newEncryptionButton;
	JButton encryptButton;
	private JPanel certificatePanel;
	private JLabel certificateLabel;
	JTextField certificateField;

	public EncryptDirectoryPanel() {
		this.initComponents();

		// These two options are written back to the helper by startEncryption, so the last used
		// choices reappear the next time a panel is built.
		this.archiveCheckBox.setSelected(SignatureValidator.helper.getArchiveDirEnc());
		this.overwriteCheckBox.setSelected(SignatureValidator.helper.getOverwriteDirEnc());
		// Used only as the first folder the choosers open in.
		this.directory = SignatureValidator.helper.getWorkingDir() != null ? SignatureValidator.helper.getWorkingDir()
				: System.getProperty("user.dir") + File.separator
						+ "DesktopSignerParams";
		// Must follow initComponents, because it sets texts on components that only exist after
		// that call.
		this.applyLocalization();
		// Drops on the table area load an input directory, while drops on the certificate area set
		// the certificate.
		this.inputPanel.setDropTarget(new DropTarget(this.inputPanel, new EncryptDirectoryDropListener(this)));
		this.certificatePanel.setDropTarget(new DropTarget(this.certificatePanel,
				new EncryptDirectoryCertificateDropListener(this)));
	}

	/**
	 * Every writer to this table addresses row 0, so the model must always keep exactly one row.
	 * The new Vector is empty and only has capacity for the column count; DefaultTableModel pads
	 * an added row with nulls up to the column count, so the result is one row of four nulls.
	 */
	private static void clearTable(JTable table) {
		DefaultTableModel model;
		int columns = (model = (DefaultTableModel) table.getModel()).getColumnCount();
		model.getDataVector().clear();
		model.addRow(new Vector(columns));
	}

	/**
	 * Drop path for the input directory; it runs the same steps as chooseInputDirectory. resetForm
	 * comes before the scanner starts and before row 0 is filled, because it replaces row 0 with
	 * nulls. Returns false after an error dialog when the file is missing or is not a directory.
	 */
	private boolean loadDirectory(File selectedDirectory) {
		if (selectedDirectory.exists() && selectedDirectory.isDirectory()) {
			this.directory = selectedDirectory.getAbsolutePath();
			this.resetForm();
			new EncryptDirectoryScanner(selectedDirectory, this, this.messages).start();
			this.table.setValueAt(selectedDirectory.getAbsolutePath(), 0, 0);
			// The dash is a placeholder in the two count columns until values arrive through
			// setTableValue.
			this.table.setValueAt("-", 0, 1);
			this.table.setValueAt("-", 0, 2);
			// Counts every entry that list() returns, including subdirectories. For example, three
			// files and one subfolder give 4.
			this.table.setValueAt(Integer.valueOf(selectedDirectory.list().length), 0, 3);
			this.removeButton.setEnabled(true);
			this.outputButton.setEnabled(true);
			return true;
		} else {
			// The message is the msg2 text with the absolute path appended directly after it.
			JOptionPane.showMessageDialog(this,
					new StringBuilder(String.valueOf(
							this.messages.getString("encPKCS7dir_msg2")))
							.append(selectedDirectory.getAbsolutePath()).toString(),
					this.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Disables all four action buttons and blanks the text fields, but leaves the check boxes and
	 * the directory field as they are. Afterwards the output button stays off until another input
	 * directory is loaded.
	 */
	final void resetForm() {
		try {
			this.removeButton.setEnabled(false);
			this.outputButton.setEnabled(false);
			this.newEncryptionButton.setEnabled(false);
			this.encryptButton.setEnabled(false);
			this.outputField.setText("");
			this.outputField.setEnabled(false);
			this.certificateField.setText("");
			this.prefixField.setText("");
			clearTable(this.table);
		} catch (ArrayIndexOutOfBoundsException e) {
			LOG.error("NOT SELECTED ITEM TO REMOVE");
			JOptionPane.showMessageDialog(this,
					this.messages.getString("encPKCS7dir_msg4"),
					this.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
		}

	}

	/**
	 * Every container uses a null layout, so each child is placed with setBounds. After a panel is
	 * filled, its minimum and preferred sizes are computed as the furthest right and bottom edges
	 * of its children plus the right and bottom insets. Setting the bounds of the panel itself
	 * then decides where it appears inside its parent.
	 */
	private void initComponents() {
		DefaultComponentFactory factory = DefaultComponentFactory.getInstance();
		this.mainPanel = new JPanel();
		this.inputPanel = new JPanel();
		this.tableScrollPane = new JScrollPane();
		this.table = new JTable();
		this.addButton = new JButton();
		this.removeButton = new JButton();
		this.optionsPanel = new JPanel();
		this.overwriteCheckBox = new JCheckBox();
		this.archiveCheckBox = new JCheckBox();
		this.deleteOriginalCheckBox = new JCheckBox();
		this.outputPanel = new JPanel();
		// The literal labels set in this method are built-in texts; applyLocalization replaces
		// them when the UI properties file loads.
		this.outputLabel = factory
				.createLabel("\u0417\u0430\u043f\u0438\u0448\u0438 \u0440\u0435\u0437\u0443\u043b\u0442\u0430\u0442\u044a\u0442 \u043e\u0442 \u043f\u043e\u0434\u043f\u0438\u0441\u0432\u0430\u043d\u0435\u0442\u043e \u0432 :");
		this.outputField = new JTextField();
		this.outputButton = new JButton();
		this.prefixField = new JFormattedTextField();
		this.prefixLabel = new JLabel();
		this.actionPanel = new JPanel();
		this.newEncryptionButton = new JButton();
		this.encryptButton = new JButton();
		this.certificatePanel = new JPanel();
		this.certificateLabel = new JLabel();
		this.certificateField = new JTextField();
		this.setLayout(null);
		this.mainPanel.setLayout(null);
		this.inputPanel.setBorder(new TitledBorder(null,
				"\u0424\u0430\u0439\u043b \u0437\u0430 \u043a\u0440\u0438\u043f\u0442\u0438\u0440\u0430\u043d\u0435", TitledBorder.LEADING, TitledBorder.TOP));
		this.inputPanel.setLayout(null);
		// The model starts with the single null row that clearTable and all row-0 writers rely on.
		this.table.setModel(new EncryptDirectoryTableModel(this, new Object[][]{{null, null,
				null, null}},
				new String[]{
						"\u041f\u044a\u0442 \u0434\u043e \u0434\u0435\u0440\u0435\u043a\u0442\u0440\u043e\u0440\u0438\u044f\u0442\u0430",
						"\u0417\u0430 \u043a\u0440\u0438\u043f\u0442\u0438\u0440\u0430\u043d\u0435",
						"\u041a\u0440\u0438\u043f\u0442\u0438\u0440\u0430\u043d\u0438",
						"\u041e\u0431\u0449\u043e"}));
		TableColumnModel columnModel;
		(columnModel = this.table.getColumnModel()).getColumn(0).setPreferredWidth(485);
		columnModel.getColumn(1).setPreferredWidth(85);
		columnModel.getColumn(2).setPreferredWidth(60);
		columnModel.getColumn(3).setPreferredWidth(45);
		this.tableScrollPane.setViewportView(this.table);
		this.inputPanel.add(this.tableScrollPane);
		this.tableScrollPane.setBounds(10, 20, 675, 45);
		this.addButton
				.setText("\u0414\u043e\u0431\u0430\u0432\u0438");
		this.addButton.setMargin(new Insets(0, 0, 0, 0));
		this.addButton.setPreferredSize(new Dimension(100, 25));
		this.addButton.addActionListener(new EncryptDirectoryAddListener(this));
		this.inputPanel.add(this.addButton);
		this.addButton.setBounds(new Rectangle(new Point(695, 13), this.addButton
				.getPreferredSize()));
		this.removeButton
				.setText("\u041f\u0440\u0435\u043c\u0430\u0445\u043d\u0438");
		// Stays disabled until an input directory has been loaded.
		this.removeButton.setEnabled(false);
		this.removeButton.setMargin(new Insets(0, 0, 0, 0));
		this.removeButton.setPreferredSize(new Dimension(100, 25));
		this.removeButton.addActionListener(new EncryptDirectoryRemoveListener(this));
		this.inputPanel.add(this.removeButton);
		this.removeButton.setBounds(new Rectangle(new Point(695, 42), this.removeButton
				.getPreferredSize()));
		// each panel is sized to enclose the bounds of its children
		Dimension size;
		(size = new Dimension()).width = 0;
		size.height = 0;

		// Worked for this panel: the scroll pane reaches 10+675=685 by 20+45=65, and the remove
		// button reaches 695+100=795 by 42+25=67. The size is therefore 795 by 67 before the
		// insets are added.
		for (int i = 0; i < this.inputPanel.getComponentCount(); ++i) {
			Rectangle bounds = this.inputPanel.getComponent(i).getBounds();
			size.width = Math.max(bounds.x + bounds.width, size.width);
			size.height = Math.max(bounds.y + bounds.height, size.height);
		}

		Insets insets = this.inputPanel.getInsets();
		size.width += insets.right;
		size.height += insets.bottom;
		this.inputPanel.setMinimumSize(size);
		this.inputPanel.setPreferredSize(size);
		this.mainPanel.add(this.inputPanel);
		// The fixed 810 by 75 bounds, not the computed preferred size, decide how this panel
		// appears inside the null-layout main panel.
		this.inputPanel.setBounds(5, 5, 810, 75);
		this.optionsPanel.setBorder(new TitledBorder(null,
				"\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", TitledBorder.LEADING, TitledBorder.TOP));
		this.optionsPanel.setLayout(null);
		this.overwriteCheckBox
				.setText("\u041f\u0440\u0435\u0437\u0430\u043f\u0438\u0448\u0438 \u0440\u0435\u0437\u0443\u043b\u0442\u0430\u0442\u044a\u0442, \u0430\u043a\u043e \u0441\u044a\u0449\u0435\u0441\u0442\u0432\u0443\u0432\u0430");
		this.overwriteCheckBox.setMargin(new Insets(0, 0, 0, 0));
		this.optionsPanel.add(this.overwriteCheckBox);
		this.overwriteCheckBox.setBounds(new Rectangle(new Point(10, 21), this.overwriteCheckBox
				.getPreferredSize()));
		this.archiveCheckBox
				.setText("\u0410\u0440\u0445\u0438\u0432\u0438\u0440\u0430\u0439");
		this.archiveCheckBox.setMargin(new Insets(0, 0, 0, 0));
		this.archiveCheckBox.addActionListener(new EncryptDirectoryArchiveListener(this));
		this.optionsPanel.add(this.archiveCheckBox);
		this.archiveCheckBox.setBounds(new Rectangle(new Point(350, 21), this.archiveCheckBox
				.getPreferredSize()));
		this.deleteOriginalCheckBox
				.setText("\u0418\u0437\u0442\u0440\u0438\u0439 \u043e\u0440\u0438\u0433\u0438\u043d\u0430\u043b\u043d\u0438\u044f\u0442 \u0444\u0430\u0439\u043b");
		this.deleteOriginalCheckBox.setMargin(new Insets(0, 0, 0, 0));
		this.optionsPanel.add(this.deleteOriginalCheckBox);
		this.deleteOriginalCheckBox.setBounds(new Rectangle(new Point(520, 21), this.deleteOriginalCheckBox
				.getPreferredSize()));
		size = new Dimension();

		int index;
		for (index = 0; index < this.optionsPanel.getComponentCount(); ++index) {
			Rectangle bounds = this.optionsPanel.getComponent(index).getBounds();
			size.width = Math.max(bounds.x + bounds.width, size.width);
			size.height = Math.max(bounds.y + bounds.height, size.height);
		}

		insets = this.optionsPanel.getInsets();
		size.width += insets.right;
		size.height += insets.bottom;
		this.optionsPanel.setMinimumSize(size);
		this.optionsPanel.setPreferredSize(size);
		this.mainPanel.add(this.optionsPanel);
		// The panels stack from top to bottom as input (y 5), certificate (y 85), options (y 145),
		// output (y 198) and action (y 305), even though the certificate panel is added last.
		this.optionsPanel.setBounds(5, 145, 810, 50);
		this.outputPanel.setBorder(new TitledBorder(null,
				"\u0418\u0437\u0445\u043e\u0434\u044f\u0449 \u0444\u0430\u0439\u043b", TitledBorder.LEADING, TitledBorder.TOP));
		this.outputPanel.setLayout(null);
		this.outputPanel.add(this.outputLabel);
		this.outputLabel.setBounds(new Rectangle(new Point(10, 20), this.outputLabel
				.getPreferredSize()));
		// The field cannot be edited, so only a chooser or a drop can fill it; a non-empty value
		// therefore always comes from one of those.
		this.outputField.setEditable(false);
		this.outputField.setEnabled(false);
		this.outputField.setMargin(new Insets(0, 0, 0, 0));
		this.outputField.setPreferredSize(new Dimension(735, 26));
		this.outputPanel.add(this.outputField);
		this.outputField
				.setBounds(new Rectangle(new Point(10, 40), this.outputField
						.getPreferredSize()));
		this.outputButton.setText("...");
		// Enabled together with the remove button once an input directory is loaded.
		this.outputButton.setEnabled(false);
		this.outputButton.setMargin(new Insets(0, 0, 0, 0));
		this.outputButton.setPreferredSize(new Dimension(40, 25));
		this.outputButton.addActionListener(new EncryptDirectoryOutputListener(this));
		this.outputPanel.add(this.outputButton);
		this.outputButton.setBounds(new Rectangle(new Point(755, 40), this.outputButton
				.getPreferredSize()));
		// Free text that startEncryption joins to the output path with an underscore; when left
		// empty, no prefix is added.
		this.prefixField.setMinimumSize(new Dimension(80, 20));
		this.prefixField.setPreferredSize(new Dimension(80, 26));
		this.prefixField.setMargin(new Insets(0, 0, 0, 0));
		this.outputPanel.add(this.prefixField);
		this.prefixField.setBounds(new Rectangle(new Point(10, 70), this.prefixField
				.getPreferredSize()));
		this.prefixLabel
				.setText("\u041f\u0440\u0435\u0444\u0438\u043a\u0441 \u0437\u0430 \u0444\u0430\u0439\u043b\u043e\u0432\u0435\u0442\u0435. \u041f\u0440\u0438\u043c\u0435\u0440 : prefix_fileName.pdf");
		this.outputPanel.add(this.prefixLabel);
		this.prefixLabel.setBounds(new Rectangle(new Point(100, 75), this.prefixLabel
				.getPreferredSize()));
		size = new Dimension();

		for (index = 0; index < this.outputPanel.getComponentCount(); ++index) {
			Rectangle bounds = this.outputPanel.getComponent(index).getBounds();
			size.width = Math.max(bounds.x + bounds.width, size.width);
			size.height = Math.max(bounds.y + bounds.height, size.height);
		}

		insets = this.outputPanel.getInsets();
		size.width += insets.right;
		size.height += insets.bottom;
		this.outputPanel.setMinimumSize(size);
		this.outputPanel.setPreferredSize(size);
		this.mainPanel.add(this.outputPanel);
		this.outputPanel.setBounds(5, 198, 810, 105);
		this.actionPanel.setBorder(new TitledBorder(null,
				"\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u0435", TitledBorder.LEADING, TitledBorder.TOP));
		this.actionPanel.setLayout(null);
		this.newEncryptionButton
				.setText("\u041d\u043e\u0432\u043e \u043a\u0440\u0438\u043f\u0442\u0438\u0440\u0430\u043d\u0435");
		// Both action buttons stay disabled until the output field and the certificate field are
		// non-empty.
		this.newEncryptionButton.setEnabled(false);
		this.newEncryptionButton.setMargin(new Insets(0, 0, 0, 0));
		this.newEncryptionButton.setPreferredSize(new Dimension(130, 25));
		this.newEncryptionButton.addActionListener(new EncryptDirectoryNewListener(this));
		this.actionPanel.add(this.newEncryptionButton);
		this.newEncryptionButton.setBounds(new Rectangle(new Point(10, 20), this.newEncryptionButton
				.getPreferredSize()));
		this.encryptButton
				.setText("\u041a\u0440\u0438\u043f\u0442\u0438\u0440\u0430\u0439");
		this.encryptButton.setEnabled(false);
		this.encryptButton.setMargin(new Insets(0, 0, 0, 0));
		this.encryptButton.setPreferredSize(new Dimension(100, 25));
		this.encryptButton.addActionListener(new EncryptDirectoryListener(this));
		this.actionPanel.add(this.encryptButton);
		this.encryptButton.setBounds(new Rectangle(new Point(690, 20), this.encryptButton
				.getPreferredSize()));
		size = new Dimension();

		for (index = 0; index < this.actionPanel.getComponentCount(); ++index) {
			Rectangle bounds = this.actionPanel.getComponent(index).getBounds();
			size.width = Math.max(bounds.x + bounds.width, size.width);
			size.height = Math.max(bounds.y + bounds.height, size.height);
		}

		insets = this.actionPanel.getInsets();
		size.width += insets.right;
		size.height += insets.bottom;
		this.actionPanel.setMinimumSize(size);
		this.actionPanel.setPreferredSize(size);
		this.mainPanel.add(this.actionPanel);
		this.actionPanel.setBounds(5, 305, 810, 55);
		this.certificatePanel.setBorder(new TitledBorder(null,
				"\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0437\u0430 \u043a\u0440\u0438\u043f\u0442\u0438\u0440\u0430\u043d\u0435",
				TitledBorder.LEADING, TitledBorder.TOP));
		// These fixed sizes are overwritten below by the size computed from the children.
		this.certificatePanel.setMinimumSize(new Dimension(800, 130));
		this.certificatePanel.setPreferredSize(new Dimension(800, 130));
		this.certificatePanel.setLayout(null);
		this.certificateLabel
				.setText("\u0421\u0435\u0440\u0442\u0438\u0444\u0438\u043a\u0430\u0442 \u0437\u0430 \u043a\u0440\u0438\u043f\u0442\u0438\u0440\u0430\u043d\u0435 :");
		this.certificatePanel.add(this.certificateLabel);
		this.certificateLabel.setBounds(new Rectangle(new Point(10, 20), this.certificateLabel
				.getPreferredSize()));
		this.certificateField.setMinimumSize(new Dimension(200, 20));
		this.certificateField.setPreferredSize(new Dimension(600, 26));
		this.certificateField.setMargin(new Insets(0, 0, 0, 0));
		// A mouse listener is used instead of an action listener, so clicking the text field opens
		// the certificate chooser in chooseCertificate.
		this.certificateField.addMouseListener(new EncryptDirectoryCertificateListener(this));
		this.certificatePanel.add(this.certificateField);
		this.certificateField.setBounds(new Rectangle(new Point(175, 17), this.certificateField
				.getPreferredSize()));
		size = new Dimension();

		for (index = 0; index < this.certificatePanel.getComponentCount(); ++index) {
			Rectangle bounds = this.certificatePanel.getComponent(index).getBounds();
			size.width = Math.max(bounds.x + bounds.width, size.width);
			size.height = Math.max(bounds.y + bounds.height, size.height);
		}

		insets = this.certificatePanel.getInsets();
		size.width += insets.right;
		size.height += insets.bottom;
		this.certificatePanel.setMinimumSize(size);
		this.certificatePanel.setPreferredSize(size);
		this.mainPanel.add(this.certificatePanel);
		this.certificatePanel.setBounds(5, 85, 810, 55);
		size = new Dimension();

		for (index = 0; index < this.mainPanel.getComponentCount(); ++index) {
			Rectangle bounds = this.mainPanel.getComponent(index).getBounds();
			size.width = Math.max(bounds.x + bounds.width, size.width);
			size.height = Math.max(bounds.y + bounds.height, size.height);
		}

		insets = this.mainPanel.getInsets();
		size.width += insets.right;
		size.height += insets.bottom;
		this.mainPanel.setMinimumSize(size);
		this.mainPanel.setPreferredSize(size);
		this.add(this.mainPanel);
		// The outer panel's preferred size comes from these 820 by 370 bounds plus its own insets.
		this.mainPanel.setBounds(0, 0, 820, 370);
		size = new Dimension();

		for (index = 0; index < this.getComponentCount(); ++index) {
			Rectangle bounds = this.getComponent(index).getBounds();
			size.width = Math.max(bounds.x + bounds.width, size.width);
			size.height = Math.max(bounds.y + bounds.height, size.height);
		}

		insets = this.getInsets();
		size.width += insets.right;
		size.height += insets.bottom;
		this.setMinimumSize(size);
		this.setPreferredSize(size);
	}

	/**
	 * Reads two UTF-8 properties files from the languages folder under the working directory,
	 * chosen by the language of the current locale. For language "en", these are
	 * languages/PKCS7_en.properties for UI texts and languages/PKCS7Messages_en.properties for
	 * dialog messages.
	 */
	private void applyLocalization() {
		LocaleProvider localeProvider = new LocaleProvider();
		ResourceBundle bundle = null;
		BufferedReader reader = null;

		try {
			String path = System.getProperty("user.dir")
					+ "/languages/PKCS7_"
					+ localeProvider.getLocale().getLanguage()
					+ ".properties";
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(path), Charset.forName("UTF-8")));
			bundle = new PropertyResourceBundle(reader);
			// The first reader is closed here because the variable is reused for the second file;
			// the finally block closes only the reader held last.
			reader.close();
			path = System.getProperty("user.dir")
					+ "/languages/PKCS7Messages_"
					+ localeProvider.getLocale().getLanguage()
					+ ".properties";
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(path), Charset.forName("UTF-8")));
			// If this second file is missing, the UI texts below are still applied, but messages
			// keeps its previous bundle.
			this.messages = new PropertyResourceBundle(reader);
		} catch (FileNotFoundException e) {
			LOG.error(e.getMessage(), e);
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				LOG.error(e.getMessage());
			}

		}
		// A missing first file leaves bundle null, which is why the method returns early here.
		if (bundle == null) {
			return; // the built-in texts stay
		}

		// getString throws MissingResourceException when a key is absent, and nothing here catches
		// it, so it reaches the constructor or reloadLanguage.
		this.overwriteCheckBox.setText(bundle.getString("encpkcs7Dir_cb1"));
		this.archiveCheckBox.setText(bundle.getString("encpkcs7Dir_cb2"));
		this.deleteOriginalCheckBox.setText(bundle.getString("encpkcs7Dir_cb3"));
		this.addButton.setText(bundle.getString("encpkcs7Dir_btn1"));
		this.removeButton.setText(bundle.getString("encpkcs7Dir_btn2"));
		this.newEncryptionButton.setText(bundle.getString("encpkcs7Dir_btn3"));
		this.encryptButton.setText(bundle.getString("encpkcs7Dir_btn4"));
		this.certificateLabel
				.setText(bundle.getString("encpkcs7Dir_label1"));
		this.outputLabel
				.setText(bundle.getString("encpkcs7Dir_label2"));
		this.prefixLabel
				.setText(bundle.getString("encpkcs7Dir_label3"));
		// Header values are changed on the existing column model, so the preferred widths set in
		// initComponents are kept.
		this.table.getColumnModel().getColumn(0).setHeaderValue(
				bundle.getString("encpkcs7Dir_table1col1"));
		this.table.getColumnModel().getColumn(1).setHeaderValue(
				bundle.getString("encpkcs7Dir_table1col2"));
		this.table.getColumnModel().getColumn(2).setHeaderValue(
				bundle.getString("encpkcs7Dir_table1col3"));
		this.table.getColumnModel().getColumn(3).setHeaderValue(
				bundle.getString("encpkcs7Dir_table1col4"));
		((TitledBorder) this.inputPanel.getBorder()).setTitle(bundle
				.getString("encpkcs7Dir_panel1"));
		((TitledBorder) this.certificatePanel.getBorder()).setTitle(bundle
				.getString("encpkcs7Dir_panel2"));
		((TitledBorder) this.optionsPanel.getBorder()).setTitle(bundle
				.getString("encpkcs7Dir_panel3"));
		((TitledBorder) this.outputPanel.getBorder()).setTitle(bundle
				.getString("encpkcs7Dir_panel4"));
		((TitledBorder) this.actionPanel.getBorder()).setTitle(bundle
				.getString("encpkcs7Dir_panel5"));
	}

	/**
	 * Writes an autoboxed Integer into row 0 of the given column, the row that clearTable always
	 * keeps present.
	 */
	public final void setTableValue(int column, int value) {
		this.table.setValueAt(value, 0, column);
	}

	@Override
	public final void reloadLanguage() {
		this.applyLocalization();
	}

	// Handlers below are invoked by the listener classes of this package.

	static void chooseInputDirectory(EncryptDirectoryPanel panel, ActionEvent event) {
		JFileChooser chooser = new JFileChooser(panel.directory);
		chooser.setDialogTitle(panel.messages.getString("encPKCS7dir_msg1"));
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setAcceptAllFileFilterUsed(false);
		if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
			File selectedFile;
			// A typed path can name something that does not exist or is not a directory, so the
			// approval alone is not enough.
			if (!(selectedFile = chooser.getSelectedFile()).exists() || !selectedFile.isDirectory()) {
				JOptionPane.showMessageDialog(panel,
						new StringBuilder(String.valueOf(panel.messages.getString("encPKCS7dir_msg2")))
								.append(selectedFile.getAbsolutePath()).toString(),
						panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			panel.directory = selectedFile.getAbsolutePath();
			panel.resetForm();
			new EncryptDirectoryScanner(selectedFile, panel, panel.messages).start();
			panel.table.setValueAt(selectedFile.getAbsolutePath(), 0, 0);
			panel.table.setValueAt("-", 0, 1);
			panel.table.setValueAt("-", 0, 2);
			panel.table.setValueAt(Integer.valueOf(selectedFile.list().length), 0, 3);
			panel.removeButton.setEnabled(true);
			panel.outputButton.setEnabled(true);
		}
	}

	/**
	 * Only clears the form; the directory field still points at the last folder.
	 */
	static void removeDirectory(EncryptDirectoryPanel panel, ActionEvent event) {
		panel.resetForm();
	}

	/**
	 * Clears the output and disables encryption, but leaves the new-encryption button and the
	 * certificate as they are.
	 */
	static void clearOutputDirectory(EncryptDirectoryPanel panel, ActionEvent event) {
		panel.encryptButton.setEnabled(false);
		panel.outputField.setText("");
	}

	static void chooseOutputDirectory(EncryptDirectoryPanel panel, ActionEvent event) {
		JFileChooser chooser = new JFileChooser(panel.directory);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle(panel.messages.getString("encPKCS7dir_msg1"));
		chooser.setAcceptAllFileFilterUsed(false);
		if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
			File selectedFile;
			String absolutePath = (selectedFile = chooser.getSelectedFile()).getAbsolutePath();
			// The directory field and output field change only after this check passes.
			if (!selectedFile.isDirectory()) {
				JOptionPane.showMessageDialog(panel, panel.messages.getString("encPKCS7dir_msg5"),
						panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			panel.directory = absolutePath;
			panel.outputField.setText(absolutePath);
			// Both fields must hold text before either action button is enabled; the same check
			// appears in every handler that sets one of them.
			if (panel.outputField.getText() != null && !panel.outputField.getText().equalsIgnoreCase("")
					&& panel.certificateField.getText() != null
					&& !panel.certificateField.getText().equalsIgnoreCase("")) {
				panel.encryptButton.setEnabled(true);
				panel.newEncryptionButton.setEnabled(true);
			}
		}
	}

	/**
	 * Saves the options and working directory to the helper first, so they are kept even when the
	 * checks below stop the run.
	 */
	static void startEncryption(EncryptDirectoryPanel panel, ActionEvent event) {
		SignatureValidator.helper.setArchiveDirEnc(panel.archiveCheckBox.isSelected());
		SignatureValidator.helper.setOverwriteDirEnc(panel.overwriteCheckBox.isSelected());
		SignatureValidator.helper.setWorkingDir(panel.directory);
		// Only the certificate field is checked here; the output field is covered by the button
		// being enabled only when both fields are filled.
		if (panel.certificateField.getText().isEmpty()) {
			JOptionPane.showMessageDialog(panel, panel.messages.getString("encPKCS7dir_msg6"),
					panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The input directory is read back from the table's path cell, not from the directory
		// field, which choosers may have moved elsewhere since.
		File inputDirectory = new File(panel.table.getValueAt(0, 0).toString());
		String prefix = panel.prefixField.getText() != null ? panel.prefixField.getText() : "";
		// Builds the start of every output name. For output "/out" and prefix "enc" this gives
		// "/out/enc_"; with an empty prefix it gives "/out/".
		String outputPrefix = panel.outputField.getText() + File.separator
				+ (prefix.equalsIgnoreCase("") ? "" : prefix + "_");
		X509Certificate certificate = null;
		try {
			// A missing file or an unparsable certificate is logged and leaves certificate null,
			// which leads to the error dialog below.
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			certificate = (X509Certificate) certificateFactory
					.generateCertificate(new FileInputStream(panel.certificateField.getText()));
		} catch (FileNotFoundException e) {
			LOG.error(e.getMessage(), e);
		} catch (CertificateException e) {
			LOG.error(e.getMessage(), e);
		}
		if (certificate == null) {
			JOptionPane.showMessageDialog(panel, panel.messages.getString("encPKCS7dir_msg18") + panel.certificateField.getText(),
					panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The task receives the current check box states and the computed prefix; later changes to
		// the form do not alter these values.
		EncryptDirectoryTask encryptor;
		(encryptor = new EncryptDirectoryTask(panel, panel.messages, inputDirectory, panel.archiveCheckBox.isSelected(),
				panel.overwriteCheckBox.isSelected(), panel.deleteOriginalCheckBox.isSelected(), outputPrefix,
				certificate)).start();
	}

	/**
	 * The chooser shows only .cer files. The directory field moves to the chosen file's parent
	 * folder, but the field is set only when the name ends in .cer, compared case-insensitively.
	 */
	static void chooseCertificate(EncryptDirectoryPanel panel, MouseEvent event) {
		JFileChooser chooser = new JFileChooser(panel.directory);
		chooser.setFileFilter(new FileNameExtensionFilter("Only Certificates", "cer"));
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setDialogTitle(panel.messages.getString("encPKCS7dir_msg12"));
		if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
			panel.directory = chooser.getSelectedFile().getParent();
			if (chooser.getSelectedFile().getAbsolutePath().toLowerCase().endsWith(".cer")) {
				panel.certificateField.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		}
		// This runs even when the dialog is cancelled, so a cancel can still enable the buttons if
		// both fields already hold text.
		if (panel.outputField.getText() != null && !panel.outputField.getText().equalsIgnoreCase("")
				&& panel.certificateField.getText() != null
				&& !panel.certificateField.getText().equalsIgnoreCase("")) {
			panel.encryptButton.setEnabled(true);
			panel.newEncryptionButton.setEnabled(true);
		}
	}

	/**
	 * Returns false when the dropped file is missing or is not a directory, after showing the
	 * error dialog.
	 */
	static boolean loadDroppedDirectory(EncryptDirectoryPanel panel, File droppedFile) {
		return panel.loadDirectory(droppedFile);
	}

	/**
	 * Mirrors chooseOutputDirectory for a dropped file: a directory fills the output field, and
	 * anything else shows the msg5 error.
	 */
	static void setDroppedOutputDirectory(EncryptDirectoryPanel panel, File droppedFile) {
		String absolutePath = droppedFile.getAbsolutePath();
		if (droppedFile.isDirectory()) {
			panel.directory = absolutePath;
			panel.outputField.setText(absolutePath);
			if (panel.outputField.getText() != null && !panel.outputField.getText().equalsIgnoreCase("")
					&& panel.certificateField.getText() != null
					&& !panel.certificateField.getText().equalsIgnoreCase("")) {
				panel.encryptButton.setEnabled(true);
				panel.newEncryptionButton.setEnabled(true);
			}
			return;
		}
		JOptionPane.showMessageDialog(panel, panel.messages.getString("encPKCS7dir_msg5"),
				panel.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The directory field moves to the dropped file's parent folder even when the file is not a
	 * .cer, while the certificate field changes only for .cer names.
	 */
	static void setDroppedCertificate(EncryptDirectoryPanel panel, File droppedFile) {
		panel.directory = droppedFile.getParent();
		if (droppedFile.getAbsolutePath().toLowerCase().endsWith(".cer")) {
			panel.certificateField.setText(droppedFile.getAbsolutePath());
		}
		if (panel.outputField.getText() != null && !panel.outputField.getText().equalsIgnoreCase("")
				&& panel.certificateField.getText() != null
				&& !panel.certificateField.getText().equalsIgnoreCase("")) {
			panel.encryptButton.setEnabled(true);
			panel.newEncryptionButton.setEnabled(true);
		}
	}
}
