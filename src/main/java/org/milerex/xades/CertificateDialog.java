/*
 * Lets the user choose where trusted certificates come from for one mode, signing or validating:
 * the Windows root store, the European Union list, or a keystore of chosen certificates. The
 * constructor lays out the window, selects the radio button that matches the stored trust method
 * and fills the table. The listener classes then act on the package-visible fields. The
 * certificates list and the table rows are filled together in the same order, so row i shows
 * certificates.get(i), which the remove and view listeners rely on.
 */
package org.milerex.xades;

import java.awt.Font;
import java.awt.Insets;
import java.io.IOException;
import java.io.Reader;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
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
import org.milerex.progress.DistinguishedName;

public class CertificateDialog extends JFrame
{
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(CertificateDialog.class.getName());
	/**
	 * Package-visible so the listener classes can check which source is selected.
	 */
	final JRadioButton storeRadio = new JRadioButton("Вземи удостоверените сертификати от Microsoft Certificate Store");
	final JRadioButton europeRadio = new JRadioButton("Вземи удостоверените сертификати на Европейски съюз");
	/**
	 * Grouping the three radio buttons makes selecting one deselect the others.
	 */
	private final ButtonGroup modeGroup = new ButtonGroup();
	private final JSeparator separator = new JSeparator();
	private final JButton confirmButton = new JButton("Добре");
	private final JButton cancelButton = new JButton("Отказ");
	private final JRadioButton fileRadio = new JRadioButton("Посочи удостоверени сертификати");
	private final JScrollPane tableScrollPane = new JScrollPane();
	final JButton addButton = new JButton("Добави");
	final JButton removeButton = new JButton("Премахни");
	final JButton viewButton = new JButton("Отвори");
	final JTable certTable = new JTable();
	JPanel contentPanel;
	/**
	 * Certificates behind the table rows, in row order; it is replaced on each fill and shrunk by
	 * the remove listener.
	 */
	List certificates;
	/**
	 * Compared with "signing" ignoring case; any other value selects the validating keystore and
	 * trust method.
	 */
	String mode;
	
	/**
	 * Shared settings: the dialog reads keystore paths and trust methods from it, and the confirm
	 * listener writes the chosen method back.
	 */
	XadesOptions options;

	/**
	 * Create the dialog.
	 */
	public CertificateDialog(XadesOptions options, String mode)
	{
		this.setResizable(false);
		this.options = options;
		this.mode = mode;
		
		final CertificateDialog dialog = this;
		dialog.setTitle("Удостоверени сертификати");
		dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		dialog.setBounds(100, 100, 560, 440);
		dialog.setLocationRelativeTo(dialog.getOwner());
		this.contentPanel = new JPanel();
		contentPanel.setFont(new Font("Arial", Font.PLAIN, 14));
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		this.setContentPane(contentPanel);
		// With a null layout, each component's setBounds alone decides its pixel position and
		// size, which is why the window is not resizable.
		contentPanel.setLayout(null);
		{
			this.modeGroup.add(this.storeRadio);
			this.storeRadio.addActionListener(new StoreSelectListener(this));
			this.storeRadio.setMargin(new Insets(0, 0, 0, 0));
			this.storeRadio.setFont(new Font("Arial", Font.PLAIN, 14));
			this.storeRadio.setBounds(5, 5, 460, 20);
			contentPanel.add(this.storeRadio);
		}
		{
			this.modeGroup.add(this.europeRadio);
			this.europeRadio.addActionListener(new EuropeSelectListener(this));
			this.europeRadio.setMargin(new Insets(0, 0, 0, 0));
			this.europeRadio.setFont(new Font("Arial", Font.PLAIN, 14));
			this.europeRadio.setBounds(5, 30, 420, 20);
			contentPanel.add(this.europeRadio);
		}
		{
			this.separator.setBounds(10, 370, 510, 2);
			contentPanel.add(this.separator);
		}
		{
			this.confirmButton.addActionListener(new ConfirmListener(this));
			this.confirmButton.setMargin(new Insets(0, 0, 0, 0));
			this.confirmButton.setFont(new Font("Arial", Font.PLAIN, 14));
			this.confirmButton.setBounds(300, 380, 80, 25);
			contentPanel.add(this.confirmButton);
		}
		{
			this.cancelButton.addActionListener(new CancelListener(this));
			this.cancelButton.setFont(new Font("Arial", Font.PLAIN, 14));
			this.cancelButton.setMargin(new Insets(0, 0, 0, 0));
			this.cancelButton.setBounds(390, 380, 80, 25);
			contentPanel.add(this.cancelButton);
		}
		{
			this.modeGroup.add(this.fileRadio);
			this.fileRadio.addActionListener(new FileModeListener(this));
			this.fileRadio.setMargin(new Insets(0, 0, 0, 0));
			this.fileRadio.setFont(new Font("Arial", Font.PLAIN, 14));
			this.fileRadio.setBounds(5, 55, 350, 20);
			contentPanel.add(this.fileRadio);
		}
		{
			this.tableScrollPane.setBounds(10, 90, 395, 260);
			contentPanel.add(this.tableScrollPane);
			{
				// The first model holds one row of nulls under the name, issuer and valid-until
				// columns; clearRows removes it in each trust-method case below.
				this.certTable.setModel(new CertificateTableModel(this, new Object[][] { { null, null, null } }, new String[] { "Име", "Издател", "Валиден до" }));
				this.tableScrollPane.setViewportView(this.certTable);
			}
		}
		{
			this.addButton.addActionListener(new AddCertificateListener(this));
			this.addButton.setMargin(new Insets(0, 0, 0, 0));
			this.addButton.setFont(new Font("Arial", Font.PLAIN, 14));
			this.addButton.setBounds(415, 150, 100, 25);
			contentPanel.add(this.addButton);
		}
		{
			this.removeButton.addActionListener(new RemoveCertificateListener(this));
			this.removeButton.setFont(new Font("Arial", Font.PLAIN, 14));
			this.removeButton.setMargin(new Insets(0, 0, 0, 0));
			this.removeButton.setBounds(415, 185, 100, 25);
			contentPanel.add(this.removeButton);
		}
		{
			this.viewButton.addActionListener(new ViewCertificateListener(this));
			this.viewButton.setFont(new Font("Arial", Font.PLAIN, 13));
			this.viewButton.setMargin(new Insets(0, 0, 0, 0));
			this.viewButton.setBounds(415, 220, 125, 25);
			contentPanel.add(this.viewButton);
		}
		
		
		boolean signing = this.mode.equalsIgnoreCase("signing");
		// Trust method codes: 1 is the Windows store, 2 the European list and 3 the chosen files,
		// matching what ConfirmListener saves.
		int trustMet = signing ?  dialog.options.getTrustMethodSigning() : dialog.options.getTrustMethodValidating();
		
		
		// Any other stored value leaves no radio button selected and keeps the placeholder row.
		switch (trustMet)
		{
			case 1:
				dialog.storeRadio.setSelected(true);
				dialog.clearRows();
				dialog.fillTableFromStore();
				// In store mode the list comes from Windows, so adding and removing are switched
				// off.
				dialog.addButton.setEnabled(false);
				dialog.removeButton.setEnabled(false);
				break;
			case 2:
				dialog.europeRadio.setSelected(true);
				// No rows are loaded for the European list.
				dialog.clearRows();
				break;
			case 3:
				dialog.fileRadio.setSelected(true);				
				dialog.clearRows();
				dialog.fillTableFromFiles();
				break;
			default:
				break;
		}
		/**
		 * LanguageBundle zahrane 
		 */
		
		LocaleProvider l = new LocaleProvider();
		
		ResourceBundle language = null;
		Reader reader = null;
		try {
    		// Looks for Xades_<language>.properties under languages in the working directory; for
    		// example, language bg gives languages/Xades_bg.properties.
    		String path = System.getProperty("user.dir") + "/languages/Xades_" + l.getLocale().getLanguage() + ".properties";
    		reader = XadesFiles.openReader(path);
    		// openReader returns null when the file cannot be opened, so the Bulgarian texts set
    		// above stay.
    		if (reader != null) {
    			language = new PropertyResourceBundle(reader);
    			
    			reader.close();
    		}
    		
    	} catch (IOException e) {
    		logger.error(e.getMessage(), e);
    	}finally {
    		
    		  try {
    		    if (reader != null) {
    		      reader.close();
    		    }
    		  } catch (IOException e) {
    			  logger.error(e.getMessage());
    		  }
    	}
    	// Every key read here must exist in the bundle, because ResourceBundle.getString throws
    	// MissingResourceException otherwise and the constructor fails.
    	if (language != null) {
    		dialog.setTitle(language.getString("tcf_title"));
			dialog.addButton.setText(language.getString("tcf_Btn1"));
			dialog.removeButton.setText(language.getString("tcf_Btn2"));
			
    		dialog.viewButton.setText(language.getString("tcf_Btn5"));
    		dialog.confirmButton.setText(language.getString("tcf_Btn3"));
    		dialog.cancelButton.setText(language.getString("tcf_Btn4"));
    		
    		
    		dialog.storeRadio.setText(language.getString("tcf_radio1"));
    		dialog.europeRadio.setText(language.getString("tcf_radio2"));
    		dialog.fileRadio.setText(language.getString("tcf_radio3"));
    		
    	}
	}

	/**
	 * Empties the model so that the next fill starts at row 0; it does not touch the certificates
	 * list.
	 */
	final void clearRows()
	{
		DefaultTableModel tableModel = (DefaultTableModel) this.certTable.getModel();
		tableModel.setNumRows(0);
	}

	/**
	 * Reloads the Windows root certificates into the list and appends one row per certificate.
	 * Each row is added empty and then filled by index i, so the table must be empty first;
	 * otherwise i points at old rows instead of the new ones.
	 */
	final void fillTableFromStore()
	{
		// reset field to ensure the latest certs are displayed
		this.certificates = CertificateStore.loadWindowsRootCertificates();

		DefaultTableModel tableModel = (DefaultTableModel) this.certTable.getModel();
		int i = 0;
		for (Iterator ite = this.certificates.iterator(); ite.hasNext();)
		{
			X509Certificate certificate = (X509Certificate) ite.next();
			Vector v = new Vector(2);
			tableModel.addRow(v);
			// The name and issuer columns show only the common name taken from each distinguished
			// name string.
			this.certTable.setValueAt(DistinguishedName.getCommonName(certificate.getSubjectX500Principal().toString()), i, 0);
			this.certTable.setValueAt(DistinguishedName.getCommonName(certificate.getIssuerX500Principal().toString()), i, 1);

			// The expiry date is shown as day.month.year with a two-digit day and month.
			DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
			String date = df.format(certificate.getNotAfter());
			this.certTable.setValueAt(date, i, 2);
			i++;
		}
	}

	/**
	 * Works like fillTableFromStore but reads the keystore for the current mode, so callers must
	 * clear the table first.
	 */
	final void fillTableFromFiles()
	{
		// reset field to ensure the latest certs are displayed
		
		String jksFile;
		if (this.mode.equalsIgnoreCase("signing") )
		{
			jksFile = options.getJksFileSigning();
		}
		else
		{
			jksFile = options.getJksFileValidating();
		}
		
		// Re-reading the keystore each time picks up certificates just added or removed.
		this.certificates = CertificateStore.loadTrustedCertificates(jksFile);

		DefaultTableModel tableModel = (DefaultTableModel) this.certTable.getModel();
		int i = 0;
		for (Iterator ite = this.certificates.iterator(); ite.hasNext();)
		{
			X509Certificate certificate = (X509Certificate) ite.next();
			Vector v = new Vector(2);
			tableModel.addRow(v);
			this.certTable.setValueAt(DistinguishedName.getCommonName(certificate.getSubjectX500Principal().toString()), i, 0);
			this.certTable.setValueAt(DistinguishedName.getCommonName(certificate.getIssuerX500Principal().toString()), i, 1);

			DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
			String date = df.format(certificate.getNotAfter());
			this.certTable.setValueAt(date, i, 2);
			i++;
		}
	}

	
}
