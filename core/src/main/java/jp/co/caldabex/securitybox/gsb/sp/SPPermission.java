package jp.co.caldabex.securitybox.gsb.sp;

import java.util.BitSet;

import jp.co.caldabex.nanako.admin.bean.SPGrpPermit;
import jp.co.caldabex.nanako.admin.bean.SPVgrpPermit;

/**
 * SPの連携に関連するパーミッションクラス
 *
 */
public final class SPPermission{

	/**
	 * Shared empty set that must never be modified; the nullToEmpty function returns it in place
	 * of empty input.
	 */
	private static final BitSet EMPTY = new BitSet();
	
	/* member field */
	private boolean freeGrp;
	private BitSet group;
	private BitSet vgroup;
	
	/* ErrorCode and ErrorMessage */
	private static final String ERR_NULL_BEAN = "SPC006";		// "SPGrpPermit,SPVgrpPermitのいずれかがnull"
	private static final String ERR_INVALID_ARGUMENT = "SPC011";// "メソッド引数の値が不正"

	/**
	 * SPのアクセス権を作成します。<br>
	 * @param free ALLアクセス権の場合はTRUE<br>
	 * @param bitgroup ユーザのグループID
	 * @param bitvgroup ユーザの個人グループID
	 * @throws SPException 引数がnull
	 */
	private SPPermission( boolean free, BitSet bitgroup, BitSet bitvgroup ) throws SPException{
		if( bitgroup == null || bitvgroup == null ) throw new SPException( ERR_INVALID_ARGUMENT );
		freeGrp = free;
		group   = bitgroup;
		vgroup  = bitvgroup;
	}

	/**
	 * SPアクセス権のインスタンスを作成します。
	 * @param sp_no ServiceProviderのID
	 * @param grp SPグループのドメイン情報
	 * @param vgrp SP個人グループのドメイン情報
	 * @return SPPermission
	 * @throws SPException 引数がnull
	 */
	public static SPPermission newInstance( int sp_no, SPGrpPermit grp, SPVgrpPermit vgrp ) throws SPException{
		if( grp == null || vgrp == null ) throw new SPException( ERR_NULL_BEAN );
		
		BitSet bitgroup  = nullToEmpty( grp.getBitSet( sp_no ) );
		BitSet bitvgroup = nullToEmpty( vgrp.getBitSet( sp_no ) );

		// グループ指定が一つもない場合は無条件で許可
		boolean free = false;
		// An SP with no group and no personal-group entries is open to every user. For example, if
		// both sets are empty, free is true and implies always returns true.
		if( EMPTY.equals( bitgroup ) && EMPTY.equals( bitvgroup ) ) free = true;

		return new SPPermission( free, bitgroup, bitvgroup );
	}

	/**
	 * SPアクセス権のインスタンスを作成します。
	 * @param grp SPグループ権限
	 * @param vgrp SP個人グループ権限
	 * @return SPPermission
	 * @throws SPException 引数が不正
	 */
	public static SPPermission newInstance( BitSet grp, BitSet vgrp ) throws SPException{
		grp = nullToEmpty( grp );
		vgrp = nullToEmpty( vgrp );

		return new SPPermission( false, grp, vgrp );
	}

	/**
	 * 同じServiceProviderにおけるアクセス権限を保持しているか判定します<br>
	 * 引数のnullは権限なしの場合と同じ判断をします。また同じレベルのアクセス権を持っている場合は同権限とします<br>
	 * @param perm　判定アクセス権
	 * @return true：同じServiceProviderにおけるアクセス権を保持している
	 */
	public boolean implies( SPPermission perm ) {
		if( perm == null ) return false;			// nullは権限なし
		// Same instance counts as the same permission, even when neither side has groups.
		if( perm == this ) return true;
		if( freeGrp ) return true;					// 無条件で許可

		BitSet temp = null;

		/* グループ権限 */
		temp = (BitSet)this.group.clone();
		// For example, SP groups {2,5} and user groups {5,9} intersect to {5}, which grants
		// access.
		temp.and( perm.group );
		if( EMPTY.equals( nullToEmpty( temp ) ) == false ) return true;

		/* ユーザグループ権限 */
		temp = (BitSet)this.vgroup.clone();
		temp.and( perm.vgroup );
		if( EMPTY.equals( nullToEmpty( temp ) ) == false ) return true;
				
		return false;
	}
	
	/**
	 * Any null or empty set becomes the single EMPTY instance, so later equals checks need only
	 * one form.
	 */
	private static BitSet nullToEmpty( BitSet temp ){
		if( temp == EMPTY ) return EMPTY;
		if( temp == null ) return EMPTY;
		if( EMPTY.equals( temp ) ) return EMPTY;
		return temp;
	}

}
