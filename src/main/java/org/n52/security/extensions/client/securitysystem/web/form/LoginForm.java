/*
 * Struts form bean with the username, password and WSS URL that LoginAction receives; the test's
 * loginForm fills all three before executing that action.
 */
package org.n52.security.extensions.client.securitysystem.web.form;

import org.apache.struts.action.ActionForm;

public class LoginForm extends ActionForm {

    private String mUsername;

    private String mPassword;

    private String mWssURL;

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String pUsername) {
        mUsername = pUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String pPassword) {
        mPassword = pPassword;
    }

    public String getWssURL() {
        return mWssURL;
    }

    public void setWssURL(String pWssURL) {
        mWssURL = pWssURL;
    }
}
