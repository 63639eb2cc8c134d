/*
 * Persists facade configurations as an XML file whose root holds one wss element per facade, keyed
 * by its name attribute, with url, user and pass children and a ChosenAuthenticationMethod
 * element. saveFacades rewrites the whole file from a name-to-FacadeConfiguration Hashtable, and
 * loadFacades parses the file into a fresh Hashtable. The other methods load that table, search or
 * change it, and save it again. The two getFacade methods reread the file on every call.
 */
package org.n52.security.extensions.client.securitysystem.tools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.n52.security.extensions.client.securitysystem.processware.connection.FacadeConfiguration;

public class FacadePersistencyManager {

    private static Logger LOGGER = Logger.getLogger(FacadePersistencyManager.class);

    // Tag and attribute names
    private final static String XML_TAGNAME_ROOT = "wscdata";
    private final static String XML_TAGNAME_WSS = "wss";
    private final static String XML_TAGPARAM_FACADENAME = "name";
    private final static String XML_TAGNAME_WSSURL = "url";
    private final static String XML_TAGNAME_WSSUSER = "user";
    private final static String XML_TAGNAME_WSSPASS = "pass";
    private final static String XML_TAGNAME_WSSAUTHNMETHOD = "ChosenAuthenticationMethod";

    
    /**
     * Writes the table as the complete file content, replacing what was there. Returns false only
     * when an IOException occurs while creating or writing the file, after logging it. Element
     * order follows the Hashtable's key enumeration, so it can differ between runs.
     */
    public static boolean saveFacades(Hashtable facadeServerConfigTable, File storage) {
        boolean res = true;
        try {
            // A missing file is created together with any missing parent directories. The absolute
            // form is needed because a relative File such as one for "x.xml" has no parent.
            if (!storage.exists()) {
                storage.getAbsoluteFile().getParentFile().mkdirs();
                storage.createNewFile();
            }
            BufferedWriter out = new BufferedWriter(new FileWriter(storage));
            // The whole document is built in memory and handed to the writer in a single write
            // call.
            StringBuffer sb = new StringBuffer();
            Enumeration servers = facadeServerConfigTable.keys();
            sb.append("<?xml version=\"1.0\"?>\n");
            sb.append("<" + XML_TAGNAME_ROOT + ">");

            while (servers.hasMoreElements()) {
                String serverName = (String) servers.nextElement();
                FacadeConfiguration wsscreds = (FacadeConfiguration) facadeServerConfigTable.get(serverName);
                // Every name and value passes through escapeXml, so characters such as & or < in a
                // password or URL keep the markup parseable by loadFacades.
                sb.append("<" + XML_TAGNAME_WSS + " " + XML_TAGPARAM_FACADENAME + "=\"" + escapeXml(serverName) + "\">\n");
                sb.append("\t\t<" + XML_TAGNAME_WSSURL + ">" + escapeXml(wsscreds.getWssURL()) + "</" + XML_TAGNAME_WSSURL + ">\n");
                sb.append("\t\t<" + XML_TAGNAME_WSSUSER + ">" + escapeXml(wsscreds.getUser()) + "</" + XML_TAGNAME_WSSUSER + ">\n");
                sb.append("\t\t<" + XML_TAGNAME_WSSPASS + ">" + escapeXml(wsscreds.getPass()) + "</" + XML_TAGNAME_WSSPASS + ">\n");

                // Only the WAS authentication method gets a nested AuthenticationServiceImpl
                // element carrying the WAS URL. loadFacades chooses the FacadeConfiguration
                // constructor by the presence of that element, not by the method string.
                if (wsscreds.getAuthNMethod().equals("urn:opengeospatial:authNMethod:OWS:1.0:wauthns")) {
                    sb.append("     <"+XML_TAGNAME_WSSAUTHNMETHOD+" type=\"" + escapeXml(wsscreds.getAuthNType()) + "\" method=\"" + escapeXml(wsscreds.getAuthNMethod()) + "\">\n");
                    sb.append("          <" + "AuthenticationServiceImpl" + " url=\""+escapeXml(wsscreds.getWasURL())+"\"/>\n");
                    sb.append("     </"+XML_TAGNAME_WSSAUTHNMETHOD+">\n");
                } else {
                	sb.append("     <"+XML_TAGNAME_WSSAUTHNMETHOD+" type=\"" + escapeXml(wsscreds.getAuthNType()) + "\" method=\"" + escapeXml(wsscreds.getAuthNMethod()) + "\"/>\n");
                }
                sb.append("</" + XML_TAGNAME_WSS + ">\n\n");
            }
            sb.append("</" + XML_TAGNAME_ROOT + ">");
            try {
                out.write(sb.toString());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            res = false;
            LOGGER.error(e, e);
        }
        return res;
    }

    /**
     * Escapes characters that are special in XML text and attribute values.
     */
    private static String escapeXml(Object value) {
        // String.valueOf turns a null value into the text "null" instead of throwing. The
        // ampersand is replaced first so the entities added by later replacements are not escaped
        // again. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        String text = String.valueOf(value);
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Removes facadeName from the given table and then checks the file for a wss element with that
     * name; if one exists, the file is rewritten from the table. Because the table, not the parsed
     * document, is written, the table must otherwise mirror the file, as it does when freshly
     * loaded. Returns true only if a match was found and the save succeeded. A missing file or an
     * unknown name gives false, though the table entry is still removed.
     */
    public static boolean deleteFacade(String facadeName,
                                       Hashtable facadeServerConfigTable, File storage) {
        boolean deletingSuccessful = false;

        try {
            facadeServerConfigTable.remove(facadeName);

            if (storage.exists()) {
                FileInputStream in = new FileInputStream(storage);
                SAXReader reader = new SAXReader();
                // the stored file never has a DOCTYPE; refusing it blocks external entities
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document xmlDocument;
                try {
                    xmlDocument = reader.read(in);
                } finally {
                    in.close();
                }
                Element rootNode = xmlDocument.getRootElement();
                List servers = rootNode.elements();

                for (int i = 0; i < servers.size(); i++) {
                    Element serverNode = (Element) servers.get(i);
                    String facadeNameTmp = serverNode.attributeValue(XML_TAGPARAM_FACADENAME);

                    if (facadeNameTmp.equals(facadeName)) {
                        // Removing the node changes only the parsed document, which is never
                        // written. The file changes through the saveFacades call that follows.
                        rootNode.remove(serverNode);
                        deletingSuccessful = saveFacades(facadeServerConfigTable, storage);
                        LOGGER.info("Deleting facade server config: '" + facadeName + "'.");
                    }
                }
            }
        } catch (Exception e) {
            deletingSuccessful = false;
            LOGGER.error(e, e);
        }
        return deletingSuccessful;
    }

    /**
     * Returns an empty table when the file does not exist. Any other failure is logged, and the
     * table then holds only the entries read before the failure. Such failures include malformed
     * XML or a wss element lacking a url, user, pass or ChosenAuthenticationMethod child, which
     * raises a NullPointerException.
     */
    public static Hashtable loadFacades(File storage) {
        Hashtable wss_ht = new Hashtable();

        try {
            FileInputStream in = new FileInputStream(storage);
            SAXReader reader = new SAXReader();
            // the stored file never has a DOCTYPE; refusing it blocks external entities
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document xmlDocument;
            try {
                xmlDocument = reader.read(in);
            } finally {
                in.close();
            }
            Element rootNode = xmlDocument.getRootElement();
            // Every child of the root is read as a wss element, and tag names are not checked.
            List servers = rootNode.elements();

            for (int i = 0; i < servers.size(); i++) {
                Element serverNode = (Element) servers.get(i);
                String facadeName = serverNode.attributeValue(XML_TAGPARAM_FACADENAME);
                Element nameNode = serverNode.element(XML_TAGNAME_WSSUSER);
                String user = nameNode.getText();
                Element pwdNode = serverNode.element(XML_TAGNAME_WSSPASS);
                String pass = pwdNode.getText();
                Element urlNode = serverNode.element(XML_TAGNAME_WSSURL);
                String wssURL = urlNode.getText();
                Element authNMethodNode = serverNode.element(XML_TAGNAME_WSSAUTHNMETHOD);
                String method = authNMethodNode.attributeValue("method");
                String type = authNMethodNode.attributeValue("type");
                FacadeConfiguration fsc = null;
                // A nested AuthenticationServiceImpl element marks a WAS-based configuration, and
                // its url attribute becomes the WAS URL.
                if (authNMethodNode.element("AuthenticationServiceImpl") != null) {
                    Element authNService = authNMethodNode.element("AuthenticationServiceImpl");
                    String wasURL = authNService.attributeValue("url");
                    fsc = new FacadeConfiguration(facadeName, wssURL, user, pass, method, type, wasURL, -1);
                } else
                	fsc = new FacadeConfiguration(facadeName, wssURL, user, pass, method, type, -1);
                
                // Entries are keyed by the name attribute, so a later element with the same name
                // replaces an earlier one.
                wss_ht.put(facadeName, fsc);
            }

        } catch (FileNotFoundException e) {
            LOGGER.error("server-configuration-file does not yet exist: " + e);
        } catch (Exception e) {
            LOGGER.error(e, e);
        }
        return wss_ht;
    }

    
    /**
     * Reads the whole file on each call. Returns null when the name is unknown or the file cannot
     * be read.
     */
    public static FacadeConfiguration getFacade(String facadeName, File storage) {
        Hashtable facadeServerConfigTable = FacadePersistencyManager.loadFacades(storage);
        return (FacadeConfiguration) facadeServerConfigTable.get(facadeName);
    }

    
    /**
     * Finds a FacadeConfiguration by searching, through all known
     * FacadeConfigurations, for the first FacadeConfiguration which has the
     * right wssURL, password and username. If no configuration meets these
     * conditions, null will be returned.
     */
    public static FacadeConfiguration getFacade(String wssURL, String username, 
    		String password, File storage) {
        FacadeConfiguration facade = null;
        Hashtable persistentFacades = FacadePersistencyManager
            	.loadFacades(storage);
        // The search follows the Hashtable's unspecified enumeration order, so when several
        // entries match, which one is returned is not fixed.
        Enumeration e = persistentFacades.elements();
        FacadeConfiguration facadeTMP;
        while (e.hasMoreElements()) {
        	facadeTMP = (FacadeConfiguration)e.nextElement();
            if (facadeTMP.getWssURL().equals(wssURL)
                	&& facadeTMP.getPass().equals(password) && facadeTMP.getUser().equals(username)) {
                facade = facadeTMP;
                break;
            }
        }
        return facade;
    }
}
