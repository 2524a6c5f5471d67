/*
 * Opens a new OcspSettingsFrame from the org.milerex.asic package on each action, passing it this
 * package's shared XadesFiles.options.
 */
package org.milerex.xades;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OcspButtonListener implements ActionListener {



	@Override
	public final void actionPerformed(ActionEvent e) {

		org.milerex.asic.OcspSettingsFrame ocspSettings = new org.milerex.asic.OcspSettingsFrame(XadesFiles.options);
		ocspSettings.setVisible(true);

	}

}
