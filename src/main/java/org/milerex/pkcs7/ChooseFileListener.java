package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ChooseFileListener
        implements ActionListener
{
    private SignPanel panel;
    
    
    ChooseFileListener(SignPanel signPanel)
    {
        panel = signPanel;
    }
    

    public final void actionPerformed(ActionEvent event)
    {
        SignPanel.removeFile(panel);
    }
}
