/*
 * Relays each action event from its check box into SignPanel.overwriteChanged for the panel given
 * at construction.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OverwriteBoxListener
        implements ActionListener
{
    private SignPanel panel;
    
    
    OverwriteBoxListener(SignPanel signPanel)
    {
        panel = signPanel;
    }
    

    public final void actionPerformed(ActionEvent event)
    {
        SignPanel.overwriteChanged(panel);
    }
}
