package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Tells the sign panel that the archive option changed each time the box fires.
 */
final class ArchiveBoxListener
        implements ActionListener
{
    private SignPanel panel;
    
    
    ArchiveBoxListener(SignPanel signPanel)
    {
        panel = signPanel;
    }
    

    public final void actionPerformed(ActionEvent event)
    {
        SignPanel.archiveChanged(panel);
    }
}
