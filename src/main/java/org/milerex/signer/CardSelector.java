package org.milerex.signer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.milerex.ui.CertSelectionDialog;
import org.milerex.main.MainFrame;
import org.milerex.progress.MilerexUtils;
import org.milerex.progress.CardSettings;

/**
 * Collects signing certificates from every configured card type and lets the user pick one.
 */
public class CardSelector
{

	/**
	 * The Logger.
	 */
	private static final Logger log = Logger.getLogger(CardSelector.class.getName());

	/**
	 * The settings.
	 */
	private static final CardSettings cardsConfig =
			new CardSettings(System.getProperty("user.dir") + File.separator + "DesktopSignerParams"
					+ File.separator + "cards.ini");

	/**
	 * Lets the user choose one of the given certificates.
	 *
	 * @return the chosen certificate, or null if none was chosen
	 */
	private static SigningCertificate chooseCertificate(LinkedList<SigningCertificate> certs)
	{
		CertSelectionDialog cDlg = null;

		cDlg = new CertSelectionDialog(certs, MainFrame.getInstance());

		//Iterate through each cert and extract the whole subject name

		Iterator<SigningCertificate> it = certs.iterator();
		SigningCertificate certObject = null;

		while (it.hasNext())
		{
			certObject = it.next();
			log.info(certObject.getSerial() + " - "
					+ new SimpleDateFormat("dd/MM/yyyy").format(certObject.getExpiry()) + " ] "
					+ certObject.getSubject().replaceAll("CN=", "").trim());
		}

		cDlg.clearSelection(-1);
		cDlg.setModal(true);
		cDlg.setVisible(true);

		// A negative index means nothing was chosen.
		if (cDlg.getSelectedIndex() < 0)
		{
			return null;
		}
		else
		{
			log.info("Selected certificate number : " + (cDlg.getSelectedIndex() + 1));
			certObject = cDlg.getSelectedCertificate();
			cDlg.dispose();
		}
		return certObject;
	}
	
	/**
	 * Select certificate.
	 *
	 * @return the signing certificate
	 */
	public static SigningCertificate selectCertificate() throws java.io.IOException, iaik.pkcs.pkcs11.TokenException, java.security.cert.CertificateException
	{
		LinkedList<SigningCertificate> certs = new LinkedList<SigningCertificate>();
		// One connector serves all attempts, so slots it has recorded stay skipped in later
		// attempts.
		CardConnector cardConnector = new CardConnector();
		// Card types are separated by ";", so "A;B" gives two. Every type is tried in that order
		// on each attempt.
		String cardTypes[] =cardsConfig.getCardTypes().split(";");
		// up to three attempts to find certificates
		for (int attempt = 0; attempt < 3; attempt++)
		{
			ModuleLoadResult validationResult = null;
			String libPath = null;

			for (String cardType: cardTypes)
			{

				// Get configuration of pkcs11 library
				String pkcs11Library = cardsConfig.getPkcs11Library(cardType);
				libPath = System.getProperty("user.dir") + File.separator + "p11_lib" + File.separator
						+ pkcs11Library;
				// A card type whose library cannot be found is skipped.
				validationResult = MilerexUtils.findDllFile(libPath);

				if (!validationResult.isValid())
				{
					continue;
				}

				// Read certs from card
				List<SigningCertificate> certsOnCard = cardConnector.listCertificates(cardType, validationResult.getPath());

				// Add to 'master' list with certificates
				Iterator<SigningCertificate> it = certsOnCard.iterator();
				while (it.hasNext())
				{
					SigningCertificate certificate = it.next();
					certs.add(certificate);
				}

			}
			// Certificates from all card types of one scan are pooled, and any find ends the
			// retries.
			if (!certs.isEmpty())
			{
				break;
			}

			int confirm =
					JOptionPane
					.showConfirmDialog(
							null, "Моля, поставете Вашата смарт карта в карточетеца и натиснете бутона \"OK\"",
							"Потвърди", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
			// Cancel or closing the prompt stops retrying. The prompt after the third scan is
			// still shown, but OK there ends the loop without another scan.
			if (confirm != JOptionPane.OK_OPTION)
			{
				break;
			}
		}


		if (certs.isEmpty())
		{
			return null;
		}
		// let the user pick one of the found certificates
		return chooseCertificate(certs);
	}
}
