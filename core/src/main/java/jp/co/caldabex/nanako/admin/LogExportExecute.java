/*
 * Streams the log search result kept in the session as LOGS to the browser as a CSV download.
 * OPERATION selects the file name prefix for access or operation logs, followed by the current
 * date and time. A copy of the session Log is walked row by row, each row giving eight columns,
 * with the group ID replaced by its name from a Group list cached in the servlet context. Any
 * exception during export becomes SYS023, and running out of memory becomes SYS024.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.Log;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.util.CSVFormatter;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * <p>ログ検索結果をcsv形式で出力します</p>
 *
 */
public class LogExportExecute extends CommonController
{
    static Logger logger=Logger.getLogger(LogExportExecute.class.getName());

    /**
     * コンストラクタ
     * @throws Exception 例外が発生します
     */
    public LogExportExecute() throws Exception
    {
        super("LogExportExecute");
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
		String strOperation=(String)urlParameters.get("OPERATION"); // アクション
		Log logorg=null;

		// 出力ファイル名
		String fileName=null;

		// With OPERATION access, the name becomes AccessLog_ followed by Utilities.getCal(), a
		// hyphen, Utilities.getTime() and .txt.
		if(strOperation.equals("access")){
			fileName="AccessLog_";
		}
		else if(strOperation.equals("operation")){
			fileName="OperationLog_";
		}

		try{


			String crtDate=Utilities.getCal(); //現在の日付を取得
			String crtTime=Utilities.getTime(); //現在の時刻を取得

			fileName=fileName+crtDate+"-"+crtTime+".txt";

    		logorg = (Log) session.getAttribute("LOGS"); // セッションからログクラスを取得し
			// Cursor calls below go to this clone rather than to the LOGS object in the session.
			Log log = (Log) logorg.clone();

			// リクエスト属性の設定
			req.setAttribute("LOGIN",login);
			req.setAttribute("SEARCH_STATUS", "result"); // result
			req.setAttribute("OPERATION", strOperation);    // 表示用

			// CSV出力用ヘッダ設定
			res.setContentType("application/download;name="+fileName); // アプリケーションダウンロードタイプの指定
			// Content-disposition attachment makes the browser save the response as a file named
			// fileName.
			res.addHeader("Content-disposition","attachment;filename="+fileName); // ヘッダの付加

			// ユーザ情報の埋め込み用にグループ情報をContextから取得する。
			Group group = (Group)config.getServletContext().getAttribute("GROUP");

			try{
				// The group list is loaded once and cached in the servlet context under GROUP, so
				// later exports by any user reuse it.
				if(group == null) {
					// グループデータをデータベースより取得
					group = new Group("select GROUP_ID,GROUP_NAME,REALM, CASE WHEN GROUP_ID='100' THEN '' ELSE GROUP_NAME END AS SORT_GROUP_NAME from groupmaster where (DELETE_FLAG!='1') and (GROUP_ID>=100) order by SORT_GROUP_NAME");
					// Contextに格納
					config.getServletContext().setAttribute("GROUP",group);
				}
			}
			catch(SQLException ex){
				logger.error(req.getRemoteAddr()+","+ex.getMessage()+","+ex.getSQLState());
				ex.printStackTrace();
				throw new CommonException("RDB022",ex);
			}
			catch(Exception ex){
				ex.printStackTrace();
				throw new CommonException("SYS020",ex);
			}

			PrintWriter out = res.getWriter();

			log.beforeFirst(); // 件数分ループ
			int i=0;
			while(log.next()){
				CSVFormatter csvf = new CSVFormatter(); // CSV出力クラス
				String data[] = new String[8];
				// アクセスログ、オペレーションログ双方共通
				data[0] =  log.getString("TIME_STAMP"); 		//タイムスタンプ
				data[1] =  log.getString("INFO_ORIGIN"); 	//送信元情報
				data[2] =  log.getString("LOGIN_ID");					//ログインID
				data[3] =  group.getGroupNamePlain(log.getString("GROUP_ID"));
				data[4] =  log.getString("IP_ADDRESS"); 									//IPアドレス

				//アクセスログ、オペレーションログの個別項目データ
				data[5] =  log.getMSG("ACTION"); 										//アクセスメッセージ
				data[6] =  log.getMSG("STATUS"); 										//ステータス
				data[7] =  log.getString("OTHER"); 										//その他の情報

				for(int n=0 ;n< data.length;n++){
					if(data[n]!=null){
						// Each Shift_JIS byte becomes one char; when the writer encodes as
						// ISO-8859-1, those bytes reach the file unchanged, giving a Shift_JIS
						// CSV.
						String temp= new String (data[n].getBytes("SJIS"), "8859_1" );
						csvf.addItem(temp);
					}
					else{
						// A null column still adds an empty item, so every line has exactly eight
						// columns.
						csvf.addItem("");
					}
				}
				out.print(csvf.getLine());
				// 改行を付加
				out.print("\r\n");
				i++;
			} // end of while(log.next())
			logger.debug("LogExportExecute(件数) ===> "+i+"件");
			out.close();

		}
		catch(Exception ex){
			ex.printStackTrace();
			throw new CommonException("SYS023",ex);
		} catch (OutOfMemoryError om){
			om.printStackTrace();
			throw new CommonException("SYS024");
		}

		logger.info(req.getRemoteAddr()+","+login.getOrgLoginID());
	}
}
