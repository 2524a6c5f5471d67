/*
 * Restores the PKCS7 settings once the user confirms: the default ini file under
 * DesktopSignerParams in the working directory is copied over the user parameters file, and the
 * shared FileUtil.config is rebuilt from the copy.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.milerex.progress.MilerexUtils;

final class ResetListener implements ActionListener
{
    private SigningSettingsPanel panel;

    /**
     * Конструктор
     * 
     * @param panel - на кой панел е зареден слушателя
     */
    ResetListener(SigningSettingsPanel panel)
    {
        this.panel = panel;
    }

    /**
     * Презаписва потребителските настройки с първоначалните такива
     */
    @Override
    public final void actionPerformed(ActionEvent e)
    {
        int n = JOptionPane.showConfirmDialog(null, panel.messages.getString("msg30"), panel.messages.getString("title5"), JOptionPane.OK_CANCEL_OPTION);
        if (n == JOptionPane.OK_OPTION)
        {
            try
            {
                // The copy must finish before the reload below; if it throws, config is left as it
                // was and the failure only reaches the log, with no message to the user.
                MilerexUtils.copyFile(System.getProperty("user.dir") + File.separator + "DesktopSignerParams" + File.separator
                        + "pkcs7_default.ini", System.getProperty("user.dir") + File.separator + "DesktopSignerParams"
                                + File.separator + "pkcs7_params.ini");
                // Replaces the shared options object so dialogs opened later read the restored
                // values rather than the instance built from the old file.
                FileUtil.config = new Pkcs7Options(System.getProperty("user.dir") + File.separator + "DesktopSignerParams"
                        + File.separator + "pkcs7_params.ini");
                JOptionPane.showMessageDialog(panel.getParent(), panel.messages.getString("msg31"), panel.messages.getString("title5"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
            catch (IOException e1)
            {
                SigningSettingsPanel.logger.error(e1.getMessage(), e1);
            }
        }
    }
}
