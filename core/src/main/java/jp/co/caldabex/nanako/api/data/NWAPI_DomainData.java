package jp.co.caldabex.nanako.api.data;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Category;

/**
 * A class to handle data of Domain.
 * 
 */
public class NWAPI_DomainData {
    /**
     * Category.
     */
    private final Category log = Category.getInstance(NWAPI_DomainData.class);
    /**
     * LOG_DEBUG showing enabled Debug.
     */
    private final boolean LOG_DEBUG = log.isDebugEnabled();
    /**
     * LOG_INFO showing enabled Information.
     */
    private final boolean LOG_INFO = log.isInfoEnabled();

    /**
     * HashMap for domains <Key> <Value> <Domain> <NWAPI_RoamingTbl>.
     */
    private ConcurrentHashMap<String, NWAPI_RoamingTbl> _domainHashMap = null; // Synchronized at the upper _domainHashMap_flg.

    /**
     * A lock object that is replaced by 1 after the first add, so later adds lock a different
     * object than the first.
     */
    private Short _domainHashMap_flg = new Short((short) 0);

    /**
     * my domain.
     */
    private String _myDomain;

    /**
     * My domain separator.
     */
    private String _domainSeparator;

    /**
     * Constructor.
     */
    protected NWAPI_DomainData() {
    }

    //Method within package

    /**
     * Domain For a name, store data of the URL that is given by Hot List in
     * roaming table.
     * 
     * @param domain domain name
     * @param hotList URL that is separated from Hot List
     * @return NWAPI_RoamingTbl
     */
    protected final NWAPI_RoamingTbl add(String domain, String hotList) {
        if (LOG_DEBUG) {
            log.debug("add start.  domain=" + domain + ", hotList=" + hotList);
        }
        // Null or empty domain or hot list is ignored and null is returned, with nothing stored.
        if (domain == null || domain.equals("") || hotList == null || hotList.equals("")) {
            return null;
        }
        NWAPI_RoamingTbl nwapi_RoamingTbl2;
        if (LOG_DEBUG) {
            log.debug("add. synchronized start (_domainHashMap_flg) ");
        }
        // The map is created lazily on the first valid add; until then lookups return null or 0.
        synchronized (_domainHashMap_flg) {
            if (_domainHashMap_flg.shortValue() == 0) {
                _domainHashMap = new ConcurrentHashMap<String, NWAPI_RoamingTbl>();
                _domainHashMap_flg = (short) 1;
            }
        }
        if (LOG_DEBUG) {
            log.debug("add. synchronized end (_domainHashMap_flg) ");
        }
        nwapi_RoamingTbl2 = new NWAPI_RoamingTbl(hotList);
        // put replaces any table already stored for the same domain, losing its current index.
        _domainHashMap.put(domain, nwapi_RoamingTbl2);
        return nwapi_RoamingTbl2;
    }

    /**
     * Set a own domain.
     * 
     * @param myDomain own domain
     */
    protected final void setMY_DOMAIN(String myDomain) {
        _myDomain = myDomain;
    }

    /**
     * Get a own domain.
     * 
     * @return own domain
     */
    protected final String getMY_DOMAIN() {
        return _myDomain;
    }

    /**
     * Set domain separator.
     * 
     * @param domainSeparator domain separator
     */
    protected final void setDOMAIN_SEPARATOR(String domainSeparator) {
        _domainSeparator = domainSeparator;
    }

    /**
     * Get domain separator.
     * 
     * @return domain separator (char)
     */
    protected final char getDOMAIN_SEPARATOR() {
        // An empty separator falls back to '!'; only the first character is used, and a null
        // separator throws.
        if (_domainSeparator.length() == 0) {
            return '!';
        }
        return _domainSeparator.charAt(0);
    }

    /**
     *
     * Acquire the number of domains.
     *
     * @return domainSize
     */
    protected final int getDomainSize() {
        // Before the first add the map is null, so the count is 0.
        if (_domainHashMap == null) {
            return 0;
        }
        return _domainHashMap.size();
    }

    /**
     * Search the information of the server to connect from roaming table and
     * return the server.
     * 
     * @param nwapi_LoginInfo actual login information
     * @return domain url
     */
    protected final String find(NWAPI_LoginInfo nwapi_LoginInfo) {
        if (LOG_INFO) {
            log.debug("find Start. domain=" + nwapi_LoginInfo.getDomain());
        }

        NWAPI_RoamingTbl nwapi_RoamingTbl2 = getRoamingTbl(nwapi_LoginInfo.getDomain());
        if (nwapi_RoamingTbl2 == null) {
            return "";
        }

        if (LOG_DEBUG) {
            log.debug("find exit. roamingURL=" + nwapi_RoamingTbl2.getRoamingURL());
        }

        return nwapi_RoamingTbl2.getRoamingURL();
    }

    /**
     * Get domain (index) to connect to now.
     * 
     * @param nwapi_LoginInfo actual login information
     * @return domain (index)
     */
    protected final int getNow(NWAPI_LoginInfo nwapi_LoginInfo) {
        if (LOG_INFO) {
            log.info("call getNow. domain=" + nwapi_LoginInfo.getDomain());
        }
        NWAPI_RoamingTbl nwapi_RoamingTbl2 = getRoamingTbl(nwapi_LoginInfo.getDomain());
        if (nwapi_RoamingTbl2 == null) {
            return -1;
        }

        return nwapi_RoamingTbl2.getNow();
    }

    /**
     * Confirm existence a domain that shows index.
     * 
     * @param nwapi_LoginInfo actual login information
     * @return If index exists, return true.
     */
    protected final boolean hasNow(NWAPI_LoginInfo nwapi_LoginInfo) {
        if (LOG_INFO) {
            log.info("call hasNow. domain=" + nwapi_LoginInfo.getDomain());
        }
        NWAPI_RoamingTbl nwapi_RoamingTbl2 = getRoamingTbl(nwapi_LoginInfo.getDomain());
        if (nwapi_RoamingTbl2 == null) {
            return false;
        }
        return nwapi_RoamingTbl2.hasNow();
    }

    /**
     * Confirm existence a domain that shows the next index (own domain is not
     * included).
     * 
     * @param nwapi_LoginInfo actual login information
     * @return If a domain of next index exists,return true otherwise false.
     */
    protected final boolean hasNext(NWAPI_LoginInfo nwapi_LoginInfo) {
        NWAPI_RoamingTbl nwapi_RoamingTbl2 = getRoamingTbl(nwapi_LoginInfo.getDomain());
        if (nwapi_RoamingTbl2 == null) {
            return false;
        }

        return nwapi_RoamingTbl2.hasNext();
    }

    /**
     * Reset now index.
     * 
     * @param nwapi_LoginInfo actual login information
     */
    protected final void resetNowIndex(NWAPI_LoginInfo nwapi_LoginInfo) {
        NWAPI_RoamingTbl nwapi_RoamingTbl2 = getRoamingTbl(nwapi_LoginInfo.getDomain());
        if (nwapi_RoamingTbl2 == null) {
            return;
        }

        nwapi_RoamingTbl2.resetNowIndex();
    }

    /**
     * Reset now index of all domains.
     */
    protected final void resetNowIndexAll() {
        if (LOG_INFO) {
            log.info("call resetNowIndexAll.");
        }
        if (_domainHashMap == null) {
            return;
        }
        // The keys enumeration of ConcurrentHashMap is weakly consistent, so domains added during
        // the loop may or may not be reset.
        Enumeration e = _domainHashMap.keys();
        if (e == null) {
            return;
        }
        while (e.hasMoreElements()) {
            NWAPI_RoamingTbl nwapi_RoamingTbl = getRoamingTbl((String)e.nextElement());
            if (nwapi_RoamingTbl == null) {
                continue;
            }
            nwapi_RoamingTbl.resetNowIndex();
        }

    }

    /**
     * Set a next index as a now index.
     * 
     * @param nwapi_LoginInfo actual login information
     * @param bAutoPrimaryMode auto primary mode flag
     * (AutoPrimaryMode.AUTO_PRIMARY_MODE_ON(true),
     * AutoPrimaryMode.AUTO_PRIMARY_MODE_OFF(false))
     */
    protected final void nextNowIndex(NWAPI_LoginInfo nwapi_LoginInfo, boolean bAutoPrimaryMode) {
        NWAPI_RoamingTbl nwapi_RoamingTbl = getRoamingTbl(nwapi_LoginInfo.getDomain());
        if (nwapi_RoamingTbl == null) {
            return;
        }

        nwapi_RoamingTbl.nextNowIndex(bAutoPrimaryMode);

    }

    //Private method

    /**
     * return roamingtbl.
     * 
     * @param domain domain
     * @return nwapi_RoamingTbl
     */
    private final NWAPI_RoamingTbl getRoamingTbl(String domain) {
        NWAPI_RoamingTbl nwapi_RoamingTbl = null;
        if (domain == null || domain.equals("")) {
            if (LOG_INFO) {
                log.debug("getRoamingTbl exit. domain non");
            }
            return null;
        }
        if (_domainHashMap == null) {
            if (LOG_INFO) {
                log.debug("getRoamingTbl exit. _domainHashMap non");
            }
            return null;
        }
        // containsKey and get are two steps; a concurrent replace can return the newer table.
        if (_domainHashMap.containsKey(domain) == true) {
            nwapi_RoamingTbl = _domainHashMap.get(domain);
        } else {
            if (LOG_INFO) {
                log.debug("getRoamingTbl exit. " + domain + " non");
            }
            return null;
        }
        return nwapi_RoamingTbl;
    }

}
