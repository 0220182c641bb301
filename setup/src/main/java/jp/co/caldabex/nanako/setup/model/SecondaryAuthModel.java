/*
 * Holds the secondary authentication server's addresses for setup, with the same
 * validate-then-store setters, error accumulation and props/CSV rendering as the primary model. It
 * has no SSL, RADIUS or Windows flags. Validation runs only when the model is built with checkFlag
 * true and adds ATH2_* codes to the inherited vException. CSV keys use the AUTH2 prefix, and
 * hasData and checkSetDataAll look only at the five address fields.
 */
package jp.co.caldabex.nanako.setup.model;

import jp.co.caldabex.util.ValidationException;

public class SecondaryAuthModel extends Model {

	/**
	 * CSV key prefix, as in AUTH2_HOST; the error codes use ATH2 instead.
	 */
	private String AUTH2 = "AUTH2";

	private String server = "auth2";

	private String ip = null;

	private String hostname = null;

	private String domain_name = null;

	private String smtp_ip = null;

	private String ntp_ip = null;

	public final int PORT = 9432;

	/**
	 * Set only by the one-argument constructor. Otherwise it is false, which turns off validation
	 * in every setter and makes checkAllDataError flag all fields.
	 */
	private boolean checkFlag;


	public SecondaryAuthModel() {

	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	public SecondaryAuthModel(boolean checkFlag) {
		this.checkFlag = checkFlag;
	}


	/**
	 * True when at least one address field is non-null and not the exact empty string;
	 * whitespace-only values such as " " count as data.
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
	 * Adds the five ATH2 codes whenever validation was off, whatever the stored values are; with
	 * checkFlag true it adds nothing.
	 */
	public void checkAllDataError() {

		if( !(this.checkFlag) ){

			vException.setErrorList("ATH2_IP");

			vException.setErrorList("ATH2_HOST");

			vException.setErrorList("ATH2_DOMAIN");

			vException.setErrorList("ATH2_SMTP");

			vException.setErrorList("ATH2_NTP");
		}
	}


	public ValidationException getErrList() {
		return vException;
	}


	public String getServer() {
		return this.server;
	}


	/**
	 * The value is stored whatever the checks find. Each failing check calls setErrorList with
	 * ATH2_IP, so one bad input can report the code twice.
	 */
	public void setIp(String ip) {

		if( this.checkFlag ){

			if( isNullOrEmptyTrim(ip) ){

				this.vException.setErrorList("ATH2_IP");

			} else {

				if( !checkChar(ip) ){

					this.vException.setErrorList("ATH2_IP");

				}

				if( !ipCheck(ip) ){

					this.vException.setErrorList("ATH2_IP");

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

		strForCsv = this.AUTH2 + "_IP," + enquoteForCsv(this.ip) ;

		return strForCsv;
	}

	public void setHostname(String hostname) {

		if( this.checkFlag ){

			if( isNullOrEmptyTrim(hostname) ){

				this.vException.setErrorList("ATH2_HOST");

			} else {

				if( !checkChar(hostname) ){

					this.vException.setErrorList("ATH2_HOST");

				}

				// The host name is checked with bounds 3 and 16, and the domain name with 3 and
				// 63, through the same two length helpers.
				if( !checkBytesShortLenString(hostname, 3) ){

					this.vException.setErrorList("ATH2_HOST");

				}

				if( !checkBytesLenString(hostname, 16) ){

					this.vException.setErrorList("ATH2_HOST");

				}

				if( !checkHostMark(hostname) ){

					this.vException.setErrorList("ATH2_HOST");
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

		strForCsv = this.AUTH2 + "_HOST," + enquoteForCsv(this.hostname) ;

		return strForCsv;
	}


	public void setDomainName(String domain_name) {

		if( this.checkFlag ){

			if( isNullOrEmptyTrim(domain_name) ){

				this.vException.setErrorList("ATH2_DOMAIN");

			} else {

				if( !checkChar(domain_name) ){

					this.vException.setErrorList("ATH2_DOMAIN");

				}

				if( !checkBytesShortLenString(domain_name, 3) ){

					this.vException.setErrorList("ATH2_DOMAIN");

				}

				if( !checkBytesLenString(domain_name, 63) ){

					this.vException.setErrorList("ATH2_DOMAIN");

				}

				if( !checkDomainMark(domain_name) ){

					this.vException.setErrorList("ATH2_DOMAIN");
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

		strForCsv = this.AUTH2 + "_DOMAIN," + enquoteForCsv(this.domain_name) ;

		return strForCsv;
	}

	public void setSmtpIp(String smtp_ip) {

		if( this.checkFlag ){

			if( isNullOrEmptyTrim(smtp_ip) ){

				this.vException.setErrorList("ATH2_SMTP");

			} else {

				if( !checkChar(smtp_ip) ){

					this.vException.setErrorList("ATH2_SMTP");

				}

				if( !checkBytesLenString(smtp_ip, 255) ){

					this.vException.setErrorList("ATH2_SMTP");

				}

				// Accepted if either ipCheck or checkFqdnMark passes; the code is added only when
				// both fail.
				if( !(ipCheck(smtp_ip) || checkFqdnMark(smtp_ip)) ){

					this.vException.setErrorList("ATH2_SMTP");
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

		strForCsv = this.AUTH2 + "_SMTP," + enquoteForCsv(this.smtp_ip) ;

		return strForCsv;
	}


	public void setNtpIp(String ntp_ip) {

		if( this.checkFlag ){

			if( isNullOrEmptyTrim(ntp_ip) ){

				this.vException.setErrorList("ATH2_NTP");

			} else {

				if( !checkChar(ntp_ip) ){

					this.vException.setErrorList("ATH2_NTP");

				}

				if( !checkBytesLenString(ntp_ip, 255) ){

					this.vException.setErrorList("ATH2_NTP");

				}

				if( !(ipCheck(ntp_ip) || checkFqdnMark(ntp_ip)) ){

					this.vException.setErrorList("ATH2_NTP");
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

		strForCsv = this.AUTH2 + "_NTP," + enquoteForCsv(this.ntp_ip) ;

		return strForCsv;
	}


	/**
	 * True only if all five address fields are non-null, which requires each setter to have been
	 * called with a non-null value; validation errors do not affect the result.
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
