/*
 * Serves as an HTTP gateway in which each request URL names a facade. The facade's stored
 * configuration supplies the target service, authentication method and credentials, and the
 * request is forwarded through that facade's SecuritySystemClient with the reply written back to
 * the client. init reads the configuration paths and timings and creates the shared
 * FacadeConfigurationManager that findFacade relies on. GET query strings are rebuilt into a
 * normalized text payload and POST bodies are streamed through. Both go to forwardRequest, which
 * authenticates with at most one retry.
 */
package org.n52.security.extensions.client.securitysystem.web;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.n52.security.client.ClientException;
import org.n52.security.client.enforcement.capabilities.AcceptedAuthenticationService;
import org.n52.security.client.enforcement.capabilities.SupportedAuthenticationMethod;
import org.n52.security.client.enforcement.capabilities.WASAuthenticationMethod;
import org.n52.security.client.securitysystem.SecuritySystemClient;
import org.n52.security.common.authentication.Credential;
import org.n52.security.common.authentication.PasswordCredential;
import org.n52.security.common.protocol.artifact.ServiceException;
import org.n52.security.common.protocol.artifact.Transferable;
import org.n52.security.common.protocol.artifact.TransferableFactory;
import org.n52.security.extensions.client.securitysystem.facade.Facade;
import org.n52.security.extensions.client.securitysystem.processware.connection.FacadeConfiguration;
import org.n52.security.extensions.client.securitysystem.web.exceptionHandler.CommonExceptionHandler;

public class SecurityGatewayServlet extends HttpServlet {
    /**
     * Set by init and read by FacadeConfigurationManager.getInstance(), so that call finds a
     * manager only after init has run.
     */
    public static String FACADE_CONFIG_FILE;

    public static String PROXY_CONFIG_FILE;

    private static Logger sLogger = Logger.getLogger(SecurityGatewayServlet.class);

    private FacadeConfigurationManager mFacadeConfigManager;

    /**
     * Facade objects by facade name, accessed only inside the synchronized findFacade.
     */
    private HashMap mFacades = new HashMap();

    private String mReloginPageURL = "";

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        FACADE_CONFIG_FILE = getInitParameter("facadeConfigFile");
        PROXY_CONFIG_FILE = getInitParameter("proxyConfigFile");

        // Init parameters are given in seconds and converted to milliseconds, so 1800 becomes
        // 1800000. A missing or non-numeric value makes parseLong throw NumberFormatException and
        // init fails.
        long lTransientFacadeTimeout = Long
            .parseLong(getInitParameter("transientFacadeTimeout")) * 1000;
        long lWatchdogInterval = Long
            .parseLong(getInitParameter("expirationCheckInterval")) * 1000;
        mReloginPageURL = getInitParameter("reloginPageUrl");
        sLogger.info("Relogin url: " + mReloginPageURL);

        mFacadeConfigManager = FacadeConfigurationManager
            .getInstance(new File(FACADE_CONFIG_FILE));
        mFacadeConfigManager.setTransientFacadeTimeout(lTransientFacadeTimeout);
        // This interrupts the watchdog, so the new interval applies from its next pause rather
        // than after the default minute.
        mFacadeConfigManager.setExpirationWatchdogInterval(lWatchdogInterval);
        ProxySettingsHandler.loadInProxySettings();
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        Facade lFacade = null;
        try {
            lFacade = findFacade(request);
        } catch (ClientException e) {
            //if we can't find a facade and we have specified a 
            //relogin page, please redirect, else throw
            if (mReloginPageURL != null && !mReloginPageURL.equals("")) {
                response.sendRedirect(mReloginPageURL);
                return;
            }
            throw e;
        }

        String owsRequest = getQueryString(request);
        if (owsRequest == null) {
            sLogger.debug("Service request is null. Setting to empty string");
            owsRequest = "";
        }

        // Set transfer config
        Transferable lTrans = TransferableFactory.getInstance()
            .createTextualTransferable("text/plain", owsRequest, "UTF-8");
        forwardRequest(lTrans, lFacade, response, "HTTP_GET");
    }

    /**
     * Rebuilds the query string from the parameter map of the request,
     * encoding names and values again and joining multiple values of one
     * parameter with commas. This normalizes
     * the query string received from the client so the parameters can be
     * extracted more easily.
     * 
     * @param pRequest
     *            The HTTP request received from the client.
     * @return The rebuilt query string, or null if the request has no query
     *         string.
     */
    private String getQueryString(HttpServletRequest pRequest)
        throws UnsupportedEncodingException {

        String lQueryString = pRequest.getQueryString();
        if (sLogger.isDebugEnabled()) {
            sLogger.debug("QueryString (org)" + lQueryString);
        }
        if (lQueryString == null)
            return lQueryString;

        // For example, a=1&b=x%20y&b=z gives parameters a=[1] and b=[x y, z] and is rebuilt as
        // a=1&b=x+y,z, since URLEncoder writes spaces as +. A literal comma inside a value is
        // encoded as %2C, so it stays distinct from the separator. Parameter order follows the
        // map's iteration order, and an empty map yields an empty string.
        StringBuffer lBuffer = new StringBuffer(lQueryString.length());

        Map lMap = pRequest.getParameterMap();
        for (Iterator lIt = lMap.entrySet().iterator(); lIt.hasNext();) {
            Map.Entry lEntry = (Map.Entry) lIt.next();
            lBuffer.append(URLEncoder.encode((String) lEntry.getKey(), "UTF-8"));
            lBuffer.append("=");
            String[] lValues = (String[]) lEntry.getValue();
            for (int i = 0; i < lValues.length; i++) {
                String lValue = lValues[i];
                lBuffer.append(URLEncoder.encode(lValue, "UTF-8"));
                if (i < lValues.length - 1) {
                    lBuffer.append(",");
                }
            }
            lBuffer.append("&");
        }
        // get rid of the last &
        if (lBuffer.length() > 0)
            lBuffer.deleteCharAt(lBuffer.length() - 1);

        lQueryString = lBuffer.toString();

        if (sLogger.isDebugEnabled()) {
            sLogger.debug("QueryString (new)" + lQueryString);
        }

        return lQueryString;
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        Facade lFacade = null;
        try {
            lFacade = findFacade(request);
        } catch (ClientException e) {
            //if we can't find a facade and we have specified a 
            //relogin page, please redirect, else throw
            if (mReloginPageURL != null && !mReloginPageURL.equals("")) {
                response.sendRedirect(mReloginPageURL);
                return;
            }
            throw e;
        }

        // Read encoding and content type of the request
        String lEncoding = request.getCharacterEncoding();
        String lContentType = request.getContentType();
        Transferable lTrans = TransferableFactory.getInstance()
            .createStreamTransferable(lContentType, request.getInputStream(),
                                      lEncoding);
        forwardRequest(lTrans, lFacade, response, "HTTP_POST");
    }

    private void forwardRequest(Transferable request, Facade pFacade,
                                HttpServletResponse response, String pDcpType)
        throws IOException {
        try {
            ServletOutputStream out = response.getOutputStream();
            SecuritySystemClient secSysClient = pFacade.getSecuritySystemClient();

            FacadeConfiguration lFacConf = pFacade.getConfiguration();
            SupportedAuthenticationMethod authMethod = null;
            // A WAS URL in the configuration selects WAS authentication, with the URL wrapped in
            // an accepted-service description that has a fixed name and version list. Otherwise
            // the stored method and type are used directly.
            if (lFacConf.getWasURL() != null) {
                authMethod = new WASAuthenticationMethod(
                	new AcceptedAuthenticationService(
               			"wasDummyName", 
               			lFacConf.getWasURL(),
               			new String[] {"1.1"}));
            }
            else {
            	authMethod = new SupportedAuthenticationMethod(
                	lFacConf.getAuthNMethod(), lFacConf.getAuthNType());
            	}
            Credential credential = new PasswordCredential(lFacConf.getUser(),
                                                           lFacConf.getPass());
            int retries = 0;
            boolean retry = true;

            // At most two attempts run. The first has retries 0. After an AuthenticationFailed
            // ServiceException, a second runs with retries 1, and authenticate then receives true
            // as its third argument.
            while (retry && retries <= 1) {
                try {
                    String sessionID = secSysClient
                        .authenticate(authMethod, credential, retries > 0);
    
                    if (sessionID != null) {
                        secSysClient.doRequest(request, sessionID, response, pDcpType);
                    } else {
                        // A null session ID is reported to the client as a ClientException written
                        // into the response body rather than as an HTTP error status.
                        new ClientException(
                                            "User '"
                                                + lFacConf.getUser()
                                                + "' could not be authenticated at the WSS.")
                            .write(out);
                    }
                    retry = false;
                } catch (ServiceException se) {
                    if (retries < 1
                        && se.getErrorCode().equals("AuthenticationFailed")) {
                        retries++;
                        // do retry
                    } else {
                        // Any other service error, or a second AuthenticationFailed, ends the loop
                        // with the exception's payload as the response body.
                        retry = false;
                        out.write(se.getAsTransferable().getPayload().toString().getBytes());
                    }
                }
            }
            out.flush();
            out.close();

        } catch (Exception e) {
            // Other failures, unchecked ones included, become an HTTP 500 whose message carries
            // the stack trace.
            sLogger.error(e, e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                               CommonExceptionHandler.getStackTraceAsString(e));
        }
    }

    /**
     * Synchronized because request threads share mFacades, a plain HashMap. Throws ClientException
     * when the name has neither a transient nor a stored configuration; doGet and doPost turn that
     * into a redirect when a relogin page is configured.
     */
    private synchronized Facade findFacade(HttpServletRequest pRequest)
        throws ClientException {
        // Retrieve the request
        StringBuffer requestWithoutQuery = pRequest.getRequestURL();
        String facadeName = Facade.getFacadeName(requestWithoutQuery);

        Facade lFacade = (Facade) mFacades.get(facadeName);
        // The configuration is looked up on every request, even when a Facade is cached, so a
        // removed or expired configuration makes the request fail.
        FacadeConfiguration lFacConf = mFacadeConfigManager.find(facadeName);
        if (lFacConf != null) {
            // Each request pushes the expiration forward by the transient timeout, so a facade in
            // use stays alive.
            lFacConf.updateExpiration(mFacadeConfigManager
                .getTransientFacadeTimeout());

            if (lFacade == null && lFacConf != null) {
                // forget the facades whose configuration has expired
                for (Iterator lIt = mFacades.values().iterator(); lIt.hasNext();) {
                    if (((Facade) lIt.next()).getConfiguration().hasExpired()) {
                        lIt.remove();
                    }
                }
                // The request URL without its query is handed to the new Facade, which is cached
                // for later requests with the same name.
                lFacade = new Facade(requestWithoutQuery.toString(), lFacConf);
                mFacades.put(facadeName, lFacade);
            }
            return lFacade;
        } else {
            sLogger.warn("Requested unknown facade URL: " + facadeName);
            throw new ClientException(
                    "Requested facade '"
                        + facadeName
                        + "' hasn't been created yet or has expired. Please relogin.");
        }
    }
}
