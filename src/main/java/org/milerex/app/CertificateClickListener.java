/*
 * On a mouse click on its component, calls EncryptDirectoryPanel.selectCertificate for its panel,
 * passing null as the file argument.
 */
package org.milerex.app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class CertificateClickListener extends MouseAdapter {
	private EncryptDirectoryPanel owner;

	CertificateClickListener(EncryptDirectoryPanel panel) {
		this.owner = panel;
	}

	@Override
	public final void mouseClicked(MouseEvent evt) {
		EncryptDirectoryPanel.selectCertificate(owner, null);
	}
}
