/*
 * Keeps one shared instance that holds the REALM_SEPARATOR read from the first SetupInfo row; it
 * is built on the first getInstance call, and reload reads the value again.
 */
package jp.co.caldabex.nanako.admin.bean;

import jp.co.caldabex.util.CommonException;

/**
 * The dealer of setup information.
 * 
 */
public class SetupInfoDealer
{
    private static SetupInfoDealer instance;

    private String realmSeparator;

    private SetupInfoDealer() throws Exception {
        init();
    }

    /**
     * Synchronized so that concurrent first calls build one instance; if init throws, instance
     * stays null and the next call tries again.
     */
    public synchronized static SetupInfoDealer getInstance()
            throws CommonException, Exception {
        if (instance == null) {
            instance = new SetupInfoDealer();
        }
        return instance;
    }

    public String getRealmSeparator() {
        return this.realmSeparator;
    }

    private void setRealmSeparator(String realmSeparator) {
        this.realmSeparator = realmSeparator;
    }

    /**
     * Only the first SetupInfo row is read; any further rows are ignored.
     */
    private void init() throws Exception {
        SetupInfo setup_info = new SetupInfo();
        setup_info.first();
        setRealmSeparator(setup_info.getString("REALM_SEPARATOR"));
    }

    public synchronized void reload() throws Exception {
        init();
    }
}
