/*
 * Loads vpn_list rows for admin HTML pages. The constructors choose which rows are loaded, and the
 * helpers either read the current row or scan all rows to build a name or an option tag. Some
 * helpers translate VPN_NAME through the radiusClient resource bundle for the admin locale.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;
import java.util.ResourceBundle;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.Utilities;

public class VpnList extends CachedBean {
    /**
     * Loaded once for the class, with VPN_NAME values used as keys; ResourceBundle.getString
     * throws MissingResourceException when a key is absent.
     */
    static ResourceBundle rbRad = ResourceBundle.getBundle("radiusClient", Utilities.getAdminLocale());

    /**
     * Skips VPN_ID 0 and below and orders by id, where the no-argument constructor orders by name.
     */
    public static final String GET_NASINFO_SQL = "select VPN_ID,DISCRIMINATE,VPN_NAME,DEFAULT_CLIENT_INFO,EXPLANATION from vpn_list where VPN_ID > 0 order by VPN_ID";

    public VpnList(String sqlStrings) throws Exception {
        super( "nanakodb", sqlStrings );
    }

    public VpnList() throws Exception {
        super( "nanakodb" , "select VPN_ID,DISCRIMINATE,VPN_NAME,DEFAULT_CLIENT_INFO,EXPLANATION from vpn_list order by VPN_NAME");
    }
    public VpnList(int vpnId) throws Exception {
        super( "nanakodb" , "select VPN_ID,DISCRIMINATE,VPN_NAME,DEFAULT_CLIENT_INFO,EXPLANATION from vpn_list where VPN_ID=" + vpnId);
    }

    /**
     * Scans from the first row for a matching VPN_ID and returns its translated name. It returns
     * "" when no row matches or a SQLException occurs.
     */
    public String getVpnNameForHtml(int vpnId){
        int cur=0;
        String strReturn = "";
        try{
            // The position is saved before beforeFirst() moves it, so a caller looping with next()
            // keeps its place.
            cur=this.getRow();

            this.beforeFirst();
            while(this.next()){
                if(this.getInt("VPN_ID") == vpnId){
                    strReturn = rbRad.getString(this.getStringForHtml("VPN_NAME"));
                    break;
                }
            }
        }catch(SQLException e){
            e.printStackTrace();
        }
        try {
            // Runs even after a failed scan, so the cursor always goes back to the saved row.
            this.absolute(cur);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        return strReturn;
    }

    public String getSelectOption() throws java.sql.SQLException {

        // Reads the current row, so the cursor must already be on a row; the name is not
        // translated here.
        String strVpn_ID = this.getString("VPN_ID");
        String strVpn_name = this.getStringForHtml("VPN_NAME");

        String strSelectOption = "<option value=\"" + strVpn_ID + "\">" + strVpn_name + "</option>";

        return( strSelectOption);
    }

    public String getSelectOption( String Vpn_ID) throws java.sql.SQLException {

        String strVpn_ID = this.getString("VPN_ID");
        String strVpn_name = rbRad.getString(this.getStringForHtml("VPN_NAME"));
        String strSelectOption;
        // An option is selected only when the string equals this row's id as text, so "3" matches
        // VPN_ID 3 and null selects nothing.
        if(Vpn_ID != null && Vpn_ID.equals(strVpn_ID)){
            strSelectOption = "<option value=\"" + strVpn_ID + "\" selected>" + strVpn_name + "</option>";
        }else{
            strSelectOption = "<option value=\"" + strVpn_ID + "\">" + strVpn_name + "</option>";
        }

        return( strSelectOption);
    }
}
