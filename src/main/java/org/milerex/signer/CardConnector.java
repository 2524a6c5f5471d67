package org.milerex.signer;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.milerex.callback.PinCallbackHandler;
import org.milerex.main.MainFrame;
import org.milerex.progress.MilerexUtils;
import org.milerex.progress.DistinguishedName;
import org.milerex.progress.PlatformInfo;

/**
 * Lists signing certificates from PKCS#11 tokens through the IAIK wrapper and finds the matching
 * key through a JCA PKCS#11 provider. One instance remembers the module it opened last and the
 * slots it has already listed.
 */
public class CardConnector
{

	/** The log. */
	static final Logger			log						= Logger.getLogger(CardConnector.class.getName());

	/** Slot IDs already listed for Siemens and Charismathics cards. */
	private LinkedList<Long>	slotIds					= new LinkedList<Long>();

	/**
	 * Set by openModule. It keeps its previous value when opening fails.
	 */
	private Module				module					= null;

	private static String		libraryPath				= null;

	/**
	 * Resolves the library under p11_lib in the working directory. The absolute path is used only
	 * when the file exists; otherwise the path is kept as built.
	 */
	static
	{
		final File library = new File(System.getProperty("user.dir") + "/p11_lib/"
				+ PlatformInfo.getPkcs11LibraryName());

		if (library.exists())
		{
			libraryPath = library.getAbsolutePath();
		}
		else
		{
			libraryPath = library.getPath();
		}
	}

	/** Initialized modules, keyed by the file name of their PKCS#11 library. */
	private static Hashtable<String, Module>	modules	= new Hashtable<String, Module>();

	/**
	 * Loads and initializes each library once per file name, and later calls reuse the stored
	 * module. The key is the file name alone, so "a/p11_lib/x.dll" and "b/x.dll" share the entry
	 * "x.dll".
	 */
	private void openModule(String modulePath)
	{
		log.info("Open card connection...");
		try
		{
			log.info("Size: " + modules.size());
			if (modules.get(new File(modulePath).getName()) == null)
			{
				module = Module.getInstance(modulePath);
				// Runs only when the module is first stored, so initialize never runs twice for
				// one key.
				module.initialize(null);
				modules.put(new File(modulePath).getName(), module);
			}
			else
			{
				module = modules.get(new File(modulePath).getName());
			}
		}
		catch (IOException e)
		{
			log.error(e.getMessage());
		}
		catch (TokenException e)
		{
			String errorMsg = e.getMessage();
			// the result of this check is not acted upon; the error is always logged
			errorMsg.indexOf("CKR_CRYPTOKI_ALREADY_INITIALIZED");
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Logs out every token of every stored module, then forgets the modules so the next openModule
	 * loads and initializes the library again.
	 */
	public static void closeAll()
	{
		log.info("Close all card connections....");
		log.info("Closing all cards");
		try
		{
			// the JDK's SunPKCS11 provider shares the initialized library: finalizing it here would leave the card
			// unusable for the next job in this run, so the cards are logged out and the modules forgotten
			Iterator<Module> it = modules.values().iterator();
			while (it.hasNext())
			{
				Module module = it.next();
				Slot[] slots = module.getSlotList(true);
				for (Slot slot : slots)
				{
					try
					{
						Session session = slot.getToken().openSession(true, false, null, null);
						try
						{
							// PKCS#11 login state belongs to the application, not the session.
							// Logging out this new session therefore logs the token out for all
							// sessions.
							session.logout();
						}
						finally
						{
							session.closeSession();
						}
					}
					catch (TokenException e)
					{
						// no card that this library knows, or a card not logged in
						log.info("Card not logged out: " + e.getMessage());
					}
				}
			}
			// Reached only when every module's slot list was read. Otherwise the map keeps its
			// modules.
			modules.clear();
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}

	private void closeConnection()
	{
		log.info("Close card connection...");
	}

	/**
	 * Returns the signing certificates found on the tokens of one library. The list is empty when
	 * the library does not open or no token is present. Checked exceptions not handled below reach
	 * the caller unchanged through sneakyThrow.
	 */
	public List<SigningCertificate> listCertificates(String cardManifacturer, String libraryPath)
	{
		try
		{
			LinkedList<SigningCertificate> certs = new LinkedList<SigningCertificate>();
			try
			{
				// try to open the card module
				this.openModule(libraryPath);
				if (this.module == null)
				{
					return certs;
				}

				// With true, only slots that hold a token are listed.
				Slot[] slotList = module.getSlotList(true);

				Token[] tokens = new Token[slotList.length];

				if (slotList.length <= 0)
				{
					return certs;
				}

				for (int k = 0; k < slotList.length; k++)
				{
					try
					{
						try
						{
							tokens[k] = slotList[k].getToken();

							if (tokens[k] == null)
							{
								continue;
							}
						}
						catch (PKCS11Exception e2)
						{
							// The wrapper's message is the name of the PKCS#11 return code, so
							// comparing names selects the code. A slot whose card was removed
							// after the slot list was read is skipped.
							if (e2.getMessage().equalsIgnoreCase("CKR_TOKEN_NOT_PRESENT"))
							{
								continue;
							}
							else
							{
								throw e2;
							}
						}

						long slotID = tokens[k].getSlot().getSlotID();
						TokenInfo tokenInfo = null;

						// read the token info in a separate thread so a hanging token does not block
						TokenInfoThread infoThread = new TokenInfoThread(tokens[k]);
						infoThread.start();
						try
						{
							// Waits at most 2 seconds. A read still running then is reported as
							// CKR_DEVICE_ERROR, which the catch below logs as a library that
							// cannot open the card.
							infoThread.join(2000);
							tokenInfo = infoThread.getTokenInfo();
						}
						catch (InterruptedException e)
						{
							log.error(e.getMessage(), e);
						}

						if (tokenInfo == null && infoThread.isLoading())
						{
							throw new PKCS11Exception(PKCS11Constants.CKR_DEVICE_ERROR);
						}
						else if (tokenInfo == null && !infoThread.isLoading())
						{
							// A TokenException that is not a PKCS11Exception escapes both catches
							// and ends the whole listing.
							if (infoThread.getError() != null)
							{
								throw infoThread.getError();
							}
							else
							{
								throw new TokenException("General error");
							}

						}

						String cardSerialNumber = null;
						if (tokenInfo != null)
						{
							cardSerialNumber = tokenInfo.getSerialNumber();
						}

						// A token with a blank serial is skipped. The serial is stored with each
						// certificate, and findSlotId matches on it.
						if (cardSerialNumber != null && cardSerialNumber.trim().equalsIgnoreCase(""))
						{
							log.info("Card Serial Number is empty!");
							continue;
						}

						log.info("Token in slot with ID: " + slotID);
						log.info("Card serial: " + cardSerialNumber);

						String manifactureId = tokenInfo.getManufacturerID();

						log.info("Manifacturer ID : " + manifactureId);
						log.info("PKCS11 DLL : " + libraryPath);

						// Each branch checks the manufacturer against the library file name. A
						// return ends the listing for this library with the certificates gathered
						// so far, and the remaining slots are not read.
						if (libraryPath.indexOf("cvP11") > 0)
						{
							log.info("CryptoVision software found");
						}
						else if (manifactureId.indexOf("Siemens") > 0 && libraryPath.indexOf("siecap11") < 0
								&& libraryPath.indexOf("cmP11") < 0)
						{
							return certs;
						}
						else if (manifactureId.indexOf("Charismathics") > 0 && libraryPath.indexOf("cmP11") < 0)
						{
							return certs;
						}
						else if (manifactureId.indexOf("cryptovision") > 0
								&& (libraryPath.indexOf("cmP11") > 0 || libraryPath.indexOf("bit4i") > 0))
						{
							return certs;
						}
						else if (manifactureId.indexOf("Gemalto") > 0 && libraryPath.indexOf("IDPrimePKCS11") < 0)
						{
							return certs;
						}

						// Check if smart card slotID exist for Siemens and Charismathics
						boolean trackSlot = false;
						boolean slotExists = false;
						// slotIds lives as long as this connector. A slot recorded in one call is
						// skipped in every later call on the same instance, whatever library is
						// passed.
						if (cardManifacturer.equalsIgnoreCase("Siemens") || cardManifacturer.equalsIgnoreCase("Charismathics"))
						{
							trackSlot = true;
							Iterator<Long> itr = slotIds.iterator();
							while (itr.hasNext())
							{
								long slotIDTmp = itr.next().longValue();
								if (slotIDTmp == slotID)
								{
									slotExists = true;
									break;
								}
							}
							if (slotExists)
								continue;
						}

						if (trackSlot)
						{
							slotIds.add(Long.valueOf(slotID));
						}

						// Read-only session, opened without login.
						Session session = tokens[k].openSession(true, false, null, null);

						// Certificates are listed only from tokens that report that login is
						// required.
						if (tokenInfo.isLoginRequired())
						{
							session.findObjectsInit(new X509PublicKeyCertificate());
							// One call reads at most 10 certificate objects, and it is made once
							// per token.
							Object[] objCerts = session.findObjects(10);

							CertificateFactory cf = null;
							for (Object objectCert : objCerts)
							{
								byte[] bCertEnc = ((X509PublicKeyCertificate) objectCert).getValue().getByteArrayValue();
								if (cf == null)
								{
									cf = CertificateFactory.getInstance("X.509");
								}
								X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(
										bCertEnc));

								// getBasicConstraints() is -1 for a non-CA certificate. Key usage
								// bit 0 is digitalSignature in X.509, and a certificate without
								// the extension is accepted. The other branches only log why a
								// certificate was left out.
								if (cert.getBasicConstraints() < 0 && MilerexUtils.isCertificateValid(cert)
										&& (cert.getKeyUsage() == null || cert.getKeyUsage()[0] == true))
								{
									SigningCertificate certificate = new SigningCertificate(cert, libraryPath,
											cardManifacturer, slotID, cardSerialNumber);
									certs.add(certificate);
								}
								else if (cert.getBasicConstraints() >= 0)
								{
									log.warn("Could not Sign with this certificate : "
											+ cert.getSerialNumber().intValue());
								}
								else if (!MilerexUtils.isCertificateValid(cert))
								{
									log.warn("Certificate : " + cert.getSerialNumber().intValue()
											+ " is not yet valid or expired");
								}
								else if (!(cert.getKeyUsage()[0] == true))
								{
									log.warn("Certificate : " + cert.getSerialNumber().intValue()
											+ " does not have 'Digital Signature' in KeyUsage");
								}
							}

							session.findObjectsFinal();
							session.closeSession();
						}
					}
					catch (PKCS11Exception e)
					{
						// An error in one slot is logged, and the next slot is tried.
						if (e.getMessage().equalsIgnoreCase("CKR_DEVICE_ERROR"))
						{
							log.warn("Could not open card with this dll : " + libraryPath);
						}
						else if (e.getMessage().equalsIgnoreCase("CKR_TOKEN_NOT_RECOGNIZED"))
						{
							log.warn("Token not recognized with this dll : " + libraryPath);
						}
						else
						{
							log.warn("Uknown Error reading SC info : " + libraryPath + "\n" + e.getMessage());
						}
					}
				}
			}
			catch (PKCS11Exception e)
			{
				// An error while reading the slot list ends the listing, and the certificates
				// found so far are returned.
				if (e.getMessage().equalsIgnoreCase("CKR_DEVICE_ERROR"))
				{
					log.error(e.getMessage(), e);
				}
				else if (e.getMessage().equalsIgnoreCase("CKR_TOKEN_NOT_RECOGNIZED"))
				{
					log.error(e.getMessage(), e);
				}
				else
				{
					log.error(e.getMessage(), e);
				}
			}
			finally
			{
				this.closeConnection();
			}

			return certs;
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Finds the ID of the slot holding the card with the given serial number.
	 *
	 * @param libraryPath
	 *            the PKCS#11 library to use
	 * @param cardSerialNumber
	 *            the serial number of the card
	 * @return the slot ID, or -1 if no such card was found
	 */
	public long findSlotId(String libraryPath, String cardSerialNumber)
	{
		try
		{
			long slotId = -1;

			this.openModule(libraryPath);

			Slot[] slotList = module.getSlotList(true);

			Token[] tokens = new Token[slotList.length];

			try
			{
				for (int k = 0; k < slotList.length; k++)
				{

					tokens[k] = slotList[k].getToken();

					TokenInfo info = tokens[k].getTokenInfo();

					// Serials are compared trimmed and case-insensitively, and the first match
					// wins. A PKCS11Exception stops the search, and -1 is returned without
					// logging.
					if (cardSerialNumber.trim().equalsIgnoreCase(info.getSerialNumber().trim()))
					{
						return tokens[k].getSlot().getSlotID();
					}
				}
			}
			catch (PKCS11Exception e)
			{

			}
			catch (Exception e)
			{
				log.error(e.getMessage(), e);
			}
			finally
			{
				this.closeConnection();
			}
			return slotId;
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Finds the private key belonging to the given signing certificate.
	 *
	 * @param pkcs11Provider
	 *            the PKCS#11 provider
	 * @param signingCertificate
	 *            the certificate to look for
	 * @return the private key, the last certificate read and the provider
	 * @throws KeyStoreException
	 * @throws UnrecoverableKeyException
	 * @throws NoSuchAlgorithmException
	 */
	public static CertificateKeyPair findPrivateKey(Provider pkcs11Provider, SigningCertificate signingCertificate)
			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
	{
		Enumeration aliases = null;
		PrivateKey privateKey = null;

		KeyStore.Builder builder = null;
		KeyStore ks = null;

		String alias = null;

		X509Certificate certificate = null;

		// Get an instance of store builder
		builder = KeyStore.Builder.newInstance("PKCS11", pkcs11Provider, new KeyStore.CallbackHandlerProtection(
				new PinCallbackHandler(MainFrame.getInstance(), signingCertificate)));
		// Get keyStore (it is based on handlerProtection for now)
		ks = builder.getKeyStore();
		// Get the list of the aliases from the above cert and private key
		aliases = ks.aliases();

		while (aliases.hasMoreElements())
		{
			alias = (String) aliases.nextElement();
			certificate = (X509Certificate) ks.getCertificate(alias);

			if (certificate == null)
			{
				continue;
			}

			String issuerName = certificate.getIssuerX500Principal().toString();
			String serialNumber = certificate.getSerialNumber().toString();
			long expireDate = certificate.getNotAfter().getTime();

			// A match needs the serial as the decimal form of the BigInteger, the issuer's common
			// name and the same notAfter to the millisecond. For example, serial 0x1F is compared
			// as "31".
			if (serialNumber.equalsIgnoreCase(signingCertificate.getSerial())
					&& DistinguishedName.getCommonName(issuerName).equalsIgnoreCase(signingCertificate.getIssuer().trim())
					&& expireDate == signingCertificate.getExpiry().getTime())
			{
				// Null password, because the key store was logged in through the PIN callback when
				// it was built.
				privateKey = (PrivateKey) ks.getKey(alias, null);
				break;
			}
		}

		// the provider that holds the key is the one installed under its name, not one left by a wrong PIN or a stopped job
		Security.removeProvider(pkcs11Provider.getName());
		// Removing first matters: addProvider does nothing and returns -1 while a provider of that
		// name is installed. The provider is added at the end of the preference order.
		Security.addProvider(pkcs11Provider);
		// Without a match, the key is null and the certificate is the last one read.
		return new CertificateKeyPair(privateKey, certificate, pkcs11Provider);
	}

	/**
	 * Finds the private key entry belonging to the given signing certificate.
	 *
	 * @param pkcs11Provider
	 *            the PKCS#11 provider
	 * @param signingCertificate
	 *            the certificate to look for
	 * @return the private key entry, or null if none matches
	 * @throws KeyStoreException
	 * @throws UnrecoverableEntryException
	 * @throws NoSuchAlgorithmException
	 */
	public static KeyStore.PrivateKeyEntry findPrivateKeyEntry(Provider pkcs11Provider,
			SigningCertificate signingCertificate) throws KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableEntryException
	{

		KeyStore.PrivateKeyEntry privateKeyEntry = null;

		Enumeration aliases = null;

		KeyStore.Builder builder = null;
		KeyStore ks = null;

		String alias = null;

		X509Certificate certificate = null;

		// Get an instance of store builder
		builder = KeyStore.Builder.newInstance("PKCS11", pkcs11Provider, new KeyStore.CallbackHandlerProtection(
				new PinCallbackHandler(MainFrame.getInstance(), signingCertificate)));
		// Get keyStore (it is based on handlerProtection for now)
		ks = builder.getKeyStore();
		// Get the list of the aliases from the above cert and private key
		aliases = ks.aliases();

		while (aliases.hasMoreElements())
		{
			alias = (String) aliases.nextElement();
			certificate = (X509Certificate) ks.getCertificate(alias);

			if (certificate == null)
			{
				continue;
			}

			String issuerName = certificate.getIssuerX500Principal().toString();
			String serialNumber = certificate.getSerialNumber().toString();
			long expireDate = certificate.getNotAfter().getTime();

			if (serialNumber.equalsIgnoreCase(signingCertificate.getSerial())
					&& DistinguishedName.getCommonName(issuerName).equalsIgnoreCase(signingCertificate.getIssuer().trim())
					&& expireDate == signingCertificate.getExpiry().getTime())
			{
				// Null protection, because login already happened through the PIN callback.
				privateKeyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, null);
				break;
			}
		}

		// the provider that holds the key is the one installed under its name, not one left by a wrong PIN or a stopped job
		Security.removeProvider(pkcs11Provider.getName());
		// As in findPrivateKey, the provider is removed first so that adding it takes effect.
		Security.addProvider(pkcs11Provider);
		return privateKeyEntry;
	}

	/** Rethrows any throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is unchecked, so the checked throwable leaves unchanged. The RuntimeException
		// return type only lets callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}

}
