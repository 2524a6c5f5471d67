package org.milerex.signer;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.milerex.progress.DistinguishedName;

/**
 * The Class SigningCertificate.
 */
public final class SigningCertificate
{

	/** The certificate. */
	private X509Certificate	certificate			= null;

	/** The serial. */
	private String				serial				= null;

	private String				tokenSerial			= null;

	/** The subject. */
	private String				subject				= null;

	/** The issuer. */
	private String				issuer				= null;

	/** The library path. */
	private String				libraryPath			= null;

	/** The expiry. */
	private Date				expiry				= null;

	/** The slot id. */
	private long				slotId				= -1;

	/**
	 * Instantiates a new signing certificate.
	 *
	 * @param retrievedCert
	 *            the retrieved cert
	 * @param libraryPath
	 *            the library path
	 * @param cardManifacturer
	 *            the card manifacturer
	 * @param slotId
	 *            the slot id
	 * @param cardSerialNumber
	 *            the card serial number
	 */
	public SigningCertificate(X509Certificate retrievedCert, String libraryPath, String cardManifacturer, long slotId,
			String cardSerialNumber)
	{
		super();
		this.certificate = retrievedCert;
		this.libraryPath = libraryPath;
		this.serial = retrievedCert.getSerialNumber().toString();
		this.subject = DistinguishedName.getCommonName(retrievedCert.getSubjectX500Principal().toString());
		this.issuer = DistinguishedName.getCommonName(retrievedCert.getIssuerX500Principal().toString());
		this.expiry = retrievedCert.getNotAfter();
		this.slotId = slotId;
		this.tokenSerial = cardSerialNumber;
	}

	/**
	 * Gets the certificate.
	 *
	 * @return the certificate
	 */
	public final X509Certificate getCertificate()
	{
		return certificate;
	}

	/**
	 * Gets the serial.
	 *
	 * @return the serial
	 */
	public final String getSerial()
	{
		return serial;
	}

	/**
	 * Gets the card serial number.
	 *
	 * @return the card serial number
	 */
	public final String getTokenSerial()
	{
		return tokenSerial;
	}

	/**
	 * Gets the subject.
	 *
	 * @return the subject
	 */
	public final String getSubject()
	{
		return subject;
	}

	/**
	 * Gets the issuer.
	 *
	 * @return the issuer
	 */
	public final String getIssuer()
	{
		return issuer;
	}

	/**
	 * Gets the library path.
	 *
	 * @return the library path
	 */
	public final String getLibraryPath()
	{
		return libraryPath;
	}

	/**
	 * Gets the expiry.
	 *
	 * @return the expiry
	 */
	public final Date getExpiry()
	{
		return expiry;
	}

	/**
	 * Gets the slot id.
	 *
	 * @return the slot id
	 */
	public final long getSlotId()
	{
		return slotId;
	}
}
