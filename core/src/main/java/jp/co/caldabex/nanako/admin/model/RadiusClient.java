/*
 * Holds one client record: address, name, secret key, VPN id, access path, invalid flag and the
 * client's RadiusAttribute entries. The int and boolean getters unbox their fields, so their
 * setters must run before those getters or toString are called. toString also prints each
 * attribute's own toString inside a marked block.
 */
package jp.co.caldabex.nanako.admin.model;

import java.util.ArrayList;

public class RadiusClient extends Model{
	private Integer clientId = null;
	private String IpAddress = null;
	private String ClientName = null;
	private String secretKey = null;
	private Integer vpnId = null;
	private String accessPath = null;
	private Boolean invalidFlag = null;

	private RadiusAttribute[] attribute = null;

	public String getAccessPath() {
		return accessPath;
	}

	public void setAccessPath(String accessPath) {
		this.accessPath = accessPath;
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = new Integer(clientId);
	}

	public String getClientName() {
		return ClientName;
	}

	public void setClientName(String clientName) {
		ClientName = clientName;
	}

	/**
	 * getChecked accepts the is prefix, but getHtmlEscape and getJSEscape do not and return
	 * "ERROR" for this getter.
	 */
	public boolean isInvalidFlag() {
		return invalidFlag;
	}

	public void setInvalidFlag(boolean invalidFlag) {
		this.invalidFlag = new Boolean(invalidFlag);
	}

	public String getIpAddress() {
		return IpAddress;
	}

	public void setIpAddress(String ipAddress) {
		IpAddress = ipAddress;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public int getVpnId() {
		return vpnId;
	}

	public void setVpnId(int vpnId) {
		this.vpnId = vpnId;
	}

	public RadiusAttribute[] getAttribute() {
		return attribute;
	}

	public void setAttribute(RadiusAttribute[] attribute) {
		this.attribute = attribute;
	}

	/**
	 * Copies a raw list into an array. toArray with a zero-length array allocates one of the
	 * list's size, so 3 elements give length 3, and a null list gives an empty array. Every
	 * element must be a RadiusAttribute or toArray fails.
	 */
	public void setAttribute(ArrayList attribute){
		RadiusAttribute[] attributeTmp;
		if (attribute != null) {
			attributeTmp = new RadiusAttribute[0];
			attributeTmp = (RadiusAttribute[]) attribute.toArray(attributeTmp);
		} else {
			attributeTmp = new RadiusAttribute[0];
		}
		this.attribute = attributeTmp;
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("==== Radisu Client info start. ====\r\n");
		sb.append("clientId : " + this.clientId.intValue() + "\r\n");
		sb.append("IpAddress : " + this.IpAddress + "\r\n");
		sb.append("ClientName : " + this.ClientName + "\r\n");
		sb.append("secretKey : " + this.secretKey + "\r\n");
		sb.append("vpnId : " + this.vpnId.intValue() + "\r\n");
		sb.append("accessPath : " + this.accessPath + "\r\n");
		sb.append("invalidFlag : " + this.invalidFlag.booleanValue() + "\r\n");

		sb.append("--- Attribute ---\r\n");
		// Requires a non-null attribute array. The array overload of setAttribute can store null;
		// the list overload cannot.
		for(int i=0; i< this.attribute.length; i++){
			sb.append(this.attribute[i].toString());
		}
		sb.append("--- Attribute end ---\r\n");
		sb.append("==== Radisu Client info end. ====\r\n");

		return sb.toString();
	}
}
