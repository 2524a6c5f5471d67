/*
 * Swing window where the user picks how certificates are trusted, either for signing or for
 * validating, and sees the matching certificate list. The radio listeners and the setup switch at
 * the end of the constructor both fill one table. The Windows choice reads the root store, and the
 * custom choice reads the JKS file the controller names for the current mode. Add and remove
 * change that file, and open displays the selected certificate. The certificates list and the
 * table rows must match index for index, because open and remove read one using the row number of
 * the other. OK writes a numeric trust code back to the controller.
 */
package org.milerex.signing;

import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.Reader;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;
import org.milerex.certificates.CertificateStore;
import org.milerex.locale.LocaleProvider;
import org.milerex.progress.CertFileFilter;
import org.milerex.progress.MilerexUtils;
import org.milerex.progress.DistinguishedName;

public class CertificateDialog extends JFrame {

	private static final long serialVersionUID = 1L;
	

	private static final Logger logger = Logger.getLogger(CertificateDialog.class.getName());
	
	
	private final JRadioButton windowsStoreRadio = new JRadioButton("Вземи удостоверените сертификати от Microsoft Certificate Store");
	private final JRadioButton europeanStoreRadio = new JRadioButton("Вземи удостоверените сертификати на Европейски съюз");
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private final JSeparator separator = new JSeparator();
	private final JButton okButton = new JButton("Добре");
	private final JButton cancelButton = new JButton("Отказ");
	private final JRadioButton customRadio = new JRadioButton("Посочи удостоверени сертификати");
	
	private final JScrollPane scrollPane = new JScrollPane();
	private final JButton addButton = new JButton("Добави");
	private final JButton removeButton = new JButton("Премахни");
	private final JButton openButton = new JButton("Отвори");
	
	private final JTable certificateTable = new JTable();
	
	private JPanel contentPanel;
	
	/**
	 * Filled only by loadCertificates or reloadCertificates, and null until one of them runs.
	 * Position i holds the certificate shown in table row i.
	 */
	private List certificates;
	
	/**
	 * "signing", in any letter case, selects the controller's signing settings; any other value
	 * selects the validating settings.
	 */
	private String mode;
	
	/**
	 * Holds the stored trust codes, the working directory and the JKS file paths for both modes;
	 * listeners read it when they fire.
	 */
	private SignerOptions controller;
	
	

	/**
	 * Create the dialog.
	 */
	public CertificateDialog(final SignerOptions controller, String mode) {
		
		setResizable(false);
		
		this.controller = controller;
		this.mode = mode;
		
		// Final alias so the anonymous listeners below can reach the frame's fields and dispose
		// it.
		final CertificateDialog dialog = this;
		dialog.setTitle("Удостоверени сертификати");
		
		dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		dialog.setBounds(100, 100, 560, 440);
		dialog.setLocationRelativeTo(dialog.getOwner());
				
		contentPanel = new JPanel();
		contentPanel.setFont(new Font("Arial", Font.PLAIN, 14));
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		dialog.setContentPane(contentPanel);
		// With no layout manager, every component is placed by its own setBounds call, which is
		// why the frame is fixed-size.
		contentPanel.setLayout(null);
		buttonGroup.add(windowsStoreRadio);
		
		
		// The Windows store list can be viewed but not edited here, so only open stays enabled.
		windowsStoreRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				clearTable();
				loadCertificates();
				addButton.setEnabled(false);
				removeButton.setEnabled(false);
				openButton.setEnabled(true);
			}
		});
		windowsStoreRadio.setMargin(new Insets(0, 0, 0, 0));
		windowsStoreRadio.setFont(new Font("Arial", Font.PLAIN, 14));
		windowsStoreRadio.setBounds(5, 5, 460, 20);
		contentPanel.add(windowsStoreRadio);
		buttonGroup.add(europeanStoreRadio);
		
		
		// The European option shows no list, so all three table buttons are disabled.
		europeanStoreRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				clearTable();
				addButton.setEnabled(false);
				removeButton.setEnabled(false);
				openButton.setEnabled(false);
			}
		});
		europeanStoreRadio.setMargin(new Insets(0, 0, 0, 0));
		europeanStoreRadio.setFont(new Font("Arial", Font.PLAIN, 14));
		europeanStoreRadio.setBounds(5, 30, 420, 20);
		contentPanel.add(europeanStoreRadio);
		separator.setBounds(10, 370, 510, 2);
		contentPanel.add(separator);
		
		
		// Codes: 1 is the Windows store, 2 is the European list, and 3 covers every other case,
		// including no radio selected. Settings change only here; cancel or closing the window
		// leaves them untouched.
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (dialog.mode.equalsIgnoreCase("signing")) {
					if (windowsStoreRadio.isSelected()) {
						controller.setTrustMethodSigning(1);
					} else if (europeanStoreRadio.isSelected()) {
						controller.setTrustMethodSigning(2);
					} else {
						controller.setTrustMethodSigning(3);
					}
				} else {
					if (windowsStoreRadio.isSelected()) {
						controller.setTrustMethodValidating(1);
					} else if (europeanStoreRadio.isSelected()) {
						controller.setTrustMethodValidating(2);
					} else {
						controller.setTrustMethodValidating(3);
					}
				}		
				
				
				dialog.dispose();
			}
		});
		okButton.setMargin(new Insets(0, 0, 0, 0));
		okButton.setFont(new Font("Arial", Font.PLAIN, 14));
		okButton.setBounds(300, 380, 80, 25);
		contentPanel.add(okButton);
		
		
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		cancelButton.setFont(new Font("Arial", Font.PLAIN, 14));
		cancelButton.setMargin(new Insets(0, 0, 0, 0));
		cancelButton.setBounds(390, 380, 80, 25);
		contentPanel.add(cancelButton);
		buttonGroup.add(customRadio);
		
		customRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				clearTable();
				reloadCertificates();
				addButton.setEnabled(true);
				removeButton.setEnabled(true);
				openButton.setEnabled(true);
			}
		});
		
		customRadio.setMargin(new Insets(0, 0, 0, 0));
		customRadio.setFont(new Font("Arial", Font.PLAIN, 14));
		customRadio.setBounds(5, 55, 350, 20);
		contentPanel.add(customRadio);
		
		scrollPane.setBounds(10, 90, 395, 260);
		contentPanel.add(scrollPane);
		
		
		// The model is cast to DefaultTableModel elsewhere. The single null placeholder row stays
		// visible unless the trust switch below clears the table.
		certificateTable.setModel(new CertificateTableModel( this, 
			new Object[][] {
				{null, null, null},
			},
			new String[] {
				"Име", "Издател", "Валиден до"
			}));
		
		scrollPane.setViewportView(certificateTable);
		
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Starts in the controller's working directory, and the filter offers only .cer,
				// .pem and .crt files.
				JFileChooser chooser = new JFileChooser(controller.getWorkingDir());
				chooser.setDialogTitle("Отвори сертификат");
				CertFileFilter filter = new CertFileFilter();
				filter.addExtension("cer");
				filter.addExtension("pem");
				filter.addExtension("crt");
				filter.setDescription("cer, pem, crt files");
				chooser.setFileFilter(filter);
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				if (chooser.showOpenDialog(contentPanel) == JFileChooser.APPROVE_OPTION) {
					// The file is added to the JKS file of the current mode, then the table is
					// rebuilt from that file so rows and list line up again.
					X509Certificate cert = MilerexUtils.loadCertificate(chooser.getSelectedFile());
					String jksFile = "";
					if (dialog.mode.equalsIgnoreCase("signing")) {
						jksFile = controller.getJksFileSigning();
					} else {
						jksFile = controller.getJksFileValidating();
					}
					CertificateStore.addCertificate(cert, jksFile);
					clearTable();
					reloadCertificates();
				}
			}
		});
		
		addButton.setMargin(new Insets(0, 0, 0, 0));
		addButton.setFont(new Font("Arial", Font.PLAIN, 14));
		addButton.setBounds(415, 170, 100, 25);
		contentPanel.add(addButton);
		
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					// With no selection this is -1, and getValueAt(-1) throws
					// ArrayIndexOutOfBoundsException before the store is touched; the catch below
					// turns that into a warning.
					int selectedRow = certificateTable.getSelectedRow();
					DefaultTableModel model = (DefaultTableModel) certificateTable.getModel();
					// The name column text is what is passed to the store as the alias to delete.
					String alias = (String) model.getValueAt(selectedRow, 0);
					String jksFile = "";
					
					if (dialog.mode.equalsIgnoreCase("signing")) {
						jksFile = controller.getJksFileSigning();
					} else {
						jksFile = controller.getJksFileValidating();
					}
					CertificateStore.removeCertificate(alias, jksFile);
					// Row and list entry are removed at the same index so later open and remove
					// calls still pair correctly.
					model.removeRow(selectedRow);
					certificates.remove(selectedRow);
				} catch (ArrayIndexOutOfBoundsException ae) {
					JOptionPane.showMessageDialog(null,
							"Моля, изберете сертификат", "Внимание",
							JOptionPane.WARNING_MESSAGE);
				} 
			}
		});				
		removeButton.setFont(new Font("Arial", Font.PLAIN, 14));
		removeButton.setMargin(new Insets(0, 0, 0, 0));
		removeButton.setBounds(415, 205, 100, 25);
		contentPanel.add(removeButton);
		
		openButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {				
				// A negative row means nothing is selected. Otherwise the row index picks the
				// certificate at that position in the list.
				int row = certificateTable.getSelectedRow();
				if (row < 0) {
					JOptionPane.showMessageDialog(dialog,
							"Моля, изберете сертификат!",
							"Внимание", JOptionPane.WARNING_MESSAGE);
					return;
				}
				X509Certificate cert = (X509Certificate)certificates.get(row);
				MilerexUtils.openCertificate(cert);
			}
		});
		openButton.setFont(new Font("Arial", Font.PLAIN, 13));
		openButton.setMargin(new Insets(0, 0, 0, 0));
		openButton.setBounds(415, 240, 125, 25);
		contentPanel.add(openButton);

		
		// Calling setSelected from code fires no ActionEvent, so each case repeats its listener's
		// work by hand. Case 1 leaves open enabled, and case 3 leaves all buttons at their default
		// enabled state. A code outside 1 to 3 selects no radio and keeps the placeholder row.
		int trustMethod = 0;
		if (mode.equalsIgnoreCase("signing")) {
			trustMethod = dialog.controller.getTrustMethodSigning();
		} else {
			trustMethod = dialog.controller.getTrustMethodValidating();
		}
		switch (trustMethod) {
			case 1:
				dialog.windowsStoreRadio.setSelected(true);
				clearTable();
				loadCertificates();
				addButton.setEnabled(false);
				removeButton.setEnabled(false);
				break;
			case 2:
				dialog.europeanStoreRadio.setSelected(true);
				clearTable();
				break;
			case 3:
				dialog.customRadio.setSelected(true);
				clearTable();
				reloadCertificates();
				break;
		}
		
		// For language "en" the file read is <user.dir>/languages/PDF_en.properties. If opening or
		// parsing fails, the error is logged, rb stays null and the built-in Bulgarian labels
		// remain.
		LocaleProvider localeProvider = new LocaleProvider();
		/////////////////////////////////////////////////////
		/** labels localization */
		ResourceBundle rb = null;
		Reader stream = null;
		
		try {
			stream = ReaderFactory.openReader( System.getProperty("user.dir") + "/languages/PDF_" +
					localeProvider.getLocale().getLanguage() + ".properties" );
			rb = new PropertyResourceBundle(stream);
			stream.close();
		} catch (IOException ie) {
			logger.error(ie.getMessage(), ie);
		} finally {
			try {
				if (stream != null) stream.close();
			} catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
		
		// Every key must exist in the file, because ResourceBundle.getString throws
		// MissingResourceException for a missing key.
		if (rb != null) {
			setTitle(rb.getString("tcf_title"));
			addButton.setText(rb.getString("tcf_Btn1"));
			removeButton.setText(rb.getString("tcf_Btn2"));
			openButton.setText(rb.getString("tcf_Btn5"));
			okButton.setText(rb.getString("tcf_Btn3"));
			cancelButton.setText(rb.getString("tcf_Btn4"));
			windowsStoreRadio.setText(rb.getString("tcf_radio1"));
			europeanStoreRadio.setText(rb.getString("tcf_radio2"));
			customRadio.setText(rb.getString("tcf_radio3"));
		}
	}
	
	
	
	/**
	 * Drops every row but leaves the certificates list as it was; the callers reload right after
	 * whenever a list is shown.
	 */
	private void clearTable() {	
		DefaultTableModel model = (DefaultTableModel) certificateTable.getModel();
		model.setNumRows(0);
	}
	
	
	/**
	 * Replaces the list with the Windows root certificates and appends one row per certificate.
	 * Row numbering starts at 0, so the table must be empty first, which is why each caller runs
	 * clearTable before this.
	 */
	private void loadCertificates() {
		certificates = CertificateStore.loadWindowsRootCertificates();
		DefaultTableModel model = (DefaultTableModel) certificateTable.getModel();
		
		int row = 0;
		for (Iterator i = certificates.iterator(); i.hasNext();) {
			X509Certificate cert = (X509Certificate) i.next();
			// addRow pads the empty vector to the model's three columns, and the setValueAt calls
			// then fill the cells.
			model.addRow(new Vector(2));
			certificateTable.setValueAt(DistinguishedName.getCommonName(
					cert.getSubjectX500Principal().toString()), 
					row, 0);
			certificateTable.setValueAt(
					DistinguishedName.getCommonName(cert.getIssuerX500Principal().toString()), 
							row, 1);
			// Expiry is shown day first, so a notAfter of 5 March 2030 appears as "05.03.2030".
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
			certificateTable.setValueAt(sdf.format(cert.getNotAfter()), row, 2);
			
			row++;
		}
	}
	
	
	/**
	 * Same row building as loadCertificates, but the source is the JKS file chosen by mode, so
	 * this is what the custom option and the add button show.
	 */
	private void reloadCertificates() {
		String jksFile = "";
		if (mode.equalsIgnoreCase("signing")) {
			jksFile = controller.getJksFileSigning();
		} else {
			jksFile = controller.getJksFileValidating();
		}
		certificates = CertificateStore.loadTrustedCertificates(jksFile);
		
		DefaultTableModel model = (DefaultTableModel) certificateTable.getModel();
		int row = 0;
		for (Iterator i = certificates.iterator(); i.hasNext();) {
			X509Certificate cert = (X509Certificate) i.next();
			model.addRow(new Vector(2));
			certificateTable.setValueAt(DistinguishedName.getCommonName(
					cert.getSubjectX500Principal().toString()), 
					row, 0);
			certificateTable.setValueAt(
					DistinguishedName.getCommonName(cert.getIssuerX500Principal().toString()), 
							row, 1);
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
			certificateTable.setValueAt(sdf.format(cert.getNotAfter()), row, 2);
			
			row++;
		}
	}
}
