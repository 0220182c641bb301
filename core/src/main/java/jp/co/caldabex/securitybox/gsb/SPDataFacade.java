/*
 * Decides whether a request path falls under the configured SP path and, for a login ID, builds a
 * SAML response value plus a JavaScript snippet that either posts it to the SP login URL or shows
 * an error message. The enable flag is kept by SPDBControl and the judging path sits in a static
 * field shared by all instances, so setSPPath must run before any instance is constructed, because
 * the constructor derives the access path from it once. Per request, an instance is built from the
 * URL and scheme, then isSPAcl, isSPAccessEnabled or createSAMLResponseValue look up a ResultSP
 * through SPDBControl. Failures become an error code plus screen and access-log messages read
 * through the getters, and the OK script reads the values cached by a successful
 * createSAMLResponseValue.
 */
package jp.co.caldabex.securitybox.gsb;

import java.util.Date;

import jp.co.caldabex.securitybox.gsb.sp.ResultSP;
import jp.co.caldabex.securitybox.gsb.sp.SPDBControl;
import jp.co.caldabex.securitybox.gsb.sp.SPException;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.DevelopmentDebugFlag;

import org.apache.log4j.Logger;

/**
 * SP機能提供クラス.<br>
 * <br>
 * SPの判定とSAMLレスポンス値作成とそのスクリプト取得メソッドを提供する<br>
 * <br>
 * 
 * <pre> SPの処理は下記の通りとなる
 * 1 インスタンス生成
 * 2 setSPEnabledによりSP機能を使用するかのフラグを設定(true:使用 false:未使用)
 * 3 setSPPathにより判定パスをSP機能共通の設定のものにする　（対象となるパスの共通パスとなる）
 * 4 isSPPathにより対象パスかを判断　(true：対象 false：対象外)
 * 5 isSPAclにより対象ACLかを判断　(true：対象　false：対象外)
 * 6 createSAMLResponseValueによりresposeまで作成する  (true:作成済 false:失敗)
 * 7 6の結果によりスクリプトを作成する
 * 8-1 OK時のスクリプトを作成する 
 * createSAMLResponseScriptforOKにより作成
 * 8-2 NG時のスクリプトを取得する 
 * createSAMLResponseScriptforNGにより作成
 * 8-3 5で対象外の場合は8のメソッドを使用せず次の処理に進む
 * </pre>
 * 
 * <br>
 * 
 */
public class SPDataFacade {

    /** ロガー */
    private static Logger logger = Logger.getLogger(SPDataFacade.class.getName());

    /** デバッグ設定確認 */
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

    /** ログレベル情報設定確認 */
    private static boolean LOGGER_INFO = logger.isInfoEnabled();

    /** SP対象パス */
    private static String _spPath = null;

    /** SP エラーコード */
    private static final String SP_ERR_TOP = "SPC";

    /** SP エラーコード */
    private static final String SP_ERR_001 = "SPC001";
    /** SP エラーコード */
    private static final String SP_ERR_002 = "SPC002";
    /** SP エラーコード */
    private static final String SP_ERR_003 = "SPC003";
    /** SP エラーコード */
    private static final String SP_ERR_004 = "SPC004";
    /** SP エラーコード */
    private static final String SP_ERR_005 = "SPC005";
    /** SP エラーコード */
    private static final String SP_ERR_006 = "SPC006";
    /** SP エラーコード */
    private static final String SP_ERR_007 = "SPC007";
    /** SP エラーコード */
    private static final String SP_ERR_008 = "SPC008";
    /** SP エラーコード */
    private static final String SP_ERR_009 = "SPC009";
    /** SP エラーコード */
    private static final String SP_ERR_010 = "SPC010";

    /** SP エラーコード */
    private static final String SP_ERR_011 = "SPC011";

    /** 対象もSPアサーションがあり、ログイン可 */
    public static final int SP_OK = 0;

    /** 対象だがSPアサーションがない */
    public static final int SP_NOT_MAPPING = 1;

    /** 対象だが、ログイン可ではない */
    public static final int SP_NOT_ACCESS_ENABLED = 2;

    /** Responseを作成できなかった */
    public static final int SP_ERR_CREATE_ASSERTION = 3;

    /** アクセスパス */
    private String _accessPath;

    /** SSLか否か */
    private boolean _bSecure;

    /** エラーコード */
    private int _errCode;

    /** 画面表示用エラーメッセージ */
    private String _errMsgForScreen;

    /** アクセスログ用エラーメッセージ */
    private String _errMsgForAccessLog;

    /** SAMLレスポンス値 */
    private String _samlResponseValue;

    /** 送信先URL */
    private String _sendUrl;

    /** SAML用パラメータ名 */
    private String _samlParamName;

    /**
     * SP使用有効かを設定する
     * 
     * @param isSP 有効か否か　true：有効　false無効
     */
    public static void setSPEnabled(boolean isSP) {
        if (LOGGER_INFO) {
            logger.info("setSPEnabled start.isSP=" + isSP);
        }
        // The flag is stored by SPDBControl rather than in this class, so isSPEnabled reads the
        // same value back from there.
        SPDBControl.setEnabledSP(isSP);
    }

    /**
     * SPの機能が有効である(オプションが有効)かを返す.<br>
     * <br>
     * 
     * @return 有効:true 無効:false
     */
    public static boolean isSPEnabled() {
        if (LOGGER_INFO) {
            logger.info("isSPEnabled true.");
        }
        return SPDBControl.isEnabledSP();
    }

    /**
     * SP機能の判定パスを設定する
     * 
     * @param spPath SPパス.
     */
    public static void setSPPath(String spPath) {
        if (LOGGER_INFO) {
            logger.info("setSPPath start.spPath=" + spPath);
        }
        // Stored statically and shared by every instance; an instance constructed before this call
        // keeps a null access path, because the constructor resolves the path only once.
        _spPath = spPath;
    }

    /**
     * SP機能の判定対象パスを指定したURLが対象かチェックする.<br>
     * <br>
     * 
     * @param path URL
     * @return true:対象 false:対象外
     */
    public static boolean isSPPath(String path) {
        // A null or empty path, or no SP path configured yet, counts as outside; otherwise a plain
        // prefix match decides, so with SP path "/sp/" both "/sp/app/" and "/sp/" itself are
        // targets.
        if (path == null || _spPath == null) {
            return false;
        }
        if (path.length() == 0 || _spPath.length() == 0) {
            return false;
        }
        if (path.startsWith(_spPath)) {
            return true;
        }
        return false;
    }

    /**
     * コンストラクタ<br>
     * <br>
     * 
     * @param url リクエストパス
     * @param scheme プロトコル
     */
    public SPDataFacade(String url, String scheme) {
        // Resolved once against the current static SP path; a null result makes isSPAcl,
        // isSPAccessEnabled and createSAMLResponseValue fail early.
        _accessPath = getAccessPath(url);
        if (LOGGER_DEBUG) {
            logger.debug("url=" + url + ", accessPath=" + _accessPath);
        }
        // http以外はSSLとみなす
        if (scheme == null) {
            // nullはhttp
            _bSecure = false;
        } else if (scheme.equals("http") == true) {
            // httpはhttp
            _bSecure = false;
        } else {
            // それ以外はhttps
            _bSecure = true;
        }
        // Starts in the no-error state with empty messages, so the getters report SP_OK and empty
        // strings until a failure is recorded.
        _errCode = SP_OK;
        _errMsgForScreen = "";
        _errMsgForAccessLog = "";
    }

    /**
     * エラーコードを返す
     * 
     * @return エラーコード
     */
    public int getErrorCode() {
        return _errCode;
    }

    /**
     * 画面表示用エラー文字列を返す
     * 
     * @return 画面表示用のエラーメッセージ
     */
    public String getErrorMsgForScreen() {
        return _errMsgForScreen;
    }

    /**
     * アクセスログ用エラー文字列を返す
     * 
     * @return アクセスログ用のエラーメッセージ
     */
    public String getErrorMsgForAccessLog() {
        return _errMsgForAccessLog;
    }

    /**
     * SP判定対象かを調べる.<br>
     * <br>
     * createSAMLResponseValueを行う前に使用すること<br>
     * 
     * @return true=対象ACL,false対象外ACL
     */
    public boolean isSPAcl() {
        if (LOGGER_DEBUG) {
            logger.debug("isSPAcl strat.");
        }
        boolean bRes = false;
        if (_accessPath == null) {
            logger.error("isSPAcl NG. accessPath=null");
            return bRes;
        }
        try {
            // Looked up by secure flag and access path only, without a login ID; any non-null
            // result means the path is an SP target.
            ResultSP resultSP = SPDBControl.getResultSP(_bSecure, _accessPath);
            // うまく取得できれば対象
            if (resultSP != null) {
                if (LOGGER_DEBUG) {
                    logger.debug("isSPAcl true.");
                }
                bRes = true;
            } else {
                // A null result is only logged; unlike the exception case below, it leaves the
                // error code and messages unchanged.
                logger.error("isSPAcl SPACL ResultSP NG. accessPath=" + _accessPath);
            }
        } catch (SPException e) {
            logger.error("isSPAcl SPException:" + e.getErrorCode() + ", " + e.getMessage());
            e.printStackTrace();
            // Records the exception's code through createErrorMsg, so getErrorCode then reports
            // SP_NOT_MAPPING for SPC004 and SP_ERR_CREATE_ASSERTION for anything else.
            createErrorMsg(e);
        }
        return bRes;
    }

    /**
     * 対象ユーザのSPアクセスが有効かを判断する<br>
     * isSPAclを呼び出してからこのメソッドを使うこと<br>
     * 
     * @param loginID ログインID
     * @return true=有効 false=無効
     */
    public boolean isSPAccessEnabled(String loginID) {
        if (LOGGER_DEBUG) {
            logger.debug("isSPAccessEnabled start.");
        }
        // Unlike createSAMLResponseValue, every failure path in this method returns false without
        // recording an error code or message.
        if (_accessPath == null || loginID == null) {
            logger.error("isSPAccessEnabled NG. loginID=" + loginID + ", accessPath=" + _accessPath);
            return false;
        }
        try {
            // Same lookup as isSPAcl but narrowed to the login ID; the answer is the result's own
            // access flag.
            ResultSP resultSP = SPDBControl.getResultSP(_bSecure, _accessPath, loginID);
            // 取得できればSPのアクセス状態を返す
            if (resultSP == null) {
                // 問題あり　万が一
                logger.error("isSPAccessEnabled ResultSP NG. loginid=" + loginID + ",accessPath=" + _accessPath);
                return false;
            }
            return resultSP.isAccessEnabled();
        } catch (SPException e) {
            // 通常ではここにきてはいけない。ここに来る場合は余計な文字がアクセスパスに入っている等問題あり
            logger.error("isSPAccessEnabled SPException(" + e.getErrorCode() + ", " + e.getMessage() + "). loginid="
                    + loginID + ",accessPath=" + _accessPath);
            // Only the code and message of a wrapped CommonException are added to the log here;
            // the returned value is false either way.
            if (e.getOriginalException() != null && e.getOriginalException() instanceof CommonException) {
                CommonException comEx = (CommonException) e.getOriginalException();
                logger.error("createSAMLResponseValue SPException(CommonException->" + comEx.getErrorCode() + ", "
                        + comEx.getMessage() + "). loginid=" + loginID + ",accessPath=" + _accessPath);
            }
            return false;
        }
    }

    /**
     * SAMLのresponse用の情報を作成する<br>
     * 
     * @param loginID ログインID
     * @param startDate 判断に使う日付
     * @return true=作成可能 false=作成できず
     */
    public boolean createSAMLResponseValue(String loginID, Date startDate) {
        if (LOGGER_DEBUG) {
            logger.debug("createSAMLResponseValue start. loginID=" + loginID + ", accessPath=" + _accessPath);
        }
        if (_accessPath == null || loginID == null) {
            logger.error("createSAMLResponseValue NG. loginID=" + loginID + ", accessPath=" + _accessPath);
            // SPC009 is not SPC004, so createErrorMsg maps it to SP_ERR_CREATE_ASSERTION and
            // clears the cached response value.
            createErrorMsg(SP_ERR_009);
            return false;
        }
        boolean isCreateSaml = false;
        try {
            ResultSP resultSP = SPDBControl.getResultSP(_bSecure, _accessPath, loginID);
            // Response作成要求
            if (resultSP == null) {
                // 本来ここへ来てはいけない パス的に問題ある
                logger.error("createSAMLResponseValue ResultSP null. loginid=" + loginID + ",accessPath=" + _accessPath);
                // Mapped the same way as SPC009, giving SP_ERR_CREATE_ASSERTION.
                createErrorMsg(SP_ERR_010);
                return isCreateSaml;
            }
            if (resultSP.isAccessEnabled()) {
                // ここからSAMLレスポンス作成
                _samlResponseValue = resultSP.getResponseValue(startDate);
                if (_samlResponseValue == null || _samlResponseValue.length() == 0) {
                    // 結果が取得できないのは万が一のエラー
                    logger.error("createSAMLResponseValue SAMLResponseValue is null. loginid=" + loginID
                            + ",accessPath=" + _accessPath);
                    createErrorMsg(SP_ERR_010);
                    return isCreateSaml;
                }
                // 送信にに必要なデータをキャッシュ
                _sendUrl = resultSP.getLoginPath();
                _samlParamName = resultSP.getResponseName();
                isCreateSaml = true;
            } else {
                logger.error("createSAMLResponseValue isAccessEnabled false. loginid=" + loginID + ",accessPath="
                        + _accessPath);
                // アクセス不可のためエラー
                createErrorMsg(SP_NOT_ACCESS_ENABLED, "SMX_SP_NG_ACCESS2", "Not enabled");
            }

            return isCreateSaml;
        } catch (SPException e) {
            // 通常ではここにきてはいけない。ここに来る場合は余計な文字がアクセスパスに入っている等問題あり
            logger.error("createSAMLResponseValue SPException(" + e.getErrorCode() + ", " + e.getMessage()
                    + "). loginid=" + loginID + ",accessPath=" + _accessPath);
            if (e.getOriginalException() != null && e.getOriginalException() instanceof CommonException) {
                CommonException comEx = (CommonException) e.getOriginalException();
                logger.error("createSAMLResponseValue SPException(CommonException->" + comEx.getErrorCode() + ", "
                        + comEx.getMessage() + "). loginid=" + loginID + ",accessPath=" + _accessPath);
            }
            // Maps the exception's SPC code into the result code and clears the response value;
            // the method then reports false.
            createErrorMsg(e);
            return isCreateSaml;
        }
    }

    /**
     * SPアサーション成功時のJavascriptを生成します。
     * 
     * @return スクリプト文
     */
    public String createSAMLResponseScriptforOK() {
        // Intended for use after createSAMLResponseValue returned true; before that the three
        // cached fields are null, and StringBuilder writes a null String as the text "null".
        StringBuilder sb = new StringBuilder();
        sb.append("var samlresdat ={\n");
        sb.append("     \"sploginurl\" : \"");
        sb.append(_sendUrl);
        sb.append("\",\n");
        sb.append("     \"sploginmethod\" : \"post\",\n");
        sb.append("     \"samlparamname\" : \"");
        sb.append(_samlParamName);
        sb.append("\",\n");
        sb.append("     \"samlvalue\" : \"");
        sb.append(_samlResponseValue);
        sb.append("\"\n}\n");
        sb.append("function SPScript(){\n");
        sb.append("var fm =document.spform;\n");
        sb.append("   if( !fm) {\n"); // formがないなら何もしない
        sb.append("      return;\n");
        sb.append("   }\n");
        // The generated function acts only when the page has a form named spform with exactly one
        // element: that element is renamed to the SAML parameter name, given the response value,
        // and the form is posted to the SP login URL.
        sb.append("   if( fm.elements.length === 1 ){\n");
        sb.append("      fm.elements[0].name=samlresdat.samlparamname;\n");
        sb.append("      fm.elements[0].value=samlresdat.samlvalue;\n");
        sb.append("      fm.action=samlresdat.sploginurl;\n");
        sb.append("      fm.method=samlresdat.sploginmethod;\n");
        sb.append("      fm.submit();\n");
        sb.append("   }\n");
        sb.append("}\n");
        sb.append("SPScript();\n");
        // The built script is logged only when both the development flag and debug logging are on.
        if (DevelopmentDebugFlag.DEBUG) {
            if (LOGGER_DEBUG) {
                logger.debug("createSAMLResponseScriptforOK");
                logger.debug(sb.toString());
            }
        }
        return sb.toString();
    }

    /**
     * SPアサーション失敗時のJavascriptを生成します。
     * 
     * @param ngmsg1 ngメッセージメイン ログインできなければNG表示、再ログイン抑止なら再ログイン抑止
     * @param ngmsg2 ngメッセージサブ ログインできなければNULL、再ログイン抑止なら TIMEOUTと出す
     * @return スクリプト文
     */
    public String createSAMLResponseScriptforNG(String ngmsg1, String ngmsg2) {
        StringBuilder sb = new StringBuilder();
        // news表示のエリアをマスクする要素を入れる
        sb.append("function SPScript(){\n");
        // The generated script blanks the element with id news and then writes the message into
        // the element with id smx_msg; both elements are looked up by id at run time in the page.
        sb.append("var tagObj = document.getElementById(\"news\");\n");
        sb.append("tagObj.innerHTML=\"<br><br><br>\";\n");
        sb.append("tagObj = document.getElementById(\"smx_msg\");\n");
        sb.append("tagObj.innerHTML=\"");
        sb.append(ngmsg1);
        // ngmsg2 is appended after a line break only when non-empty, so ("NG", "TIMEOUT") yields
        // NG<br>TIMEOUT while ("NG", null) yields just NG.
        if (ngmsg2 != null && ngmsg2.length() != 0) {
            sb.append("<br>");
            sb.append(ngmsg2);
        }
        sb.append("\";\n");
        sb.append("}\n");
        sb.append("SPScript();\n");
        if (DevelopmentDebugFlag.DEBUG) {
            if (LOGGER_DEBUG) {
                logger.debug("createSAMLResponseScriptforNG");
                logger.debug(sb.toString());
            }
        }
        return sb.toString();
    }

    /**
     * リクエストパスからアクセスパスを取得する
     * 
     * @param url リクエストパス
     * @return アクセスパス
     */
    private String getAccessPath(String url) {
        // Returns null, which later fails every lookup, unless the URL is non-empty, an SP path is
        // configured, the URL starts with it and the URL ends with "/".
        if (url == null || url.length() == 0) {
            return null;
        }
        if (_spPath == null || _spPath.length() == 0) {
            return null;
        }
        if (!url.startsWith(_spPath)) {
            return null;
        }
        // The returned path keeps the last character of the SP path: with SP path "/sp/" and URL
        // "/sp/app1/", substring(3) yields "/app1/".
        if (!url.endsWith("/")) {
            return null;
        }
        // アクセスパスには最後の"/"がなくSPで取得しているパスには最後に"/"が必要
        // また..等による不正操作をさせないようにurlを"/"始まりのものにする
        return url.substring(_spPath.length() - 1);
    }

    /**
     * 内部専用 SP例外からエラーメッセージを設定する
     * 
     * @param spe SP例外
     */
    private void createErrorMsg(SPException spe) {
        // The wrapped CommonException's code, when present, replaces the SPException's own code; a
        // null code or one not starting with SPC becomes SPC010, so a code "X1" ends up as SPC010.
        String errCode = spe.getErrorCode();
        if (spe.getOriginalException() != null && spe.getOriginalException() instanceof CommonException) {
            CommonException comEx = (CommonException) spe.getOriginalException();
            errCode = comEx.getErrorCode();
        }
        if (errCode == null) {
            errCode = SP_ERR_010;
        } else if (errCode.startsWith(SP_ERR_TOP) == false) {
            errCode = SP_ERR_010;
        }
        createErrorMsg(errCode);
    }

    /**
     * 内部専用 エラーコードからエラーメッセージを設定する
     * 
     * @param SPErrCode エラーコード
     */
    private void createErrorMsg(String SPErrCode) {
        if (LOGGER_DEBUG) {
            logger.debug("createErrorMsg(" + SPErrCode + ") Start.");
        }
        // Null or empty codes fall back to SPC010 before the mapping below.
        if (SPErrCode == null || SPErrCode.length() == 0) {
            SPErrCode = SP_ERR_010;
        }
        // 取得したエラーコードによりメッセージを作成
        if (SPErrCode.equals(SP_ERR_004)) {
            createErrorMsg(SP_NOT_MAPPING, "ERR_SP_NOT_ASSERTION", "Not mapping");
        } else {
            createErrorMsg(SP_ERR_CREATE_ASSERTION, "ERR_SP_CREATE_ASSERTION", "Create wrong");
        }
        // Every code-mapped error also clears the cached response value, so an OK script built
        // afterwards carries an empty samlvalue.
        _samlResponseValue = "";
    }

    /**
     * 内部専用 エラー情報を設定する
     * 
     * @param errCode エラーコード
     * @param screenMsg 画面表示用エラーメッセージ
     * @param accessLogMsg アクセスログ用エラーメッセージ
     */
    private void createErrorMsg(int errCode, String screenMsg, String accessLogMsg) {
        if (LOGGER_DEBUG) {
            logger.debug("createErrorMsg(" + errCode + "," + screenMsg + "," + accessLogMsg + ") Start.");
        }
        // Overwrites all three fields, so the getters show only the most recent failure; nothing
        // in the class resets them to SP_OK after construction.
        _errCode = errCode;
        _errMsgForScreen = screenMsg;
        _errMsgForAccessLog = accessLogMsg;
    }
}
