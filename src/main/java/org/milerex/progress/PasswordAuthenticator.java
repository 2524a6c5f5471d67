/*
 * Answers every java.net authentication request with one fixed user name and password, once
 * installed through Authenticator.setDefault.
 */
package org.milerex.progress;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

final class PasswordAuthenticator extends Authenticator {

    private final String username;
    private final StringBuilder password;

    PasswordAuthenticator(String proxyUser, StringBuilder passwordB) {
        super();
        this.username = proxyUser;
        this.password = passwordB;
    }

    @Override
    public final PasswordAuthentication getPasswordAuthentication() {
        // Each call builds a new char array from the shared StringBuilder.
        return new PasswordAuthentication(username, password.toString().toCharArray());
    }

}
