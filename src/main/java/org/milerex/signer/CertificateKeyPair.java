package org.milerex.signer;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;

public final class CertificateKeyPair
{
	/** The key. */
	private PrivateKey			privateKey		= null;
	private X509Certificate certificate	= null;
	private Provider pkcs11Provider = null;

	/**
	 * Instantiates a new certificate key pair.
	 *
	 * @param privateKey
	 *            the key
	 * @param certificate
	 *            the certificate
	 * @param pkcs11Provider
	 *            the provider
	 */
	public CertificateKeyPair(PrivateKey privateKey, X509Certificate certificate, Provider pkcs11Provider)
	{
		this.privateKey = privateKey;
		this.certificate = certificate;
		this.pkcs11Provider = pkcs11Provider;
	}

	/**
	 * Gets the key.
	 *
	 * @return the key
	 */
	public final PrivateKey getPrivateKey()
	{
		return privateKey;
	}

	public final X509Certificate getCertificate()
	{
		return certificate;
	}

	public final Provider getProvider()
	{
		return pkcs11Provider;
	}

}
