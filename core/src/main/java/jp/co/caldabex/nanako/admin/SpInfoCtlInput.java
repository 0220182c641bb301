/*
 * Prepares the input screen for adding or editing an SP entry, then forwards to the SP input JSP.
 * The request is rejected unless the GSB_SERVER and SP_FEDERATION session flags are both true, the
 * operation is insert or update, and SP_ID is numeric; SP_ID defaults to 0 when absent. Admins and
 * sub-admins skip the permission checks. Other users may only update, and only when their group
 * holds a permit for the SP, exactly one SP row exists and its INVALID_FLAG is not "1". Next, the
 * group hierarchy, the virtual groups, SP data and permits limited to those groups are loaded,
 * along with per-field display privileges, and each is stored as a request attribute for the JSP.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.BeanBoolean;
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.bean.SPGrpPermit;
import jp.co.caldabex.nanako.admin.bean.SPInfo;
import jp.co.caldabex.nanako.admin.bean.SPKind;
import jp.co.caldabex.nanako.admin.bean.SPVgrpPermit;
import jp.co.caldabex.nanako.admin.bean.Vgroup;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * This class is implemented as a servlet to receive the request of the client and compute the data needed to generate a response
 */
public class SpInfoCtlInput extends CommonController {
    /** LOGGER */
    static Logger logger = Logger.getLogger(SpInfoCtlInput.class.getName());

    /** Operation for insert */
    private static final String OPERATION_INSERT = "insert";

    /** Operation for update */
    private static final String OPERATION_UPDATE = "update";

    /** Name of parameter for the target SP_ID. */

    private static final String PARAM_SP_ID = "SP_ID";

    /** Default value of PARAM_SP_ID is "0". */

    private static final String DEFAULT_SP_ID = "0";

    /** Default constructor */
    public SpInfoCtlInput() throws Exception {
        super("SpInfoCtlInput");
    }

    /**
     * This method is the servlet's main method.
     *
     * @param parameters Hashtable
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @param config ServletConfig
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     * @throws java.sql.SQLException
     * @throws jp.co.caldabex.util.CommonException
     */

    public void processRequest(Hashtable parameters,HttpServletRequest req,HttpServletResponse res,ServletConfig config)
         throws ServletException,IOException,SQLException,CommonException,Exception
        {
        super.processRequest(parameters,req,res,config);
        
        logger.debug(this.getClass().toString() + " :Start!");
        
		// GSB Serve 登録チェック
		// 入力画面も表示しない。
		BeanBoolean GSBServerFlg = (BeanBoolean)session.getAttribute("GSB_SERVER");
		// SPフェデレーション利用チェック
		// 入力画面も表示しない。
		BeanBoolean SPFederationFlg = (BeanBoolean)session.getAttribute("SP_FEDERATION");
		
		// Both session flags must be true; if either one is false, even the input screen is
		// refused with SYS004.
		if ((!GSBServerFlg.bln) || (!SPFederationFlg.bln)) {
			// GSB Serve が登録されていない、又は、SPフェデレーションが利用不可能の場合、
			logger.error(req.getRemoteAddr() +","+ "GSB Server none or Sp federation not used");
			throw new CommonException("SYS004");
		}
		
        /** ---------------------------------------------------------------------
         * (1)パラメータ取得
         */
        // オペレーション取得
        String operation = strOperation;
        // オペレーションチェック
        if (isNullOrEmpty(operation)) {
            logger.error(req.getRemoteAddr() + ", operation is null");
            throw new CommonException("SYS004");
        }
        // insert/update以外はすべてエラーとして処理する。
        else if (!operation.equals(OPERATION_INSERT) && !operation.equals(OPERATION_UPDATE)) {
            logger.error(req.getRemoteAddr() + ", operation is " + operation);
            throw new CommonException("SYS004");
        }
        // 対象のSP_IDをパラメータから取得
        String paramSpId = (String)urlParameters.get(PARAM_SP_ID);
        // NULL判定
        if (isNullOrEmpty(paramSpId)) {
            // デフォルトの設定を取得
            paramSpId = DEFAULT_SP_ID;
        }
        // intに変換
        int spId = -1; // 対象のSP_IDの保持用
        try {
            spId = Integer.parseInt(paramSpId);
        } catch(NumberFormatException e) {
            logger.error(req.getRemoteAddr() + "," + e.getMessage());
            logger.debug(this.getClass().toString() + " :End!");
            throw new CommonException("SYS020", e);
        }

        // 管理者ログインの場合
        int groupId = mLoginUserEntity.getGroupID();
        // Group ids below 100 are raised to 100; for example, 42 becomes 100. This clamped value
        // is the one used for the permit check and the group hierarchy below.
        if (groupId < 100) { groupId = 100;}
        if (mLoginUserEntity.getPrivilegeAdmin() == 1 || mLoginUserEntity.getPrivilegeSubAdmin() == 1) {
            // パーミッションの確認をしないので、何もしない。
            
        // システム管理者でないユーザの場合  ---------------------------------
        } else if (operation.equals(OPERATION_INSERT)) {
            // 新規登録は、管理者しかできない。
            // ここに来た場合は、エラー
            logger.error(req.getRemoteAddr() + ",permission operation error");
            throw new CommonException("MNG300");
        } else {
            // 編集の場合は、権限のチェックを行う。

            try {
                // 所属グループの編集権限チェック
                SPGrpPermit grpPermitUser = new SPGrpPermit(groupId);
                // A null bitset means the user's group holds no permit for this SP, so the edit is
                // refused with MNG300.
                if (grpPermitUser.getBitSet(spId) == null) {
                    // 権限がない
                    logger.error(req.getRemoteAddr() + ",permission error");
                    throw new CommonException("MNG300");
                }

                SPInfo sp = new SPInfo(spId);
                // Anything other than exactly one row, whether zero or duplicates, is treated as
                // an unknown SP.
                if(sp.size() != 1) {
                    // 正常に取得できていないので、エラー
                    logger.error(req.getRemoteAddr() + ",ACL_NO unknown");
                    throw new CommonException("SYS004");
                }

                if (sp.getString("INVALID_FLAG").equals("1")) {
                    logger.error(req.getRemoteAddr() + ",permission invalid_flag error");
                    throw new CommonException("MNG300");
                }
            } catch (SQLException ex) {
                logger.error(req.getRemoteAddr() + ","+ex.getMessage() + "," +ex.getSQLState());
                ex.printStackTrace();
                throw new CommonException("RDB022",ex);
            } catch (CommonException ex) {
                // Rethrown as is so the MNG300 and SYS004 codes raised above are not rewrapped as
                // SYS020 by the generic catch.
                throw ex;
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new CommonException("SYS020",ex);
            }
        }
        
        /** ---------------------------------------------------------------------
         * (2)表示用データ取得/セット
         */
        Group group = null;
        LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group> mapGroup;
        try {
            group = new Group(groupId);
            logger.debug("GROUP.size():"+group.size());

            // 表示用グループデータロード
            mapGroup = null;
        } catch(SQLException ex) {
            logger.error(req.getRemoteAddr() + ","+ex.getMessage() + "," +ex.getSQLState());
            ex.printStackTrace();
            throw new CommonException("RDB022",ex);
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new CommonException("SYS020",ex);
        }
        // メニュー表示したいグループのIDを取得
        try {
            // The hierarchy map starts from the clamped groupId. Its keys supply the group id
            // list, and its size decides whether the buttons are shown.
            mapGroup = group.getGroupModelHierarchyMap();
        } catch(SQLException ex) {
            logger.error(req.getRemoteAddr() + ","+ex.getMessage() + "," +ex.getSQLState());
            ex.printStackTrace();
            throw new CommonException("RDB022",ex);
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new CommonException("SYS020",ex);
        }
        // The ids are copied in the map's iteration order, which a LinkedHashMap keeps as
        // insertion order; for example, keys 100, 105 and 110 give [100, 105, 110].
        int[] groupIdList = new int[mapGroup.size()];
        int index = 0;
        for (Integer id : mapGroup.keySet()) {
            groupIdList[index++] = id;
        }

        // 表示用仮想グループデータロード
        Vgroup vgroup = null;
        try {
            // Only virtual groups tied to the listed group ids are loaded, and their ids then
            // restrict the virtual-group permits.
            vgroup = new Vgroup(groupIdList);
            logger.debug("VGROUP.size():"+vgroup.size());

        } catch (SQLException ex) {
            logger.error(req.getRemoteAddr() + ","+ex.getMessage() + "," +ex.getSQLState());
            ex.printStackTrace();
            throw new CommonException("RDB022",ex);
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new CommonException("SYS020",ex);
        }

        SPInfo spInfo = null;
        SPKind spKind = null;
        SPGrpPermit spGrpPermit = null;
        SPVgrpPermit spVgrpPermit = null;
        try {
            // SP_INFOの取得
            if (operation.equals(OPERATION_UPDATE)) {
                // SP data is loaded only for update; for insert, spInfo stays null, and the SP_CTL
                // attribute is null too.
                spInfo = new SPInfo(spId);
                logger.debug("SP_ID:"+spId);
                logger.debug("number of SP_INFO:"+spInfo.size());
            }
            spKind = new SPKind();

            // loginユーザの所属するグループのみに制限
            spGrpPermit = new SPGrpPermit(spId,groupIdList);
            //loginユーザの所属する仮想グループのみに制限
            spVgrpPermit = new SPVgrpPermit(spId,vgroup.getVgroupIdList());
        } catch(SQLException ex) {
            logger.error(req.getRemoteAddr() + ","+ex.getMessage() + "," +ex.getSQLState());
            logger.debug(this.getClass().toString() + " :End!");
            throw new CommonException("RDB022",ex);
        } catch(Exception ex) {
            logger.error(req.getRemoteAddr() + ","+ex.getMessage());
            logger.debug(this.getClass().toString() + " :End!");
            throw new CommonException("SYS020",ex);
        }

        // VGROUPが見えるか否かの取得
		String usrID = super.login.getUserID();
		String grID = super.login.getGroupID();
		// The privilege bitset comes from the login user id and a where string built from the
		// login group id; every display check below tests keys against this one bitset.
		Privilege loginPriv = new Privilege(usrID,Utils.makeWhereString(grID));
		BitSet privBitset = loginPriv.getBitset();

		DisplayPrivilege display_privilege = new DisplayPrivilege();
		Boolean blnVgroupView = display_privilege.getValid("admin_menu.vgroup",privBitset);
logger.debug("display_privilege:" + display_privilege.getBitset("admin_menu.vgroup"));
logger.debug("loginUser_privilege" + privBitset);
logger.debug("blnVgroupView:" + blnVgroupView.booleanValue());


		// 入力画面で必要なパーミッションを格納する
		Hashtable<String, Boolean> htBitset = new Hashtable<String, Boolean>();
		// Each entry holds a Boolean the JSP reads to enable or show one field, keyed by names
		// such as NAME_EDIT.
		htBitset.put("NAME_EDIT", display_privilege.getValid("sp_input.name_edit", privBitset));
		htBitset.put("ACCESS_PATH_EDIT", display_privilege.getValid("sp_input.access_path_edit", privBitset));
		htBitset.put("SUMMARY_EDIT", display_privilege.getValid("sp_input.summary_edit", privBitset));
		htBitset.put("META_DATA_VIEW", display_privilege.getValid("sp_input.meta_data_view", privBitset));
		htBitset.put("STATUS_VIEW", display_privilege.getValid("sp_input.status_view", privBitset));
		htBitset.put("ACCESS_GROUP_IM", display_privilege.getValid("sp_input.access_group_im", privBitset));
		
		String spPath = null;
		try {
			// If the property lookup throws for any reason, the path falls back to "smx_cloud".
			spPath = Utilities.getUserProperty("SP_PATH");
		}
		catch(Exception e) { spPath = "smx_cloud"; }

		// Admins and sub-admins always get the buttons; other users get them only when their
		// hierarchy holds more than one group.
		Boolean blnBtnView = false;
		if (mLoginUserEntity.getPrivilegeAdmin() == 1 || mLoginUserEntity.getPrivilegeSubAdmin() == 1) {
			blnBtnView = true;
		}
		else {
			if (mapGroup.size() > 1) blnBtnView = true;
		}

		// The attributes set below form the data the input JSP reads; SP_ID is passed back as a
		// string, including the default 0.
		req.setAttribute("SP_ID",Integer.toString(spId));
        req.setAttribute("SP_CTL",spInfo);
        req.setAttribute("SP_KIND",spKind);
        req.setAttribute("SP_PATH",spPath);
        req.setAttribute("SP_GRP_PERMIT",spGrpPermit);
        req.setAttribute("SP_VGRP_PERMIT",spVgrpPermit);
        req.setAttribute("VGROUP_VIEW",new BeanBoolean(blnVgroupView));
		req.setAttribute("BTN_VIEW", new BeanBoolean(blnBtnView));
        req.setAttribute("OPERATION",operation);
    	req.setAttribute("GROUP_MAP", mapGroup);
        req.setAttribute("VGROUP",vgroup);
		req.setAttribute("DISPLAY",htBitset);


       /** ---------------------------------------------------------------------
        * (3)JSPの呼び出し
        */
        ServletContext sc = config.getServletContext();
        logger.debug("/Utilities.getJSPName(JSP.SP_INFO_CTL_INPUT):/"+Utilities.getJSPName("JSP.SP_INFO_CTL_INPUT"));
        // The forward happens only after every attribute is set; any exception thrown earlier
        // prevents the page from being rendered.
        sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.SP_INFO_CTL_INPUT")).forward(req,res);
        logger.info(req.getRemoteAddr() + "," + super.login.getOrgLoginID());
        logger.debug(this.getClass().toString() + " :End!");
    }
}
