/*
 * Stand-in (stubs/): small replacement of the security framework's
 * authentication method through a Web Authentication Service (WAS).
 */
package org.n52.security.client.enforcement.capabilities;

public class WASAuthenticationMethod extends SupportedAuthenticationMethod {

    public static final String METHOD_URN = "urn:opengeospatial:authNMethod:OWS:1.0:wauthns";

    private AcceptedAuthenticationService mAccAuthNService;

    public WASAuthenticationMethod(AcceptedAuthenticationService pAccAuthNService) {
        super(METHOD_URN, "ticket");
        mAccAuthNService = pAccAuthNService;
    }

    public AcceptedAuthenticationService getAccAuthNService() {
        return mAccAuthNService;
    }
}
