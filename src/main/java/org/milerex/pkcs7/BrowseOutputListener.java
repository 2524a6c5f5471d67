package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BrowseOutputListener
        implements ActionListener
{
    private SignPanel panel;
    
    
    BrowseOutputListener(SignPanel signPanel)
    {
        panel = signPanel;
    }
    

    public final void actionPerformed(ActionEvent event)
    {
        SignPanel.typeChanged(panel);
    }
}
