/*
 * Handles the license registration form. It reads the activation, authentication and serial codes,
 * each split over six request parameters, and checks that every piece is filled. It then joins the
 * pieces, decodes them with DecLicense, and checks expiry, serial mode and the licensed user count
 * against the current users in usermaster. Errors are collected in one ValidationException and
 * thrown together, after an operation log entry is written. Only when all checks pass is the
 * decoded license string written to the license table, committed and ServerLicense reinitialised,
 * before forwarding to the license screen and logging success.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.User;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.DecLicense;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * <p>　ライセンスの入力チェックを行い、有効ならばDBにアクティベーションコード等の登録を行います。</p>
 * <p>このサーブレットは次の二つのFunctionが可能です。</p>
 * <UL>
 * <LI>アクティベーションコード等の入力を受け、アクティベーションコードのデコードで各種ライセンス制限が守られているか等のチェックを行います。
 * <LI>アクティベーションコードのデコードで各種ライセンス制限が守られている場合、ライセンスマスタにアクティベーションコード等を登録します。
 * </UL>
 *
 */
public class LicenseEntry extends CommonController
{
	static Logger logger=Logger.getLogger(SetupInfoEntry.class.getName());
	/**
	 * 操作ログのアクションコード
	 */
	protected String strForLogAction="OA2201"; //管理者用機能＞ライセンス（新規登録）
	/**
	 * 操作ログのステータスコード
	 */
	protected String strForLogStatus="";

    /**
     * コンストラクタ
     * @throws Exception 例外が発生します
     */
    public LicenseEntry() throws Exception
    {
        super("LicenseEntry");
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

		logger.debug(this.getClass().toString()+":Start!");

        HttpSession session = req.getSession(false);
        // The session is taken with getSession(false), so this expects a logged-in session holding
        // LOGIN; login supplies the IDs written into each operation log entry.
        LoginUser login = (LoginUser) session.getAttribute("LOGIN");

        // パラメータを取得
        String strOperation=(String)urlParameters.get("OPERATION"); // アクション
        int iDivision=6; //アクティベーションコード等の入力フィールドが６分割されているため、６に設定
        String[] strActivationCode = new String[iDivision]; //アクティベーションコードの入力フィールドが６分割されているため、それぞれ配列によって他のも同様
        String[] strAuthenticationCode = new String[iDivision];
        String[] strSerialCode = new String[iDivision];
		// Parameter names carry the piece index, e.g. ACTIVATION_CODE0 through ACTIVATION_CODE5,
		// and the same for AUTHENTICATION_CODE and SERIAL_CODE.
		for (int i = 0; i <iDivision; i++){ // 割り当て
			strActivationCode[i]=(String)urlParameters.get("ACTIVATION_CODE"+i);
			strAuthenticationCode[i]=(String)urlParameters.get("AUTHENTICATION_CODE"+i);
			strSerialCode[i]=(String)urlParameters.get("SERIAL_CODE"+i);
        }

        // パラメータの形式チェック
        ValidationException validex=new ValidationException();

		// アクティベーションコードが入力されているかどうかをチェックする
        for (int i = 0; i < iDivision; i++) {
			// The break records LIC011 once however many pieces are empty. The three loops run
			// independently, so an empty activation piece plus an empty serial piece yields both
			// LIC011 and LIC013.
			if (isNullOrEmpty(strActivationCode[i]))
			{
				validex.setErrorList("LIC011");
				break;
			}
        }

        // 認証コードが入力されているかどうかをチェックする
        for (int i = 0; i < iDivision; i++) {
			if (isNullOrEmpty(strAuthenticationCode[i]))
			{
				validex.setErrorList("LIC012");
				break;
			}
        }

		// シリアルコードが入力されているかどうかをチェックする
        for (int i = 0; i < iDivision; i++) {
			if (isNullOrEmpty(strSerialCode[i]))
			{
				validex.setErrorList("LIC013");
				break;
			}
        }

		// 入力チェックに引っかかったらエラーIDを戻す(missingもここで表示)
		if (validex.getErrorSize() > 0)
		{
			// The log entry is written before the throw so a rejected submission still leaves a
			// record; the throw then ends the request.
			strForLogStatus="OE0401"; // 管理者用機能＞コマンド実行失敗 理由：入力チェックエラー
			// オペレーショングログを書き込み
			LogManager.writeOperationLog(2,
					(new Timestamp(System.currentTimeMillis())),
					"web", login.getOrgLoginID() , login.getGroupID(),
					req.getRemoteAddr(), strForLogAction, strForLogStatus, "");

			throw validex;
		}


		// アクティベーションコードを組みて文字列にする
    	StringBuffer sbActivR = new StringBuffer();
    	StringBuffer sbAuthR = new StringBuffer();
    	StringBuffer sbSerialR = new StringBuffer();
    	// Pieces are joined in index order 0 to 5, giving one string per code that is handed to
    	// DecLicense.
    	for (int i = 0; i < iDivision; i++) {
    	  	sbActivR.append(strActivationCode[i]);
    	  	sbAuthR.append(strAuthenticationCode[i]);
    	  	sbSerialR.append(strSerialCode[i]);
    	}

		//アクティベーションコード等を復号する
		DecLicense decLicense = null;
		try	{
			// Any exception from decoding, whatever its cause, is reported as LIC001 and logged as
			// an input error.
			decLicense = new DecLicense(sbSerialR.toString(),sbAuthR.toString(),sbActivR.toString());
		} catch(Exception e) {
			validex.setErrorList("LIC001"); //ライセンス情報が異なります
			strForLogStatus="OE0401"; // 管理者用機能＞コマンド実行失敗 理由：入力チェックエラー
			// オペレーショングログを書き込み
			LogManager.writeOperationLog(2,
					(new Timestamp(System.currentTimeMillis())),
					"web", login.getOrgLoginID() , login.getGroupID(),
					req.getRemoteAddr(), strForLogAction, strForLogStatus, "");
			throw validex;
		}

		// ServletContextの取得
		ServletContext sc = config.getServletContext();
		// ライセンス期限を取得し、有効期限内かどうかチェック
		if(!decLicense.chkLicenseEnable()){
			// The expiry, mode and user-count checks only add errors and do not throw, so a
			// license failing several of them reports all their codes at once.
			validex.setErrorList("LIC002"); //ライセンス期限切れです　
		}
		//シリアルコードのモード(ASPモードかどうか)チェック
		if(!decLicense.chkLicenseMode(ServerLicense.isSerialCodeASPMode())){
			logger.error("!!! Serial Mode Error !!!");
            validex.setErrorList("LIC004"); //ライセンス情報が異なります　
		}
		//認証コードから認証ユーザ数を抜き出し、実際のユーザ数が超えていないかチェック
		int intAuthNum = Integer.parseInt(decLicense.getAuthenticationPlain());

		int userCNT = 0; //現在のユーザ数
        try {
            User user = null;

			// Counts only users that are not deleted, not administrators and not auditors, so
			// those accounts do not use up licensed seats.
			user = new User("select count(USER_ID) as CNT from usermaster where DELETE_FLAG!='1' and ADMIN!='1' and AUDIT!='1'");
			user.first(); //DBから現在のユーザ数を取得
			userCNT = user.getInt("CNT");
        } catch (SQLException ex) {
            logger.error(req.getRemoteAddr()+","+ex.getMessage()+","+ex.getSQLState());
            ex.printStackTrace();
            throw new CommonException("RDB022",ex);
        } catch (Exception ex){
            ex.printStackTrace();
            throw new CommonException("SYS020",ex);
        }

		//有効ユーザ数の超過チェック
		if(userCNT>intAuthNum)
		{
			validex.setErrorList("LIC003"); //有効ユーザ数を超えています。
		}

		// 入力チェックに引っかかったらエラーIDを戻す(missingもここで表示)
		if (validex.getErrorSize() > 0)
		{
			strForLogStatus="OE0401"; // 管理者用機能＞コマンド実行失敗 理由：入力チェックエラー
			//「Nanakoオペレーショングログ」に操作ログを書き込み
			LogManager.writeOperationLog(2,
					(new Timestamp(System.currentTimeMillis())),
					"web", login.getOrgLoginID() , login.getGroupID(),
					req.getRemoteAddr(), strForLogAction, strForLogStatus, "");
 			throw validex;
		}
		//string型のライセンス情報を取得し、登録
		String strLicenseDB = decLicense.getLicenseCodeInDB();
		// A null license string throws SYS019 directly, without an operation log entry.
		if(strLicenseDB == null){
			validex.setErrorList("SYS019");
 			throw validex;
		}

		// トランザクションを開始
		StringBuffer sbPrepareQuery=new StringBuffer();

		try
		{
			// The connection is opened only after all validation has passed, so rejected input
			// never reaches the database write.
			createConnection("nanakodb");
		  	logger.debug("Message □>createConnection(\"nanakodb\")");
		}
		catch (CommonException comex)
		{
		   logger.error(req.getRemoteAddr()+","+comex.getMessage());
		   // On a failed open the connection is still closed before the exception is rethrown.
		   closeConnection("nanakodb");
		   logger.debug("Message □>closeConnection(\"nanakodb\")");
		   throw comex;
		}

		try
		{
		  // Empties the buffer; delete clamps the end index to the current length, so passing the
		  // capacity removes everything.
		  sbPrepareQuery.delete(0,sbPrepareQuery.capacity());
		  // The update has no WHERE clause, so every row of the license table receives the new
		  // license code, the timestamp and the updating login ID.
		  sbPrepareQuery.append("update license set");
		  sbPrepareQuery.append(" license_code=?");
		  sbPrepareQuery.append(",update_date=?");
		  sbPrepareQuery.append(",update_id=?");

		  PreparedStatement stmtP=connection.prepareStatement(sbPrepareQuery.toString());
		  stmtP.setString(1,strLicenseDB); // ライセンス情報を登録
		  stmtP.setTimestamp(2,new Timestamp(System.currentTimeMillis()));
		  stmtP.setString(3,login.getLoginID());

		  logger.debug("stmtP □> "+stmtP.toString());
		  int NumOfUpdated=stmtP.executeUpdate();
		  logger.debug("NumOfUpdated----"+NumOfUpdated);
		  stmtP.close();

		  // コミット
		  connection.commit();

		  //Serverに再度ライセンスのチェックをさせる
		  ServerLicense.init();
		}
		catch (SQLException ex)
		{
		  logger.error(req.getRemoteAddr()+","+ex.getMessage()+","+ex.getSQLState());
		  ex.printStackTrace();
		  // An SQL failure rolls back and is reported as RDB025; other exceptions also roll back
		  // and become SYS019.
		  connection.rollback();
		  throw new CommonException("RDB025",ex);
		}
		catch (Exception e)
		{
		  logger.error(req.getRemoteAddr()+","+e.getMessage());
		  e.printStackTrace();
		  connection.rollback();
		  throw new CommonException("SYS019",e);
		}
		finally{
			// The finally block closes the connection on success and on each failure path once it
			// was opened.
			closeConnection("nanakodb");
		  	logger.debug("Message--->>>closeConnection(\"nanakodb\")");
		}

		//「完了」で「ライセンス」画面に戻る
        //ディスパッチャ
        sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.LicenseEntry")).forward(req,res);
        logger.info(req.getRemoteAddr()+","+login.getOrgLoginID()+","+login.getGroupID());

		// The success log entry is written only after the forward to the license screen has
		// returned.
		strForLogStatus="OS0301"; // 管理者用機能＞コマンド実行成功
		//「Nanakoオペレーショングログ」に操作ログを書き込み
		LogManager.writeOperationLog(2,
				(new Timestamp(System.currentTimeMillis())),
				"web", login.getOrgLoginID() , login.getGroupID(),
				req.getRemoteAddr(), strForLogAction, strForLogStatus, "");

    }
}
