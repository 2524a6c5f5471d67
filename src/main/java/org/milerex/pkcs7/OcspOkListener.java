package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OcspOkListener implements ActionListener
{
    private OcspSettingsFrame frame;

    /**
     * Конструктор
     * 
     * @param frame - фрейм, върху който е заредено слушателя
     */
    OcspOkListener(OcspSettingsFrame frame)
    {
        this.frame = frame;
    }

    /**
     * При натискане на бутона записва избраното решение
     */
    @Override
    public final void actionPerformed(ActionEvent event)
    {
        if (frame.noCheckButton.isSelected())
        {
            frame.options.disableOcspCheck();
        }
        else
        {
            frame.options.setOcspCheckValidating(true);
        }
        frame.dispose();
    }
}
