/*
 * Relays each action event from its combo box into SignPanel.checkLevelDependency for the panel
 * given at construction.
 */
package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LevelComboListener
        implements ActionListener
{
    private SignPanel panel;
    
    
    LevelComboListener(SignPanel signPanel)
    {
        panel = signPanel;
    }
    

    public final void actionPerformed(ActionEvent event)
    {
        SignPanel.checkLevelDependency(panel);
    }
}
