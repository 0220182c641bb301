/*
 * Validates a new prohibited image password and prepares its confirmation page. The pattern
 * arrives as IMAGE_TEXT, where each '*' is paired with the next position in IMAGE_POINT (positions
 * separated by 'C'). Errors from the field checks, a duplicate lookup and a comparison with the
 * group's default image password are collected in one ValidationException and thrown together. On
 * success the code maps each clicked position to the click numbers that used it and forwards that
 * map with the entered values. passwordConstruction produces the encrypted pattern used by both
 * the duplicate lookup and the default comparison.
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

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.ProhibitionImage;
import jp.co.caldabex.nanako.admin.model.Pwp;
import jp.co.caldabex.nanako.server.ComServ;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

public class PasswordImpossibleCheck extends CommonController {

/** ロガー */
	private static Logger logger = Logger.getLogger(PasswordImpossibleCheck.class.getName());

	/** コンストラクタ */
	public PasswordImpossibleCheck() throws Exception {

		super("PasswordImpossibleCheck");
	}

	@Override
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
		throws ServletException, IOException, SQLException, CommonException, Exception {

		// パラメータのロード
		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() + ":Start!");

		// セッションオブジェクトの取得
		req.getSession(false);

		// ログインユーザ情報の取得
		mLoginUserEntity.getLoginID();
		String executor_login_id_realm = mLoginUserEntity.getLoginIDWithRealm();
		int executor_group_id = mLoginUserEntity.getGroupID();	//非ルートユーザの時につかう
		mLoginUserEntity.getUserID();

		// リクエストの取得
		// 表示名
		String strImage_name = (String)urlParameters.get("IMAGE_NAME");
		// 文字列
		String strImage_text = (String)urlParameters.get("IMAGE_TEXT");
		// 画像位置座標
		String strImage_point = (String)urlParameters.get("IMAGE_POINT");
		// 利用フラグ
		String strInvalid_check = (String)urlParameters.get("INVALID_FLAG");
			// A missing INVALID_FLAG becomes "0", so the page always receives a value.
			if (isNullOrEmpty(strInvalid_check)){
				strInvalid_check = "0";
			}

			//タグトークン
			StringTokenizer tknImag = new StringTokenizer(strImage_point, "C");

			//*を抜いた文字列
			String strFixPass = Utilities.substitute(strImage_text, "*", "");

			// 入力チェックモデルオブジェクト生成
			ValidationException validex = new ValidationException();

/* ---- 入力チェック ---- */
			Boolean blnImgMinAlert = null;

			// 表示名
			if (isNullOrEmpty(strImage_name)) {
				validex.setErrorList("IPP001");
			}
			// 文字列
			if (isNullOrEmpty(strImage_text)) {
				validex.setErrorList("IPP002");
			}
			// 画像位置座標は入力チェックなし
			if (!checkKana(strImage_name)) {
				validex.setErrorList("IPP021");
			}
			// 表示名が32Byteを越える
			if (!checkBytesLenString(strImage_name,32)) {
				validex.setErrorList("IPP031");
			}
			// 文字列
			if (!isNullOrEmpty(strImage_text)) {
				try {
					// バイト長チェック
					int iMiniPw = strImage_text.getBytes().length;
					// Length is counted in bytes of the platform default charset, so a multibyte
					// character counts more than once; 8 to 64 bytes is accepted.
					if (iMiniPw < 8 || iMiniPw > 64) {
						validex.setErrorList("IPP032");
					}

					// Each '*' needs one position token. For example, text "ab**cd" has length 6
					// and strFixPass "abcd" has length 4, so exactly 2 tokens are needed; text
					// with no '*' passes this test but is rejected below with the same IPP012.
					if (strImage_text.length() != strFixPass.length() + tknImag.countTokens()) {
						validex.setErrorList("IPP012");
					} else {
						if (tknImag.countTokens() == 0) {
							validex.setErrorList("IPP012");
						} else {
                            // 登録重複のチェック
                            ProhibitionImage impPassObj = new ProhibitionImage("image",passwordConstruction(strImage_text,strImage_point), executor_group_id < 101 ? 0 : executor_group_id); // stored under 0 below 101 (accessor.ProhibitionImage)
                            // A non-empty lookup for the same encrypted pattern means it is
                            // already registered for the group.
                            if (impPassObj.size() != 0 ) {
                                validex.setErrorList("IPP042");
                            }
						}

					}
				} catch (NumberFormatException ex) {
					validex.setErrorList("IPP012");
				}
			}
			Pwp m_pwp = jp.co.caldabex.nanako.admin.accessor.Pwp.get(executor_group_id);

			// The group's minimum length only sets IMG_MIN_ALERT for the page and adds no error;
			// for example, a minimum of 10 and a 9-byte text gives true.
			int imageMinPW = m_pwp.getMinimum_password_sm();	//最小パスワード桁数
			//chk MinimumSize
			blnImgMinAlert = new Boolean(imageMinPW > strImage_text.getBytes().length);

			// The default-password comparison runs only when every earlier check passed, and it
			// counts only when the password type is "3".
			if (validex.getErrorSize() == 0) {
				//新しく入力されたパスワードと初期パスワードの同一チェック
	            try {
					String imgPw = passwordConstruction(strImage_text,strImage_point);
	                String pass_type = m_pwp.getPassword_type();
					String defa_img = m_pwp.getDefault_image_password();
					if(pass_type.equals("3") && defa_img.equals(imgPw)) {
						validex.setErrorList("IPP041");
	                }
				} catch (Exception ex) {
					logger.error(req.getRemoteAddr() + ","+ ex.getMessage());
					ex.printStackTrace();
					throw new CommonException("SYS020", ex);
				}
			}


			if (validex.getErrorSize() == 0) {
				HashMap imgMap = new HashMap();

				// The token count is captured first because countTokens shrinks as nextToken
				// consumes tokens in the loop.
				int counTkn = tknImag.countTokens();
				// Maps each position to its 1-based click numbers; for example, points "12C5C12"
				// give "12" to ["1","3"] and "5" to ["2"].
				for (int n = 0; counTkn > n; n++){
					String strMap = tknImag.nextToken();

					Vector mapClkNo = (Vector)imgMap.get(strMap);

					if (mapClkNo == null) {
						mapClkNo = new Vector();
					} else {
						imgMap.remove(strMap);
					}
					mapClkNo.add(Integer.toString(n+1));
					imgMap.put(strMap, mapClkNo);
				}

				req.setAttribute("IMAGE_MAP", imgMap);

			} else {
				// Any error from either stage stops here, so no attributes are set and no page is
				// forwarded.
				throw validex;
			}

			req.setAttribute("IMAGE_NAME", strImage_name);
			req.setAttribute("IMAGE_TEXT", strImage_text);
			req.setAttribute("IMAGE_POINT", strImage_point);
			req.setAttribute("INVALID_FLAG", strInvalid_check);
			req.setAttribute("IMG_MIN_ALERT", blnImgMinAlert);

		// 実行した処理に応じて画面遷移する
		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.PASSWORD_IMPOSSIBLE_INPUT_CHECK")).forward(req, res);
		// ログ
		logger.info(req.getRemoteAddr() + "," + executor_login_id_realm);
	}

	/**
	 * パスワード構成
	 */
	protected static String passwordConstruction(String image_text,String strImage_point){
		// Each '*' becomes "P" plus the next position token, with a one-character token padded by
		// a leading "0", and every other character becomes "F" plus itself. For example, "a*" with
		// points "7" gives "FaP07", which is then passed to ComServ.enCrypt.
		String imposPwd = "";
		StringTokenizer tknImag = new StringTokenizer(strImage_point, "C");

		char[] param = image_text.toCharArray();
		for (int i = 0; image_text.length() > i; i++){
			if("*".indexOf(param[i]) != -1){
				String strIndent = "";
				// Precondition: there is at least one token per '*', which the IPP012 checks
				// ensure before this method is called from processRequest.
				String strPos = tknImag.nextToken();
				if (strPos.length() == 1){
					strIndent = "0";
				}
				imposPwd += "P" + strIndent + strPos;
			}else{
				imposPwd += "F" + param[i];
			}
		}
		return ComServ.enCrypt(imposPwd);
	}
}
