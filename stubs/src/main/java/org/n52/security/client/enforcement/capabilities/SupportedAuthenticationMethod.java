/*
 * Stand-in (stubs/): small replacement of the security framework's
 * authentication method offered by a WSS.
 */
package org.n52.security.client.enforcement.capabilities;

public class SupportedAuthenticationMethod {

    private String mMethodURN;

    private String mType;

    public SupportedAuthenticationMethod(String pMethodURN, String pType) {
        mMethodURN = pMethodURN;
        mType = pType;
    }

    public String getMethodURN() {
        return mMethodURN;
    }

    public String getType() {
        return mType;
    }

    public String getTextualRepresentation() {
        return mMethodURN + " (" + mType + ")";
    }
}
