/*
 * Keeps one manager per absolute configuration-file path, each holding transient facade
 * configurations in memory and reaching persistent ones through FacadePersistencyManager on its
 * file. Transient entries stay until a daemon watchdog thread, started by the constructor, finds
 * them expired during one of its periodic sweeps. Persistent entries are reread from the file on
 * every lookup. Lookups by name check memory first, while lookups by URL and credentials check the
 * file first.
 */
package org.n52.security.extensions.client.securitysystem.web;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.n52.security.extensions.client.securitysystem.processware.connection.FacadeConfiguration;
import org.n52.security.extensions.client.securitysystem.tools.FacadePersistencyManager;

public class FacadeConfigurationManager {

    private static Logger sLogger = Logger.getLogger(FacadeConfigurationManager.class);

    private Hashtable transientFacades;

    /**
     * Keyed by File.getAbsolutePath(), so different relative paths naming the same file share one
     * manager.
     */
    private static Map sFacadeManagers = new HashMap();

    private File mConfigFile;

    /**
     * Held for callers that refresh expirations. The watchdog only asks each configuration whether
     * it has expired.
     */
    private long mTransientFacadeTimeout;

    private Thread mWatchdog;

    /**
     * Pause between watchdog sweeps in milliseconds; 60000 is one minute.
     */
    private long mInterval = 60000;

    private FacadeConfigurationManager(File pConfigFile) {
        transientFacades = new Hashtable();
        mConfigFile = pConfigFile;
        mWatchdog = new Thread(new ExpirationWatchDog());
        // Daemon, so the endless watchdog loop does not keep the JVM alive.
        mWatchdog.setDaemon(true);
        mWatchdog.start();
    }

    public static FacadeConfigurationManager getInstance(File pConfigFile) {
        FacadeConfigurationManager lManager = (FacadeConfigurationManager) sFacadeManagers.get(pConfigFile.getAbsolutePath());
        if (lManager == null) {
            lManager = new FacadeConfigurationManager(pConfigFile);
            sFacadeManagers.put(pConfigFile.getAbsolutePath(), lManager);
        }

        return lManager;
    }

    public static FacadeConfigurationManager getInstance() {
        // Returns null until getInstance(File) has been called for the path in
        // SecurityGatewayServlet.FACADE_CONFIG_FILE, which the servlet's init sets.
        return (FacadeConfigurationManager) sFacadeManagers.get(new File(SecurityGatewayServlet.FACADE_CONFIG_FILE).getAbsolutePath());
    }

    public Hashtable getAllFacadeConfigurations() {
        Hashtable res = new Hashtable();
        synchronized (transientFacades) {
            res.putAll(getTransientFacadeConfigurations());
        }
        // Persistent entries are added last, so for a name present in both places the stored
        // configuration wins.
        res.putAll(getPersistentFacadeConfigurations());
        return res;
    }

    public Hashtable getTransientFacadeConfigurations() {
        // Returns the live table, not a copy, so changes by the caller alter the manager's
        // transient set.
        return transientFacades;
    }

    public Hashtable getPersistentFacadeConfigurations() {
        return FacadePersistencyManager.loadFacades(mConfigFile);
    }

    public synchronized void addTransient(FacadeConfiguration facade) {
        transientFacades.put(facade.getFacadeServerName(), facade);
    }

    public synchronized void store(FacadeConfiguration facade) {
    	// Reads, modifies and rewrites the whole file. An existing entry with the same name is
    	// replaced.
    	Hashtable tmpFacades = FacadePersistencyManager.loadFacades(mConfigFile);
    	tmpFacades.put(facade.getFacadeServerName(), facade);
        FacadePersistencyManager.saveFacades(tmpFacades, mConfigFile);
    }

    /**
     * Finds a FacadeConfiguration by the given facadeName.
     * 
     * @param facadeName
     * @return FacadeConfiguration found by the given facadeName or null
     */
    public synchronized FacadeConfiguration find(String facadeName) {
        FacadeConfiguration facade = null;

        facade = (FacadeConfiguration) transientFacades.get(facadeName);
        if (facade == null && mConfigFile != null) {
            Hashtable persistentFacades = FacadePersistencyManager
                .loadFacades(mConfigFile);
            facade = (FacadeConfiguration) persistentFacades.get(facadeName);
        }

        return facade;
    }

    /**
     * Finds a FacadeConfiguration by searching, through all known
     * FacadeConfigurations, for the first FacadeConfiguration which has the
     * right wssURL, password and username. If no configuration meets these
     * conditions, null will be returned.
     */
    public synchronized FacadeConfiguration get(String wssURL, String username,
                                                String password) {
        FacadeConfiguration facade = null;

        // Unlike find, this searches the file before the transient table.
        facade = FacadePersistencyManager.getFacade(wssURL, username, password,
                                                    mConfigFile);
        if (facade == null) {
            facade = searchFacade(transientFacades, wssURL, username, password);
        }

        return facade;
    }

    private synchronized FacadeConfiguration searchFacade(Hashtable facadetable,
                                                          String wssURL,
                                                          String username,
                                                          String password) {
        FacadeConfiguration facadeTMP;
        Enumeration e = facadetable.elements();
        while (e.hasMoreElements()) {
            facadeTMP = (FacadeConfiguration) e.nextElement();
            if (facadeTMP.getWssURL().equals(wssURL)
                && facadeTMP.getPass().equals(password)
                && facadeTMP.getUser().equals(username)) {
                return facadeTMP;
            }
        }
        return null;
    }

    public synchronized void remove(String facadeName) {
        transientFacades.remove(facadeName);

        // The table is loaded fresh so that it matches the file deleteFacade rewrites from it.
        Hashtable persistentFacades = FacadePersistencyManager
            .loadFacades(mConfigFile);
        FacadePersistencyManager.deleteFacade(facadeName, persistentFacades,
                                              mConfigFile);
    }

    public void setTransientFacadeTimeout(long pTransientFacadeTimeout) {
        this.mTransientFacadeTimeout = pTransientFacadeTimeout;
    }

    public long getTransientFacadeTimeout() {
        return mTransientFacadeTimeout;
    }

    public void setExpirationWatchdogInterval(long pInterval) {
        mInterval = pInterval;
        // ends the pause begun with the former interval
        mWatchdog.interrupt();
    }

    private class ExpirationWatchDog implements Runnable {
        public void run() {
            sLogger.info("Starting expiration watchdog");

            while (true) {
                try {
                    // An interrupt, as sent by setExpirationWatchdogInterval, ends the pause early
                    // and a sweep runs at once. The next pause then uses the current mInterval.
                    Thread.sleep(mInterval);
                } catch (InterruptedException e) {
                    sLogger.info("Pause interrupted.");
                }

                FacadeConfiguration tFacConf;
                Map.Entry lFacEntry;
                // Locks the Hashtable itself, the monitor its own methods use. Puts and gets on it
                // therefore wait while the sweep removes entries through the iterator.
                synchronized (transientFacades) {
                    for (Iterator lEntrySetItr = transientFacades.entrySet()
                        .iterator(); lEntrySetItr.hasNext();) {
                        lFacEntry = (Map.Entry) lEntrySetItr.next();
                        tFacConf = (FacadeConfiguration) lFacEntry.getValue();

                        if (tFacConf.hasExpired()) {
                            sLogger.debug("removing expired facade: " + tFacConf);
                            lEntrySetItr.remove();
                        }
                    }
                }
            }
        }
    }
}
