package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class StartListener
        implements ActionListener
{
    private SignPanel panel;
    
    
    StartListener(SignPanel signPanel)
    {
        panel = signPanel;
    }
    

    public final void actionPerformed(ActionEvent event)
    {
        SignPanel.archiveChanged(panel);
    }
}
