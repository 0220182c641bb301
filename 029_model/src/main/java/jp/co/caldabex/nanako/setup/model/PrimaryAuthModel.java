/*
 * Holds the primary authentication server's setup settings and renders each one as a props line
 * and as a CSV line. The address setters validate only when the model was built with checkFlag
 * true. In that case each failing check adds an ATH1_* code to the inherited vException, and the
 * value is stored either way. The y/n setters normalize their input instead of validating it.
 * getErrList exposes the accumulated codes, and hasData and checkSetDataAll report which fields
 * are filled. The ForProps/ForCsv getters only read the stored fields, so the setters must run
 * before rendering.
 */
package jp.co.caldabex.nanako.setup.model;

import jp.co.caldabex.util.ValidationException;

public class PrimaryAuthModel extends Model {

	/**
	 * Prefix for every CSV key, giving keys such as AUTH1_IP or AUTH1_SMX_SLL_URL; the validation
	 * codes use ATH1 instead.
	 */
	private String AUTH1 = "AUTH1";

	private String server = "auth1";

	private String ip;

	private String hostname;

	private String domain_name;

	private String ssl_use;

	/**
	 * This default stays in place when setSslPath receives a value for which isNullOrEmptyTrim
	 * holds, so the setters never leave this field null.
	 */
	private String ssl_path = "smx_sll";

	private String radius_use;

	private String win_use;

	private String smtp_ip;

	private String ntp_ip;

	public final int PORT = 5432;

	/**
	 * When true, the address and path setters validate their input; the no-arg constructor leaves
	 * it false.
	 */
	private boolean checkFlag;

	public PrimaryAuthModel() {

	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	public PrimaryAuthModel(boolean checkFlag) {
		this.checkFlag = checkFlag;
	}


	/**
	 * True if any of the five address fields holds a non-null value other than the exact empty
	 * string; the y/n flags and ssl_path are ignored. A value of " " counts as data, because only
	 * "" is excluded.
	 */
	public boolean hasData() {

		if (((this.ip != null) && !("".equals(this.ip))) ||
				((this.hostname != null) && !("".equals(this.hostname))) ||
				((this.domain_name != null)
						&& !("".equals(this.domain_name))) ||
				((this.smtp_ip != null)
						&& !("".equals(this.smtp_ip))) ||
						((this.ntp_ip != null)
								&& !("".equals(this.ntp_ip)))) {
			return true;

		}else {
			return false;
		}
	}


	/**
	 * Only when checkFlag is false, meaning the setters skipped validation, does this add all five
	 * address codes, without looking at what is stored. With checkFlag true it does nothing.
	 */
	public void checkAllDataError() {

		if( !(this.checkFlag) ){

			vException.setErrorList("ATH1_IP");

			vException.setErrorList("ATH1_HOST");

			vException.setErrorList("ATH1_DOMAIN");

			vException.setErrorList("ATH1_SMTP");

			vException.setErrorList("ATH1_NTP");
		}
	}


	public ValidationException getErrList() {
		return vException;
	}


	public String getServer() {
		return this.server;
	}


	/**
	 * Storage does not depend on the checks: the value is assigned even after codes were added, so
	 * callers must inspect getErrList rather than the field.
	 */
	public void setIp(String ip) {

		if( this.checkFlag ){

			if( isNullOrEmptyTrim(ip) ){

				this.vException.setErrorList("ATH1_IP");

			} else {

				// An input that fails both checkChar and ipCheck calls setErrorList twice with the
				// same code. An input caught by isNullOrEmptyTrim calls it once and skips the
				// other checks.
				if( !checkChar(ip) ){

					this.vException.setErrorList("ATH1_IP");

				}

				if( !ipCheck(ip) ){

					this.vException.setErrorList("ATH1_IP");

				}

			}

		}

		this.ip = ip;
	}


	public String getIp() {
		return this.ip;
	}


	public String getIpForProps() {
		String strForProps = "";

		strForProps = "IP=\""+ enquoteForProps(this.ip) + "\"";

		return strForProps;
	}


	public String getIpForCsv() {
		String strForCsv = "";

		// Produces AUTH1_IP followed by a comma and the enquoted ip, a single key-value pair.
		strForCsv = this.AUTH1 + "_IP," + enquoteForCsv(this.ip) ;

		return strForCsv;
	}

	public void setHostname(String hostname) {

		if( this.checkFlag ){

			if( isNullOrEmptyTrim(hostname) ){

				this.vException.setErrorList("ATH1_HOST");

			} else {

				if( !checkChar(hostname) ){

					this.vException.setErrorList("ATH1_HOST");

				}

				// The host name is bounded through checkBytesShortLenString with 3 and
				// checkBytesLenString with 16; setDomainName uses the same helpers with 3 and 63.
				if( !checkBytesShortLenString(hostname, 3) ){

					this.vException.setErrorList("ATH1_HOST");

				}

				if( !checkBytesLenString(hostname, 16) ){

					this.vException.setErrorList("ATH1_HOST");

				}

				if( !checkHostMark(hostname) ){

					this.vException.setErrorList("ATH1_HOST");
				}
			}
		}

		this.hostname = hostname;
	}


	public String getHostname() {
		return this.hostname;
	}


	public String getHostnameForProps() {
		String strForProps = "";

		strForProps = "HOST=\""+ enquoteForProps(this.hostname) + "\"";

		return strForProps;
	}


	public String getHostnameForCsv() {
		String strForCsv = "";

		strForCsv = this.AUTH1 + "_HOST," + enquoteForCsv(this.hostname) ;

		return strForCsv;
	}


	public void setDomainName(String domain_name) {

		if( this.checkFlag ){

			if( isNullOrEmptyTrim(domain_name) ){

				this.vException.setErrorList("ATH1_DOMAIN");

			} else {

				if( !checkChar(domain_name) ){

					this.vException.setErrorList("ATH1_DOMAIN");

				}

				if( !checkBytesShortLenString(domain_name, 3) ){

					this.vException.setErrorList("ATH1_DOMAIN");

				}

				if( !checkBytesLenString(domain_name, 63) ){

					this.vException.setErrorList("ATH1_DOMAIN");

				}

				if( !checkDomainMark(domain_name) ){

					this.vException.setErrorList("ATH1_DOMAIN");
				}
			}
		}

		this.domain_name = domain_name;
	}


	public String getDomainName() {
		return this.domain_name;
	}


	public String getDomainNameForProps() {
		String strForProps = "";

		strForProps = "DOMAIN=\""+ enquoteForProps(this.domain_name) + "\"";

		return strForProps;
	}


	public String getDomainNameForCsv() {
		String strForCsv = "";

		strForCsv = this.AUTH1 + "_DOMAIN," + enquoteForCsv(this.domain_name) ;

		return strForCsv;
	}


	/**
	 * Only the exact lowercase string y enables the flag. Y, yes, null or anything caught by
	 * isNullOrEmptyTrim stores n, so after any call the field is y or n.
	 */
	public void setSslUse(String ssl_use) {

		if( !isNullOrEmptyTrim(ssl_use) ){

			if( ssl_use.equals("y") ){
				this.ssl_use = "y";
			} else {
				this.ssl_use = "n";
			}

		} else {
			this.ssl_use = "n";
		}
	}


	public String getSslUse() {
		return this.ssl_use;
	}


	public String getSslUseForProps() {
		String strForProps = "";

		strForProps = "SMX_SLL_SW=\""+ enquoteForProps(this.ssl_use) + "\"";

		return strForProps;
	}


	public String getSslUseForCsv() {
		String strForCsv = "";

		strForCsv = this.AUTH1 + "_SMX_SLL_SW," + enquoteForCsv(this.ssl_use) ;

		return strForCsv;
	}


	public void setSslPath(String ssl_path) {

		// Input caught by isNullOrEmptyTrim leaves the previous path (initially smx_sll) untouched
		// and records no error, even with checkFlag true.
		if( !isNullOrEmptyTrim(ssl_path) ){

			if( this.checkFlag ){

				if( !checkChar(ssl_path) ){

					this.vException.setErrorList("ATH1_SMX_SLL_URL");

				}

				if( !checkBytesLenString(ssl_path, 255) ){

					this.vException.setErrorList("ATH1_SMX_SLL_URL");

				}

				// A double quote or a slash each add the code, on top of the checkChar test and
				// the 255 bound.
				if( ssl_path.indexOf("\"") != -1 ){
					this.vException.setErrorList("ATH1_SMX_SLL_URL");
				}

				if( ssl_path.indexOf("/") != -1 ){
					this.vException.setErrorList("ATH1_SMX_SLL_URL");
				}

				this.ssl_path = ssl_path;

			} else {

				this.ssl_path = ssl_path;
			}
		}
	}


	public String getSslPath() {
		return this.ssl_path;
	}


	public String getSslPathForProps() {
		String strForProps = "";

		strForProps = "SMX_SLL_URL=\""+ enquoteForProps(this.ssl_path) + "\"";

		return strForProps;
	}


	public String getSslPathForCsv() {
		String strForCsv = "";

		strForCsv = this.AUTH1 + "_SMX_SLL_URL," + enquoteForCsv(this.ssl_path) ;

		return strForCsv;
	}

	public void setRadiusUse(String radius_use) {

		if( !isNullOrEmptyTrim(radius_use) ){

			if( radius_use.equals("y") ){
				this.radius_use = "y";
			} else {
				this.radius_use = "n";
			}
		} else {
			this.radius_use = "n";
		}
	}


	public String getRadiusUse() {
		return this.radius_use;
	}


	/**
	 * Emits five KEY="value" lines joined by newlines, with no newline after RADIUS_SVR.
	 * radius_use is appended without enquoteForProps because the setter confines it to y or n.
	 * setRadiusUse must have run first, since equals is called on the field. With n, RADIUS_CLIENT
	 * and RADIUS_SVR are empty and the port head and tail hold the XML comment markers <!-- and
	 * -->. With y, the markers are empty and the other two read exist.
	 */
	public StringBuffer getRadiusUseForProps() {
		StringBuffer strForProps = new StringBuffer();

		strForProps.append("RADIUS_SW=\"");
		strForProps.append(this.radius_use + "\"");
		strForProps.append("\n");

		strForProps.append("RADIUS_CLIENT=");
		if( this.radius_use.equals("y") ){
			strForProps.append("\"exist\"");
		}else{
			strForProps.append("\"\"");
		}
		strForProps.append("\n");

		strForProps.append("RADIUS_PORT_HEAD=");
		if( this.radius_use.equals("y") ){
			strForProps.append("\"\"");
		}else{
			strForProps.append("\"<!--\"");
		}
		strForProps.append("\n");

		strForProps.append("RADIUS_PORT_TAIL=");
		if( this.radius_use.equals("y") ){
			strForProps.append("\"\"");
		}else{
			strForProps.append("\"-->\"");
		}
		strForProps.append("\n");

		strForProps.append("RADIUS_SVR=");
		if( this.radius_use.equals("y") ){
			strForProps.append("\"exist\"");
		}else{
			strForProps.append("\"\"");
		}

		return strForProps;
	}


	public String getRadiusUseForCsv() {
		String strForCsv = "";

		strForCsv = this.AUTH1 + "_RADIUS_SW," + enquoteForCsv(this.radius_use) ;

		return strForCsv;
	}


	public void setWinUse(String win_use) {

		if( !isNullOrEmptyTrim(win_use) ){

			if( win_use.equals("y") ){
				this.win_use = "y";
			} else {
				this.win_use = "n";
			}
		} else {
			this.win_use = "n";
		}
	}


	public String getWinUse() {
		return this.win_use;
	}


	/**
	 * Follows the same scheme as the radius block, with four lines. WIN_SW comes first, then
	 * WINAUTH_PORT_HEAD and WINAUTH_PORT_TAIL, which hold <!-- and --> unless the flag is y.
	 * WIN_AUTH is exist only for y. setWinUse must run first.
	 */
	public StringBuffer getWinUseForProps() {
		StringBuffer strForProps = new StringBuffer();

		strForProps.append("WIN_SW=");
		strForProps.append("\""+ this.win_use + "\"");
		strForProps.append("\n");

		strForProps.append("WINAUTH_PORT_HEAD=");
		if( this.win_use.equals("y") ){
			strForProps.append("\"\"");
		}else{
			strForProps.append("\"<!--\"");
		}
		strForProps.append("\n");

		strForProps.append("WINAUTH_PORT_TAIL=");
		if( this.win_use.equals("y") ){
			strForProps.append("\"\"");
		}else{
			strForProps.append("\"-->\"");
		}
		strForProps.append("\n");

		strForProps.append("WIN_AUTH=");
		if( this.win_use.equals("y") ){
			strForProps.append("\"exist\"");
		}else{
			strForProps.append("\"\"");
		}

		return strForProps;
	}


	public String getWinUseForCsv() {
		String strForCsv = "";

		strForCsv = this.AUTH1 + "_WIN_SW," + enquoteForCsv(this.win_use) ;

		return strForCsv;
	}


	public void setSmtpIp(String smtp_ip) {

		if( this.checkFlag ){

			if( isNullOrEmptyTrim(smtp_ip) ){

				this.vException.setErrorList("ATH1_SMTP");

			} else {

				if( !checkChar(smtp_ip) ){

					this.vException.setErrorList("ATH1_SMTP");

				}

				if( !checkBytesLenString(smtp_ip, 255) ){

					this.vException.setErrorList("ATH1_SMTP");

				}

				// The SMTP server may be given in either form: the code is added only when ipCheck
				// and checkFqdnMark both reject the value.
				if( !(ipCheck(smtp_ip) || checkFqdnMark(smtp_ip)) ){

					this.vException.setErrorList("ATH1_SMTP");
				}
			}
		}

		this.smtp_ip = smtp_ip;
	}


	public String getSmtpIp() {
		return this.smtp_ip;
	}

	public String getSmtpIpForProps() {
		String strForProps = "";

		strForProps = "SMTP=\""+ enquoteForProps(this.smtp_ip) + "\"";

		return strForProps;
	}


	public String getSmtpIpForCsv() {
		String strForCsv = "";

		strForCsv = this.AUTH1 + "_SMTP," + enquoteForCsv(this.smtp_ip) ;

		return strForCsv;
	}

	public void setNtpIp(String ntp_ip) {

		if( this.checkFlag ){

			if( isNullOrEmptyTrim(ntp_ip) ){

				this.vException.setErrorList("ATH1_NTP");

			} else {

				if( !checkChar(ntp_ip) ){

					this.vException.setErrorList("ATH1_NTP");

				}

				if( !checkBytesLenString(ntp_ip, 255) ){

					this.vException.setErrorList("ATH1_NTP");

				}

				// As with SMTP, the value passes this test if either ipCheck or checkFqdnMark
				// accepts it.
				if( !(ipCheck(ntp_ip) || checkFqdnMark(ntp_ip)) ){

					this.vException.setErrorList("ATH1_NTP");
				}
			}
		}

		this.ntp_ip = ntp_ip;
	}


	public String getNtpIp() {
		return this.ntp_ip;
	}


	public String getNtpIpForProps() {
		String strForProps = "";

		strForProps = "NTP=\""+ enquoteForProps(this.ntp_ip) + "\"";

		return strForProps;
	}


	public String getNtpIpForCsv() {
		String strForCsv = "";

		strForCsv = this.AUTH1 + "_NTP," + enquoteForCsv(this.ntp_ip) ;

		return strForCsv;
	}


	/**
	 * True only when all nine fields are non-null, and error codes are not consulted. The y/n
	 * setters never store null, so for those fields a pass means the setter was called at all. The
	 * address setters store null if given null, which fails this test.
	 */
	public boolean checkSetDataAll() {

		boolean returnFlag = false;
		boolean chkData = true;

		if( this.ip == null ){
			chkData = false;
		}
		if( this.hostname == null ){
			chkData = false;
		}
		if( this.domain_name == null ){
			chkData = false;
		}
		if( this.ssl_use == null ){
			chkData = false;
		}
		if( this.ssl_path == null ){
			chkData = false;
		}
		if( this.radius_use == null ){
			chkData = false;
		}
		if( this.win_use == null ){
			chkData = false;
		}
		if( this.smtp_ip == null ){
			chkData = false;
		}
		if( this.ntp_ip == null ){
			chkData = false;
		}

		if( chkData ){
			returnFlag = true;
		}

		return returnFlag;
	}
}
