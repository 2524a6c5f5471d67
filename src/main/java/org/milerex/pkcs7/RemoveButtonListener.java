/*
 * Relays each action event from its button into SignPanel.removeFile for the panel given at
 * construction.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RemoveButtonListener
        implements ActionListener
{
    private SignPanel panel;
    
    
    RemoveButtonListener(SignPanel signPanel)
    {
        panel = signPanel;
    }
    

    public final void actionPerformed(ActionEvent event)
    {
        SignPanel.removeFile(panel);
    }
}
