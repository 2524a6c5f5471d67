/*
 * Opens a new TimestampSettingsFrame over the shared XadesFiles.options each time its action
 * fires.
 */
package org.milerex.xades;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class TimestampButtonListener implements ActionListener {

    @Override
    public final void actionPerformed(ActionEvent e) {

	TimestampSettingsFrame tsSettings = new TimestampSettingsFrame(XadesFiles.options);
	tsSettings.setVisible(true);
    }

}
