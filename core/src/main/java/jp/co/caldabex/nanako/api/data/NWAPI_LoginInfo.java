package jp.co.caldabex.nanako.api.data;

///////////////////////////////////////////////////////////////
/**
 * The class to store authenticated information.
 */
//////////////////////////////////////////////////////////////
public class NWAPI_LoginInfo {
	/**
	 * Unset fields stay null; only _isRoaming and the index have defaults.
	 */
	private String _loginID;
	private String _domain;
    private boolean _isRoaming = false;
    private String toConnect;
    /**
     * The server index taken when the connect URL was chosen; own-domain failover compares it with
     * the shared index.
     */
    private int _nowConnectAuthServerIndex = 0;

    /**
     * Set login ID.
     * @param loginID login ID
     */
    final public void setLoginID(String loginID) {
    	_loginID = loginID;
    }

    /**
     * Get login ID.
     * @return login ID
     */
    final public String getLoginID() {
    	return _loginID;
    }

    /**
     *
     * Set domain.
     * @param domain domain
     */
    final public void setDomain(String domain) {
    	_domain = domain;
    }

    /**
     *
     * Get domain.
     * @return domain
     */
    final public String getDomain() {
    	return _domain;
    }


    /**
     *
     * Set the host name to connect.
     * @param url to_connect
     */
    final public void setToConnect(String url) {
        toConnect = url;
    }

    /**
     *
     * Get the host name to connect.
     * @return url to_connect
     */
    final public String getToConnect() {
        return toConnect;
    }

    /**
     *
     * Set the flag for roaming.
     * @param isRoaming roaming flag
     */
    final public void setRoaming(boolean isRoaming) {
        // True means the domain is a foreign one; it decides whether the manager uses the roaming
        // tables or its own servers.
        _isRoaming = isRoaming;
    }

    /**
     *
     * Get the flag of roaming.
     * @return true... roaming, false... not roaming
     */
    final public boolean isRoaming() {
        return _isRoaming;
    }

    /**
     * setNowConnectAuthServerIndex
     * Set an Index when just connected.
     * @param index index of authenticated server
     */
    final public void setNowConnectAuthServerIndex(int index) {
        // Set only on the own-domain path of getConnectServerInfo; roaming logins keep the default
        // 0.
        _nowConnectAuthServerIndex = index;
    }

    /**
     * getNowConnectAuthServerIndex
     * Get an Index when just connected.
     * @return index of the server to which it is connected
     */
    final public int getNowConnectAuthServerIndex() {
        return _nowConnectAuthServerIndex;
    }

}
