/*
 * Loads sso_ctl rows from nanakodb. By default it loads those whose delete_flag is not '1';
 * otherwise it runs whatever query the caller passes. countACL counts the rows with a given ACL_NO
 * and restores the cursor. getInvalid_flag turns the current row's INVALID_FLAG into a label from
 * the common_admin bundle.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.util.ResourceBundle;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.Utilities;

/**
 * <p>タイトル: NANAKO SsoControl class</p>
 * <p>説明: SSO制御ファイル設定を保持するBeanクラス</p>
 */

public class SsoControl extends CachedBean {
    /**
     * Loaded once for the class, using the locale from Utilities.getAdminLocale.
     */
    static ResourceBundle rbCommon = ResourceBundle.getBundle("common_admin",Utilities.getAdminLocale());

    public SsoControl() throws Exception {
        super(
            "nanakodb",
            "select sso_ctl_no,acl_no,sso_name,sso_auth,sso_login,action_page,post_entity,invalid_flag,regist_date,update_date,update_id,delete_flag from sso_ctl where delete_flag != '1'");
    }
    
    public SsoControl(String sqlStrings) throws Exception {
        super(
            "nanakodb",sqlStrings);
    }

    public int countACL(int aclNo) throws Exception {
        if (size() == 0) return 0;

        int defCursor;
        int rowCnt = 0;

        // Saves the position so counting leaves a caller's cursor where it was.
        defCursor = getRow();

        beforeFirst();
        while (next()) {
            if (getInt("ACL_NO") == aclNo) {
                ++rowCnt;
            }
        }

        absolute(defCursor);

        return rowCnt;
    }

    public String getInvalid_flag() throws Exception {
    	String strInvalid_flag = getString("INVALID_FLAG");
    	// "1" shows the lb.batsu_false label, and any other value shows lb.maru_true.
    	if (strInvalid_flag.equals("1")) {
    		return rbCommon.getString("lb.batsu_false");
    	} else {
    		return rbCommon.getString("lb.maru_true");
    	}
    }
    
}
