/*
 * Modal dialog that lists signing certificates and lets the user pick one or open one in the
 * system viewer. initComponents builds a fixed-position layout with default texts and fills the
 * list. The constructor then loads localized texts from a UTF-8 properties file chosen by the
 * locale's language. The choose button, the Enter key on that button and the list's
 * DoubleClickListener all share the dialog's package-visible state. After the modal dialog closes,
 * the caller reads getSelectedCertificate.
 */
package org.milerex.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.PropertyResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.milerex.locale.LocaleProvider;
import org.milerex.signer.SigningCertificate;

public class CertSelectionDialog extends JDialog {

	private static final long 			serialVersionUID = 1L;
	private static final Logger 		logger = Logger.getLogger(CertSelectionDialog.class.getName());

	/**
	 * These fields are package-private so the listener classes in this package can read the list,
	 * the certificates and the texts, and can write selectedIndex.
	 */
	int 								selectedIndex;
	LinkedList<SigningCertificate> 		certificates;
	private SigningCertificate 			selectedCertificate;
	JList 								certList;
	private JButton 					chooseButton;
	private JButton 					viewButton;
	private JLabel 						certsLabel;
	PropertyResourceBundle 				messages;

	public CertSelectionDialog(LinkedList<SigningCertificate> certs, Frame parent) {
		super(parent);
		certificates = certs;
		// Components are built before the texts are loaded, because the localized strings are
		// written into buttons and labels that must already exist.
		initComponents();
		LocaleProvider lp = new LocaleProvider();
		Reader reader = null;

		try {
			// For example, with language "bg" the path is user.dir +
			// "/languages/TakingCert_bg.properties".
			String fileName = System.getProperty("user.dir") + "/languages/TakingCert_" + lp.getLocale().getLanguage()
					+ ".properties";
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), Charset.forName("UTF-8")));
			messages = new PropertyResourceBundle(reader);
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage(), e);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ioException) {
				logger.error(ioException.getMessage());
			}
		}

		// without the texts file the dialog keeps the texts of initComponents
		if (messages != null) {
			setTitle(messages.getString("cld_title"));
			chooseButton.setText(messages.getString("cld_chooseCertButton"));
			viewButton.setText(messages.getString("cld_viewCertButton"));
			certsLabel.setText(messages.getString("cld_certsListLabel"));
		}
	}

	/**
	 * Stores the list index and, when one is selected, the matching certificate, then disposes the
	 * dialog. With nothing selected the index is -1, a warning is shown and the dialog stays open.
	 */
	final void confirmSelection() {
		selectedIndex = certList.getSelectedIndex();
		if (selectedIndex < 0) {
			JOptionPane.showMessageDialog(this, messages.getString("cld_msg1"), messages.getString("title1"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// List rows are built in the same order as certificates, so the list index maps straight
		// to the certificate.
		selectedCertificate = certificates.get(selectedIndex);
		dispose();
	}

	private void initComponents() {
		JScrollPane certsListPanel = new JScrollPane();
		certList = new JList();
		chooseButton = new JButton();
		viewButton = new JButton();
		certsLabel = new JLabel();
		JLabel spaceLabel = new JLabel();

		this.setTitle("Моля, изберете сертификат за електронно подписване:");
		setBackground(UIManager.getColor("window"));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setModal(true);
		Container contentPane = getContentPane();
		contentPane.setLayout(null);

		certList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		certsListPanel.setViewportView(certList);
		// The list gets a DoubleClickListener that holds this dialog.
		certList.addMouseListener(new DoubleClickListener(this));

		contentPane.add(certsListPanel);
		certsListPanel.setBounds(5, 25, 435, 235);

		// ---- chooseButton ----
		chooseButton.setText("Избери сертификат");
		chooseButton.addMouseListener(new ChooseButtonListener(this));
		contentPane.add(chooseButton);
		chooseButton.setBounds(240, 270, 180, chooseButton.getPreferredSize().height);

		// ---- viewButton ----
		viewButton.setText("Виж сертификат");
		viewButton.addMouseListener(new ViewButtonListener(this));
		// The Enter listener goes on the choose button, so Enter confirms only while that button
		// has keyboard focus.
		chooseButton.addKeyListener(new EnterKeyListener(this));
		contentPane.add(viewButton);
		viewButton.setBounds(25, 270, 180, viewButton.getPreferredSize().height);

		// ---- certsLabel ----
		certsLabel.setText(
				"[\u0441\u0435\u0440\u0438\u0435\u043d \u043d\u043e\u043c\u0435\u0440 - \u0432\u0430\u043b\u0438\u0434\u0435\u043d \u0434\u043e] \u0410\u0432\u0442\u043e\u0440 \u043d\u0430 \u0441\u0435\u0440\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u0430");
		certsLabel.setHorizontalAlignment(JLabel.CENTER);
		certsLabel.setLabelFor(certList);
		contentPane.add(certsLabel);
		certsLabel.setBounds(5, 5, 435, certsLabel.getPreferredSize().height);

		// ---- spaceLabel ----
		spaceLabel.setText("                                ");
		contentPane.add(spaceLabel);
		spaceLabel.setBounds(0, 295, 445, spaceLabel.getPreferredSize().height);

		// The layout is null, so the size comes from the farthest child edges; for example, the
		// widths 5+435, 240+180 and 0+445 give 445. Height is the spacer's 295 plus its preferred
		// height, then the right and bottom insets are added.
		Dimension preferredSize = new Dimension();
		for (int i = 0; i < contentPane.getComponentCount(); i++) {
			Rectangle bounds = contentPane.getComponent(i).getBounds();
			preferredSize.width = Math.max(bounds.x + bounds.width, preferredSize.width);
			preferredSize.height = Math.max(bounds.y + bounds.height, preferredSize.height);
		}
		Insets insets = contentPane.getInsets();
		preferredSize.width += insets.right;
		preferredSize.height += insets.bottom;
		contentPane.setMinimumSize(preferredSize);
		contentPane.setPreferredSize(preferredSize);
		pack();
		setLocationRelativeTo(getOwner());

		// The rows are filled only after pack, so their length does not affect the fixed dialog
		// size.
		certList.setListData(certificateLabels());
		certList.requestFocusInWindow();
		setAlwaysOnTop(true);
	}

	/**
	 * Each row reads "[ serial - dd/MM/yyyy ] subject", one row per certificate in list order.
	 */
	private String[] certificateLabels() {
		String[] labels = new String[certificates.size()];
		for (int i = 0; i < certificates.size(); ++i) {
			String label = "";
			SigningCertificate cert = certificates.get(i);
			label += "[ " + cert.getSerial() + " - "
					+ new SimpleDateFormat("dd/MM/yyyy").format(cert.getExpiry()) + " ] ";
			// Every "CN=" in the subject is removed, not only the first; for example "CN=Test
			// User" becomes "Test User".
			String subject = cert.getSubject().replaceAll("CN=", "").trim();
			label += subject;
			labels[i] = label;
		}

		return labels;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final void clearSelection(int i) {
		// Sets the index to -1, the value JList reports with no selection; selectedCertificate is
		// left as it was.
		selectedIndex = -1;
	}

	public final SigningCertificate getSelectedCertificate() {
		// Null until confirmSelection succeeds, for example when the dialog is closed with the
		// window button.
		return selectedCertificate;
	}
}
