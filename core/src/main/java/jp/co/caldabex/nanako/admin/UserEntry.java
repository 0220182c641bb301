/*
 * Saves a user from the registration form, either inserting a new one or updating an existing one
 * depending on the operation. On update without FORCE_ENTRY=1, it first checks whether the edit
 * would leave no sub-administrator; in that case it shows an alert page instead of saving.
 * Otherwise it builds the user model from the form, validates it, and writes it through an
 * accessor tied to the operator's login. It then forwards to the result page with the next search
 * handler. After a successful save it runs the registration-limit check for the user's group.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.BeanBoolean;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.bean.User;
import jp.co.caldabex.nanako.admin.model.Template;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
   ユーザ登録又は修正の実行<br>
   ユーザ登録画面での情報を受けて、ユーザの登録、もしくは修正を行う。
*/
public class UserEntry extends CommonController {

	static Logger logger =Logger.getLogger(UserEntry.class.getName());

	public UserEntry() throws Exception{
		super("UserEntry");
		logger =Logger.getLogger(UserEntry.class.getName());
	}

	public void processRequest(Hashtable params,HttpServletRequest req,HttpServletResponse res,ServletConfig config)
		throws ServletException, IOException,SQLException,CommonException,ValidationException,Exception {

		super.processRequest(params,req,res,config);
		logger.debug(this.getClass().toString()+" :Start!");

		HttpSession session = req.getSession(false);
		boolean entryFlag = false;
		String strForce_Entry = (String)urlParameters.get("FORCE_ENTRY");
		// FORCE_ENTRY=1 is sent back from the alert page, so a confirmed edit skips the
		// sub-administrator check and saves directly.
		if ((strForce_Entry!= null) && strForce_Entry.equals("1")) {
			entryFlag = true;
		}
		else if (strOperation.equals("update")) {	//つまり、FORCE_ENTRY=1つけたものは確認画面に飛ばない
			//サブ管理者のカウントと、修正したユーザーがサブ管理者だったかチェック	
			int iCount=0;
			String strEditUserSA="";
			// Counts active sub-administrators. A user counts only when it has rows in all four
			// tables with matching user and group IDs and none of those rows is delete-flagged.
			try {
				String strSACountQuery
						= "select count(um.USER_ID) as CNT"
						+ " from usermaster um, user_info ui, alias al, lock_info li"
						+ " where (um.SUB_ADMIN='1')"
						+ " and (um.USER_ID = al.USER_ID)"
						+ " and (um.USER_ID = li.USER_ID)"
						+ " and (um.USER_ID = ui.USER_ID)"
						+ " and (um.GROUP_ID = al.GROUP_ID)"
						+ " and (um.GROUP_ID = li.GROUP_ID)"
						+ " and (um.GROUP_ID = ui.GROUP_ID)"
						+ " and (um.DELETE_FLAG != '1')"
						+ " and (al.DELETE_FLAG != '1')"
						+ " and (li.DELETE_FLAG != '1')"
						+ " and (ui.DELETE_FLAG != '1')";
				User user = null;
				user = new User(strSACountQuery);
				// The count query yields a single row, so CNT is read from the first row.
				user.first();
				iCount=user.getInt("CNT");
				
				logger.debug("sub_admin_count:"+iCount);
				
	        }catch(SQLException ex){
	        	logger.error(req.getRemoteAddr()+","+ex.getMessage()+","+ex.getSQLState());
	        	ex.printStackTrace();
	        	throw new CommonException("RDB022",ex);
	        }catch(Exception ex){
	        	ex.printStackTrace();
	        	throw new CommonException("SYS020",ex);
	        }
			
			try{
				String strUser_ID = (String)urlParameters.get("USER_ID");
		        String strGroup_ID = (String)urlParameters.get("USER_GROUP_ID");
		        Privilege privilege = null;
		        // Looks up the edited user's stored SUB_ADMIN by USER_ID and USER_GROUP_ID. When
		        // no row is found, strEditUserSA stays empty and later compares as not a
		        // sub-administrator.
		        privilege = new Privilege(strUser_ID,Utils.makeWhereString(strGroup_ID));
				if(privilege.size()!=0){
					privilege.first();
					strEditUserSA=privilege.getString("SUB_ADMIN");
					logger.debug("Edit_User_SubAdmin:"+strEditUserSA);
				}
		    } catch(SQLException ex) {
				logger.error(req.getRemoteAddr()+","+ex.getMessage()+","+ex.getSQLState());
				ex.printStackTrace();
				throw new CommonException("RDB022",ex);
		    } catch(Exception ex) {
				ex.printStackTrace();
				throw new CommonException("SYS020",ex);
		    }
			
			//入力時のsub_admin状態を取り出す
			String strSub_admin=(String)urlParameters.get("SUB_ADMIN");
			
			logger.debug("Input_subadmin:"+strSub_admin);
			
			//サブ管理者が一人のみで、それが修正ユーザーであり、
			//入力時にsub_adminのチェックがついていなかったか、0だった場合
			if(iCount==1 && strEditUserSA.equals("1")&&(strSub_admin==null||strSub_admin.equals("0"))){
				//確認画面
				req.setAttribute("URLPARAMETERS",urlParameters);
				ServletContext sc = config.getServletContext();
				sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.USER_ENTRY_ALERT")).forward(req,res);
			}else{
				//登録へ飛ぶ
				entryFlag = true;
				// The edited user is being demoted from sub-administrator, so GSB_LEVEL is set to
				// "1" in the URL parameters.
				if(strEditUserSA.equals("1")&&!"1".equals(strSub_admin)){
					logger.debug("down to subadmin!");
					
					urlParameters.put("GSB_LEVEL","1");
				}
			}
			// This promotion case cannot hold together with the alert case, because the alert
			// requires the stored flag to be "1".
			if(!strEditUserSA.equals("1")&&strSub_admin!=null&&strSub_admin.equals("1")){
				logger.debug("up to subadmin!");
				urlParameters.put("VGRP_BELONG_DELETE","1");
			}
			
		} else {
			// Insert and any other operation go straight to saving without the sub-administrator
			// check.
			entryFlag = true;
		}

		if (entryFlag) {
			String strForLogAction="";
			String strForLogStatus="";
			String strUser_ID = (String)urlParameters.get("USER_ID");
			// The target group comes from GROUP_ID here, while the sub-administrator lookup above
			// used USER_GROUP_ID.
			String strGroup_ID = (String)urlParameters.get("GROUP_ID");

			logger.debug("strUser_ID:"+strUser_ID);
			logger.debug("strGroup_ID:"+strGroup_ID);

			String strLogin_ID = (String)params.get("LOGIN_ID");
			logger.debug("strLogin_ID:"+strLogin_ID);
			if (strLogin_ID!=null) {
				strLogin_ID=strLogin_ID.trim();
			}
			String strMethod = (String)params.get("METHOD");
			logger.debug("strMethod:"+strMethod);

			Template mTemplate = (Template)session.getAttribute("TEMPLATE");
			jp.co.caldabex.nanako.admin.model.User mUser = null;

			if(strGroup_ID==null){
				strGroup_ID="0";
			}
			if (super.strOperation.equals("insert")) {
				// A new user is built from the user ID, group, trimmed login ID and an integer
				// METHOD.
				mUser = new jp.co.caldabex.nanako.admin.model.User(strUser_ID,Integer.parseInt(strGroup_ID),strLogin_ID,Integer.parseInt(strMethod));
			} else if (super.strOperation.equals("update")) {
				//１」リクエスト引数の内容をもとにユーザーインスタンスを取得
				String strOldGroup_ID = (String)params.get("USER_OLD_GROUP_ID");
				// On update, the stored user is loaded under USER_OLD_GROUP_ID and then given the
				// new group, so a group change moves the loaded record rather than creating a new
				// one.
				mUser = new jp.co.caldabex.nanako.admin.model.User(strUser_ID,Integer.parseInt(strOldGroup_ID));
				logger.debug("AccessorUser get start...");
				mUser=jp.co.caldabex.nanako.admin.accessor.User.get(mLoginUserEntity,mUser);
				logger.debug("AccessorUser get end...");
				//２」変更後のグループIDを設定
				logger.debug("UserModel SetGroupID start...");
				mUser.setGroupID(Integer.parseInt(strGroup_ID));
				logger.debug("UserModel SetGroupID end...");
			}

			// Each text field here is read and trimmed directly, so the form is expected to send
			// all of them. GSB_LEVEL and ISB_GROUP must parse as integers.
			mUser.setUserID(((String)params.get("USER_ID")).trim());
			mUser.setName(((String)params.get("NAME")).trim());
			mUser.setMail(((String)params.get("MAIL")).trim());
			mUser.setBirthday(((String)params.get("BIRTHDAY")).trim());
			mUser.setBlood(((String)params.get("BLOOD")).trim());
			mUser.setPost(((String)params.get("POST")).trim());
			mUser.setBelong(((String)params.get("BELONG")).trim());
			mUser.setGsbLevel(Integer.parseInt((String)params.get("GSB_LEVEL")));
			mUser.setIsbGroup(Integer.parseInt((String)params.get("ISB_GROUP")));
			logger.debug("super.strOperation"+super.strOperation);
			
			// When VGRP_BELONG is present it replaces the trimmed BELONG value as is, without
			// trimming.
			if(params.get("VGRP_BELONG")!=null){
				//VGRP_BELONGが指定されていれば所属を上書き
				mUser.setBelong((String)params.get("VGRP_BELONG"));
			}

			mUser.setRuby(((String)params.get("RUBY")).trim());
			mUser.setEmployeeNum(((String)params.get("EMPLOYEE_NUM")).trim());
			mUser.setExtNum(((String)params.get("EXT_NUM")).trim());
			// 入社年月日設定
			StringBuilder inputDateBuilder = new StringBuilder();
			String inputDateY = ((String)params.get("INPUT_DATE_Y")).trim();
			String inputDateM = ((String)params.get("INPUT_DATE_M")).trim();
			String inputDateD = ((String)params.get("INPUT_DATE_D")).trim();
			// The entry date is set only when all three parts are non-empty. Parts "a", "b", "c"
			// give "a/b/c", and any empty part gives "".
			if (!ParameterCheck.isNullOrEmpty(inputDateY)
					&& !ParameterCheck.isNullOrEmpty(inputDateM)
					&& !ParameterCheck.isNullOrEmpty(inputDateD)) {
				inputDateBuilder.append(inputDateY);
				inputDateBuilder.append("/");
				inputDateBuilder.append(inputDateM);
				inputDateBuilder.append("/");
				inputDateBuilder.append(inputDateD);
			}
			mUser.setInputDate(inputDateBuilder.toString());
			mUser.setOther1(((String)params.get("OTHER1")).trim());
			mUser.setOther2(((String)params.get("OTHER2")).trim());
			mUser.setOther3(((String)params.get("OTHER3")).trim());
			mUser.setOther4(((String)params.get("OTHER4")).trim());
			String subAdmin=(String)params.get("SUB_ADMIN");
			String grManager=(String)params.get("GROUP_MANAGER");
			String attackLock=(String)params.get("ATTACK_LOCK");
			String dateLock=(String)params.get("DATE_LOCK");
			String showInfo=(String)params.get("SHOW_INFO");

			// Each privilege flag is applied only when its parameter was sent, so an absent flag
			// keeps the model's existing value.
			if(subAdmin!=null){
				mUser.setPrivilegeSubAdmin(Integer.parseInt(subAdmin));
			}
			if(grManager!=null){
				mUser.setPrivilegeGroupManager(Integer.parseInt(grManager));
			}
			if(attackLock!=null){
				mUser.setPrivilegeAttackLock(Integer.parseInt(attackLock));
			}
			if(dateLock!=null){
				mUser.setPrivilegeDateLock(Integer.parseInt(dateLock));
			}
			if(showInfo!=null){
				mUser.setPrivilegeShowInfo(Integer.parseInt(showInfo));
			}
			if(params.get("SUB_AUDIT")!=null){
				mUser.setPrivilegeSubAudit(Integer.parseInt((String)params.get("SUB_AUDIT")));
			}
			
		    ValidationException validex = new ValidationException();
		    validex=mUser.getErrList();
		    // Validation errors stop the request before any accessor is created or anything is
		    // written.
		    if ( validex.getErrorSize() > 0) {
				logger.debug("UserModel Err!!");
				throw(validex);
			}

			jp.co.caldabex.nanako.admin.accessor.User aUser = null;

			try {
				String userId = mLoginUserEntity.getLoginIDWithRealm();
				int groupId = mLoginUserEntity.getGroupID();
				String accessType ="web";
				String addr = req.getRemoteAddr();
				aUser = new jp.co.caldabex.nanako.admin.accessor.User( userId, groupId, addr, accessType );

				if (super.strOperation.equals("insert")) {
					aUser.add(super.mLoginUserEntity,mTemplate,mUser);
				} else if (super.strOperation.equals("update")) {
					// The operator's group is captured before the update, because the update can
					// change the login entity's group. When it differs afterwards, the login
					// record is updated to match.
					int tmpGID=super.mLoginUserEntity.getGroupID();
					aUser.update(super.mLoginUserEntity,mUser,1);
					//グループIDが変わっていた場合、ログイン情報も更新
					if(tmpGID!=super.mLoginUserEntity.getGroupID()){
						super.login.setGroupID(String.valueOf(super.mLoginUserEntity.getGroupID()));
					}
				}

				String strNextHandler = null;
				String strNextOperation = null;

				List usrList = (List)session.getAttribute("USER_SEARCH_LIST");
				// A non-empty search list in the session sends the result page back to a refreshed
				// search. With no list, it goes to the search input page instead.
				if (usrList != null && usrList.size() !=0) {
					strNextHandler = "UserSearchExecute";
					strNextOperation = "refresh";
				} else {
					strNextHandler = "UserSearchInput";
					strNextOperation = "";
				}

				req.setAttribute("HANDLER",strNextHandler);
				req.setAttribute("NEXT_OPERATION",strNextOperation);
				req.setAttribute("OPERATION",strOperation);
				// The accessor's blnAddTransErr flag is passed to the page wrapped in a
				// BeanBoolean.
				req.setAttribute("ADD_TRANS_ERR", new BeanBoolean(new Boolean(aUser.blnAddTransErr)));
				ServletContext sc=config.getServletContext();
				sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.USER_ENTRY")).forward(req,res);

			} catch(ValidationException vEx){
				throw vEx;
			} finally {
				// The accessor is released on success or failure. The register-limit check after
				// this block runs only when the save and forward finished without throwing, using
				// the saved user's group ID.
				if (aUser !=null) {aUser.destroy();}
			}
			// ユーザ最大登録数制限
			countMaximunRegister(logger, String.valueOf(mUser.getGroupID()));
	   }
	}
}
