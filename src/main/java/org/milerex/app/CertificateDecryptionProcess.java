/*
 * Lets iText decrypt public-key-protected PDFs using a certificate and its private key through
 * Bouncy Castle CMS. The recipient id picks out this certificate's key-transport entry, and the
 * recipient unwraps the content key with the private key.
 */
package org.milerex.app;

import com.itextpdf.text.pdf.security.ExternalDecryptionProcess;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.Recipient;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;

public final class CertificateDecryptionProcess implements ExternalDecryptionProcess {

	private X509Certificate certificate;

	private PrivateKey privateKey;

	private Provider provider;

	public CertificateDecryptionProcess(X509Certificate certificate, PrivateKey privateKey, Provider prov) {
		super();
		this.certificate = certificate;
		this.privateKey = privateKey;
		this.provider = prov;
	}
	
	
	@Override
	public final Recipient getCmsRecipient() {
		// The key unwrap uses the supplied provider, but content decryption is fixed to the
		// provider registered as "BC", so that must be installed. A null provider fails here, not
		// at construction.
		return new JceKeyTransEnvelopedRecipient(this.privateKey).setProvider(provider.getName()).setContentProvider("BC");
	}

	@Override
	public final RecipientId getCmsRecipientId() {
		// The id comes from the certificate, so it must be the certificate paired with privateKey,
		// or no entry will match.
		return new JceKeyTransRecipientId(this.certificate);
	}

}
