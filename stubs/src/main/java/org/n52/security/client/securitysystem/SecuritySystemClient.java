/*
 * Stand-in (stubs/): small replacement of the security framework's client of
 * a WSS. It keeps the session of its last authentication.
 */
package org.n52.security.client.securitysystem;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.n52.security.client.enforcement.WSS1_1Adapter;
import org.n52.security.client.enforcement.capabilities.SecurityServiceCapabilities;
import org.n52.security.client.enforcement.capabilities.SupportedAuthenticationMethod;
import org.n52.security.client.enforcement.capabilities.WASAuthenticationMethod;
import org.n52.security.common.authentication.Credential;
import org.n52.security.common.authentication.PasswordCredential;
import org.n52.security.common.protocol.artifact.ServiceException;
import org.n52.security.common.protocol.artifact.Transferable;
import org.xml.sax.InputSource;

public class SecuritySystemClient {

    private static final Pattern REPORT = Pattern.compile("code=\"([^\"]*)\">([^<]*)<");

    private WSS1_1Adapter mAdapter;

    private String mSessionID;

    public SecuritySystemClient(URL pWssURL) {
        mAdapter = new WSS1_1Adapter(pWssURL.toString(), null);
    }

    public SupportedAuthenticationMethod[] getAuthenticationMethods() throws ServiceException {
        try {
            String lXML = mAdapter.getCapabilities("1.1", "WSS").getCapabilitiesXML();
            Vector lMethods = new SecurityServiceCapabilities(new InputSource(new StringReader(lXML)))
                .getSupportedAuthNMethods();
            return (SupportedAuthenticationMethod[]) lMethods.toArray(new SupportedAuthenticationMethod[0]);
        } catch (Exception e) {
            throw new ServiceException("NoApplicableCode", e.toString());
        }
    }

    /**
     * Authenticates with the first method that the WSS offers.
     */
    public String authenticate(String pUser, String pPassword) throws ServiceException {
        return authenticate(getAuthenticationMethods()[0], new PasswordCredential(pUser, pPassword), false);
    }

    /**
     * @param pRenew whether to give up the session kept by this client
     * @return the WSS session id, or null when the credentials are refused
     */
    public String authenticate(SupportedAuthenticationMethod pMethod, Credential pCredential, boolean pRenew)
        throws ServiceException {
        if (mSessionID != null && !pRenew) {
            return mSessionID;
        }
        PasswordCredential lPassword = (PasswordCredential) pCredential;
        try {
            String lCredentials = "USER=" + URLEncoder.encode(lPassword.getUsername(), "UTF-8")
                + "&PASSWORD=" + URLEncoder.encode(lPassword.getPassword(), "UTF-8");
            if (pMethod instanceof WASAuthenticationMethod) {
                String lWasURL = ((WASAuthenticationMethod) pMethod).getAccAuthNService().getAuthenticationServiceURL();
                HttpURLConnection lWAS = WSS1_1Adapter.send(lWasURL, WSS1_1Adapter.FORM, lCredentials.getBytes("UTF-8"));
                if (lWAS.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    mSessionID = null;
                    return null;
                }
                lCredentials = "TICKET=" + URLEncoder.encode(WSS1_1Adapter.read(lWAS), "UTF-8");
            }
            mSessionID = mAdapter.getSession(lCredentials);
            return mSessionID;
        } catch (IOException e) {
            throw new ServiceException("NoApplicableCode", e.toString());
        }
    }

    /**
     * Sends the request through the WSS and writes the protected service's
     * answer to the response.
     * 
     * @param pDcpType HTTP_GET: the payload is the query string; HTTP_POST: the body
     * @throws ServiceException with the WSS's error code, e.g. AuthenticationFailed
     *             when it doesn't know the session
     */
    public void doRequest(Transferable pRequest, String pSessionID, HttpServletResponse pResponse,
                          String pDcpType) throws ServiceException, IOException {
        HttpURLConnection lConn = mAdapter.doService(pSessionID, pDcpType, pRequest);
        if (lConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            Matcher lReport = REPORT.matcher(WSS1_1Adapter.read(lConn));
            if (lReport.find()) {
                throw new ServiceException(lReport.group(1), lReport.group(2));
            }
            throw new ServiceException("NoApplicableCode", "WSS answered " + lConn.getResponseCode());
        }
        pResponse.setContentType(lConn.getContentType());
        lConn.getInputStream().transferTo(pResponse.getOutputStream());
    }
}
