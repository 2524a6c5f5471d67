/*
 * Restores the signing settings after the user confirms. It copies xades_default.ini over
 * xades_params.ini in DesktopSignerParams under the working directory, then replaces the shared
 * XadesFiles.options with options read from the copied file. Dialog texts come from the owning
 * panel's messages bundle.
 */
package org.milerex.xades;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.milerex.progress.MilerexUtils;

final class SettingsResetListener implements ActionListener {

	private SettingsPanel panel;

	SettingsResetListener(SettingsPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {

		int result = JOptionPane.showConfirmDialog(null, this.panel.messages.getString("msg30"),
				this.panel.messages.getString("title5"), JOptionPane.OK_CANCEL_OPTION);

		if (result == JOptionPane.OK_OPTION) {
			try {
				MilerexUtils.copyFile(
						System.getProperty("user.dir") + File.separator + "DesktopSignerParams"
								+ File.separator + "xades_default.ini",
						System.getProperty("user.dir") + File.separator + "DesktopSignerParams"
								+ File.separator + "xades_params.ini");
				// Reassigning the static field means frames opened afterwards get the defaults,
				// while frames already open keep the options object they were given.
				XadesFiles.options = new XadesOptions(
						System.getProperty("user.dir") + File.separator + "DesktopSignerParams"
								+ File.separator + "xades_params.ini");
				JOptionPane.showMessageDialog(panel.getParent(), this.panel.messages.getString("msg31"),
						this.panel.messages.getString("title5"), JOptionPane.INFORMATION_MESSAGE);
			} catch (IOException e1) {
				SettingsPanel.logger.error(e1.getMessage(), e1);
			}
		}
	}

}
