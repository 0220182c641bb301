/*
 * Exports user records to a CSV file from the command line. main passes the output path and
 * encoding to the constructor. The constructor reads the login id, the two filter options and the
 * IP address from system properties, loads the login user entity, and rejects the run unless that
 * user holds a privilege the handler also requires. doExport then writes one CRLF-terminated line
 * of 21 columns for each listed user that the options do not filter out, closes the file and
 * records an operation log entry.
 */
package jp.co.caldabex.nanako.admin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.BitSet;
import java.util.List;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.accessor.LoginUserEntity;
import jp.co.caldabex.nanako.admin.accessor.User;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.HandlerPrivilege;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.model.UserSearchCondition;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CSVFormatter;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

public class CmdUserExport extends CommonController implements CmdAdminInterface {
	private static Logger logger = Logger.getLogger(CmdUserExport.class.getName());
	private String strLoginAdmin_ID = "";
	private String strSubAdminOption = "";
	private String strInvaliOption = "";
	private String strFilePath = null;
	private String strEncodeType = "EUC_JP";
	private String IP_ADDRESS = "127.0.0.1";
	/**
	 * init must run before isPrivilege, because isPrivilege reads the mLoginUserEntity that init
	 * assigns.
	 */
	private CmdUserExport(
		String strFilePath,
		String strEncodeType)
		throws CommonException, Exception {
		this.strFilePath = strFilePath;
		this.strEncodeType = strEncodeType;
		try {
			init();
			isPrivilege("CmdUserExport");
		} catch (CommonException ex) {
			logger.error("Initialize Error! : CommonException occuerd.");
			throw ex;
		} catch(Exception ex) {
			logger.error("Initialize Error! : Exception occuerd.");
			throw ex;
		}
	}
	/**
	 * Grants access when the two bitsets share at least one bit. For example, user bits {1, 4} and
	 * handler bits {2, 4} give {4}, so access passes, while handler bits {2} give "{}" and raise
	 * MNG300. Note that and() overwrites privilegeBitset in place.
	 */
	public void isPrivilege(String strClassName) throws CommonException, Exception {
		String strWhere = Utils.makeWhereString(super.mLoginUserEntity.getGroupID());
		Privilege privilege = new Privilege(super.mLoginUserEntity.getUserID(), strWhere);
		BitSet privilegeBitset = privilege.getBitset();
		HandlerPrivilege handler_privilege = new HandlerPrivilege(strClassName);
		BitSet handlerBitset = handler_privilege.getBitset();
		privilegeBitset.and(handlerBitset);
		if(privilegeBitset.toString().equals("{}")) {
			//	No privilege in common with the handler: access denied
			throw new CommonException("MNG300");
		}
	}
	private void init() throws CommonException, Exception {
		// Values come from -D system properties. An absent admin_option or invalid_option leaves
		// its field null, so the equals checks in doExport throw and main exits with code 1. An
		// absent ip_address replaces the default address with null.
		strLoginAdmin_ID = System.getProperty("administrator_loginid");
		logger.info("strLoginAdmin_ID = " + strLoginAdmin_ID);
		strSubAdminOption = System.getProperty("admin_option");
		logger.info("strSubAdminOption = " + strSubAdminOption);
		strInvaliOption = System.getProperty("invalid_option");
		logger.info("strInvaliOption = " + strInvaliOption);
		IP_ADDRESS = System.getProperty("ip_address");
		logger.info("IP_ADDRESS = " + IP_ADDRESS); 
		// Sets the inherited login entity that isPrivilege, User.getList and the operation log all
		// read.
		super.mLoginUserEntity = LoginUserEntity.get(strLoginAdmin_ID);
		logger.debug("===== Initialize finish =====");
	}
	private void doExport() throws Exception {
		UserSearchCondition mUserCondition = null;
		mUserCondition = new UserSearchCondition();
		// Lists users with a freshly constructed search condition, scoped by the login entity.
		List userList = User.getList(mLoginUserEntity, mUserCondition);
		// The encoding comes from the second argument; an encoding name the JVM does not know
		// fails here, before any row is written.
		OutputStreamWriter osw =
			new OutputStreamWriter(new FileOutputStream(new File(strFilePath)), strEncodeType);
		Group group = null;
		try {
			// Loads only groups not flagged deleted and with an ID above 100; this lookup turns
			// each user's group ID into a name for the group column.
			String strGroupSql = "select GROUP_ID,GROUP_NAME from groupmaster"
					+ " where (DELETE_FLAG!='1')"
					+	" and (GROUP_ID>100) order by GROUP_ID";
			group = new Group(strGroupSql);
		} catch(SQLException ex) {
			ex.printStackTrace();
			throw new Exception("Query for Group fault!!");
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new Exception("Extract Group fault!!");
		}
		for (int i = 0; i < userList.size(); i++) {
			// The list is raw, so each element is cast to the model User.
			jp.co.caldabex.nanako.admin.model.User mUser = (jp.co.caldabex.nanako.admin.model.User)userList.get(i);
			CSVFormatter csvf = new CSVFormatter();
			//	Option "0" excludes sub-administrators / invalid users from the export
			if (strSubAdminOption.equals("0") && mUser.getPrivilegeSubAdmin() == 1) {
				continue;
			} else if(strInvaliOption.equals("0") && mUser.getInvalidFlag() == 1) {
			    continue;
			} else {
				if (mUser.getUserID() != null) {
					csvf.addItem(mUser.getUserID());
				} else {
					csvf.addItem("");
				}
				if (mUser.getName() != null) {
					csvf.addItem(mUser.getName());
				} else {
					csvf.addItem("");
				}
				if (mUser.getRuby() != null) {
					csvf.addItem(mUser.getRuby());
				} else {
					csvf.addItem("");
				}
				if (mUser.getMail() != null) {
					csvf.addItem(mUser.getMail());
				} else {
					csvf.addItem("");
				}
				if (mUser.getBirthday() != null) {
					csvf.addItem(mUser.getBirthday());
				} else {
					csvf.addItem("");
				}
				if (mUser.getBlood() != null) {
					csvf.addItem(mUser.getBlood());
				} else {
					csvf.addItem("");
				}
				if (mUser.getEmployeeNum() != null) {
					csvf.addItem(mUser.getEmployeeNum());
				} else {
					csvf.addItem("");
				}
				if (mUser.getPost() != null) {
					csvf.addItem(mUser.getPost());
				} else {
					csvf.addItem("");
				}
				if (mUser.getBelong() != null) {
					csvf.addItem(mUser.getBelong());
				} else {
					csvf.addItem("");
				}
				if (mUser.getExtNum() != null) {
					csvf.addItem(mUser.getExtNum());
				} else {
					csvf.addItem("");
				}
				if (mUser.getInputDate() != null) {
					csvf.addItem(mUser.getInputDate());
				} else {
					csvf.addItem("");
				}
				// For this numeric column and the next two, zero is written as an empty cell
				// rather than "0". For example, a level of 3 gives "3" and a level of 0 gives "".
				if (mUser.getGsbLevel() != 0) {
					csvf.addItem(String.valueOf(mUser.getGsbLevel()));
				} else {
					csvf.addItem("");
				}
				if (mUser.getIsbGroup() != 0) {
					csvf.addItem(String.valueOf(mUser.getIsbGroup()));
				} else {
					csvf.addItem("");
				}
				if (mUser.getGroupID() != 0) {
					// Writes the group's name, not its numeric ID.
					csvf.addItem(group.getGroupNamePlain(String.valueOf(mUser.getGroupID())));
				} else {
					csvf.addItem("");
				}
				if (mUser.getOther1() != null) {
					csvf.addItem(mUser.getOther1());
				} else {
					csvf.addItem("");
				}
				if (mUser.getOther2() != null) {
					csvf.addItem(mUser.getOther2());
				} else {
					csvf.addItem("");
				}
				if (mUser.getOther3() != null) {
					csvf.addItem(mUser.getOther3());
				} else {
					csvf.addItem("");
				}
				if (mUser.getOther4() != null) {
					csvf.addItem(mUser.getOther4());
				} else {
					csvf.addItem("");
				}
				//	Two trailing empty columns
				csvf.addItem("");
				csvf.addItem("");
				// One line per exported user, ended with CRLF whatever the platform.
				osw.write(csvf.getLine());
				osw.write("\r\n");
			}
		}
		osw.close();
		// The log entry is written only after every row has been written and the file closed, so a
		// run that fails partway leaves no log entry.
		LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()),
				"cmd", super.mLoginUserEntity.getLoginIDWithRealm(), Integer.toString(super.mLoginUserEntity.getGroupID()),
				IP_ADDRESS, "OA0501", "OS0306", "");
	}
	
	public static void main(String[] args) {
		try {
			// args[0] is the output file path and args[1] the encoding name. Fewer than two
			// arguments is reported by the handler below with exit code 1.
			CmdUserExport cue = new CmdUserExport(args[0], args[1]);
			cue.doExport();
			System.exit(0);
		} catch(ArrayIndexOutOfBoundsException ex) {
			System.out.println("Query is empty!!");
			System.exit(1);
		} catch(CommonException ex) {
			// MNG300 is the code isPrivilege throws when access is denied; it ends the run with
			// exit code 2 and logs nothing. Other CommonExceptions and unexpected errors exit with
			// code 1.
			if(ex.getErrorCode().equals("MNG300")) {
				System.exit(2);
			} else {
				logger.error((ex.getErrorCode()) + " : " + ex.getErrorMessage());
				ex.printStackTrace();
				System.exit(1);
			}
		} catch(Exception ex) {
			logger.error("Unexpected error! : " + ex.getMessage());
			ex.printStackTrace();
			System.exit(1);
		}
	}
}
