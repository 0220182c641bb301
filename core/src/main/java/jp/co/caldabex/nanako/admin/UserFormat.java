/*
 * Wipes ordinary user data from the nanakodb database after dumping the affected tables, then
 * shows the user-format page and writes an operation log. processRequest reads the login user from
 * the existing session and the database user, port and name from the configured URL. It then runs
 * pg_dump once per listed table through the configured sudo command, and stops with an error log
 * if any dump writes to stderr. Only when every dump is silent does it open one connection, delete
 * dependent rows before the usermaster rows they join on, and commit, calling rollback on any
 * failure. If the two backup properties are not both set, nothing is dumped or deleted.
 */
package jp.co.caldabex.nanako.admin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * ユーザーフォーマットクラス
 *
 */
public class UserFormat extends CommonController{

    static Logger logger = Logger.getLogger(UserDelete.class.getName());

	/**
	 * コンストラクタ
	 * @throws Exception
	 */
    public UserFormat() throws Exception {

    	super("UserFormat");

    }

	/**
	 * リクエストの処理
	 * @param params リクエストのパラメータ
	 * @param req リクエスト
	 * @param res 　レスポンス
	 * @param config 　コンフィグ
	 * @throws ServletException
	 * @throws IOException
	 * @throws SQLException
	 * @throws CommonException 共通エラーが発生した場合
	 */
    public void processRequest(Hashtable params,
                               HttpServletRequest req,
                               HttpServletResponse res,
                               ServletConfig config)
                throws ServletException, IOException, SQLException,
                        CommonException, Exception {

    	// Lets the common controller handle the request first, before any backup or deletion
    	// starts.
    	super.processRequest(params, req, res, config);

    	logger.debug(getClass().toString() + " :Start!");

		// Action code recorded with every operation log this request writes; the status code is
		// set for each outcome just before its log call.
		String strForLogAction = "OA0801";
		String strForLogStatus = "";

		// getSession(false) does not create a session, so this handler needs an existing one
		// holding the LOGIN user, whose IDs go into every operation log.
		HttpSession session = req.getSession(false);
		LoginUser login = (LoginUser)session.getAttribute("LOGIN");

		Properties properties = Utilities.getProperties();
	    String strDBuser = properties.getProperty("nanakodb.user");
		String strDBurl = properties.getProperty("nanakodb.url");
		String strDBname = null;
		String strDBport = null;

		String[] aryUrl = strDBurl.split(":");
		String temp = aryUrl[aryUrl.length-1];
		String[] aryTemp = temp.split("/");

		strDBname = aryTemp[1];
		strDBport = aryTemp[0];

		logger.debug("Org URL : " + strDBurl);
		logger.debug("Name : " + strDBname);
		logger.debug("Port : " + strDBport);

		// One date and time stamp is shared by every dump file of this run, which keeps its files
		// apart from those of earlier runs.
		String strTimestamp = Utilities.getCal() + "_" + Utilities.getTime();

		//pg_dump -t を対処するのに必要なtable
		String strTable[] = new String[]{"usermaster",
										 "user_info",
										 "lock_info",
										 "template",
										 "alias",
										 "sso_info",
										 "history",
		};

		//(1)バックアップ
		//Unixユーザに変更
		String strSudoUserFormat = Utilities.getUserProperty("SudoUserFormat");
		// Both values must be non-empty for the backup and the deletion to run; otherwise the else
		// branch logs OE0502 and throws without touching the database.
		String strPgdump = Utilities.getUserProperty("doPgdump");

		//バックアップ用の設定値が読めたか確認
        if (!isNullOrEmpty(strSudoUserFormat) && !isNullOrEmpty(strPgdump)) {

        	String strPath = Utilities.getUserProperty("POSTGRES_BACKUP");

    		int iRepeat = strTable.length;
    		for(int i=0; i<iRepeat; i++){
    			// Each table gets its own file named table_timestamp.dmp; the directory value is
    			// joined directly to the name, so it needs its trailing separator.
    			String strFile = strPath + strTable[i] + "_" + strTimestamp + ".dmp";
				StringBuffer sbExec = new StringBuffer();
					sbExec.append("-U ");
					sbExec.append(strDBuser);
					sbExec.append(" -f ");
					sbExec.append(strFile);
					sbExec.append(" -t ");
					sbExec.append(strTable[i]);
					sbExec.append(" -p ");
					sbExec.append(strDBport);
					sbExec.append(" ");
					sbExec.append(strDBname);
		        logger.debug("pg_dump:--->>>" + strSudoUserFormat + " " + strPgdump + " " + sbExec.toString());
		        // The command goes in as three array elements, with all pg_dump options and the
		        // database name carried together in the third element.
		        String[] arg = new String[]{strSudoUserFormat,strPgdump,new String(sbExec)};
		        Process process = Runtime.getRuntime().exec(arg);
		        InputStream is = process.getErrorStream();
		        InputStreamReader isr = new InputStreamReader(is) ;
		        BufferedReader br = new BufferedReader(isr) ;
		        //pg_dumpのエラー出力を保存
		        StringBuffer sbErr = new StringBuffer();

		    	int c;
		        // Reading stderr to its end makes this loop wait until the dump closes its error
		        // stream, so the tables are dumped one after another.
		        while((c=br.read()) != -1){
			        sbErr.append((char)c);
		        }

		        // Any stderr text at all counts as a failed dump: the run stops here before the
		        // connection is opened, so no rows are deleted after a partial backup.
		        if(sbErr.length() != 0){
			        logger.error("pg_dump:ERROR--->>>" + sbErr.toString());
			        strForLogStatus = "OE0502";
					LogManager.writeOperationLog(2, new Timestamp (System.currentTimeMillis ()), "web"
					        ,login.getOrgLoginID(), login.getGroupID(), req.getRemoteAddr(), strForLogAction, strForLogStatus, "");
			        throw new CommonException("SYS019");
		        }
    		}

			// All deletions run on one connection and are committed once after the last of them;
			// each catch block calls rollback before rethrowing.
			try {
				createConnection("nanakodb");

				logger.debug("Message--->>>createConnection(\"nanakodb\")");

				int NumOfUpdated;
				//history(履歴情報)
				String strQuery = "delete from history using alias, usermaster where (history.LOGIN_ID=alias.LOGIN_ID) and (history.GROUP_ID=alias.GROUP_ID) and (alias.USER_ID=usermaster.USER_ID) and (alias.GROUP_ID=usermaster.GROUP_ID) and (usermaster.ADMIN!='1') and (usermaster.AUDIT!='1')";
				// Rows are chosen by joining to usermaster and keeping only users whose ADMIN and
				// AUDIT flags are both not '1', so administrator and auditor data stays; history
				// reaches usermaster through alias, so it must be deleted while alias rows still
				// exist.
				Statement stmt = connection.createStatement();
				logger.debug("Query------" + strQuery);
				NumOfUpdated = stmt.executeUpdate(strQuery);
				logger.debug("NumOfUpdated----" + NumOfUpdated);
				stmt.close();

				//history(履歴情報)
				strQuery = "delete from history where (history.DELETE_FLAG='1')";
				// Flagged history rows are removed whichever user they belong to.
				stmt = connection.createStatement();
				logger.debug("Query------" + strQuery);
				NumOfUpdated = stmt.executeUpdate(strQuery);
				logger.debug("NumOfUpdated----" + NumOfUpdated);
				stmt.close();

				//alias(エイリアス情報)
				strQuery = "delete from alias using usermaster where (alias.USER_ID=usermaster.USER_ID) and (alias.GROUP_ID=usermaster.GROUP_ID) and (usermaster.ADMIN!='1') and (usermaster.AUDIT!='1')";
				// Alias rows are deleted only after the history deletion above, which finds its
				// rows through alias.
				stmt = connection.createStatement();
				logger.debug("Query------" + strQuery);
				NumOfUpdated = stmt.executeUpdate(strQuery);
				logger.debug("NumOfUpdated----" + NumOfUpdated);
				stmt.close();

				//alias(エイリアス情報)
				strQuery = "delete from alias where (alias.DELETE_FLAG='1')";
				stmt = connection.createStatement();
				logger.debug("Query------" + strQuery);
				NumOfUpdated = stmt.executeUpdate(strQuery);
				logger.debug("NumOfUpdated----" + NumOfUpdated);
				stmt.close();

				//template(テンプレート情報)
				strQuery = "delete from template using usermaster where (template.USER_ID=usermaster.USER_ID) and (template.GROUP_ID=usermaster.GROUP_ID) and (usermaster.ADMIN!='1') and (usermaster.AUDIT!='1')";
				stmt = connection.createStatement();
				logger.debug("Query------" + strQuery);
				NumOfUpdated = stmt.executeUpdate(strQuery);
				logger.debug("NumOfUpdated----" + NumOfUpdated);
				stmt.close();

				//lock_info(ロック情報)
				strQuery = "delete from lock_info using usermaster where (lock_info.USER_ID=usermaster.USER_ID) and (lock_info.GROUP_ID=usermaster.GROUP_ID) and (usermaster.ADMIN!='1') and (usermaster.AUDIT!='1')";
				stmt = connection.createStatement();
				logger.debug("Query------" + strQuery);
				NumOfUpdated = stmt.executeUpdate(strQuery);
				logger.debug("NumOfUpdated----" + NumOfUpdated);
				stmt.close();

				//user_info(ユーザー属性情報)
				strQuery = "delete from user_info using usermaster where (user_info.USER_ID=usermaster.USER_ID) and (user_info.GROUP_ID=usermaster.GROUP_ID) and (usermaster.ADMIN!='1') and (usermaster.AUDIT!='1')";
				stmt = connection.createStatement();
				logger.debug("Query------" + strQuery);
				NumOfUpdated = stmt.executeUpdate(strQuery);
				logger.debug("NumOfUpdated----" + NumOfUpdated);
				stmt.close();

				//sso_info(SSO情報)
				strQuery = "delete from sso_info using usermaster where (sso_info.USER_ID=usermaster.USER_ID) and (sso_info.GROUP_ID=usermaster.GROUP_ID) and (usermaster.ADMIN!='1') and (usermaster.AUDIT!='1')";
				stmt = connection.createStatement();
				logger.debug("Query------" + strQuery);
				NumOfUpdated = stmt.executeUpdate(strQuery);
				logger.debug("NumOfUpdated----" + NumOfUpdated);
				stmt.close();

				//vgrp_belong(仮想グループ所属情報)
				strQuery = "delete from vgrp_belong using usermaster where (vgrp_belong.USER_ID=usermaster.USER_ID) and (vgrp_belong.GROUP_ID=usermaster.GROUP_ID) and (usermaster.ADMIN!='1') and (usermaster.AUDIT!='1')";
				stmt = connection.createStatement();
				logger.debug("Query------" + strQuery);
				NumOfUpdated = stmt.executeUpdate(strQuery);
				logger.debug("NumOfUpdated----" + NumOfUpdated);
				stmt.close();

				//usermaster(ユーザー情報)
				strQuery = "delete from usermaster where (ADMIN!='1') and (AUDIT!='1')";
				// usermaster goes last because every earlier deletion selects its rows by joining
				// to these user rows; deleting them first would leave those dependent rows behind.
				stmt = connection.createStatement();
				logger.debug("Query------" + strQuery);
				NumOfUpdated = stmt.executeUpdate(strQuery);
				logger.debug("NumOfUpdated----" + NumOfUpdated);
				stmt.close();

				// win_account is emptied completely, with no user filter, except when
				// ServerLicense.isAPE() returns true.
				if (!ServerLicense.isAPE()) {
					strQuery = "delete from win_account";
					stmt = connection.createStatement();
					logger.debug("Query------" + strQuery);
					NumOfUpdated = stmt.executeUpdate(strQuery);
					logger.debug("NumOfUpdated----" + NumOfUpdated);
					stmt.close();
				}

				connection.commit();

			} catch (SQLException ex) {
				// SQL failures are reported as RDB024, a CommonException passes through unchanged,
				// and anything else becomes SYS019; each is logged with the client address and
				// rolled back first.
				logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
				ex.printStackTrace();
				connection.rollback();
				throw new CommonException("RDB024");
			} catch (CommonException  ex) {
				logger.error(req.getRemoteAddr() + "," + ex.getMessage());
				connection.rollback();
				throw ex;
			} catch (Exception ex) {
				logger.error(req.getRemoteAddr() + "," + ex.getMessage());
				ex.printStackTrace();
				connection.rollback();
				throw new CommonException("SYS019");

			} finally {
				// Runs after the commit on success and after the rollback on each error path.
				closeConnection("nanakodb");
				logger.debug("Message--->>>closeConnection(\"nanakodb\")");
			}

			//ユーザーフォーマットの表示
	        ServletContext sc = config.getServletContext();
	        // The forward happens only after the commit, and the success log is written after it
	        // returns.
	        sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.USER_FORMAT")).forward(req, res);

	        logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());

			// Success status, logged only when the backup and all deletions completed.
			strForLogStatus = "OS0307";
			LogManager.writeOperationLog(2, new Timestamp (System.currentTimeMillis ()), "web"
			        ,login.getOrgLoginID(), login.getGroupID(), req.getRemoteAddr(), strForLogAction, strForLogStatus, "");
        }else{
	        // Reached when either backup property is missing or empty; the request fails with
	        // SYS019 without dumping or deleting anything.
	        logger.error("pg_dump:Not read Property");
	        strForLogStatus = "OE0502";
			LogManager.writeOperationLog(2, new Timestamp (System.currentTimeMillis ()), "web"
			        ,login.getOrgLoginID(), login.getGroupID(), req.getRemoteAddr(), strForLogAction, strForLogStatus, "");
	        throw new CommonException("SYS019");
        }
    }

}
