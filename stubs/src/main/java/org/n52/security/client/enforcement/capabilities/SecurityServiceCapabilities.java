/*
 * Stand-in (stubs/): small replacement of the security framework's
 * parser of a WSS capabilities document, in the format of the stand-in WSS
 * (standin.SecurityServices).
 */
package org.n52.security.client.enforcement.capabilities;

import java.util.Iterator;
import java.util.Vector;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * Reads a capabilities document's AuthenticationMethod elements in order: one with an
 * AuthenticationService child becomes a WAS method, any other a plain method.
 */
public class SecurityServiceCapabilities {

    private Vector mSupportedAuthNMethods = new Vector();

    public SecurityServiceCapabilities(InputSource pSource) throws DocumentException {
        Element lRoot = new SAXReader().read(pSource).getRootElement();
        for (Iterator lIt = lRoot.elementIterator("AuthenticationMethod"); lIt.hasNext();) {
            Element lMethod = (Element) lIt.next();
            Element lService = lMethod.element("AuthenticationService");
            if (lService != null) {
                mSupportedAuthNMethods.add(new WASAuthenticationMethod(new AcceptedAuthenticationService(
                    lService.attributeValue("name"), lService.attributeValue("url"),
                    lService.attributeValue("versions").split(","))));
            } else {
                mSupportedAuthNMethods.add(new SupportedAuthenticationMethod(
                    lMethod.attributeValue("method"), lMethod.attributeValue("type")));
            }
        }
    }

    public Vector getSupportedAuthNMethods() {
        return mSupportedAuthNMethods;
    }
}
