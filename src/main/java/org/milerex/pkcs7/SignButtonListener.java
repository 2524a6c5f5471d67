/*
 * Relays each action event from its button into SignPanel.sign for the panel given at
 * construction.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SignButtonListener
        implements ActionListener
{
    private SignPanel panel;
    
    
    SignButtonListener(SignPanel signPanel)
    {
        panel = signPanel;
    }
    

    public final void actionPerformed(ActionEvent event)
    {
        SignPanel.sign(panel);
    }
}
