/*
 * Stand-in (stubs/) for the servers the gateway talks to, so that it can be
 * run and tested on one machine: a Web Security Service (WSS) at /wss, a Web
 * Authentication Service (WAS) at /was and, as the protected OGC service, an
 * echo at /echo that answers with the method, query and body it received.
 *
 * Usage: java -cp target/classes standin.SecurityServices PORT USER:PASSWORD...
 */
package standin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.n52.security.client.enforcement.WSS1_1Adapter;
import org.n52.security.client.enforcement.capabilities.WASAuthenticationMethod;
import org.n52.security.common.protocol.artifact.ServiceException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SecurityServices implements HttpHandler {

    private Map mPasswords = new HashMap();

    private Set mTickets = Collections.synchronizedSet(new HashSet());

    private Set mSessions = Collections.synchronizedSet(new HashSet());

    private HttpServer mServer;

    private ExecutorService mExecutor = Executors.newCachedThreadPool();

    private String mBaseURL;

    /**
     * @param pPort 0 for a free port
     * @param pUsers the accepted users, each as USER:PASSWORD
     */
    public static SecurityServices start(int pPort, String[] pUsers) throws IOException {
        SecurityServices lServices = new SecurityServices();
        for (int i = 0; i < pUsers.length; i++) {
            String[] lUser = pUsers[i].split(":", 2);
            lServices.mPasswords.put(lUser[0], lUser[1]);
        }
        lServices.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
        lServices.mServer.createContext("/", lServices);
        lServices.mServer.setExecutor(lServices.mExecutor);
        lServices.mServer.start();
        InetSocketAddress lAddress = lServices.mServer.getAddress();
        lServices.mBaseURL = "http://" + lAddress.getAddress().getHostAddress() + ":" + lAddress.getPort();
        return lServices;
    }

    public static void main(String[] pArgs) throws IOException {
        String[] lUsers = new String[pArgs.length - 1];
        System.arraycopy(pArgs, 1, lUsers, 0, lUsers.length);
        SecurityServices lServices = start(Integer.parseInt(pArgs[0]), lUsers);
        System.out.println("WSS: " + lServices.getWssURL() + "  WAS: " + lServices.mBaseURL + "/was");
    }

    public String getWssURL() {
        return mBaseURL + "/wss";
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public void handle(HttpExchange pExchange) throws IOException {
        String lPath = pExchange.getRequestURI().getPath();
        String lQuery = pExchange.getRequestURI().getRawQuery();
        byte[] lBody = pExchange.getRequestBody().readAllBytes();
        Map lParams = parse(lQuery);
        String lContentType = pExchange.getRequestHeaders().getFirst("Content-Type");
        if (WSS1_1Adapter.FORM.equals(lContentType)) {
            lParams.putAll(parse(new String(lBody, "UTF-8")));
        }
        String lRequest = String.valueOf(lParams.get("REQUEST"));

        if (lPath.equals("/echo")) {
            answer(pExchange, 200, "text/plain", pExchange.getRequestMethod() + "\nquery: " + lQuery
                + "\nbody: " + new String(lBody, "UTF-8"));
        } else if (lPath.equals("/was")) {
            if (passwordAccepted(lParams)) {
                answerNewID(pExchange, mTickets);
            } else {
                report(pExchange, 401, "AuthenticationFailed", "Wrong user name or password.");
            }
        } else if (lPath.equals("/wss") && lRequest.equals("GetCapabilities")) {
            answer(pExchange, 200, "text/xml", "<?xml version=\"1.0\"?>\n<Capabilities service=\"WSS\" version=\"1.1\">"
                + "<AuthenticationMethod method=\"urn:opengeospatial:authNMethod:OWS:1.0:password\" type=\"password\"/>"
                + "<AuthenticationMethod method=\"" + WASAuthenticationMethod.METHOD_URN + "\" type=\"ticket\">"
                + "<AuthenticationService name=\"WAS\" url=\"" + mBaseURL + "/was\" versions=\"1.1\"/>"
                + "</AuthenticationMethod></Capabilities>");
        } else if (lPath.equals("/wss") && lRequest.equals("GetSession")) {
            if (lParams.containsKey("TICKET") ? mTickets.remove(lParams.get("TICKET")) : passwordAccepted(lParams)) {
                answerNewID(pExchange, mSessions);
            } else {
                report(pExchange, 401, "AuthenticationFailed", "Credentials refused.");
            }
        } else if (lPath.equals("/wss") && lRequest.equals("DoService")) {
            if (!mSessions.contains(lParams.get("SESSIONID"))) {
                report(pExchange, 403, "AuthenticationFailed", "Unknown session.");
                return;
            }
            // DoService checks only that the session id was issued, then forwards every request to
            // the echo; no access policy is evaluated and no protected service is chosen, whereas
            // a real WSS enforces its policies before passing a request on to the service it
            // protects.
            HttpURLConnection lService;
            if ("HTTP_GET".equals(lParams.get("DCP"))) {
                lService = WSS1_1Adapter.send(mBaseURL + "/echo?" + new String(lBody, "UTF-8"), null, null);
            } else {
                lService = WSS1_1Adapter.send(mBaseURL + "/echo", lContentType, lBody);
            }
            answer(pExchange, lService.getResponseCode(), lService.getContentType(), WSS1_1Adapter.read(lService));
        } else {
            report(pExchange, 400, "OperationNotSupported", "Unknown request: " + lPath + " " + lRequest);
        }
    }

    /**
     * Answers with a new ticket or session id, kept in pIssued.
     */
    private static void answerNewID(HttpExchange pExchange, Set pIssued) throws IOException {
        String lID = UUID.randomUUID().toString();
        pIssued.add(lID);
        answer(pExchange, 200, "text/plain", lID);
    }

    private boolean passwordAccepted(Map pParams) {
        Object lPassword = mPasswords.get(pParams.get("USER"));
        return lPassword != null && lPassword.equals(pParams.get("PASSWORD"));
    }

    private static Map parse(String pForm) throws IOException {
        Map lParams = new HashMap();
        String[] lPairs = pForm == null ? new String[0] : pForm.split("&");
        for (int i = 0; i < lPairs.length; i++) {
            String[] lPair = lPairs[i].split("=", 2);
            lParams.put(URLDecoder.decode(lPair[0], "UTF-8"), lPair.length > 1 ? URLDecoder.decode(lPair[1], "UTF-8") : "");
        }
        return lParams;
    }

    private static void report(HttpExchange pExchange, int pStatus, String pCode, String pMessage) throws IOException {
        Object lReport = new ServiceException(pCode, pMessage).getAsTransferable().getPayload();
        answer(pExchange, pStatus, "application/vnd.ogc.se_xml", lReport.toString());
    }

    private static void answer(HttpExchange pExchange, int pStatus, String pContentType, String pBody) throws IOException {
        byte[] lBytes = pBody.getBytes("UTF-8");
        pExchange.getResponseHeaders().set("Content-Type", pContentType);
        pExchange.sendResponseHeaders(pStatus, lBytes.length);
        pExchange.getResponseBody().write(lBytes);
        pExchange.close();
    }
}
