/*
 * Opens a new CrlSettingsDialog over the shared XadesFiles.options each time its action fires.
 */
package org.milerex.xades;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CrlButtonListener implements ActionListener {



	@Override
	public final void actionPerformed(ActionEvent e) {

		CrlSettingsDialog crlSettings = new CrlSettingsDialog(XadesFiles.options);
		crlSettings.setVisible(true);
	}

}
