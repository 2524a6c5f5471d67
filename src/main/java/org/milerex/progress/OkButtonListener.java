/*
 * Applies the proxy settings typed into ProxySettingsFrame when OK is pressed. It installs a
 * JVM-wide default Authenticator from the user name and password, then writes host, port and user
 * to proxy.properties under the working directory, and finally closes the frame. A failed write is
 * only logged and leaves the frame open, but the authenticator is already installed by then.
 */
package org.milerex.progress;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.util.Properties;

final class OkButtonListener implements ActionListener {

    private ProxySettingsFrame dialog;

    OkButtonListener(ProxySettingsFrame dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {

        String proxyHost = dialog.hostField.getText();
        String proxyPort = dialog.portField.getText();
        String proxyUser = dialog.userField.getText();
        StringBuilder passwordB = new StringBuilder();

        // getPassword returns a char array that is copied char by char into the StringBuilder that
        // PasswordAuthenticator reads on each request.
        for (char c : dialog.passwordField.getPassword()) {
            passwordB.append(c);
        }

        // setDefault replaces any earlier default, so each OK press supersedes the previous
        // credentials.
        Authenticator.setDefault(new PasswordAuthenticator(proxyUser, passwordB));

        Properties proxyProp = new Properties();
        FileOutputStream out = null;

        try {

            proxyProp.setProperty("host", proxyHost);
            proxyProp.setProperty("port", proxyPort);
            proxyProp.setProperty("user", proxyUser);
            // The saved "pass" entry is always empty; the password is kept in memory instead.
            proxyProp.setProperty("pass", "");
            ProxySettingsFrame.password = dialog.passwordField.getPassword();
            File proxyFile = new File(System.getProperty("user.dir") + File.separator + "DesktopSignerParams"
                + File.separator + "proxy.properties");
            out = new FileOutputStream(proxyFile);
            proxyProp.store(out, "");
            dialog.dispose();
        } catch (IOException e1) {

            ProxySettingsFrame.logger.error(e1.getMessage(), e1);
        } finally {
            // out stays null when the file could not be opened.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e2) {

                    ProxySettingsFrame.logger.error(e2.getMessage());
                }
            }
        }
    }
}
