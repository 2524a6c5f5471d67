package org.milerex.app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class CertificateClickListener extends MouseAdapter {
	private EncryptPanel2 owner;

	CertificateClickListener(EncryptPanel2 encryptPanel2) {
		this.owner = encryptPanel2;
	}

	@Override
	public final void mouseClicked(MouseEvent evt) {
		EncryptPanel2.selectCertificate(owner, null);
	}
}
