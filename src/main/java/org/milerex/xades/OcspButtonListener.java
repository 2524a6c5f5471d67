package org.milerex.xades;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OcspButtonListener implements ActionListener {



	@Override
	public final void actionPerformed(ActionEvent e) {

		OcspSettingsDialog ocspSettings = new OcspSettingsDialog(AppSettings.params);
		ocspSettings.setVisible(true);

	}

}
