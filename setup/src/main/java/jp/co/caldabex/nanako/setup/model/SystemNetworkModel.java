/*
 * Holds host-wide network settings (hostname, domain name, default gateway and two DNS servers),
 * validates them as they are set, and renders each as a KEY=value line with no interface number.
 * Validation runs only when the object is built with checkFlag true; the no-argument constructor
 * leaves it false, so nothing is checked. A failed check adds that field's error code to the
 * inherited vException, which callers read through getErrList. The value is stored whether or not
 * it passed.
 */
package jp.co.caldabex.nanako.setup.model;

import jp.co.caldabex.util.ValidationException;

public class SystemNetworkModel extends Model {

	public SystemNetworkModel() {
		super();
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	private boolean checkFlag;
	/**
	 * Unlike the DNS fields, these three start as null. A getter called before its setter returns
	 * null, and the matching ForProps method yields, for example, "HOSTNAME=null".
	 */
	private String hostname;
	private String domain_name;
	private String default_gateway;
	private String dns_primary = "";
	private String dns_secondary = "";

	public SystemNetworkModel(boolean checkFlag) {
		this.checkFlag = checkFlag;
	}

	public ValidationException getErrList() {
		return this.vException;
	}

	public void setHostname(String hostname) {
		if (this.checkFlag) {
			// The hostname is required when checking. A blank value records EZY005; otherwise
			// every check runs in turn, so one bad hostname can add the code several times.
			if (isNullOrEmptyTrim(hostname)) {
				this.vException.setErrorList("EZY005");
			} else {
				if (!checkChar(hostname))
					this.vException.setErrorList("EZY005");
				// The two byte-length checks receive the bounds 3 and 16 here; setDomainName
				// passes 3 and 63 instead.
				if (!checkBytesShortLenString(hostname, 3))
					this.vException.setErrorList("EZY005");
				if (!checkBytesLenString(hostname, 16))
					this.vException.setErrorList("EZY005");
				if (!checkHostMark(hostname))
					this.vException.setErrorList("EZY005");
			}
		}
		this.hostname = hostname;
	}

	public String getHostname() {
		return this.hostname;
	}

	public String getHostnameForProps() {
		String strForProps = "";
		strForProps = "HOSTNAME=" + this.hostname;
		return strForProps;
	}

	public void setDomainName(String domain_name) {
		if (this.checkFlag) {
			if (isNullOrEmptyTrim(domain_name)) {
				this.vException.setErrorList("EZY006");
			} else {
				if (!checkChar(domain_name))
					this.vException.setErrorList("EZY006");
				if (!checkBytesShortLenString(domain_name, 3))
					this.vException.setErrorList("EZY006");
				if (!checkBytesLenString(domain_name, 63))
					this.vException.setErrorList("EZY006");
				if (!checkDomainMark(domain_name))
					this.vException.setErrorList("EZY006");
			}
		}
		this.domain_name = domain_name;
	}

	public String getDomainName() {
		return this.domain_name;
	}

	public String getDomainNameForProps() {
		String strForProps = "";
		strForProps = "DOMAIN_NAME=" + this.domain_name;
		return strForProps;
	}

	public void setDefaultGateway(String default_gateway) {
		if (this.checkFlag) {
			// The gateway is required when checking and must pass ipCheck. Unlike the DNS fields,
			// a blank gateway is stored as given rather than replaced by "".
			if (isNullOrEmptyTrim(default_gateway)) {
				this.vException.setErrorList("EZY007");
			} else {
				if (!checkChar(default_gateway))
					this.vException.setErrorList("EZY007");
				if (!ipCheck(default_gateway))
					this.vException.setErrorList("EZY007");
			}
		}
		this.default_gateway = default_gateway;
	}

	public String getDefaultGateway() {
		return this.default_gateway;
	}

	public String getDefaultGatewayForProps() {
		String strForProps = "";
		strForProps = "DEFAULT_GATEWAY=" + this.default_gateway;
		return strForProps;
	}

	public void setDnsPrimary(String dns_primary) {
		if (this.checkFlag) {
			// The DNS servers are optional: a blank value skips validation. With or without
			// checking, a blank value is stored as "", so getDnsPrimaryForProps then yields
			// "DNS_PRIMARY=".
			if (!isNullOrEmptyTrim(dns_primary)) {
				if (!checkChar(dns_primary))
					this.vException.setErrorList("EZY008");
				if (!ipCheck(dns_primary))
					this.vException.setErrorList("EZY008");
			}
		}

		if (isNullOrEmptyTrim(dns_primary))
			this.dns_primary = "";
		else
			this.dns_primary = dns_primary;
	}

	public String getDnsPrimary() {
		return this.dns_primary;
	}

	public String getDnsPrimaryForProps() {
		String strForProps = "";
		strForProps = "DNS_PRIMARY=" + this.dns_primary;
		return strForProps;
	}

	public void setDnsSecondary(String dns_secondary) {
		if (this.checkFlag) {
			if (!isNullOrEmptyTrim(dns_secondary)) {
				if (!checkChar(dns_secondary))
					this.vException.setErrorList("EZY009");
				if (!ipCheck(dns_secondary))
					this.vException.setErrorList("EZY009");
			}
		}

		if (isNullOrEmptyTrim(dns_secondary))
			this.dns_secondary = "";
		else
			this.dns_secondary = dns_secondary;
	}

	public String getDnsSecondary() {
		return this.dns_secondary;
	}

	public String getDnsSecondaryForProps() {
		String strForProps = "";
		strForProps = "DNS_SECONDARY=" + this.dns_secondary;
		return strForProps;
	}
}
