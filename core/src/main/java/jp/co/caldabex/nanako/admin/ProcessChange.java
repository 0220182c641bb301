/*
 * Starts, stops or restarts a server named by the SERVER and OPERATION parameters. It builds a
 * list of configured servers: auth1 and auth2 and isb1 and isb2 only when their properties are
 * set, plus GSB_SVR_CNT gsb servers. It then matches the request against that list, deriving an
 * error code, a display message and operation-log codes from the match. The command
 * "process_<operation>_<server>" is run through CommandManager. An operation log entry is written
 * on both failure and success, and on success the message is forwarded to the JSP.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/*
 * 各サーバー管理画面のコントローラクラスです。
 * 
 */
public class ProcessChange extends CommonController{

	// log4jインスタンス生成
	static Logger logger = Logger.getLogger(ProcessChange.class.getName());

	/**
	 * Loaded once per class with the admin locale; supplies the lb.start, lb.stop, lb.restart and
	 * lb.serverAction texts.
	 */
	static ResourceBundle rbOpe = ResourceBundle.getBundle( "operation",
			Utilities.getAdminLocale() );

	/**
	 * Holds the two MessageFormat arguments for lb.serverAction: the server's display name and the
	 * operation label.
	 */
	String[] opeStrArray = new String[2];

	public ProcessChange()throws Exception{
		super("ProcessChange");
	}
	
	/*
	 * リクエストの処理を行います。
	 * 
	 * @param params
	 *            フォームビーンのマップ
	 * @param req
	 *            Servletリクエスト
	 * @param res
	 *            Servletレスポンス
	 * @param config
	 *            サーブレット設定オブジェクト
	 */
	public void processRequest( Hashtable params, HttpServletRequest req,
			HttpServletResponse res, ServletConfig config )
	throws ServletException, IOException, SQLException, CommonException, Exception {
		super.processRequest( params, req, res, config );

		logger.debug( this.getClass().toString() + " :" + "Start!" );

		String strForLogAction = "";
		String strForLogStatusSuccess = "";
		String strForLogStatusError = "";
		String strForLogOther = "";

		HttpSession session = req.getSession(false);
		// Taken from the session and used for both operation log entries and the info log.
		LoginUser login = (LoginUser)session.getAttribute("LOGIN");

		String strServer = (String)urlParameters.get( "SERVER" );
		String strOperation = (String)urlParameters.get( "OPERATION" );

		ValidationException validex = new ValidationException();

		// A missing parameter records SYS002, which makes the else branch at the end throw the
		// ValidationException.
		if( strServer == null || strOperation == null ){
			validex.setErrorList( "SYS002" );
		}

		if( validex.getErrorSize() == 0 ){

			//各サーバーのプロパティキーとパラメータ名
			String[] authSvrKey = { "AUTH1_SVR","AUTH2_SVR" };
			// gsbSvrKey and gsbSvrParam are read at the same index i, so entry i of each must
			// refer to the same gsb server.
			String[] gsbSvrKey = Utilities.getGsbSvrNameKeys( "_SVR", true );
			String[] isbSvrKey = { "ISB1_SVR","ISB2_SVR" };
			String[] authSvrParam = { "auth1", "auth2" };
			String[] gsbSvrParam = Utilities.getGsbSvrNameKeys( "", false );
			String[] isbSvrParam = { "isb1", "isb2" };
			// strLogAction is indexed by server kind (0 auth, 1 gsb, 2 isb); strOperationType,
			// strOperationMsg and both status arrays are indexed by operation j (0 start, 1 stop,
			// 2 restart).
			String[] strLogAction = { "OA2102","OA2104","OA2103" };
			String[] strOperationType = { "start","stop","restart" };
			String[] strOperationMsg = 	{ rbOpe.getString( "lb.start" ),
					rbOpe.getString( "lb.stop" ),rbOpe.getString( "lb.restart" ) };
			String[] strLogStatusSuccess = { "OS0201","OS0202","OS0203" };
			String[] strLogStatusError = { "OE0503","OE0504","OE0505" };


			// SYS002 stays only when nothing matches, and that case is thrown before the command
			// runs.
			String strErrCode = "SYS002";
			String strMessage = "";
		
			// The four lists stay parallel: each included server adds one entry to each at the
			// same index, so index i describes a single server.
			List nameList = new ArrayList();
			List keyList = new ArrayList();
			List paramList = new ArrayList();
			List actionList = new ArrayList();
			
			for( int i = 0; i < 2; i++ ){
				// An auth server is listed only if its property exists; its display name is the
				// property value.
				if( Utilities.getUserProperty( authSvrKey[i] ) != null ){
					nameList.add( Utilities.getUserProperty( authSvrKey[i] ) );
					keyList.add( authSvrKey[i] );
					paramList.add( authSvrParam[i] );
					actionList.add( strLogAction[0] );
				}
			}
			
			//表示用のgsbサーバーリストのkeyとvalueの配列を取得
			int gsbSvrCnt = Integer.parseInt( Utilities.getUserProperty( "GSB_SVR_CNT" ) );
			// Entries are added without a null check, and gsbSvrKey must have at least GSB_SVR_CNT
			// elements; a missing GSB_SVR_CNT makes Integer.parseInt throw.
			for( int i=0; i<gsbSvrCnt; i++ ){
				nameList.add( Utilities.getUserProperty( gsbSvrKey[i] ) );
				keyList.add( gsbSvrKey[i] );
				paramList.add( gsbSvrParam[i] );
				actionList.add( strLogAction[1] );
			}
			//条件に合致した場合のみ内部同期サーバーを配列に格納
			for( int i = 0; i < 2; i++ ){
				if( Utilities.getUserProperty( isbSvrKey[i] ) != null ){
					nameList.add( Utilities.getUserProperty( isbSvrKey[i] ) );
					keyList.add( isbSvrKey[i] );
					paramList.add( isbSvrParam[i] );
					actionList.add( strLogAction[2] );
				}
			}
		
			//サーバーの数
			int svrCnt = nameList.size();

			//外部パラメータと合致したサーバーでエラーコードとメッセージを確定させる
			boolean bMatched = false;
			for( int i = 0; i < svrCnt; i++ ){
				// Both comparisons are exact and case-sensitive: SERVER must equal a listed
				// parameter name and OPERATION must be "start", "stop" or "restart".
				if( strServer.equals( (String)paramList.get( i ) ) ){
					for( int j = 0; j < strOperationType.length; j++ ){
						if( strOperation.equals( strOperationType[j] ) ){
							// On a match, the error code, message, action code, both status codes
							// and the server name for the log are all set from i and j.
							bMatched = true;

							//エラーコードのサーバ番号を取得
							String strServerNumbur = null;
							// Server numbers are auth1→1, auth2→2, isb1→5, isb2→6 and any name
							// starting with gsb→7.
							if( strServer.startsWith("auth1") ){				//authサーバー
								strServerNumbur = "1";
							}else if( strServer.startsWith("auth2") ){
								strServerNumbur = "2";
							}else if( strServer.startsWith("isb1") ){				//isb内部同期サーバー
								strServerNumbur = "5";
							}else if( strServer.startsWith("isb2") ){
								strServerNumbur = "6";
							}else if( strServer.startsWith("gsb") ){				//gsbサーバー
								strServerNumbur = "7";
							}				

							//エラーコードを作成
							StringBuffer sbEC = new StringBuffer();
							// Example: stopping isb1 gives j=1 and number 5, so the code is
							// "PRC0"+"1"+"5" = "PRC015".
							sbEC.append("PRC0"); 			// ProceSserの略
							sbEC.append(j);					// 処理分類（0）＋動作種類（0～2）
							sbEC.append(strServerNumbur);	// サーバ番号(1,2,5,6,7)
							strErrCode = sbEC.toString();
							
							//エラーメッセージ
							StringBuffer sbMsg = new StringBuffer();
							// Example: restarting a server whose property value is the display
							// name fills lb.serverAction with that name and the lb.restart label.
							opeStrArray[0] = (String)nameList.get( i );
							opeStrArray[1] = strOperationMsg[j];
							sbMsg.append( MessageFormat.format(
									rbOpe.getString("lb.serverAction"), opeStrArray) );
							strMessage = sbMsg.toString();

							// 下表に対応すること
							// auth1,auth2のとき　→ 認証（OA2102）
							// gsb* のとき　→ ＧＳＢ（OA2104）
							// isb1,isb2のとき　→ 同期（OA2103）

							// アクションコードの設定
							strForLogAction = (String)actionList.get(i);

							// 成功用ステータスコードの設定
							strForLogStatusSuccess = strLogStatusSuccess[ j ];

							// 失敗用ステータスコードの設定
							strForLogStatusError = strLogStatusError[ j ];

							// その他情報の設定
							strForLogOther = (String)nameList.get( i );
						}
					}
				}
			}

			//対象サーバーと動作種類が一覧に無い場合はコマンドを発行しない
			if( !bMatched ){
				// An unknown server or operation throws SYS002 without running any command.
				validex.setErrorList( "SYS002" );
				throw validex;
			}

			//コマンド発行
			String strCommandName = "process_" + strOperation + "_" + strServer;

			// Example: OPERATION=restart and SERVER=auth2 run "process_restart_auth2"; the
			// returned string is only logged at debug level.
			CommandManager commandManager = CommandManager.getInstance();
			try{
				String strRet = commandManager.doExecute( strCommandName );
				logger.debug( strCommandName + ":--->" + strRet );

			} catch ( CommonException comex ) {
				// 失敗時の操作ログ出力
				LogManager.writeOperationLog( 2,
				                              new java.sql.Timestamp( System.currentTimeMillis () ), 
				                              "web", 
				                              login.getOrgLoginID(),
				                              login.getGroupID(),
				                              req.getRemoteAddr(), 
				                              strForLogAction, 	        //action 
				                              strForLogStatusError, 	//status
				                              strForLogOther + ":" + strCommandName );	//other
				
				// Thrown after the failure log entry is written; it carries the derived code such
				// as PRC015 in place of the caught exception.
				throw new CommonException( strErrCode );
			}


			//処理結果を画面に転送する
			req.setAttribute( "MESSAGE", strMessage );
		
			// The page is forwarded before the success log entry is written, so that entry is
			// recorded only after the forward returns without error.
			ServletContext sc = config.getServletContext();
					sc.getRequestDispatcher( "/" +
					Utilities.getJSPName( "JSP.PROCESS_CHANGE" ) ).forward( req, res );

			logger.info( req.getRemoteAddr() + "," + login.getOrgLoginID() + "," + login.getGroupID() );

			// 成功時の操作ログ出力
			LogManager.writeOperationLog( 2,
			                              new java.sql.Timestamp(
			                                                     System.currentTimeMillis() ),
			                                                     "web",
			                                                     login.getOrgLoginID(),
			                                                     login.getGroupID(),
			                                                     req.getRemoteAddr(),
			                                                     strForLogAction, 	// action
			                                                     strForLogStatusSuccess, // status
			                                                     strForLogOther ); 	// other

		} else {
			// Reached only when SERVER or OPERATION was missing.
			throw validex;
		}
	}
}
