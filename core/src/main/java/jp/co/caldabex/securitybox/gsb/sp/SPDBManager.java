package jp.co.caldabex.securitybox.gsb.sp;

import jp.co.caldabex.nanako.common.RO_SP;

import org.apache.log4j.Logger;

/**
 * SPRowデータベースを同期化するSPRowのマネージャ
 *
 */
final class SPDBManager{
	
	private static Logger logger = Logger.getLogger( SPDBManager.class.getName() );
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	/* dbManager */
	private static final SPDBManager dbManager = new SPDBManager();
	
	private SPDB spdb = null;	

	private SPDBManager(){}
	
	static SPDBManager getInstance() {
		return dbManager;
	}

	/**
	 * SPコネクションの情報SPDBが更新された場合、このメソッドで再構築を行う<br>
	 * このメソッドを呼ぶ時は必ずdbManagerから呼ぶこと
	 * @param ro RO_SPのバックエンドから得られるもの
	 * @throws SPException
	 */
	void setSPDB( RO_SP ro ) throws SPException {
		if( LOGGER_DEBUG ) logger.debug( "setSPDB start" );
		// The new database is built before the old one is replaced; if the build throws, the old
		// database stays in use until the next successful build.
		synchronized( this ){
			SPDB newSpdb = new SPDB( ro );
			spdb = newSpdb;
		}
		if( LOGGER_DEBUG ) logger.debug( "setSPDB complete" );
	}

	/**
	 * SP用データベースから、引数の文字列と同じアクセスパスを保持するレコードを検索します<br>
	 * 部分一致ではなく完全一致で検索を行います<br>
	 * SSLの検索の時も、アクセスパスが同じならレコードを返すようにしたので、URI（サーバ以降のパス）を使用した方が良いです<br>
	 * 検索で一件もヒットしない場合はnullを返します<br>
	 * @param uri 検索文字列
	 * @return SPRow
	 */
	SPRow searchFromAccessPath( String uri ) {
		if( LOGGER_DEBUG ) logger.debug( "searchFromAccessPath start" );

		SPRow retRow = null;
		if( uri == null || uri.equals( "" ) ) return retRow; 
		if( LOGGER_DEBUG ) logger.debug( "uri:" + uri );
		
		// spdb is read without the lock; a lookup sees either the old or the new database, never a
		// half-built one, because assignment happens only after the constructor finishes.
		if( spdb == null ) return retRow;
		SPRow[] sprows = spdb.getSPRows();
		if( sprows == null ) return retRow;
		
		// The match is exact and the first one wins, so with duplicate access paths only the
		// earliest row is ever returned.
		for( int i = 0; i < sprows.length; i++ )
			if( uri.equals( sprows[i].access_path ) ) {
				retRow = sprows[i];
				if( LOGGER_DEBUG ) logger.debug( "find SPRow:" + i );
				break;
			}
		return retRow;
	}
}
