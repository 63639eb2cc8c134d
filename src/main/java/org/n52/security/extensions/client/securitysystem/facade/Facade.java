package org.n52.security.extensions.client.securitysystem.facade;

import java.net.MalformedURLException;
import java.net.URL;

import org.n52.security.client.securitysystem.SecuritySystemClient;
import org.n52.security.extensions.client.securitysystem.processware.connection.FacadeConfiguration;

/**
 * A facade in use: its configuration and the client of its WSS, which keeps
 * the WSS session for the following requests.
 */
public class Facade {

    private FacadeConfiguration mConfiguration;

    private SecuritySystemClient mSecuritySystemClient;

    /**
     * @param pFacadeURL the URL of the facade, ending with its name
     */
    public Facade(String pFacadeURL, FacadeConfiguration pConfiguration) {
        mConfiguration = pConfiguration;
    }

    /**
     * @return the last path segment of the facade's URL
     */
    public static String getFacadeName(StringBuffer pRequestURL) {
        return pRequestURL.substring(pRequestURL.lastIndexOf("/") + 1);
    }

    public FacadeConfiguration getConfiguration() {
        return mConfiguration;
    }

    public synchronized SecuritySystemClient getSecuritySystemClient() throws MalformedURLException {
        if (mSecuritySystemClient == null) {
            mSecuritySystemClient = new SecuritySystemClient(new URL(mConfiguration.getWssURL()));
        }
        return mSecuritySystemClient;
    }
}
