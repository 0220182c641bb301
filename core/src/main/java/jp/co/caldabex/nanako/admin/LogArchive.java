/*
 * Runs the log archive operation. When OPERATION is not empty, it builds an Archive from the start
 * and end date fields and the selected table. It passes those three values as one double-quoted
 * argument string to a command made from the SudoLogArchive, doLogArchive and LogArchive user
 * properties, then reads the command's output to decide the result. Output containing 0UP sets
 * STATUS to NG, output containing VACUUM sets OK, and anything else fails the request. The Archive
 * is kept in the session as ARC before the result page is shown; an empty OPERATION only shows the
 * initial archive screen.
 */
package jp.co.caldabex.nanako.admin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.Archive;
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * <p>　年月日範囲を設定しログアーカイブ処理を実行します。</p>
 *
 */
public class LogArchive extends CommonController
{
	static Logger logger=Logger.getLogger(LogArchive.class.getName());

    /**
     * コンストラクタ
     * @throws Exception 例外が発生します
     */
    public LogArchive() throws Exception
    {
        super("LogArchive");
    }

    /*-----------------------------------------------------------------*/
    /**
     * 実装部
     * @param params URLパラメータ
     * @param req HTTPリクエスト
     * @param res HTTPレスポンス
     * @param config サーブレットコンフィグ
     * @throws ServletException サーブレット例外が発生します
     * @throws IOException I/O例外が発生します
     * @throws SQLException SQL例外が発生します
     * @throws CommonException 例外が発生します
     * @throws Exception エラーが発生します
     */
    public void processRequest (Hashtable params, HttpServletRequest req,
                      HttpServletResponse res, ServletConfig config)
		throws ServletException, IOException, SQLException, CommonException, Exception
    {
    	super.processRequest(params,req,res,config);

		logger.debug(this.getClass().toString()+" :Start!");

		// セッションからログインユーザ情報を取得する
		HttpSession session = req.getSession(false);
    	LoginUser login = (LoginUser) session.getAttribute("LOGIN");

		// パラメータからデータを取得する
		String strOperation=(String)urlParameters.get("OPERATION"); // 操作

		// An empty OPERATION means the screen is being opened and is handled by the else branch;
		// any other value runs the archive.
		if(!strOperation.equals("")){ // 設定
			Archive arc = new Archive(); // アーカイブ情報クラス
			//開始日を設定
			arc.setStart_date_y((String)params.get("DATE_START_Y")); // 年
			arc.setStart_date_m((String)params.get("DATE_START_M")); // 月
			arc.setStart_date_d((String)params.get("DATE_START_D")); // 日
			//終了日を設定
			arc.setEnd_date_y((String)params.get("DATE_END_Y")); // 年
			arc.setEnd_date_m((String)params.get("DATE_END_M")); // 月
			arc.setEnd_date_d((String)params.get("DATE_END_D")); // 日
			//選択されたテーブル名を取得
			arc.setSeltable((String)params.get("KIND"));

			// プロセスの実行を行う
			// Java の Runtime クラスを使ってアーカイブ用シェルを実行する
			try {
 				StringBuffer sbParam = new StringBuffer();
 				// The fourth argument takes the form "start" "end" "table", each value inside
 				// double quotes; checkQuotedArgument rejects values that could end those quotes or
 				// be expanded inside them.
 				sbParam.append("\"");
 				sbParam.append(checkQuotedArgument(arc.getStartDateFull()));
 				sbParam.append("\" \"");
 				sbParam.append(checkQuotedArgument(arc.getEndDateFull()));
 				sbParam.append("\" \"");
 				sbParam.append(checkQuotedArgument(arc.getTargetTableName()));
 				sbParam.append("\"");

				String strSudoLogArchive=Utilities.getUserProperty("SudoLogArchive");
				String strDoLogArchive=Utilities.getUserProperty("doLogArchive");
				String strLogArchive=Utilities.getUserProperty("LogArchive");

 				// exec with an array passes each element as a separate argument with no shell
 				// splitting. The three property values therefore form the command and its first
 				// arguments, and the quoted values arrive together as the last one.
 				String[] Argument = new String[4];
 				Argument[0]=strSudoLogArchive;
 				Argument[1]=strDoLogArchive;
 				Argument[2]=strLogArchive;
 				Argument[3]=new String(sbParam);

				logger.debug("Argument[0] ---> "+Argument[0]);
				logger.debug("Argument[1] ---> "+Argument[1]);
				logger.debug("Argument[2] ---> "+Argument[2]);
				logger.debug("Argument[3] ---> "+Argument[3]);

				Process pr = null;

				Runtime rTime = Runtime.getRuntime();
				pr = rTime.exec(Argument);
				InputStream is = pr.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				StringBuffer str = new StringBuffer();
				int c;
				// Output is read to the end before waitFor, so the child cannot block on a full
				// output pipe while this thread waits for it to exit.
				while ((c = br.read()) != -1) { // コンソールからの出力をstrに格納
					str.append((char)c);
				}
				br.close();
				isr.close();
				is.close();
				pr.waitFor(); // シェルの終了待ち

				logger.debug("str ---> "+str.toString());

				if (str.length() >= 0) {
					// 0UP is tested first, so output containing both 0UP and VACUUM yields NG.
					if(str.toString().indexOf("0UP") != -1) { // 出力に"0UP"が含まれる場合
						req.setAttribute("STATUS","NG"); // ステータス
					}
					else if(str.toString().indexOf("VACUUM") != -1) { // 出力に"VACUUM"が含まれる場合
						req.setAttribute("STATUS","OK"); // ステータス
					}
					else { // 上記以外の場合
						// This exception is caught by the catch below and surfaces as SYS019, as
						// does a value rejected by checkQuotedArgument.
						throw new Exception("SYS023");
					}
				}
			}
			catch (Exception ex){
				logger.error(req.getRemoteAddr()+","+ex.getMessage());
				ex.printStackTrace();
				throw new CommonException("SYS019");
			} catch (OutOfMemoryError om){
				om.printStackTrace();
				throw new CommonException("SYS024");
			}

			// セッションに格納
			session.setAttribute("ARC",arc);
			req.setAttribute("LOGIN",login);

			// ServletContextの取得
			ServletContext sc = config.getServletContext();
			// ディスパッチャ
			sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.LogArchiveEntry")).forward(req,res);
			logger.info(req.getRemoteAddr()+","+login.getOrgLoginID());
		} // end of if(!strOperation.equals(""))
		else{ //初期状態
			//サーブレットからJSPへログイン情報といっしょに表示権限を渡す
			String strLogin_User_ID = login.getUserID();
			String strWhere = Utils.makeWhereString(login.getGroupID());
			Privilege login_Privilege = new Privilege(strLogin_User_ID,strWhere);
			login_Privilege.getBitset();
			Hashtable htBitset = new Hashtable();
			new DisplayPrivilege();
			req.setAttribute("LOGIN",login);
			req.setAttribute("DISPLAY",htBitset);
			//ディスパッチャ
			ServletContext sc = config.getServletContext();
			sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.LOGARCHIVE")).forward(req,res);
			logger.info(req.getRemoteAddr()+","+login.getLoginID());
		}
    }

    /**
     * ダブルクォートで囲むシェル引数の値を確認します
     * @param value 引数の値
     * @return 引数の値
     * @throws Exception 引用符の外に出る文字が含まれる場合
     */
    private static String checkQuotedArgument(String value) throws Exception
    {
        // A null value is returned unchanged rather than rejected.
        if (value == null) {
            return value;
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Inside double quotes these characters end the string, start an escape, parameter or
            // command substitution, or break the line, so any one of them rejects the whole value
            // with SYS019.
            if (ch == '"' || ch == '\\' || ch == '$' || ch == '`' || ch == '\r' || ch == '\n' || ch == '\0') {
                throw new Exception("SYS019");
            }
        }
        return value;
    }
}
