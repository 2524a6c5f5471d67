package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class TimestampListener implements ActionListener
{
    /**
     * Конструктор
     * 
     * @param panel - Панела, в който е зареден listener-a
     */
    TimestampListener(SigningSettingsPanel panel)
    {

    }

    /**
     * При избор на бутона се отваря форма за настройки за TimeStamp сървъра
     */
    @Override
    public final void actionPerformed(ActionEvent e)
    {
        // FileUtil.config is read on each click, so the dialog sees options reloaded by a reset.
        TimestampDialog dialog = new TimestampDialog(FileUtil.config);
        dialog.setVisible(true);
    }
}
