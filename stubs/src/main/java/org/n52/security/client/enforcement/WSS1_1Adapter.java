/*
 * Stand-in (stubs/): small replacement of the security framework's adapter
 * for a WSS 1.1, speaking the protocol of the stand-in WSS
 * (standin.SecurityServices) over HTTP.
 */
package org.n52.security.client.enforcement;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.n52.security.common.protocol.artifact.PolicyEnforcementServiceCapabilities;
import org.n52.security.common.protocol.artifact.Transferable;

public class WSS1_1Adapter {

    public static final String FORM = "application/x-www-form-urlencoded";

    private String mURL;

    /**
     * @param pServiceFactory not used by this stand-in
     */
    public WSS1_1Adapter(String pURL, Object pServiceFactory) {
        mURL = pURL;
    }

    public PolicyEnforcementServiceCapabilities getCapabilities(String pVersion, String pService)
        throws IOException {
        HttpURLConnection lConn = send(mURL + "?REQUEST=GetCapabilities&SERVICE=" + pService
            + "&VERSION=" + pVersion, null, null);
        return new PolicyEnforcementServiceCapabilities(read(lConn));
    }

    /**
     * @param pCredentials form encoded USER and PASSWORD, or TICKET of a WAS
     * @return the id of a new session, or null when the WSS refuses the credentials
     */
    public String getSession(String pCredentials) throws IOException {
        HttpURLConnection lConn = send(mURL + "?REQUEST=GetSession", FORM, pCredentials.getBytes("UTF-8"));
        return lConn.getResponseCode() == HttpURLConnection.HTTP_OK ? read(lConn) : null;
    }

    /**
     * Has the WSS forward the request to the protected service.
     */
    public HttpURLConnection doService(String pSessionID, String pDcpType, Transferable pRequest)
        throws IOException {
        return send(mURL + "?REQUEST=DoService&SESSIONID=" + pSessionID + "&DCP=" + pDcpType,
                    pRequest.getContentType(), pRequest.getPayloadBytes());
    }

    /**
     * Sends a GET request, or a POST request when a body is given.
     */
    public static HttpURLConnection send(String pURL, String pContentType, byte[] pBody) throws IOException {
        HttpURLConnection lConn = (HttpURLConnection) new URL(pURL).openConnection();
        if (pBody != null) {
            lConn.setDoOutput(true);
            if (pContentType != null) {
                lConn.setRequestProperty("Content-Type", pContentType);
            }
            lConn.getOutputStream().write(pBody);
        }
        return lConn;
    }

    /**
     * @return the body of the answer, also of an error answer
     */
    public static String read(HttpURLConnection pConn) throws IOException {
        InputStream lIn = pConn.getResponseCode() < 400 ? pConn.getInputStream() : pConn.getErrorStream();
        return new String(lIn.readAllBytes(), "UTF-8");
    }
}
