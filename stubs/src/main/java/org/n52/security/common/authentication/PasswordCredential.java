/*
 * Stand-in (stubs/): small replacement of the security framework's
 * PasswordCredential.
 */
package org.n52.security.common.authentication;

/**
 * Holds a given user name and password.
 */
public class PasswordCredential implements Credential {

    private String mUsername;

    private String mPassword;

    public PasswordCredential(String pUsername, String pPassword) {
        mUsername = pUsername;
        mPassword = pPassword;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }
}
