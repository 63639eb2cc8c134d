/*
 * Holds one facade's settings as a Struts form bean: the WSS URL it forwards to, the user and
 * password, the authentication method and type, an optional WAS URL, and an expiration instant.
 * The expiration instant uses -1 to mean the configuration never expires. updateExpiration moves
 * the instant only for configurations that already expire. hasExpired compares the instant with
 * the current clock, so the same configuration can turn expired between two calls without being
 * touched.
 */
package org.n52.security.extensions.client.securitysystem.processware.connection;

import org.apache.struts.action.ActionForm;

/**
 * Configuration of a facade: the WSS it forwards to, the credentials and the
 * authentication method used there, and the instant it expires.
 */
public class FacadeConfiguration extends ActionForm {

    private String mFacadeServerName;

    private String mWssURL;

    private String mUser;

    private String mPass;

    private String mAuthNMethod;

    private String mAuthNType;

    private String mWasURL;

    /**
     * Milliseconds since the epoch, or -1: never expires.
     */
    private long mExpirationInstant = -1;

    /**
     * Struts fills this instance through the setters. mExpirationInstant keeps its initial -1, and
     * updateExpiration leaves -1 alone, so a configuration made this way never expires.
     */
    public FacadeConfiguration() {
    }

    public FacadeConfiguration(String pFacadeServerName, String pWssURL, String pUser, String pPass,
                               String pAuthNMethod, String pAuthNType, long pExpirationInstant) {
        // Passes a null WAS URL, for methods that do not authenticate through a WAS; getWasURL
        // then returns null.
        this(pFacadeServerName, pWssURL, pUser, pPass, pAuthNMethod, pAuthNType, null, pExpirationInstant);
    }

    public FacadeConfiguration(String pFacadeServerName, String pWssURL, String pUser, String pPass,
                               String pAuthNMethod, String pAuthNType, String pWasURL,
                               long pExpirationInstant) {
        mFacadeServerName = pFacadeServerName;
        mWssURL = pWssURL;
        mUser = pUser;
        mPass = pPass;
        mAuthNMethod = pAuthNMethod;
        mAuthNType = pAuthNType;
        mWasURL = pWasURL;
        mExpirationInstant = pExpirationInstant;
    }

    public String getFacadeServerName() {
        return mFacadeServerName;
    }

    public void setFacadeServerName(String pFacadeServerName) {
        mFacadeServerName = pFacadeServerName;
    }

    public String getWssURL() {
        return mWssURL;
    }

    public void setWssURL(String pWssURL) {
        mWssURL = pWssURL;
    }

    public String getUser() {
        return mUser;
    }

    public void setUser(String pUser) {
        mUser = pUser;
    }

    public String getPass() {
        return mPass;
    }

    public void setPass(String pPass) {
        mPass = pPass;
    }

    public String getAuthNMethod() {
        return mAuthNMethod;
    }

    public void setAuthNMethod(String pAuthNMethod) {
        mAuthNMethod = pAuthNMethod;
    }

    public String getAuthNType() {
        return mAuthNType;
    }

    public void setAuthNType(String pAuthNType) {
        mAuthNType = pAuthNType;
    }

    public String getWasURL() {
        return mWasURL;
    }

    public void setWasURL(String pWasURL) {
        mWasURL = pWasURL;
    }

    /**
     * Lets the facade expire pTimeout milliseconds from now, unless it never
     * expires.
     */
    public void updateExpiration(long pTimeout) {
        // The -1 check keeps permanent configurations permanent. Any other value, including 0, is
        // replaced by now plus the timeout: at now T with pTimeout 60000 the instant becomes
        // T+60000. A negative timeout such as -1000 puts the instant one second in the past, so
        // hasExpired turns true at once.
        if (mExpirationInstant != -1) {
            mExpirationInstant = System.currentTimeMillis() + pTimeout;
        }
    }

    public boolean hasExpired() {
        // The comparison is strict, so at exactly the instant the configuration is not yet
        // expired; -1 is never expired whatever the clock says.
        return mExpirationInstant != -1 && System.currentTimeMillis() > mExpirationInstant;
    }
}
