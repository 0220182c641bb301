/*
 * Builds an array snapshot of service provider rows from one RO_SP result, first checking the
 * result's own error and its three beans. Each cursor record becomes an SPRow. A record whose SAML
 * setup fails is logged and skipped, while any SPException or SQL error aborts the whole build.
 */
package jp.co.caldabex.securitybox.gsb.sp;

import java.sql.SQLException;
import java.util.ArrayList;

import jp.co.caldabex.nanako.admin.bean.SPGrpPermit;
import jp.co.caldabex.nanako.admin.bean.SPInfo;
import jp.co.caldabex.nanako.admin.bean.SPVgrpPermit;
import jp.co.caldabex.nanako.common.RO_SP;
import jp.co.caldabex.nanako.saml.SAMLException;

import org.apache.log4j.Logger;

/**
 * RO_SPをもとにSPRowをまとめて保持するデータベースクラス
 *
 */
final class SPDB{

	private static Logger logger = Logger.getLogger( SPDB.class.getName() );
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	/* private field */
	private SPRow[]	rows = null;

	/* ErrorCode and ErrorMessage */
	private static final String ERR_NULL_RO = "SPC005";			// "RO_SPがnull"
	private static final String ERR_NULL_BEAN = "SPC006";		// "SPInfo,SPGrpPermit,SPVgrpPermitのいずれかがnull"
	private static final String ERR_FAILED_SP_INFO = "SPC010";	// "SPInfo操作時のSQLExcption"
	
	SPDB( RO_SP rosp ) throws SPException{
		if( LOGGER_DEBUG ) logger.debug( "SPDB() start" );
		
		if( rosp == null ) throw new SPException( ERR_NULL_RO );
		// An error already recorded in the result is rethrown with its own code, and the recorded
		// error is kept as the original exception.
		if( rosp.getException() != null ) throw new SPException( rosp.getException().getErrorCode(), rosp.getException() );

		SPInfo sp = rosp.sp_ctl;
		SPGrpPermit gp = rosp.gperm;
		SPVgrpPermit vgp = rosp.vgperm;

		if( sp == null || gp == null || vgp == null ) throw new SPException( ERR_NULL_BEAN );
		
		if( LOGGER_DEBUG ) logger.debug( "SPDB() sp_ctl.size:" + sp.size() );
		
		ArrayList<SPRow> list = new ArrayList<SPRow>();
		try{
			// Rewinds the cursor so every record is read even if it was advanced before.
			sp.beforeFirst();
			while( sp.next() )
				try{
					SPRow newRow = new SPRow( sp, gp, vgp );
					if( LOGGER_DEBUG ) logger.debug( "SPDB() add SPRow" );
					list.add( newRow );
				}catch( SAMLException e ){
					e.printStackTrace();
					logger.error( "Failed new SPRow", e );
				}
		}catch( SQLException e ){
			throw new SPException( ERR_FAILED_SP_INFO, e );
		}
		// With no usable records, rows stays null, and the search treats that as no match.
		if( list.size() != 0 ) rows = list.toArray( new SPRow[list.size()] );
		if( LOGGER_DEBUG ) logger.debug( "SPDB() end" );
	}
	
	SPRow[] getSPRows() {
		return rows;
	}
}
