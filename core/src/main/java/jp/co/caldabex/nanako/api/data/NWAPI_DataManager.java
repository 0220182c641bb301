package jp.co.caldabex.nanako.api.data;

import org.apache.log4j.Category;

/**
 * NWAPI_DataManager.
 *
 */
public class NWAPI_DataManager {
    /** server index. */
    public static final int PRIMARY_AUTH_SERVER = 0;

    /**
     * Lazily created singleton; getInstance is not synchronized, so concurrent first calls can
     * each build an instance.
     */
    private static NWAPI_DataManager _nwapiDataManager;
    private NWAPI_MyServerData _nwapiMyServerData;
    private NWAPI_DomainData _nwapiDomainData;

    // URL_KEYSTORE
    private String _URL_KEYSTORE = null;
    // KEYSTORE_PSWD
    private String _KEYSTORE_PSWD = null;

    // auto primary mode
    private AutoPrimaryMode autoPrimaryMode = null;

    // Index of auth server to which now connects.
    private static Integer _nowConnectAuthServerIndex = new Integer(PRIMARY_AUTH_SERVER);
    // Lock object for updating the now index.
    private static final Object _nowConnectAuthServerIndexLock = new Object();

    // Category
    private final Category log = Category.getInstance(NWAPI_DataManager.class);
    /**
     * LOG_DEBUG showing enabled Debug
     */
    private final boolean LOG_DEBUG = log.isDebugEnabled();
    /**
     * LOG_INFO showing enabled Information
     */
    private final boolean LOG_INFO = log.isInfoEnabled();

    private NWAPI_DataManager() {
        // The constructor runs init, so the first getInstance reads properties and sets the
        // JVM-wide timeout system properties.
        init();
    }

    /**
     * getInstance
     * @return NWAPI_DataManager
     */
    public static final NWAPI_DataManager getInstance() {
        if (_nwapiDataManager == null) {
            _nwapiDataManager = new NWAPI_DataManager();
        }
        return _nwapiDataManager;
    }

    /**
     * init properties.
     */
    private void init() {
        if (LOG_DEBUG) {
            log.debug("NWAPI_DataManager Start Init.");
        }
        NWAPI_Props props = new NWAPI_Props();

        // set value from properties
        String strValue = props.getConnectionTimeOut();

        // These are JVM-wide system properties; the same value is used for both the connect and
        // the read timeout of the default URL connections.
        System.setProperty("sun.net.client.defaultConnectTimeout", strValue);
        System.setProperty("sun.net.client.defaultReadTimeout", strValue);

        // キーストア関連
        _URL_KEYSTORE = props.getURL_KEYSTORE();
        _KEYSTORE_PSWD = props.getKEYSTORE_PSWD();

        _nwapiMyServerData = props.cleateMyServerUrlData();
        _nwapiDomainData = props.cleateDomainData();

        //  自動復旧までの時間初期化
        AutoPrimaryMode.setTimeValue(props.getAutoPrimaryModeTime());

        props = null;
    }

    /**
     * reload.
     */
    synchronized public final void reload() {
        // Re-reads all properties and replaces the server and domain data; the current auth server
        // index is not reset.
        init();
    }


    /**
     * Get a actual login ID from login ID + domain.
     * @param loginIdDom [login ID@domain]
     * @return login actual login information
     */
    public final NWAPI_LoginInfo getPureLoginInfo(String loginIdDom) {
        if (LOG_INFO) {
            log.info("Start getPureLoginInfo. loginIdDom=" + loginIdDom);
        }
        NWAPI_LoginInfo nwapiLoginIdInfo = new NWAPI_LoginInfo();
        // Null or empty input gives an empty, non-roaming login rather than null.
        if (loginIdDom == null || loginIdDom.equals("")) {
            nwapiLoginIdInfo.setLoginID("");
            nwapiLoginIdInfo.setDomain("");
            nwapiLoginIdInfo.setRoaming(false);
            if (LOG_DEBUG) {
                log.debug("getPureLoginInfo Exit.");
                log.debug("[logonIdDom] " + loginIdDom);
                log.debug("[pureLogonIdDom] " + nwapiLoginIdInfo.getLoginID());
                log.debug("[domain] " + nwapiLoginIdInfo.getDomain());
                log.debug("[isRoaming] " + nwapiLoginIdInfo.isRoaming());
            }
            return nwapiLoginIdInfo;
        } else {
            // A separator char of 0 turns off splitting, and the whole string is used as the login
            // ID.
            if (this.getDOMAIN_SEPARATOR() == 0) {
                nwapiLoginIdInfo.setLoginID(loginIdDom);
                nwapiLoginIdInfo.setDomain("");
                nwapiLoginIdInfo.setRoaming(false);
            } else {
                int i;
                // indexOf finds the first separator, so with "a!b!c" and '!' the ID is "a" and the
                // domain is "b!c".
                if ((i = loginIdDom.indexOf(this.getDOMAIN_SEPARATOR())) == -1) {
                    nwapiLoginIdInfo.setLoginID(loginIdDom);
                    nwapiLoginIdInfo.setDomain("");
                    nwapiLoginIdInfo.setRoaming(false);
                } else {
                    String pureLoginID = loginIdDom.substring(0, i);
                    String domain = loginIdDom.substring(i + 1);
                    // A trailing separator ("user!") keeps the whole string, separator included,
                    // as the login ID with no domain.
                    if (domain == null || domain.equals("")) {
                        nwapiLoginIdInfo.setLoginID(loginIdDom);
                        nwapiLoginIdInfo.setDomain("");
                        nwapiLoginIdInfo.setRoaming(false);
                    } else {
                        nwapiLoginIdInfo.setLoginID(pureLoginID);
                        // A domain equal to our own is treated as local: the domain is cleared and
                        // roaming is false.
                        if (domain.equals(_nwapiDomainData.getMY_DOMAIN())) {
                            nwapiLoginIdInfo.setDomain("");
                            nwapiLoginIdInfo.setRoaming(false);
                        } else {
                            nwapiLoginIdInfo.setDomain(domain);
                            nwapiLoginIdInfo.setRoaming(true);
                        }
                    }
                }
            }
        }
        if (LOG_DEBUG) {
            log.debug("getPureLoginInfo  Exit.");
            log.debug("[logonIdDom] " + loginIdDom);
            log.debug("[pureLogonIdDom] " + nwapiLoginIdInfo.getLoginID());
            log.debug("[domain] " + nwapiLoginIdInfo.getDomain());
            log.debug("[isRoaming] " + nwapiLoginIdInfo.isRoaming());
        }
        return nwapiLoginIdInfo;
    }

    /**
     * Acquire the url of the auth server.
     * Search it from own domain url or roaming table according to login ID and store
     * the acquired information to passed data NWAPI_LoginIdInfo.
     * @param nwapiLoginIdInfo Actual login information (It is a transient object, which is stored
     * in the login ID, domain, the url to connect and the index)
     * @return url to connect. If not found, return "".
     */
    public final String getConnectServerInfo(NWAPI_LoginInfo nwapiLoginIdInfo) {
        if (LOG_INFO) {
            log.info("Start getConnectServerInfo. loginId=" + nwapiLoginIdInfo.getLoginID() + ", Domain=" + nwapiLoginIdInfo.getDomain());
        }
        if (nwapiLoginIdInfo.getDomain() == null || nwapiLoginIdInfo.getDomain().equals("")) {
            // Local logins take the currently shared auth server index and record it in the login
            // info; hasNext later compares against it.
            nwapiLoginIdInfo.setToConnect(_nwapiMyServerData.getValue(_nowConnectAuthServerIndex));
            nwapiLoginIdInfo.setNowConnectAuthServerIndex(_nowConnectAuthServerIndex.intValue());
            return nwapiLoginIdInfo.getToConnect();
        }
        if (nwapiLoginIdInfo.getDomain().equals(_nwapiDomainData.getMY_DOMAIN())) {
            nwapiLoginIdInfo.setToConnect(_nwapiMyServerData.getValue(_nowConnectAuthServerIndex));
            nwapiLoginIdInfo.setNowConnectAuthServerIndex(_nowConnectAuthServerIndex.intValue());
            return nwapiLoginIdInfo.getToConnect();
        } else {
            // A foreign domain gets "" when the domain is unknown; its index is not recorded here.
            nwapiLoginIdInfo.setToConnect(_nwapiDomainData.find(nwapiLoginIdInfo));
            return nwapiLoginIdInfo.getToConnect();
        }
    }

    /**
     * Get the url that is set to own url.
     * @param index index
     * @return url_to_connect
     */
    public final String getMyServerURL(int index) {
        if (LOG_DEBUG) {
            log.debug("Start getMyServerURL. index=" + index);
        }
        return _nwapiMyServerData.getValue(index);
    }

    public final String getMyServerHostName(int index) {
        if (LOG_DEBUG) {
            log.debug("Start getHostName. index=" + index);
        }
        return _nwapiMyServerData.getHostName(index);
    }

    public final int getMyServerCount() {
        if (LOG_DEBUG) {
            log.debug("Start getMyServerCount. " + _nwapiMyServerData.getSize());
        }
        return _nwapiMyServerData.getSize();
    }

    /**
     * get Domain Separator
     * @return Domain Separator (char)
     */
    public final char getDOMAIN_SEPARATOR() {
        if (_nwapiDomainData == null) {
            // Before init has built the domain data, '!' is the default separator.
            return '!';
        }
        return _nwapiDomainData.getDOMAIN_SEPARATOR();
    }

    /**
     * getURL_KEYSTORE
     * @return the key store
     */
    public final String getURL_KEYSTORE() {
        return _URL_KEYSTORE;
    }

    /**
     * getKEYSTORE_PSWD
     * @return the keystore password
     */
    public final String getKEYSTORE_PSWD() {
        return _KEYSTORE_PSWD;
    }

    /**
     * Used for connection to an auth server displayed at present to receive.
     * @param nwapi_LoginInfo actual login information
     * @return index of auth server to which is now being connected
     */
    public final int getNowIndex(NWAPI_LoginInfo nwapi_LoginInfo) {
        if (nwapi_LoginInfo.isRoaming()) {
            // Domain!= ""
            if(_nwapiDomainData != null) {
                return _nwapiDomainData.getNow(nwapi_LoginInfo);
            }
            // -1 means a roaming login with no domain data.
            return -1;

        } else {
            // Domain== ""
            return _nowConnectAuthServerIndex.intValue();
        }
    }

    /**
     * If there is a auth server that shows an index, return true.
     * @param nwapi_LoginInfo actual login information
     * @return boolean
     */
    public final boolean hasNow(NWAPI_LoginInfo nwapi_LoginInfo) {
        if (nwapi_LoginInfo.isRoaming()) {
            // Domain!= ""
            if(_nwapiDomainData != null) {
                return _nwapiDomainData.hasNow(nwapi_LoginInfo);
            }
            return false;

        } else {
            // Domain== ""
            return hasNowToMyAuthServer();
        }
    }

    /**
     * Inspect a own domain auth server.
     * @return boolean
     */
    private final boolean hasNowToMyAuthServer() {
        if (LOG_INFO) {
            log.info("call hasNowToMyAuthServer. nowConnectAuthServerIndex=" + _nowConnectAuthServerIndex);
        }
        return _nwapiMyServerData.isValue(_nowConnectAuthServerIndex.intValue());
    }

    /**
     * Inspect a next auth server (own domain not included) using now index.
     * @param nwapi_LoginInfo actual login information
     * @return boolean
     */
    public final boolean hasNext(NWAPI_LoginInfo nwapi_LoginInfo) {
        if (nwapi_LoginInfo.isRoaming()) {
            // Domain!= ""
            if(_nwapiDomainData != null) {
                return _nwapiDomainData.hasNext(nwapi_LoginInfo);
            }
            return false;

        } else {
            // Domain== ""
            if (nwapi_LoginInfo.getNowConnectAuthServerIndex() != _nowConnectAuthServerIndex.intValue()) {
                return true;
            }
            return hasNextToMyAuthServer();
        }
    }

    /**
     *  Inspect a next auth server.
     *  +1 the value of now index and inspect next auth server.
     * @return boolean
     */
    private final boolean hasNextToMyAuthServer() {

        synchronized (_nowConnectAuthServerIndexLock) {
            if (LOG_INFO) {
                log.info("call hasNextToMyAuthServer. nowConnectAuthServerIndex=" + _nowConnectAuthServerIndex);
            }
            // True only if a server exists after the current one; this checks and does not advance
            // the index.
            return _nwapiMyServerData.isValue(_nowConnectAuthServerIndex.intValue() + 1);
        }
    }

    /**
     * Reset a auth server now index.
     * Set an index to PRIMARY_AUTH_SERVER.
     * @param nwapi_LoginInfo actual login information
     */
    public final void resetNowIndex(NWAPI_LoginInfo nwapi_LoginInfo) {
        if (nwapi_LoginInfo.isRoaming()) {
            // Domain!= ""
            if(_nwapiDomainData != null) {
                _nwapiDomainData.resetNowIndex(nwapi_LoginInfo);
            }

        } else {
            // Domain== ""
            resetNowIndexToMyAuthServer();
        }
    }

    /**
     *  Reset a auth server now index.
     *  Set an index to PRIMARY_AUTH_SERVER.
     */
    private final void resetNowIndexToMyAuthServer() {
        synchronized (_nowConnectAuthServerIndexLock) {
            if (LOG_INFO) {
                log.info("call resetNowIndexToMyAuthServer. nowConnectAuthServerIndex=" + _nowConnectAuthServerIndex + "->" + PRIMARY_AUTH_SERVER);
            }
            _nowConnectAuthServerIndex = PRIMARY_AUTH_SERVER;
            // 自動復旧フラグもキャンセルする
            if(autoPrimaryMode != null) {
                // A reset to the primary server also drops any pending auto-return timer.
                autoPrimaryMode.cancel();
                autoPrimaryMode = null;
            }
        }
    }

    /**
     * Set a next index as a now index.
     * +1 the value of now index as a new now index.
     * @param nwapiLoginInfo actual login information
     * @param bAutoPrimaryMode  auto primary mode flag (AutoPrimaryMode.AUTO_PRIMARY_MODE_ON(true), AutoPrimaryMode.AUTO_PRIMARY_MODE_OFF(false))
     */
    public final void nextNowIndex(NWAPI_LoginInfo nwapiLoginInfo, boolean bAutoPrimaryMode) {
        if (nwapiLoginInfo.isRoaming()) {
            // Domain!= ""
            if(_nwapiDomainData != null) {
                _nwapiDomainData.nextNowIndex(nwapiLoginInfo, bAutoPrimaryMode);
            }

        } else {
            // Domain== ""
            nextNowIndexToMyAuthServer(bAutoPrimaryMode);
        }
    }

    /**
     * Set a next index as now index for a own domain auth server.
     * +1 the value and set it as now index. If next index is not found, do nothing.
     * @param bAutoPrimaryMode  auto primary mode flag (AutoPrimaryMode.AUTO_PRIMARY_MODE_ON(true), AutoPrimaryMode.AUTO_PRIMARY_MODE_OFF(false))
     */
    private final void nextNowIndexToMyAuthServer(boolean bAutoPrimaryMode) {
        // Checked without the lock first, then checked again under it, so racing threads cannot
        // step past the last server.
        if (hasNextToMyAuthServer()) {
            synchronized (_nowConnectAuthServerIndexLock) {
                if (LOG_INFO) {
                    log.info("call nextNowIndexToMyAuthServer. now:" + _nowConnectAuthServerIndex + ",next:" + (_nowConnectAuthServerIndex.intValue() + 1));
                }
                // 排他ロック中に再度チェック
                if (_nwapiMyServerData.isValue(_nowConnectAuthServerIndex.intValue() + 1)) {
                    // Advances by one; with 3 servers the index moves 0→1→2 and then stays at 2.
                    _nowConnectAuthServerIndex = _nowConnectAuthServerIndex.intValue() + 1;
                    // 自動復旧する。フラグがある場合のみ
                    if (bAutoPrimaryMode == AutoPrimaryMode.AUTO_PRIMARY_MODE_ON) {
                        // The timer is built in non-roaming mode, so when it fires it resets the
                        // own-domain index back to PRIMARY_AUTH_SERVER.
                        autoPrimaryMode = new AutoPrimaryMode(AutoPrimaryMode.AUTO_PRIMARY_MODE_OFF);
                        autoPrimaryMode.start();
                    }
                }
            }
        } else {
            if (LOG_INFO) {
                log.info("hasNext method is invalid. NowIndex." + _nowConnectAuthServerIndex);
            }
        }
    }


    /**
     * intentional stop (own domain auth server only)
     */
    public final void primaryStopFlagON() {
        if (LOG_INFO) {
            log.info("Call primaryStopFlagON. set primary auth server:IntentionalStop.");
        }
        // An intentional stop moves to the next server with no auto-return, so only
        // primaryStopFlagOFF or another reset brings it back.
        nextNowIndexToMyAuthServer(AutoPrimaryMode.AUTO_PRIMARY_MODE_OFF);
    }


    /**
     * intentional stop stop (own domain auth server only)
     */
    public final void primaryStopFlagOFF() {
        if(LOG_INFO) {
            log.info("Call primaryStopFlagOFF. Primary auth server is accessible.");
        }
        resetNowIndexToMyAuthServer();

        if (_nwapiDomainData != null) {
            // Ending the stop resets the own index and also every roaming domain's index.
            _nwapiDomainData.resetNowIndexAll();
        }
    }


}
