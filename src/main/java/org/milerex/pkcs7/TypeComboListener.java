/*
 * Relays each action event from its combo box into SignPanel.typeChanged for the panel given at
 * construction.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class TypeComboListener
        implements ActionListener
{
    private SignPanel panel;
    
    
    TypeComboListener(SignPanel signPanel)
    {
        panel = signPanel;
    }
    

    public final void actionPerformed(ActionEvent event)
    {
        SignPanel.typeChanged(panel);
    }
}
