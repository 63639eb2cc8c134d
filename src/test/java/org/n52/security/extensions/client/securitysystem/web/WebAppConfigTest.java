/*
 * Parses web.xml and struts-config.xml under src/main/webapp and fails if any servlet class,
 * form-bean type or action type cannot be loaded by Class.forName. It also fails if an action's
 * forward path is not an existing file. The relative WEBAPP path requires the project root as the
 * working directory.
 */
package org.n52.security.extensions.client.securitysystem.web;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Iterator;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Test;

/**
 * The classes and pages that web.xml and struts-config.xml name exist.
 */
public class WebAppConfigTest {

    private static final String WEBAPP = "src/main/webapp";

    @Test
    public void configurationNamesExistingClassesAndPages() throws Exception {
        SAXReader lReader = new SAXReader();
        lReader.setValidation(false);
        // With the standard Xerces parser, turning validation off alone still fetches the external
        // DTD named in the DOCTYPE. This feature stops that fetch.
        lReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Element lWeb = lReader.read(new File(WEBAPP, "WEB-INF/web.xml")).getRootElement();
        for (Iterator lIt = lWeb.elements("servlet").iterator(); lIt.hasNext();) {
            Class.forName(((Element) lIt.next()).elementTextTrim("servlet-class"));
        }
        Element lStruts = lReader.read(new File(WEBAPP, "WEB-INF/struts-config.xml")).getRootElement();
        for (Iterator lIt = lStruts.element("form-beans").elements().iterator(); lIt.hasNext();) {
            Class.forName(((Element) lIt.next()).attributeValue("type"));
        }
        for (Iterator lIt = lStruts.element("action-mappings").elements().iterator(); lIt.hasNext();) {
            Element lAction = (Element) lIt.next();
            Class.forName(lAction.attributeValue("type"));
            for (Iterator lForwards = lAction.elements("forward").iterator(); lForwards.hasNext();) {
                String lPage = ((Element) lForwards.next()).attributeValue("path");
                // The forward path is resolved under WEBAPP, so "/admin.jsp" is checked as
                // src/main/webapp/admin.jsp; the path itself is the failure message.
                assertTrue(lPage, new File(WEBAPP, lPage).isFile());
            }
        }
    }
}
