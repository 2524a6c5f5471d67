package org.milerex.pkcs7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class TrustedCertsListener implements ActionListener
{
    TrustedCertsListener(SigningSettingsPanel panel)
    {

    }

    /**
     * При избор на бутона се отваря форма за настройки на доверените сертификати
     */
    @Override
    public final void actionPerformed(ActionEvent e)
    {
        // FileUtil.config is read at click time, so options reloaded by an earlier reset are used.
        CertificateDialog dialog = new CertificateDialog(FileUtil.config, "signing");
        dialog.setVisible(true);
    }
}
