package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ProcessFileListener
        implements ActionListener
{
    private SignPanel panel;
    
    
    ProcessFileListener(SignPanel signPanel)
    {
        panel = signPanel;
    }
    

    public final void actionPerformed(ActionEvent event)
    {
        SignPanel.overwriteChanged(panel);
    }
}
