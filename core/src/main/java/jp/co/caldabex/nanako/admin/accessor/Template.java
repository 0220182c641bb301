/*
 * Registers a user's settings as a template row in the Nanako database, and reads a login user's
 * template through the bean layer. add first checks that the user holds the sub-admin,
 * group-manager or sub-audit privilege. It then counts live template rows for the user and group,
 * and inserts one only when none exists. createTemplateInsertQuery leaves its prepared insert in
 * the inherited stmtP field for add to execute, so the two must run in that order on the same
 * instance.
 */
package jp.co.caldabex.nanako.admin.accessor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ValidationException;

public class Template extends CommonAccessor {
    public Template() throws CommonException {
    }

    public Template(String registedLoginID, int registGroupID,
                      String clientIP, String infoOrigin) throws
            CommonException {
        super(Template.class.getName(), registedLoginID, registGroupID,
              clientIP, infoOrigin);
    }

    /**
     * Uses connections supplied by the caller and, unlike the other constructors, clears
     * selfCommitFlag.
     */
    public Template(Connection connNanakoDB, Connection connLogDB,
                      String registedLoginID,
                      int registGroupID, String clientIP,
                      String infoOrigin) throws CommonException {
          super(connNanakoDB,connLogDB,
                Template.class.getName(),
                registedLoginID, registGroupID,
                clientIP, infoOrigin);
          selfCommitFlag = false;
      }


    public void add(jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser,
    				jp.co.caldabex.nanako.admin.model.User user) throws CommonException, ValidationException{
    	logger.debug("add start");


    	boolean authorityFlg = isInvestTemplate(user);
    	logger.debug("authorityFlg:" + authorityFlg);

    	// Users without any of the three privileges get no template, no commit and no log entry.
    	if(authorityFlg){
    		try{
	    		// Rows with DELETE_FLAG '1' are ignored, so a deleted template does not block a
	    		// new insert.
	    		String strTemplateCntQuery = "select count(USER_ID) as CNT from template where DELETE_FLAG != '1' and USER_ID = ? and GROUP_ID = ?";
	    		stmtP = this.connNanakoDB.prepareStatement(strTemplateCntQuery);
	    		logger.debug("getUserID():" + user.getUserID());
	    		stmtP.setString(1, user.getUserID());
	    		logger.debug("getGroupID():" + user.getGroupID());
	    		stmtP.setInt(2, user.getGroupID());
	    		logger.debug("1");
	    		ResultSet rs = stmtP.executeQuery();
	    		logger.debug("2");
	    		// A count query yields one row, so the cursor is moved onto it before CNT is read.
	    		rs.first();
	    		logger.debug("3");
	    		int iExistCount = rs.getInt("CNT");
	    		logger.debug("CNT:" + iExistCount);
	    		stmtP.close();

	    		if(iExistCount == 0){
		    		//追加
		    		createTemplateInsertQuery(loginUser, user);
		    		// stmtP now holds the insert prepared by createTemplateInsertQuery, not the
		    		// count query closed above.
		    		NumOfUpdated = stmtP.executeUpdate();
		            logger.debug("NumOfUpdated > " + NumOfUpdated);
		            stmtP.close();

		            autoCommitNanakoDB4Success();
	    		}
    		}catch (SQLException sqlex) {
                rollbackNanakoDB4Failed();
                throw new CommonException("SYS019");
            } finally {
                writeLog();
                autoCommitLogDB4Success();
            }
    		 // Reached only when no exception escaped; tracsactionStatus is set only when
    		 // autoCommitFlag is false.
    		 if (!autoCommitFlag) {
                 tracsactionStatus = true;
             }
    	}
    	logger.debug("add end");

    }

    public void update(jp.co.caldabex.nanako.admin.accessor.LoginUserEntity loginUser,
			  		  jp.co.caldabex.nanako.admin.model.User user){

    }


	/**
	 * Wraps the login user in a bean and returns the model its get() builds; this class's
	 * connections are not touched.
	 */
	public static jp.co.caldabex.nanako.admin.model.Template get(
					jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser) throws SQLException, Exception{

		jp.co.caldabex.nanako.admin.bean.Template bTemplate
							= new jp.co.caldabex.nanako.admin.bean.Template(loginUser);

		jp.co.caldabex.nanako.admin.model.Template mTemplate
							= bTemplate.get();

		return mTemplate;

	}


	/**
	 * True when any of the three privilege values equals 1. For example, sub-admin 0, group
	 * manager 1 and sub-audit 0 give true, while all zeros give false.
	 */
	private boolean isInvestTemplate(jp.co.caldabex.nanako.admin.model.User user){
		boolean retFlg = false;
		if(user.getPrivilegeSubAdmin() == 1
			|| user.getPrivilegeGroupManager() == 1
			|| user.getPrivilegeSubAudit() == 1){
			retFlg = true;
		}

		return retFlg;
	}

	/**
	 * Prepares and binds the insert but does not execute it; the statement stays in stmtP for add.
	 * A SQLException while preparing or binding becomes CommonException SYS019.
	 */
	private void createTemplateInsertQuery(
			jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user)throws CommonException {
    	//新規ユーザー情報をテンプレートに登録する。
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("insert into template (");
        sqlBuilder.append("USER_ID,POST,BELONG,GSB_LEVEL,ISB_GROUP");
        sqlBuilder.append(",ADMIN,SUB_ADMIN,FILE_EXCHANGE,GROUP_MANAGER,ATTACK_LOCK_PRIVILEGE,DATE_LOCK,TEMPLATE,SHOW_INFO,SHOW_LOG,AUDIT,SUB_AUDIT");
        sqlBuilder.append(",FORCED,TIME_LOCK_START,TIME_LOCK_END,DATE_LOCK_START,DATE_LOCK_END,WDAY_LOCK_SUN,WDAY_LOCK_MON,WDAY_LOCK_TUE,WDAY_LOCK_WED,WDAY_LOCK_THU,WDAY_LOCK_FRI,WDAY_LOCK_SAT,ATTACK_FLAG,ATTACK_NUM,ATTACK_LOCK,ALERT,ACCESS_FLAG,ACCESS_NUM,CONFIRMATION_TIMES,INVALID_FLAG");
        sqlBuilder.append(",OTHER1,OTHER2,OTHER3,OTHER4,GROUP_ID,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG");
        sqlBuilder.append(")");
        // The 44 placeholders (5 + 11 + 20 + 8) match the 44 columns before DELETE_FLAG, which is
        // fixed at '0' so the new row counts as live.
        sqlBuilder.append(" values (");
        sqlBuilder.append("?,?,?,?,?");
        sqlBuilder.append(",?,?,?,?,?,?,?,?,?,?,?");
        sqlBuilder.append(",?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
        sqlBuilder.append(",?,?,?,?,?,?,?,?,'0'");
        sqlBuilder.append(")");

        try {
        	stmtP = this.connNanakoDB.prepareStatement(sqlBuilder.toString());
        	stmtP.setString(1, user.getUserID());
        	stmtP.setString(2, user.getPost());
        	stmtP.setString(3, user.getBelong());
        	// GSB_LEVEL is always 1, and the eleven privilege columns bound at indexes 6 to 16 are
        	// all '0', whatever the source user holds.
        	stmtP.setInt(4, 1);
        	stmtP.setInt(5, user.getIsbGroup());
        	stmtP.setString(6, "0");
        	stmtP.setString(7, "0");
        	stmtP.setString(8, "0");
        	stmtP.setString(9, "0");
        	stmtP.setString(10, "0");
        	stmtP.setString(11, "0");
        	stmtP.setString(12, "0");
        	stmtP.setString(13, "0");
        	stmtP.setString(14, "0");
        	stmtP.setString(15, "0");
        	stmtP.setString(16, "0");
        	stmtP.setInt(17,user.getForced());
    		stmtP.setString(18, user.getTimeLockStart());
    		stmtP.setString(19, user.getTimeLockEnd());
    		stmtP.setString(20, user.getDateLockStart());
    		stmtP.setString(21, user.getDateLockEnd());
    		// Lock and flag values are bound as their String.valueOf text, while counts such as
    		// ATTACK_NUM and ACCESS_NUM stay integers and CONFIRMATION_TIMES starts at 0.
    		stmtP.setString(22, String.valueOf(user.getWdayLockSun()));
    		stmtP.setString(23, String.valueOf(user.getWdayLockMon()));
    		stmtP.setString(24, String.valueOf(user.getWdayLockTue()));
    		stmtP.setString(25, String.valueOf(user.getWdayLockWed()));
    		stmtP.setString(26, String.valueOf(user.getWdayLockThu()));
    		stmtP.setString(27, String.valueOf(user.getWdayLockFri()));
    		stmtP.setString(28, String.valueOf(user.getWdayLockSat()));
    		stmtP.setString(29, String.valueOf(user.getAttackFlag()));
    		stmtP.setInt(30, user.getAttackNum());
    		stmtP.setString(31, String.valueOf(user.getAttackLock()));
    		stmtP.setString(32, String.valueOf(user.getAlert()));
    		stmtP.setString(33, String.valueOf(user.getAccessFlag()));
    		stmtP.setInt(34, user.getAccessNum());
    		stmtP.setInt(35, 0);
    		stmtP.setString(36,String.valueOf(user.getInvalidFlag()));
    		stmtP.setString(37, user.getOther1());
    		stmtP.setString(38, user.getOther2());
    		stmtP.setString(39, user.getOther3());
    		stmtP.setString(40, user.getOther4());
    		stmtP.setInt(41, user.getGroupID());
    		// REGIST_DATE and UPDATE_DATE each take their own clock reading, so they may differ by
    		// a few milliseconds.
    		stmtP.setTimestamp(42, new Timestamp(System.currentTimeMillis()));
    		stmtP.setTimestamp(43, new Timestamp(System.currentTimeMillis()));
    		// UPDATE_ID records the login user performing the add, not the user being templated.
    		stmtP.setString(44, loginUser.getLoginID());
			logger.debug("stmtP.Query > " + stmtP.toString());

        } catch (SQLException sqlex) {
            throw new CommonException("SYS019");
        }

	}


}
