package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelListener
        implements ActionListener
{
    private SignPanel panel;
    
    
    CancelListener(SignPanel signPanel)
    {
        panel = signPanel;
    }
    

    public final void actionPerformed(ActionEvent event)
    {
        SignPanel.chooseOutputFile(panel);
    }
}
