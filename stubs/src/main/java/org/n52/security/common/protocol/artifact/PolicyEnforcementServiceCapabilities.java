/*
 * Stand-in (stubs/): small replacement of the security framework's
 * capabilities document of a WSS.
 */
package org.n52.security.common.protocol.artifact;

public class PolicyEnforcementServiceCapabilities {

    private String mCapabilitiesXML;

    public PolicyEnforcementServiceCapabilities(String pCapabilitiesXML) {
        mCapabilitiesXML = pCapabilitiesXML;
    }

    public String getCapabilitiesXML() {
        return mCapabilitiesXML;
    }
}
