/*
 * Relays each action event from its button into SignPanel.chooseOutputFile for the panel given at
 * construction, keeping no other state.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BrowseButtonListener
        implements ActionListener
{
    private SignPanel panel;
    
    
    BrowseButtonListener(SignPanel signPanel)
    {
        panel = signPanel;
    }
    

    public final void actionPerformed(ActionEvent event)
    {
        SignPanel.chooseOutputFile(panel);
    }
}
