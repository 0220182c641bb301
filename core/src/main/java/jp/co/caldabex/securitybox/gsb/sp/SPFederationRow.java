/*
 * Copies one user's federation data from an RO_SPFederation into plain fields for ResultSP,
 * rejecting a null result or one that carries an error.
 */
package jp.co.caldabex.securitybox.gsb.sp;

import jp.co.caldabex.nanako.common.RO_SPFederation;

/**
 * RO_SPFederationを代理で持つクラス
 *
 */
final class SPFederationRow {
	String value;
	SPPermission permission;
	/**
	 * Zero means usable; ResultSP throws on any other value.
	 */
	int access_status;
	String access_emsg;

	/* ErrorCode and ErrorMessage */
	private static final String ERR_NULL_RO = "SPC005";			// "RO_SPFederationがnull"

	SPFederationRow( RO_SPFederation fed ) throws SPException{
		if( fed == null ) throw new SPException( ERR_NULL_RO );
		if( fed.getException() != null ) throw new SPException( fed.getException().getErrorCode(), fed.getException() );
		
		value = fed.federationID;
		// Built with the free flag off. implies reads only the provider side's free flag, so only
		// these bits matter.
		permission = SPPermission.newInstance( fed.userGrpBelong, fed.userVgrpBelong );
		access_status = fed.access_status;
		access_emsg = fed.access_emsg;
	}
	
	@Override
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append( this.getClass().toString() );
		buf.append( "\t" );
		buf.append( value );
		buf.append( "\t" );
		buf.append( permission.toString() );
		buf.append( "\t" );
		buf.append( access_status );
		buf.append( "\t" );
		buf.append( access_emsg );
		return buf.toString();
	}
}
