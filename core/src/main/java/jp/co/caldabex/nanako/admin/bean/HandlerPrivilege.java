/*
 * Reads the handler_privilege row of one handler name from nanakodb through CachedBean and turns
 * its eleven '1'/'0' flag columns into a BitSet that callers can intersect with a user's privilege
 * bits. The constructor only runs the query; getBitset rewinds and reads the cached row on each
 * call. When ServerLicense reports no license, getBitset remaps some bits after reading them, so
 * the result depends on the license state at call time as well as on the row.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.util.BitSet;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.nanako.server.ServerLicense;

/**
 * handler_privilegeテーブルから、一つのハンドラ（HANDLER_NAME）に与えられた権限設定を読み込むbeanクラス。<br>
 * 列の並びはdisplay_privilegeと同じで、ITEMの代わりにHANDLER_NAMEを持ちます。
 */
public class HandlerPrivilege extends CachedBean {

    private static final long serialVersionUID = 1L;

    /**
     * コンストラクタ
     * @param strHandlerName ハンドラの名前（クラス名）
     */
    public HandlerPrivilege( String strHandlerName ) throws Exception
    {
        // The handler name is passed as a bind parameter, not concatenated into the SQL text.
        super( "nanakodb",
               "select HANDLER_NAME,ADMIN,SUB_ADMIN,FILE_EXCHANGE,GROUP_MANAGER,ATTACK_LOCK,DATE_LOCK,TEMPLATE,SHOW_INFO,SHOW_LOG,AUDIT,SUB_AUDIT from handler_privilege where HANDLER_NAME = ?",
               new Object[] { strHandlerName } );
    }

    /**
     * ハンドラを実行できる権限をBitSetで返します。ビットの並びはPrivilege.getBitsetと同じです。<br>
     * ハンドラの行がない場合は空集合となり、どの権限とも共通するビットを持ちません。
     * @return BitSet(0→ただの管理者<br>
     * 				1→副管理者<br>
     * 				2→ファイル交換<br>
     * 				3→グループ管理<br>
     * 				4→攻撃ロック<br>
     * 				5→稼働管理<br>
     * 				6→テンプレート管理<br>
     * 				7→お知らせ管理<br>
     * 				8→ログ管理<br>
     *              9→監査ログ<br>
     *              10→サブ監査ログ)
     */
    public BitSet getBitset() throws Exception
    {
        BitSet handlerBitset = new BitSet();

        // Rewinding first lets getBitset be called more than once on the same bean and still start
        // from the first row.
        beforeFirst();
        // Only the first matching row is read; any further row with the same HANDLER_NAME is
        // ignored.
        if ( next() ) {
            if ( isOn( "ADMIN" ) )         { handlerBitset.set(0); }
            if ( isOn( "SUB_ADMIN" ) )     { handlerBitset.set(1); }
            if ( isOn( "FILE_EXCHANGE" ) ) { handlerBitset.set(2); }
            if ( isOn( "GROUP_MANAGER" ) ) { handlerBitset.set(3); }
            if ( isOn( "ATTACK_LOCK" ) )   { handlerBitset.set(4); }
            if ( isOn( "DATE_LOCK" ) )     { handlerBitset.set(5); }
            if ( isOn( "TEMPLATE" ) )      { handlerBitset.set(6); }
            if ( isOn( "SHOW_INFO" ) )     { handlerBitset.set(7); }
            if ( isOn( "SHOW_LOG" ) )      { handlerBitset.set(8); }
            if ( isOn( "AUDIT" ) )         { handlerBitset.set(9); }
            if ( isOn( "SUB_AUDIT" ) )     { handlerBitset.set(10); }
            // Without a license the bits are remapped the same way DisplayPrivilege remaps the
            // menu items, so a handler behind a shown item stays reachable.
            if ( !ServerLicense.chkLicenseEnable() ) {
                // The right-hand sides read only bits 2, 4, 6, 7 and 8, which none of these lines
                // change, so their order does not matter. Example: a row with only FILE_EXCHANGE
                // set yields bits {0, 2}. A row with DATE_LOCK set but SHOW_INFO off loses bit 5.
                // A row with SHOW_LOG set gains bits 9 and 10 whatever AUDIT and SUB_AUDIT hold.
                // Bit 3 is always cleared.
                handlerBitset.set(0, handlerBitset.get(2) || handlerBitset.get(4));
                handlerBitset.set(1, handlerBitset.get(6));
                handlerBitset.set(3, false);
                handlerBitset.set(5, handlerBitset.get(7));
                handlerBitset.set(9, handlerBitset.get(8));
                handlerBitset.set(10, handlerBitset.get(8));
            }
        }
        return handlerBitset;
    }

    /**
     * Only the exact string "1" counts as on; null, "0" or any other value is off.
     */
    private boolean isOn( String column ) throws Exception
    {
        String value = getString( column );
        return value != null && value.equals( "1" );
    }
}
