/*
 * Holds the settings of one numbered network interface, validates the IP address and netmask as
 * they are set, and renders each setting as a KEY<n>=value line, where n is the eth number given
 * to the constructor. When checkFlag is true, a failed check adds an error code to the inherited
 * vException instead of throwing, and the rejected value is still stored; callers read the codes
 * back through getErrList. setIp and setNetmask read onboot, so setOnboot must be called first for
 * a blank address to be judged against the boot setting.
 */
package jp.co.caldabex.nanako.setup.model;

import jp.co.caldabex.util.ValidationException;

public class SystemNetworkIfcfgModel extends Model {

	private boolean checkFlag;

	private int eth;

	private String ip = "";
	private String netmask = "";
	private String onboot = "";
	private String network = "";
	private String broadcast = "";

	public SystemNetworkIfcfgModel(boolean checkFlag, int eth) {
		this.checkFlag = checkFlag;
		this.eth = eth;
	}

	public ValidationException getErrList() {
		return this.vException;
	}

	public void setIp(String ip) {
		// With checking on, a blank IP is allowed only when the interface does not start at boot.
		// Because onboot starts as "", a blank IP set before setOnboot is also accepted.
		if (this.checkFlag) {
			if (isNullOrEmptyTrim(ip)) {
				if (!this.onboot.equals("yes")) {
					this.ip = "";
					return;
				} else
					this.vException.setErrorList("EZY001");
			} else {
				if (!checkChar(ip))
					this.vException.setErrorList("EZY001");
				if (!ipCheck(ip))
					this.vException.setErrorList("EZY001");
			}
		} else {
			if (isNullOrEmptyTrim(ip)) {
				this.ip = "";
				return;
			}
		}
		this.ip = ip;
	}

	public String getIp() {
		return this.ip;
	}

	public String getIpForProps() {
		String strForProps = "";
		strForProps = "IP" + this.eth + "=" + this.ip;
		return strForProps;
	}

	public void setNetmask(String netmask) {
		if (this.checkFlag) {
			if (isNullOrEmptyTrim(netmask)) {
				if (!this.onboot.equals("yes")) {
					this.netmask = "";
					return;
				} else
					this.vException.setErrorList("EZY003");
			} else {
				if (!checkChar(netmask))
					this.vException.setErrorList("EZY003");
				// netmaskCheck runs only after ipCheck has passed, so a netmask that is not
				// IP-shaped is reported by the earlier checks alone.
				if (!ipCheck(netmask)) {
					this.vException.setErrorList("EZY003");
				} else {
					if (!netmaskCheck(netmask)) {
						this.vException.setErrorList("EZY003");
					}
				}
			}
		} else {
			if (isNullOrEmptyTrim(netmask)) {
				this.netmask = "";
				return;
			}
		}
		this.netmask = netmask;
	}

	public String getNetmask() {
		return this.netmask;
	}

	public String getNetmaskForProps() {
		String strForProps = "";
		strForProps = "NETMASK" + this.eth + "=" + this.netmask;
		return strForProps;

	}

	public void setOnboot(String onboot) {
		// Any value other than exactly "yes", including "YES", is stored as "no". A null argument
		// throws NullPointerException.
		if (onboot.equals("yes"))
			this.onboot = "yes";
		else
			this.onboot = "no";
	}

	public String getOnboot() {
		return this.onboot;
	}

	public String getOnbootForProps() {
		String strForProps = "";
		strForProps = "ONBOOT" + this.eth + "=" + this.onboot;
		return strForProps;

	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public String getNetwork() {
		return this.network;
	}

	public String getNetworkForProps() {
		String strForProps = "";
		strForProps = "NETWORK" + this.eth + "=" + this.network;
		return strForProps;
	}

	public void setBroadcast(String broadcast) {
		this.broadcast = broadcast;
	}

	public String getBroadcast() {
		return this.broadcast;
	}

	public String getBroadcastForProps() {
		String strForProps = "";
		strForProps = "BROADCAST" + this.eth + "=" + this.broadcast;
		return strForProps;
	}
}
