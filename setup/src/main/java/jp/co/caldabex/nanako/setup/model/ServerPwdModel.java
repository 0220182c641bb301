/*
 * Keeps one password per server name (auth1, auth2, gsb1 to gsb8, isb1, isb2) and a placeholder
 * taken from getValidPwdData at construction. getPwdHidden returns the placeholder in place of any
 * stored password. checkPwdData tells whether a submitted value differs from that placeholder, so
 * a placeholder sent back unchanged can be told apart from a newly typed password.
 */
package jp.co.caldabex.nanako.setup.model;

public class ServerPwdModel extends Model {

	private String auth1_pwd = "";

	private String auth2_pwd = "";

	private String gsb1_pwd = "";

	private String gsb2_pwd = "";

	private String gsb3_pwd = "";

	private String gsb4_pwd = "";

	private String gsb5_pwd = "";

	private String gsb6_pwd = "";

	private String gsb7_pwd = "";

	private String gsb8_pwd = "";

	private String isb1_pwd = "";

	private String isb2_pwd = "";

	/**
	 * Placeholder returned in place of stored passwords; it is set once in the constructor and not
	 * changed afterwards.
	 */
	private String pwdhidden = "";

	public ServerPwdModel() {

		this.pwdhidden = super.getValidPwdData();

	}


    /**
     * Returns false only when pwd equals the placeholder exactly; null or any other string returns
     * true.
     */
    public boolean checkPwdData(String pwd){

    	if ( pwd == null ){
    		return true;
    	}

    	if ( !(this.pwdhidden.equals(pwd)) ){
    		return true;
    	}

    	return false;
    }


	/**
	 * A null or unrecognised server name yields an empty string, as does a known server whose
	 * password was never set.
	 */
	public String getServerPwd(String server) {

		if ( server == null ){
			return "";
		}

		if( server.equals("auth1") ){

			return this.auth1_pwd;

		} else if ( server.equals("auth2") ){

			return this.auth2_pwd;

		} else if ( server.equals("gsb1") ){

			return this.gsb1_pwd;

		} else if ( server.equals("gsb2") ){

			return this.gsb2_pwd;

		} else if ( server.equals("gsb3") ){

			return this.gsb3_pwd;

		} else if ( server.equals("gsb4") ){

			return this.gsb4_pwd;

		} else if ( server.equals("gsb5") ){

			return this.gsb5_pwd;

		} else if ( server.equals("gsb6") ){

			return this.gsb6_pwd;

		} else if ( server.equals("gsb7") ){

			return this.gsb7_pwd;

		} else if ( server.equals("gsb8") ){

			return this.gsb8_pwd;

		} else if ( server.equals("isb1") ){

			return this.isb1_pwd;

		} else if ( server.equals("isb2") ){

			return this.isb2_pwd;

		}

		return "";

	}


	/**
	 * server must be non-null because equals is called on it, and an unrecognised name is ignored
	 * without error. pwd is stored as given, including null.
	 */
	public void setServerPwd(String server, String pwd) {

		if( server.equals("auth1") ){

			this.auth1_pwd = pwd;

		} else if ( server.equals("auth2") ){

			this.auth2_pwd = pwd;

		} else if ( server.equals("gsb1") ){

			this.gsb1_pwd = pwd;

		} else if ( server.equals("gsb2") ){

			this.gsb2_pwd = pwd;

		} else if ( server.equals("gsb3") ){

			this.gsb3_pwd = pwd;

		} else if ( server.equals("gsb4") ){

			this.gsb4_pwd = pwd;

		} else if ( server.equals("gsb5") ){

			this.gsb5_pwd = pwd;

		} else if ( server.equals("gsb6") ){

			this.gsb6_pwd = pwd;

		} else if ( server.equals("gsb7") ){

			this.gsb7_pwd = pwd;

		} else if ( server.equals("gsb8") ){

			this.gsb8_pwd = pwd;

		} else if ( server.equals("isb1") ){

			this.isb1_pwd = pwd;

		} else if ( server.equals("isb2") ){

			this.isb2_pwd = pwd;

		}

	}


	/**
	 * Returns the placeholder only when isNullOrEmptyTrim does not hold for that server's stored
	 * password. Otherwise, and for a null or unknown server, it returns an empty string.
	 */
	public String getPwdHidden(String server){

		if ( server == null ){
			return "";
		}

		if( server.equals("auth1") ){

			if ( !(isNullOrEmptyTrim(this.auth1_pwd)) ){
				return this.pwdhidden;
			}

		} else if( server.equals("auth2") ){

			if ( !(isNullOrEmptyTrim(this.auth2_pwd)) ){
				return this.pwdhidden;
			}

		} else if( server.equals("gsb1") ){

			if ( !(isNullOrEmptyTrim(this.gsb1_pwd)) ){
				return this.pwdhidden;
			}

		} else if( server.equals("gsb2") ){

			if ( !(isNullOrEmptyTrim(this.gsb2_pwd)) ){
				return this.pwdhidden;
			}

		} else if( server.equals("gsb3") ){

			if ( !(isNullOrEmptyTrim(this.gsb3_pwd)) ){
				return this.pwdhidden;
			}

		} else if( server.equals("gsb4") ){

			if ( !(isNullOrEmptyTrim(this.gsb4_pwd)) ){
				return this.pwdhidden;
			}

		} else if( server.equals("gsb5") ){

			if ( !(isNullOrEmptyTrim(this.gsb5_pwd)) ){
				return this.pwdhidden;
			}

		} else if( server.equals("gsb6") ){

			if ( !(isNullOrEmptyTrim(this.gsb6_pwd)) ){
				return this.pwdhidden;
			}

		} else if( server.equals("gsb7") ){

			if ( !(isNullOrEmptyTrim(this.gsb7_pwd)) ){
				return this.pwdhidden;
			}

		} else if( server.equals("gsb8") ){

			if ( !(isNullOrEmptyTrim(this.gsb8_pwd)) ){
				return this.pwdhidden;
			}

		} else if( server.equals("isb1") ){

			if ( !(isNullOrEmptyTrim(this.isb1_pwd)) ){
				return this.pwdhidden;
			}

		} else if( server.equals("isb2") ){

			if ( !(isNullOrEmptyTrim(this.isb2_pwd)) ){
				return this.pwdhidden;
			}

		}

		return "";

	}

}
