/*
 * Closes the OCSP settings frame without touching its options, so any choice made in it is
 * dropped, unlike the OK listener which saves it.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OcspCancelListener implements ActionListener
{
    private OcspSettingsFrame frame;

    /**
     * Конструктор
     * 
     * @param frame - фрейм, върху който е заредено слушателя
     */
    OcspCancelListener(OcspSettingsFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent event)
    {
        frame.dispose();
    }
}
