/*
 * Builds the query behind the VPN assignments held in vpn_info. Each constructor passes the
 * database name "nanakodb" and one SELECT string to CachedBean, and the constructors differ only
 * in their filters and joins.
 */
package jp.co.caldabex.nanako.admin.bean;

import jp.co.caldabex.framework.entity.CachedBean;

public class VpnInfo extends CachedBean {

    /*
     * Radius Client Par Vpn情報取得SQL
     *        ・検索対象：vpn_info,radius_client
     *        ・削除済みレコードは [削除済みフラグ：on or null] [無効フラグ：on] のレコードを検索対象外とする。
     *        ORDER　BY 1つ目のテーブルクライアントＩＤ
     */
    public static final String GET_NASINFO_SQL = "select vpn_info.CLIENT_ID, vpn_info.VPN_ID, ACCESS_PATH, CLIENT_INFO from  vpn_info,radius_client where radius_client.CLIENT_ID = vpn_info.CLIENT_ID and radius_client.VPN_ID = vpn_info.VPN_ID and radius_client.delete_flag != '1' and vpn_info.delete_flag != '1' and invalid_flag != '1' order by vpn_info.CLIENT_ID";

    /**
     * Runs SQL that the caller supplies, such as GET_NASINFO_SQL, against the same database.
     */
    public VpnInfo(String sqlStrings) throws Exception {
        super( "nanakodb", sqlStrings );
    }

    /**
     * Lists every vpn_info row, deleted ones included, ordered by client.
     */
    public VpnInfo() throws Exception {
        super( "nanakodb" , "select CLIENT_ID,VPN_ID,CLIENT_INFO from vpn_info order by CLIENT_ID");
    }
    public VpnInfo(int clientId,int vpnId) throws Exception {
        // The ints are joined straight into the WHERE clause; for example, (5, 2) selects the
        // non-deleted row with CLIENT_ID=5 and VPN_ID=2.
        super( "nanakodb" , "select CLIENT_ID,VPN_ID,CLIENT_INFO from vpn_info where (DELETE_FLAG!='1') and (CLIENT_ID="+clientId+") and (VPN_ID=" + vpnId + ")");
    }
    public VpnInfo(int clientId) throws Exception {
        // Joins radius_client and vpn_list to add ACCESS_PATH and DISCRIMINATE. It keeps only
        // pairs for this client where the radius_client row is neither deleted nor invalid and the
        // vpn_info row is not deleted.
        super( "nanakodb" , "select vpn_info.CLIENT_ID,vpn_info.VPN_ID,ACCESS_PATH,vpn_info.CLIENT_INFO,vpn_list.discriminate from radius_client, vpn_info, vpn_list where radius_client.CLIENT_ID = vpn_info.CLIENT_ID and radius_client.VPN_ID = vpn_info.VPN_ID and vpn_info.VPN_ID = vpn_list.VPN_ID and radius_client.DELETE_FLAG != '1' and radius_client.INVALID_FLAG != '1' and vpn_info.DELETE_FLAG != '1' and radius_client.CLIENT_ID = " + clientId + " order by CLIENT_ID");
    }
}
