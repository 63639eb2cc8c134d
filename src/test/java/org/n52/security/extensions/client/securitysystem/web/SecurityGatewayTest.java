/*
 * Drives the gateway servlet and the Struts actions against local WSS, WAS and echo services
 * started through SecurityServices, using Mockito mocks for requests, sessions and responses.
 * setUp starts the services with the single user alice and initialises the servlet with a
 * temporary facade file and proxy file. tearDown stops the services and clears the proxy system
 * properties. The helper execute runs an action against a mapping with four forwards and returns
 * the name of the forward it picks. Every response built by response() writes into mBody, which
 * get resets before each request and then returns.
 */
package org.n52.security.extensions.client.securitysystem.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;
import org.n52.security.client.enforcement.capabilities.SupportedAuthenticationMethod;
import org.n52.security.extensions.client.securitysystem.processware.connection.FacadeConfiguration;
import org.n52.security.extensions.client.securitysystem.tools.FacadePersistencyManager;
import org.n52.security.extensions.client.securitysystem.web.action.LoginAction;
import org.n52.security.extensions.client.securitysystem.web.action.NewFacadeAction;
import org.n52.security.extensions.client.securitysystem.web.action.NewFacadeExtendedAction;
import org.n52.security.extensions.client.securitysystem.web.form.LoginForm;
import org.n52.security.extensions.client.securitysystem.web.form.NewFacadeExtendedForm;

import standin.SecurityServices;

/**
 * The gateway's jobs, against the stand-in WSS, WAS and echo service.
 */
public class SecurityGatewayTest {

    /**
     * Compared with the method a login facade ends up using, and given to facades built by hand.
     */
    private static final String PASSWORD_URN = "urn:opengeospatial:authNMethod:OWS:1.0:password";

    /**
     * Used for the WAS-based facade in the persistence test, together with a WAS URL and the
     * "ticket" type.
     */
    private static final String WAS_URN = "urn:opengeospatial:authNMethod:OWS:1.0:wauthns";

    /**
     * The same keys ProxySettingsHandler copies; tearDown clears them because system properties
     * are shared by the whole JVM.
     */
    private static final String[] PROXY_KEYS = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private SecurityServices mServices;

    private String mWssURL;

    private File mFacadeFile;

    private SecurityGatewayServlet mServlet = new SecurityGatewayServlet();

    /**
     * Shared by every stream returned from response(), so it must be reset before each servlet
     * call that is read back.
     */
    private ByteArrayOutputStream mBody = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed here, while the restart in servletForwardsThroughFacade reuses the port
        // read back from mWssURL. Users are given as name:password.
        mServices = SecurityServices.start(0, new String[] {"alice:secret"});
        mWssURL = mServices.getWssURL();
        mFacadeFile = new File(mFolder.getRoot(), "facades.xml");
        File lProxyFile = mFolder.newFile("proxy.properties");
        FileWriter lWriter = new FileWriter(lProxyFile);
        // nonProxyHosts covers localhost and 127.*, so requests to the local services bypass
        // proxy.invalid; the .invalid domain never resolves.
        lWriter.write("http.proxyHost=proxy.invalid\nhttp.proxyPort=3128\nhttp.nonProxyHosts=localhost|127.*\n");
        lWriter.close();

        ServletConfig lConfig = mock(ServletConfig.class);
        // The mocked config answers only these five names; Mockito returns null for any other init
        // parameter.
        when(lConfig.getInitParameter("facadeConfigFile")).thenReturn(mFacadeFile.getPath());
        when(lConfig.getInitParameter("proxyConfigFile")).thenReturn(lProxyFile.getPath());
        when(lConfig.getInitParameter("transientFacadeTimeout")).thenReturn("60");
        when(lConfig.getInitParameter("expirationCheckInterval")).thenReturn("1");
        when(lConfig.getInitParameter("reloginPageUrl")).thenReturn("/security/login.jsp");
        // init must run before doGet or doPost. After it, the proxy file's values are visible as
        // system properties, which servletForwardsThroughFacade asserts.
        mServlet.init(lConfig);
    }

    @After
    public void tearDown() {
        mServices.stop();
        for (int i = 0; i < PROXY_KEYS.length; i++) {
            System.clearProperty(PROXY_KEYS[i]);
        }
    }

    @Test
    public void loginGivesTransientOrStoredFacadeAndRefusesWrongPassword() throws Exception {
        // No persistent facade exists yet for alice, so the login makes a transient one, as the
        // containsKey check asserts.
        String lName = login("alice", "secret", "success");
        FacadeConfiguration lFacade = FacadeConfigurationManager.getInstance().find(lName);
        assertEquals(PASSWORD_URN, lFacade.getAuthNMethod());
        assertTrue(FacadeConfigurationManager.getInstance().getTransientFacadeConfigurations().containsKey(lName));

        HttpServletRequest lRequest = actionRequest();
        // A wrong password selects the "failure" forward and puts the error messages on the
        // request under Globals.ERROR_KEY.
        assertEquals("failure", execute(new LoginAction(), loginForm("alice", "wrong"), lRequest));
        ArgumentCaptor lErrors = ArgumentCaptor.forClass(ActionMessages.class);
        verify(lRequest).setAttribute(eq(Globals.ERROR_KEY), lErrors.capture());
        // Reads the first captured message; its key and its first value, the username, are
        // asserted next.
        ActionMessage lError = (ActionMessage) ((ActionMessages) lErrors.getValue()).get().next();
        assertEquals("failure.text.loginFailed", lError.getKey());
        assertEquals("alice", lError.getValues()[0]);

        // Once a persistent facade exists with the same WSS URL, user and password, the login
        // returns its name instead of making a transient one. The -1 keeps that facade from
        // expiring.
        FacadeConfigurationManager.getInstance().store(
            new FacadeConfiguration("stored", mWssURL, "alice", "secret", PASSWORD_URN, "password", -1));
        assertEquals("stored", login("alice", "secret", "success"));
    }

    @Test
    public void servletForwardsThroughFacade() throws Exception {
        // init has already applied the proxy file written in setUp.
        assertEquals("proxy.invalid", System.getProperty("http.proxyHost"));
        String lName = login("alice", "secret", "success");

        // The echo service answers with the HTTP method and the query, so this shows the GET
        // reached it with its query string intact.
        assertTrue(get(lName).startsWith("GET\nquery: REQUEST=GetCapabilities"));

        HttpServletRequest lPost = facadeRequest(lName);
        when(lPost.getContentType()).thenReturn("text/xml");
        final ByteArrayInputStream lIn = new ByteArrayInputStream("<GetFeature/>".getBytes());
        // Wraps a byte array as a servlet input stream; isFinished turns true once every byte has
        // been read.
        when(lPost.getInputStream()).thenReturn(new ServletInputStream() {
            public int read() {
                return lIn.read();
            }
            public boolean isFinished() {
                return lIn.available() == 0;
            }
            public boolean isReady() {
                return true;
            }
            public void setReadListener(ReadListener pListener) {
            }
        });
        mBody.reset();
        mServlet.doPost(lPost, response());
        // The query is null because the POST mock never stubs getQueryString, and Mockito then
        // returns null; the body arrives unchanged.
        assertEquals("POST\nquery: null\nbody: <GetFeature/>", mBody.toString());

        // the WSS restarts and forgets the session: the servlet authenticates again
        int lPort = new URL(mWssURL).getPort();
        // The new services start on the same port, so the facade's WSS URL still points at them
        // even though the old session is gone.
        mServices.stop();
        mServices = SecurityServices.start(lPort, new String[] {"alice:secret"});
        assertTrue(get(lName).startsWith("GET\n"));

        HttpServletResponse lResponse = response();
        // A facade name the servlet does not know ends in a redirect to the reloginPageUrl given
        // in setUp.
        mServlet.doGet(facadeRequest("unknown"), lResponse);
        verify(lResponse).sendRedirect("/security/login.jsp");

        // a facade whose configuration has expired is forgotten when another one is made
        FacadeConfigurationManager.getInstance().find(lName).updateExpiration(-1000);
        // A request through this other facade gives the servlet the chance to drop entries whose
        // configurations have expired.
        FacadeConfigurationManager.getInstance().addTransient(
            new FacadeConfiguration("other", mWssURL, "alice", "secret", PASSWORD_URN, "password", 0));
        assertTrue(get("other").startsWith("GET\n"));
        // Reflection reads the servlet's private mFacades map, because no accessor exposes which
        // facades it still holds.
        Field lFacades = SecurityGatewayServlet.class.getDeclaredField("mFacades");
        lFacades.setAccessible(true);
        assertFalse(((Map) lFacades.get(mServlet)).containsKey(lName));
    }

    @Test
    public void adminStoresFacadeWithChosenMethod() throws Exception {
        FacadeConfiguration lForm = new FacadeConfiguration();
        lForm.setWssURL(mWssURL);
        HttpServletRequest lRequest = actionRequest();
        // NewFacadeAction reads the WSS capabilities and puts the offered methods in the session
        // as authNMethodList. The test expects two methods, the password method first and the WAS
        // method second.
        assertEquals("newFacadeExtended", execute(new NewFacadeAction(), lForm, lRequest));
        ArgumentCaptor lMethods = ArgumentCaptor.forClass(List.class);
        verify(lRequest.getSession()).setAttribute(eq("authNMethodList"), lMethods.capture());
        List lList = (List) lMethods.getValue();
        assertEquals(2, lList.size());

        String lPassword = ((SupportedAuthenticationMethod) lList.get(0)).getTextualRepresentation();
        // A refused password selects "failure", and the facade is not stored, which the count of
        // two checks below.
        assertEquals("failure", execute(new NewFacadeExtendedAction(), facadeForm("refused", "wrong", lPassword), actionRequest()));
        assertEquals("admin", execute(new NewFacadeExtendedAction(), facadeForm("byPassword", "secret", lPassword), actionRequest()));
        String lWAS = ((SupportedAuthenticationMethod) lList.get(1)).getTextualRepresentation();
        assertEquals("admin", execute(new NewFacadeExtendedAction(), facadeForm("byWAS", "secret", lWAS), actionRequest()));

        Hashtable lStored = FacadeConfigurationManager.getInstance().getPersistentFacadeConfigurations();
        // Only byPassword and byWAS are stored; "refused" is absent.
        assertEquals(2, lStored.size());
        // A facade created with the password method keeps no WAS URL.
        assertNull(((FacadeConfiguration) lStored.get("byPassword")).getWasURL());
        // A facade stored with the WAS method works through the servlet, so the ticket path
        // through the WAS succeeds.
        assertTrue(get("byWAS").startsWith("GET\n"));
    }

    @Test
    public void facadesPersistAndTransientOnesExpire() throws Exception {
        Hashtable lFacades = new Hashtable();
        // The password holds XML special characters, so the assertion after loading checks that
        // saving and loading give back exactly "a<&\"".
        lFacades.put("was", new FacadeConfiguration("was", mWssURL, "alice", "a<&\"", WAS_URN, "ticket", "http://was/", 0));
        lFacades.put("pw", new FacadeConfiguration("pw", mWssURL, "alice", "secret", PASSWORD_URN, "password", 0));
        assertTrue(FacadePersistencyManager.saveFacades(lFacades, mFacadeFile));
        FacadeConfiguration lLoaded = FacadePersistencyManager.getFacade("was", mFacadeFile);
        assertEquals("http://was/", lLoaded.getWasURL());
        assertEquals("a<&\"", lLoaded.getPass());
        assertEquals("ticket", lLoaded.getAuthNType());
        // The assertion that follows checks deletion in the file itself, not only in lFacades.
        assertTrue(FacadePersistencyManager.deleteFacade("was", lFacades, mFacadeFile));
        assertNull(FacadePersistencyManager.getFacade("was", mFacadeFile));
        // Lookup by WSS URL, user and password still finds the remaining "pw" facade.
        assertNotNull(FacadePersistencyManager.getFacade(mWssURL, "alice", "secret", mFacadeFile));

        final FacadeConfigurationManager lManager = FacadeConfigurationManager.getInstance();
        // An instant of 1 ms after the epoch is already past, so "old" counts as expired from the
        // start.
        lManager.addTransient(new FacadeConfiguration("old", mWssURL, "bob", "x", PASSWORD_URN, "password", 1));
        // each of these logs in another user while the watchdog looks at it
        final Thread[] lLogins = new Thread[2];
        for (int i = 0; i < 2; i++) {
            final String lLate = "late" + i;
            final Thread lLogin = lLogins[i] = new Thread() {
                public void run() {
                    lManager.addTransient(new FacadeConfiguration(lLate, mWssURL, "bob", "x", PASSWORD_URN, "password", 1));
                }
            };
            // Has a never-expiring instant and overrides hasExpired. The first check starts the
            // login thread, waits up to 500 ms while that thread adds another transient facade,
            // and then reports not expired, so the table changes while the check is running.
            lManager.addTransient(new FacadeConfiguration("busy" + i, mWssURL, "bob", "x", PASSWORD_URN, "password", -1) {
                public boolean hasExpired() {
                    // The NEW state test makes each thread start only once, however often
                    // hasExpired is called.
                    if (lLogin.getState() == Thread.State.NEW) {
                        lLogin.start();
                        try {
                            lLogin.join(500);
                        } catch (InterruptedException e) {
                        }
                    }
                    return false;
                }
            });
        }
        // Polls for at most 100 × 100 ms = 10 s until both login threads have ended and exactly
        // two transient facades remain.
        for (int i = 0; i < 100 && (lLogins[0].getState() != Thread.State.TERMINATED
            || lLogins[1].getState() != Thread.State.TERMINATED
            || lManager.getTransientFacadeConfigurations().size() != 2); i++) {
            Thread.sleep(100);
        }
        assertNull(lManager.find("old"));
        // Five facades were added; old, late0 and late1 all have instant 1 and are removed,
        // leaving busy0 and busy1.
        assertEquals(2, lManager.getTransientFacadeConfigurations().size());
    }

    private String login(String pUser, String pPassword, String pForward) throws Exception {
        HttpServletRequest lRequest = actionRequest();
        assertEquals(pForward, execute(new LoginAction(), loginForm(pUser, pPassword), lRequest));
        ArgumentCaptor lName = ArgumentCaptor.forClass(String.class);
        // LoginAction reports the chosen facade name through the session attribute
        // facadeServerName; the captor returns it.
        verify(lRequest.getSession(true)).setAttribute(eq("facadeServerName"), lName.capture());
        return (String) lName.getValue();
    }

    private LoginForm loginForm(String pUser, String pPassword) {
        LoginForm lForm = new LoginForm();
        lForm.setUsername(pUser);
        lForm.setPassword(pPassword);
        lForm.setWssURL(mWssURL);
        return lForm;
    }

    private NewFacadeExtendedForm facadeForm(String pName, String pPassword, String pMethod) {
        NewFacadeExtendedForm lForm = new NewFacadeExtendedForm();
        lForm.setFacadeServerName(pName);
        lForm.setWssURL(mWssURL);
        lForm.setUser("alice");
        lForm.setPass(pPassword);
        lForm.setChosenAuthNMethod(pMethod);
        return lForm;
    }

    private String execute(Action pAction, ActionForm pForm, HttpServletRequest pRequest) throws Exception {
        ActionMapping lMapping = new ActionMapping();
        // Each name maps to "/<name>.jsp", and the returned forward's getName tells which one the
        // action chose.
        String[] lNames = {"success", "failure", "newFacadeExtended", "admin"};
        for (int i = 0; i < lNames.length; i++) {
            lMapping.addForwardConfig(new ActionForward(lNames[i], "/" + lNames[i] + ".jsp", false));
        }
        return pAction.execute(lMapping, pForm, pRequest, null).getName();
    }

    private HttpServletRequest actionRequest() {
        HttpSession lSession = mock(HttpSession.class);
        HttpServletRequest lRequest = mock(HttpServletRequest.class);
        // getSession() and getSession(true) return the same mock, so verify sees the attribute
        // whichever variant the action calls.
        when(lRequest.getSession()).thenReturn(lSession);
        when(lRequest.getSession(true)).thenReturn(lSession);
        return lRequest;
    }

    private HttpServletRequest facadeRequest(String pName) {
        HttpServletRequest lRequest = mock(HttpServletRequest.class);
        // The servlet takes the facade name from the last path segment of this URL.
        when(lRequest.getRequestURL()).thenReturn(new StringBuffer("http://localhost/security/facade/" + pName));
        return lRequest;
    }

    private String get(String pName) throws Exception {
        HttpServletRequest lGet = facadeRequest(pName);
        when(lGet.getQueryString()).thenReturn("REQUEST=GetCapabilities");
        // Both the raw query string and the parameter map are stubbed with the same single
        // parameter.
        when(lGet.getParameterMap()).thenReturn(Collections.singletonMap("REQUEST", new String[] {"GetCapabilities"}));
        mBody.reset();
        mServlet.doGet(lGet, response());
        return mBody.toString();
    }

    private HttpServletResponse response() throws Exception {
        HttpServletResponse lResponse = mock(HttpServletResponse.class);
        when(lResponse.getOutputStream()).thenReturn(new ServletOutputStream() {
            public void write(int pByte) {
                // Copies every byte of any response into the shared mBody.
                mBody.write(pByte);
            }
            public boolean isReady() {
                return true;
            }
            public void setWriteListener(WriteListener pListener) {
            }
        });
        return lResponse;
    }
}
