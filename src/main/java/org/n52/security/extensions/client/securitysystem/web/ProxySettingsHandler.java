/*
 * Reads the proxy properties file and copies each of the three HTTP proxy keys that has a
 * non-blank value into the JVM's system properties, logging each one it sets. If the file cannot
 * be opened or parsed, it logs a warning and sets nothing.
 */
package org.n52.security.extensions.client.securitysystem.web;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Sets the JVM's proxy settings for the gateway's outgoing connections from
 * the properties file named by SecurityGatewayServlet.PROXY_CONFIG_FILE.
 */
public class ProxySettingsHandler {

    private static Logger sLogger = Logger.getLogger(ProxySettingsHandler.class);

    private static final String[] PROXY_KEYS = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};

    public static void loadInProxySettings() {
        Properties lSettings = new Properties();
        try {
            FileInputStream lIn = new FileInputStream(SecurityGatewayServlet.PROXY_CONFIG_FILE);
            lSettings.load(lIn);
            lIn.close();
        } catch (Exception e) {
            sLogger.warn("No proxy settings loaded: " + e);
            return;
        }
        for (int i = 0; i < PROXY_KEYS.length; i++) {
            // The "" default and the trim make a missing key and a blank value behave alike, so
            // neither overwrites an existing system property with an empty one.
            String lValue = lSettings.getProperty(PROXY_KEYS[i], "").trim();
            if (lValue.length() > 0) {
                System.setProperty(PROXY_KEYS[i], lValue);
                sLogger.info(PROXY_KEYS[i] + " = " + lValue);
            }
        }
    }
}
