/*
 * Stand-in (stubs/): small replacement of the security framework's
 * description of a WAS that a WSS accepts.
 */
package org.n52.security.client.enforcement.capabilities;

public class AcceptedAuthenticationService {

    private String mAuthenticationServiceURL;

    /**
     * @param pName not used by this stand-in
     * @param pVersions not used by this stand-in
     */
    public AcceptedAuthenticationService(String pName, String pURL, String[] pVersions) {
        mAuthenticationServiceURL = pURL;
    }

    public String getAuthenticationServiceURL() {
        return mAuthenticationServiceURL;
    }
}
