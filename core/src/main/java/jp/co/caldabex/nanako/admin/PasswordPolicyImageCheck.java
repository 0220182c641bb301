/*
 * Validates an image password given as IMAGE_TEXT plus click points in IMAGE_POINT, then shows a
 * confirmation screen. The minimum length comes from the PASSWORD_INFO_PARAM table that
 * PasswordPolicyImageInput stores in the session, so that screen must have been opened first in
 * the same session. Format errors are collected in one ValidationException. If there are none, the
 * text built by PasswordImpossibleCheck.passwordConstruction is looked up among registered
 * prohibited images. A match whose INVALID_FLAG is not "1" adds an error, while a match flagged
 * "1" only turns on a message. Without errors, the click tokens are grouped for the confirmation
 * JSP; with errors, the collected exception is thrown.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.ProhibitionImage;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * <p>画像パスワード確認クラス</p>
 * 概要：画像パスワード入力値チェックを行う。
 */
public class PasswordPolicyImageCheck extends CommonController {
	/**ロガー*/
	private static Logger logger = Logger.getLogger(PasswordPolicyImageCheck.class.getName());

	public PasswordPolicyImageCheck() throws Exception{
		super("PasswordPolicyImageCheck");
	}

	@Override
	public void processRequest(
    	Hashtable				params,
    	HttpServletRequest		req,
		HttpServletResponse		res,
		ServletConfig			config
	) throws ServletException, IOException, SQLException, CommonException, Exception {

		// Inherited handling runs first; the session read below comes from getSession(false),
		// which returns null rather than creating a session.
		super.processRequest(params, req, res, config);

		logger.debug(this.getClass().toString() + ":Start!");

		//---------------------------------------------
		// セッションを取得
		//---------------------------------------------
		HttpSession session = req.getSession(false);

		//---------------------------------------------
		// 以下は共通変数
		//---------------------------------------------
		// ユーザーIDを取得
		String executor_login_id = mLoginUserEntity.getLoginID();
		// グループIDを取得
		int executor_group_id = mLoginUserEntity.getGroupID();
		// ユーザーID
		String executor_user_id = mLoginUserEntity.getUserID();
		// 管理者ログインID（管理者ログインID＋"@"＋realm）
		String executor_login_id_realm = mLoginUserEntity.getLoginIDWithRealm();

		//---------------------------------------------
		// read_params
		//---------------------------------------------
		// IMAGE_TEXT（文字列）
		String strImage_text = (String)urlParameters.get("IMAGE_TEXT");
		// IMAGE_POINT（文字列）
		String strImage_point = (String)urlParameters.get("IMAGE_POINT");

    	//Sessionのオブジェクト取得
		Hashtable passInfoParam = (Hashtable)session.getAttribute("PASSWORD_INFO_PARAM");
		// 画像パスワード：最小文字数
		int minSize = Integer.parseInt((String)passInfoParam.get("MINIMUM_PASSWORD_SM"));
		// 入力値解析（クリック位置の入力値解析）
		StringTokenizer tknImag =
			new StringTokenizer(strImage_point,"C");
		//*変換処理
		String strFixPass = Utilities.substitute(strImage_text,"*","");

		// ---------------------------------------------
		// validation処理
		// ---------------------------------------------
		ValidationException validex = new ValidationException();

		// 画像パスワード
		if(isNullOrEmpty(strImage_text)){
			// 画像パスワードを設定してください。
			validex.setErrorList("PWP009");
		}
		// Length and structure rules apply only to non-empty text; empty text has already been
		// given PWP009.
		if(!isNullOrEmpty(strImage_text)) {
			// Length is counted in bytes of the platform default charset, so a multibyte character
			// counts more than once, and the upper bound of 64 bytes is fixed here rather than
			// taken from the session. Structure requires the number of '*' markers to equal the
			// number of C-separated click tokens. For example, "ab**" with "3C7" gives 2 + 2 = 4,
			// which matches the length of 4. "abcd" with an empty IMAGE_POINT also balances (4 +
			// 0), but it is rejected by the zero-token branch.
			try{
				// --------------------------
				// 最小文字数
				// --------------------------
				// バイト数を取得
				int iMiniPw = strImage_text.getBytes().length;
				// 最小文字数未満または64バイト超を判定
				if(iMiniPw < minSize || iMiniPw > 64){
					// 画像パスワードは $1 バイト以上$2 文字以下を入力してください。
					validex.setErrorList("PWP029");
				}
				// --------------------------
				// クリック位置と文字列チェック
				// --------------------------
				//クリック位置の入力値解析
				if(strImage_text.length() != strFixPass.length() + tknImag.countTokens()){
					// 認証画像の入力が不正です。
					validex.setErrorList("PWP019");
				} else if(tknImag.countTokens() == 0) {
				    // 認証画像の入力が不正です。
					validex.setErrorList("PWP019");
				}
			}catch(NumberFormatException ex){
				// 認証画像の入力が不正です。
				validex.setErrorList("PWP019");
			}
		}

		//---------------------------------------------
		// データ処理
		//---------------------------------------------
		// 共通部
		// ProhibitionImageと比べるパステキスト作成
		String imgPw = "";
		// Becomes true only when the password matches a registered image whose INVALID_FLAG is
		// "1"; such a match is accepted, and the confirmation screen gets MSG=ON.
		boolean msg_flag = false;
		ProhibitionImage prohibition_image = null;

		// --------------------------
		// 認証不可画像チェック
		// --------------------------
		if(validex.getErrorSize() == 0) {
					// パステキスト作成
					imgPw = PasswordImpossibleCheck.passwordConstruction(strImage_text,strImage_point);

					try {
						// Example of the group argument: group 57 is searched as group 0, while
						// group 150 is searched as itself.
						prohibition_image = new ProhibitionImage(0, imgPw, executor_group_id < 101 ? 0 : executor_group_id); // stored under 0 below 101

						// 認証不可画像チェック
						logger.debug("PASSWORD_IMPOSSIBLE_LIST.size():" + prohibition_image.size());

						if (prohibition_image.size() != 0) {
							// Only the first returned row is examined; next() positions the cursor
							// on it before getString reads the flag.
							prohibition_image.next();
							// Any flag value other than "1" counts as an active prohibited image
							// and rejects the password with PWP031.
							if(!prohibition_image.getString("INVALID_FLAG").equals("1")) {
								// 認証不可画像に該当
								validex.setErrorList("PWP031");
							} else {
								msg_flag = true;
							}
						}

					} catch (SQLException ex) {
						// SQL SYSTEM EXCEPTION : $1
						logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
						ex.printStackTrace();
						// Database errors leave validation entirely, wrapped as CommonException
						// RDB022 with the original exception as cause.
						throw new CommonException("RDB022", ex);
					} catch (Exception ex) {
						logger.error(req.getRemoteAddr() + "," + ex.getMessage());
						ex.printStackTrace();
						// Every other failure in the lookup, including one while reading the row,
						// is wrapped as SYS020.
						throw new CommonException("SYS020" , ex);
					} finally {
						prohibition_image = null;
					}
		}

		// --------------------------
		// 選択画面へ遷移
		// --------------------------
		if (validex.getErrorSize() == 0) {
			// イメージマップ用HashMap作成
			HashMap imgMap = new HashMap();

			// 入力値解析
			int counTkn = tknImag.countTokens();
			// countTokens does not advance the tokenizer, so the earlier checks leave it unread
			// and this loop consumes every token from the start. Click numbers are 1-based
			// positions: "5C2C5" yields "5" → ["1","3"] and "2" → ["2"].
			for (int n = 0; counTkn > n; n++) {
				String strMap = tknImag.nextToken();
				// A token seen before reuses its Vector, so repeated clicks on the same area
				// accumulate in click order.
				Vector mapClkNo = (Vector) imgMap.get(strMap);
				if (mapClkNo == null) {
					mapClkNo = new Vector();
				} else {
					imgMap.remove(strMap);
				}
				mapClkNo.add(Integer.toString(n + 1));
				imgMap.put(strMap,mapClkNo);
			}
			// HashMapの値をセット
			req.setAttribute("IMAGE_MAP", imgMap);
			// IMAGE_TEXTの値をセット
			req.setAttribute("IMAGE_TEXT", strImage_text);
			// IMAGE_POINTの値をセット
			req.setAttribute("IMAGE_POINT", strImage_point);

			// パスワード認証不可画像の判断
			if(msg_flag) {
				// Set only in the disabled-match case; its absence tells the JSP that no such
				// match was found.
				req.setAttribute("MSG", "ON");
			}

			ServletContext sc = config.getServletContext();
			// Forwarding happens only with an empty error list; the else branch throws instead,
			// which also skips the access line below.
			sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.PASSWORD_POLICY_IMAGE_CHECK")).forward(req, res);
		} else {
			// エラー戻り処理
			throw validex;
		}

		// Written only after a successful forward, with the client address, realm-qualified login
		// ID and group ID.
		logger.info(
			req.getRemoteAddr() + "," +
			executor_login_id_realm + "," +
			executor_group_id
		);
	}
}
