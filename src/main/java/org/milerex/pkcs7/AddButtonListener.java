/*
 * Relays each action event from its button into SignPanel.addFile for the panel given at
 * construction, passing no file.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AddButtonListener
        implements ActionListener
{
    private SignPanel panel;
    
    
    AddButtonListener(SignPanel signPanel)
    {
        panel = signPanel;
    }
    

    public final void actionPerformed(ActionEvent event)
    {
        SignPanel.addFile(panel, null);
    }
}
