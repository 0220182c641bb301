/*
 * Reads the attack-lock auto-cancel settings from the first row of setup_info through a CachedBean
 * query and copies them into the model class of the same simple name. The static get builds a new
 * bean, and so runs the query, on every call. Its flag columns map to true only when their text is
 * exactly "1", so null, "0" or any other value gives false.
 */
package jp.co.caldabex.nanako.admin.bean;

import jp.co.caldabex.framework.entity.CachedBean;

public class AttackLockAutoCancell extends CachedBean {

    public AttackLockAutoCancell() throws Exception {
        super( "nanakodb",
                "select ATTACKLOCK_AUTO_CANCELL" +
                ", ATTACKLOCK_AUTO_CANCELL_UNIT" +
                ", ATTACKLOCK_AUTO_CANCELL_INTERVAL" +
                ", ATTACKLOCK_AUTO_CANCELL_PW_RESET" +
                " from setup_info"
            );
    }

    public static jp.co.caldabex.nanako.admin.model.AttackLockAutoCancell get() throws Exception {
        jp.co.caldabex.nanako.admin.model.AttackLockAutoCancell mdlALAC = new jp.co.caldabex.nanako.admin.model.AttackLockAutoCancell();
        AttackLockAutoCancell benALAC = new AttackLockAutoCancell();
        
        // first() puts the cursor on the first row, and every getter below reads from that row.
        benALAC.first();
        
        String value = benALAC.getString("ATTACKLOCK_AUTO_CANCELL");
        mdlALAC.setAttacklockAutoCancell( ("1".equals(value)) ? true : false );
        
        mdlALAC.setUnit(benALAC.getString("ATTACKLOCK_AUTO_CANCELL_UNIT"));

        value = benALAC.getString("ATTACKLOCK_AUTO_CANCELL");
        mdlALAC.setInterval(benALAC.getInt("ATTACKLOCK_AUTO_CANCELL_INTERVAL"));

        value = benALAC.getString("ATTACKLOCK_AUTO_CANCELL_PW_RESET");
        mdlALAC.setPwReset( ("1".equals(value)) ? true : false );
        
        return mdlALAC;
        
    }

}
