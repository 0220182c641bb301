/*
 * Checks which roles may see a setup menu item by reading the display_privilege table through a
 * CachedBean query. getBitset turns the row for one item into a BitSet with one bit per role
 * column, and it remaps those bits when ServerLicense reports no license. getValid intersects that
 * set with the caller's role set to decide access.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.util.BitSet;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.nanako.server.ServerLicense;

/**
 * セットアップ情報メニューのdisplay_privilegeテーブルにおいて、一つのitemを持って権限設定を調べるためのbeanクラス
 **/
public class DisplayPrivilege extends CachedBean {

    /**
     * セットアップ情報メニューのdisplay_privilegeテーブルにおいて、一つのitemを持って権限設定を調べるための<br>
     * メソッド。 
     * @param strItem セットアップメニューにアクセスを制限されている項目の名前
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
    public BitSet getBitset( String strItem ) throws Exception
    {
        BitSet itemBitset = new BitSet();

        // Rewinding before the loop lets each call scan the whole cached result, wherever an
        // earlier call left the cursor.
        beforeFirst();

        while ( next() ) {
            // Only the first row with a matching ITEM is used, because the method returns from
            // inside the loop. An item with no row yields an empty BitSet.
            if ( getString("ITEM").toString().equals ( strItem ) ) {
                // Each role column sets its bit only when its text is exactly "1"; null or any
                // other value leaves the bit clear.
                if ((getString("ADMIN")) != null){
                    if(getString("ADMIN").toString().equals("1")) {
                        itemBitset.set(0);
                    }
                }
                if ((getString("SUB_ADMIN")) != null){
                    if(getString("SUB_ADMIN").toString().equals("1")) {
                        itemBitset.set(1);
                    }
                }
                if ((getString("FILE_EXCHANGE")) != null){
                    if(getString("FILE_EXCHANGE").toString().equals("1")) {
                        itemBitset.set(2);
                    }
                }
                if ((getString("GROUP_MANAGER")) != null){
                    if(getString("GROUP_MANAGER").toString().equals("1")) {
                        itemBitset.set(3);
                    }
                }
                if ((getString("ATTACK_LOCK")) != null){
                    if(getString("ATTACK_LOCK").toString().equals("1")) {
                        itemBitset.set(4);
                    }
                }
                if ((getString("DATE_LOCK")) != null){
                    if(getString("DATE_LOCK").toString().equals("1")) {
                        itemBitset.set(5);
                    }
                }
                if ((getString("TEMPLATE")) != null){
                    if(getString("TEMPLATE").toString().equals("1")) {
                        itemBitset.set(6);
                    }
                }
                if ((getString("SHOW_INFO")) != null){
                    if(getString("SHOW_INFO").toString().equals("1")) {
                        itemBitset.set(7);
                    }
                }
                if ((getString("SHOW_LOG")) != null){
                    if(getString("SHOW_LOG").toString().equals("1")) {
                        itemBitset.set(8);
                    }
                }
                if ((getString("AUDIT")) != null){
                    if(getString("AUDIT").toString().equals("1")) {
                        itemBitset.set(9);
                    }
                }
                if ((getString("SUB_AUDIT")) != null){
                    if(getString("SUB_AUDIT").toString().equals("1")) {
                        itemBitset.set(10);
                    }
                }
                // Without a license the bits are folded: bit 0 becomes bit 2 or bit 4, bit 1
                // copies bit 6, bit 3 is cleared, bit 5 copies bit 7, and bits 9 and 10 copy bit
                // 8. No source bit is also a target, so the order of these lines does not change
                // the result; for example, {2, 6} becomes {0, 1, 2, 6}.
                if (!ServerLicense.chkLicenseEnable()){
                	itemBitset.set(0,itemBitset.get(2)||itemBitset.get(4));
                    itemBitset.set(1,itemBitset.get(6));
                    itemBitset.set(3, false);
                    itemBitset.set(5,itemBitset.get(7));                	
                    itemBitset.set(9,itemBitset.get(8));                	
                    itemBitset.set(10,itemBitset.get(8));                	
                }
                return itemBitset;
            }
        }

        return itemBitset;
    }

    /**
     * getBitsetメソッドで返されたBitbetと、入力したBitSetの積集合をとって、空集合の場合は<br>
     * falseをセット、空集合ではない場合はtrueをセットします。
     * @param strItem セットアップメニューにアクセスを制限されている項目の名前
     * @param privilegeBitset 権限設定のBitset(Serlvet内だけに生成したもの)
     * @return Boolean(空集合ならfalse、空集合でないならtrue)
     * @throws Exception
     */
    public Boolean getValid( String strItem, BitSet privilegeBitset ) throws Exception
    {
        // getBitset returns a new BitSet, so the and below changes only that set and never the
        // caller's privilegeBitset.
        BitSet dpBitset = getBitset(strItem);

        dpBitset.and(privilegeBitset);
        Boolean objBoolean;

        // An empty BitSet prints as "{}", so this is an emptiness test. For example, {0, 1, 2, 6}
        // with privileges {1} leaves {1} and gives true, while privileges {3} leave {} and give
        // false.
        if ( !dpBitset.toString().equals( "{}" ) ) {
            objBoolean = new Boolean(true);
        } else {
            objBoolean = new Boolean(false);
        }

        return objBoolean;

    }

    /**
     * コンストラクタ
     */
    public DisplayPrivilege( ) throws Exception
    {

        super( "nanakodb",
               "select ITEM,ADMIN,SUB_ADMIN,FILE_EXCHANGE,GROUP_MANAGER,ATTACK_LOCK,DATE_LOCK,TEMPLATE,SHOW_INFO,SHOW_LOG,AUDIT,SUB_AUDIT from display_privilege" );
    }
}
