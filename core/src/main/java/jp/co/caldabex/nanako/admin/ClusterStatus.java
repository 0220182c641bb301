/*
 * Builds the admin console's cluster status page. It finds which of the two authentication servers
 * in the user properties is this admin server, runs that server's cluster-mode and data-sync
 * status commands through CommandManager, and turns their coded replies into localized labels and
 * background colours. The mode reply gives the overall cluster state plus per-service codes for
 * both servers, which are split into two column lists. The sync reply gives the data
 * synchronisation state, which can then override the overall state. The results are stored as
 * request attributes and the request is forwarded to the JSP, after which an operation log records
 * either success or each failed command.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.nanako.admin.bean.BeanBoolean;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * <p>
 * クラスタ状態表示画面 のクラスタ状態表示単位コントローラクラスです。
 * <p>
 */
public class ClusterStatus extends CommonController{

	/** ログ定義 */
    static Logger logger = Logger.getLogger(ClusterStatus.class.getName());

    /** リソースバンドル定義 */
    static ResourceBundle rbCsg = ResourceBundle.getBundle("clusterSetting", Utilities.getAdminLocale());

    /** 定数定義 */
    //ハイフン
    private static final String DELIM_HYPHEN = "-";

    //コロン
    private static final String DELIM_COLOGNE = ":";

    //正常動作
    private static final String DISP_NORMAL = rbCsg.getString("lb.normalOperation");

    //サービス停止
    private static final String DISP_SERVICE_STOP = rbCsg.getString("lb.serviceStop");

    //縮退動作
    private static final String DISP_DEGENERACY = rbCsg.getString("lb.degOperation");

    //縮退動作(ダウン)
    private static final String DISP_DEGENERACY_DOWN = rbCsg.getString("lb.degOperationDown");

    //動作不可(ダウン)
    private static final String DISP_OPERATION_DOWN = rbCsg.getString("lb.operationDown");

    //動作不可(死活なし)
    private static final String DISP_OPERATION_DEAD = rbCsg.getString("lb.operationDead");

    //判定不可
    private static final String DISP_NOT_POSSIBLE = rbCsg.getString("lb.unjudge");

    //動作中
    private static final String DISP_OPERATING = rbCsg.getString("lb.operating");

    //停止中
    private static final String DISP_STOPPING = rbCsg.getString("lb.stopping");

    //通信エラー
    private static final String DISP_COM_ERR = rbCsg.getString("lb.comError");

    //Webサーバ
    private static final String DISP_WEBSERVER = rbCsg.getString("lb.webServer");

    //データベース
    private static final String DISP_DATABASE = rbCsg.getString("lb.database");

    //クラスタ
    private static final String DISP_CLUSTER = rbCsg.getString("lb.cluster");

    //RADIUS
    private static final String DISP_RADIUS = rbCsg.getString("lb.radius");

    //正常
    private static final String DISP_DATA_NORMAL = rbCsg.getString("lb.normal");

    //異常
    private static final String DISP_DATA_ERROR = rbCsg.getString("lb.abnormal");

    //エラー
    private static final String DISP_ERROR = rbCsg.getString("lb.error");



    /**
	 * コンストラクタ
	 */
	public ClusterStatus() throws Exception{
		super("ClusterStatus");
	}

    /**
     * リクエスト処理
     * @param params HttpServletRequestから抽出したリクエストパラメータ
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @param config サーブレットコンテキストオブジェクトを取得するためのConfig
     */
    @Override
    public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)  throws ServletException, IOException, SQLException, CommonException, Exception {
        super.processRequest(params, req, res, config);

        //処理開始ログ
        logger.debug(this.getClass().toString() +" :Start !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // The LOGIN attribute supplies the user IDs for every operation log written below;
        // getSession(false) does not create a session, so one must already exist.
        HttpSession session = req.getSession(false);
        LoginUser login = (LoginUser)(session.getAttribute("LOGIN"));
        CommandManager commandManager = CommandManager.getInstance();

        //管理サーバ情報取得
        String authMySvrName = "";
        String authMyModeCmd = "";
        String authMySyncCmd = "";
        // errorFlag stays true only while both status commands succeed, and it gates the success
        // log at the end; viewFlag turns false only when the mode command fails, and it reaches
        // the JSP as VIEW_FLAG.
        boolean errorFlag = true;

        Boolean viewFlag = new Boolean(true);

        // If ADMIN_SVR is absent, authMySvrName stays "" and is compared as is against the
        // configured server names below.
        if(Utilities.getUserProperty("ADMIN_SVR") != null){
        	authMySvrName = Utilities.getUserProperty("ADMIN_SVR");
        }

        logger.debug("ADMIN_SVR : " + authMySvrName);

        //ユーザプロパティ情報取得
        String[] authSvrName = {"AUTH1_SVR", "AUTH2_SVR"};
        // Index 0 belongs to AUTH1 and index 1 to AUTH2, so these three arrays must stay aligned.
        String[] authModeCmd = {"cluster_mode_status_auth1", "cluster_mode_status_auth2"};
        String[] authSyncCmd = {"cluster_sync_status_auth1", "cluster_sync_status_auth2"};
        //サーバ名
        List serverNameList = new ArrayList();

        // Each configured name is added in order, so SERVER_NAME holds zero, one or two names.
        // When a name equals ADMIN_SVR its commands are chosen; if both names match, AUTH2's
        // commands win because it is checked last, and if none match both command strings remain
        // "".
        for(int i = 0; i < 2; i++){

        	if(Utilities.getUserProperty(authSvrName[i]) != null){
            	//サーバ名
            	serverNameList.add(Utilities.getUserProperty(authSvrName[i]));
                logger.debug("server_name : " + Utilities.getUserProperty(authSvrName[i]));

            	//管理サーバ用処理
            	if(authMySvrName.equals(Utilities.getUserProperty(authSvrName[i]))){
            		authMyModeCmd = authModeCmd[i];
            		authMySyncCmd = authSyncCmd[i];
            	}
            }
        }//END FOR

        logger.debug("cluster_mode_status : " + authMyModeCmd);
        logger.debug("cluster_sync_status : " + authMySyncCmd);

        //クラスタ稼働状態
        String strClusterOpe = "";
        //サーバ状態
        String strServerState = "";
        //サーバ(背景色)
        String strServerColor = "";
        //サーバ(データ同期)
        String strDataSync = "";
        //データ同期(背景色)
        String strDataColor = "";

        // Counts the service tokens parsed from the mode reply; it lives outside the try because
        // it later decides whether the RADIUS row is shown.
        int intCount = 0;
        //サービス状態
        List serviceStatusList = new ArrayList();
        //サービス状態(背景色)
        List serviceColorList = new ArrayList();
        //ID#1
        List auth1StatusList = new ArrayList();
        //ID#2
        List auth2StatusList = new ArrayList();
        //ID#1(背景色)
        List auth1ColorList = new ArrayList();
        //ID#2(背景色)
        List auth2ColorList = new ArrayList();

        // With no servers configured, no command runs, every state string stays "" and errorFlag
        // remains true, so the success log is still written.
        if(serverNameList.size() > 0){

            //クラスタ稼働状態・サービス状態チェック
            try{
            	// The reply must look like "<code>:<tokens>". A reply that isNullOrEmpty rejects,
            	// or whose colon is missing or first (indexOf <= 0), is turned into a
            	// CommonException so the catch below shows the error state.
            	String strRet = commandManager.doExecute(authMyModeCmd);
            	logger.debug("*************** RETURN VALUE1 : " + strRet + "*****************");

            	//NULLチェック
            	if(isNullOrEmpty(strRet)){
                    throw new CommonException();
                }

            	//デリミタチェック
                if(strRet.indexOf(DELIM_COLOGNE) <= 0){
                    throw new CommonException();
                }

                //クラスタ稼働状態
                strClusterOpe = strRet.substring(0, strRet.indexOf(DELIM_COLOGNE));
                logger.debug("0? 1? 2? 3? 4? 9?  : " + strClusterOpe);

                // Codes 1 and 2 share the orange colour and 3, 4 and 9 the red one; an unlisted
                // code leaves both state and colour as "".
                if(strClusterOpe.equals("0")) {

                	//正常動作
                	strServerState = DISP_NORMAL;
                	strServerColor = "#80ff80";

                }else if(strClusterOpe.equals("1")) {

                	//サービス停止
                	strServerState = DISP_SERVICE_STOP;
                	strServerColor = "#FF9900";

                }else if(strClusterOpe.equals("2")) {

                	//縮退動作
                	strServerState = DISP_DEGENERACY;
                	strServerColor = "#FF9900";

                }else if(strClusterOpe.equals("3")) {

                	//動作不可(ダウン)
                	strServerState = DISP_OPERATION_DOWN;
                	strServerColor = "#FF6666";

                }else if(strClusterOpe.equals("4")) {

                	//動作不可(死活なし)
                	strServerState = DISP_OPERATION_DEAD;
                	strServerColor = "#FF6666";

                }else if(strClusterOpe.equals("9")) {

                	//判定不可
                	strServerState = DISP_NOT_POSSIBLE;
                	strServerColor = "#FF6666";

                }

                String strEachVal = "";
                int intEvenCount = 0;
                int intOddCount = 0;
                String strEvenVal = "";
                String strEvenColor = "";
                String strOddVal = "";
                String strOddColor = "";
                // Takes the text after the first colon, drops the reply's final character, and
                // splits the rest on hyphens; tokens alternate between servers, with even
                // positions going to ID#1 and odd positions to ID#2.
                StringTokenizer strToken = new StringTokenizer(strRet.substring(strRet.indexOf(DELIM_COLOGNE) + 1, strRet.length() - 1), DELIM_HYPHEN);
                while (strToken.hasMoreTokens()) {
                	strEachVal = strToken.nextToken();

                	//サービスステータス(偶数番目はID#1、奇数番目はID#2、2番目の値は3番目の後に並べ替え)
        	    	if(checkEvenNumber(intCount)){
        	    		// Within each server the second token is held back and appended right
        	    		// after the third. For tokens t0..t7, ID#1 gets t0,t4,t2,t6 and ID#2 gets
        	    		// t1,t5,t3,t7; with only two tokens per server the held value is never
        	    		// added.
        	    		if(++intEvenCount==2){
        	    			strEvenVal = getServiceStatusString(strEachVal);
        	    			strEvenColor = getServiceColorString(strEachVal);
        	    		}else{
        	    			auth1StatusList.add(getServiceStatusString(strEachVal));
        	    			auth1ColorList.add(getServiceColorString(strEachVal));
        	    			if(intEvenCount==3){
        	    				auth1StatusList.add(strEvenVal);
        	    				auth1ColorList.add(strEvenColor);
        	    			}
        	    		}
        	    	}else{
        	    		if(++intOddCount==2){
        	    			strOddVal = getServiceStatusString(strEachVal);
        	    			strOddColor = getServiceColorString(strEachVal);
        	    		}else{
        	    			auth2StatusList.add(getServiceStatusString(strEachVal));
        	    			auth2ColorList.add(getServiceColorString(strEachVal));
        	    			if(intOddCount==3){
        	    				auth2StatusList.add(strOddVal);
        	    				auth2ColorList.add(strOddColor);
        	    			}
        	    		}
        	    	}

        	    	// Ends as the total token count; 8 means four services per server.
        	    	intCount++;

        	    }//END WHILE
            }catch(CommonException comex){
                // Every CommonException here is raised before any token is parsed, so after a
                // failure both service lists stay empty and intCount stays 0.
                errorFlag = false;
                viewFlag = new Boolean(false);
                strServerState = DISP_ERROR;
                strServerColor = "#FF3333";
                // The failure entry uses the same function ID as the success log but code OE0405,
                // and its last argument names the command that failed.
                LogManager.writeOperationLog(
            			2,
            			new Timestamp(System.currentTimeMillis()),			//作成年月日時分秒
            			"web",												//外部識別子（カテゴリ：web/mail）
            			login.getOrgLoginID(),								//外部識別子（ユーザID）
            			login.getGroupID(),									//外部識別子（管理者グループID）
            			req.getRemoteAddr(),								//IPアドレス
            			"OA3501", 											//機能ID
            			"OE0405",
            			authMyModeCmd);
            }

            //データ同期状態チェック
            try{
            	// The reply goes through the same format checks as the mode reply, but only the
            	// code before the colon is read, and strClusterOpe is reused to hold it.
            	String strRet = commandManager.doExecute(authMySyncCmd);
            	logger.debug("*************** RETURN VALUE2 : " + strRet + "*****************");

            	//NULLチェック
            	if(isNullOrEmpty(strRet)){
                    throw new CommonException();
                }

            	//デリミタチェック
                if(strRet.indexOf(DELIM_COLOGNE) <= 0){
                    throw new CommonException();
                }

                //データ同期状態
                strClusterOpe = strRet.substring(0, strRet.indexOf(DELIM_COLOGNE));
                logger.debug("0? 2? 9?  : " + strClusterOpe);

                // Only codes 0, 2 and 9 are mapped; any other code leaves strDataSync and its
                // colour as "".
                if(strClusterOpe.equals("0")) {

                	//正常
                	strDataSync = DISP_DATA_NORMAL;
                	strDataColor = "#80ff80";

                }else if(strClusterOpe.equals("2")) {

                	//異常
                	strDataSync = DISP_DATA_ERROR;
                	strDataColor = "#FF6666";

                }else if(strClusterOpe.equals("9")) {

                	//判定不可
                	strDataSync = DISP_NOT_POSSIBLE;
                	strDataColor = "#FF6666";

                }

            }catch(CommonException comex){
                // A sync failure marks only the sync cell as an error; viewFlag and the server
                // state keep their values.
                errorFlag = false;
                strDataSync = DISP_ERROR;
                strDataColor = "#FF3333";
                LogManager.writeOperationLog(
            			2,
            			new Timestamp(System.currentTimeMillis()),			//作成年月日時分秒
            			"web",												//外部識別子（カテゴリ：web/mail）
            			login.getOrgLoginID(),								//外部識別子（ユーザID）
            			login.getGroupID(),									//外部識別子（管理者グループID）
            			req.getRemoteAddr(),								//IPアドレス
            			"OA3501", 											//機能ID
            			"OE0405",
            			authMySyncCmd);
            }

        }//END IF

        // An abnormal sync state overrides the cluster state. Operation-down becomes
        // degenerate-down, and anything else, even normal or the error label, becomes degenerate;
        // for example, mode 0 with sync 2 shows degenerate in orange.
        if(strDataSync.equals(DISP_DATA_ERROR)){
        	if(strServerState.equals(DISP_OPERATION_DOWN)){
        		strServerState = DISP_DEGENERACY_DOWN;
        		strServerColor = "#FF6666";
        	}else{
        		strServerState = DISP_DEGENERACY;
        		strServerColor = "#FF9900";
        	}
        }


        //時間
        SimpleDateFormat simplF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        //サービス名
        List ServiceNameList = new ArrayList();

        // Row labels are paired by position with each server's status list, so their order must
        // follow the reordered token order built above.
        ServiceNameList.add(DISP_WEBSERVER);
        ServiceNameList.add(DISP_DATABASE);
        ServiceNameList.add(DISP_CLUSTER);

        //RADIUSの場合のみ
        if(intCount==8){
        	// Eight tokens mean four per server, so a fourth RADIUS row is added; any other count
        	// shows three rows.
        	ServiceNameList.add(DISP_RADIUS);
        }

        // SERVICE_STATUS and SERVICE_COLOR each hold two lists, ID#1 first and then ID#2, and each
        // status list lines up index by index with its colour list.
        serviceStatusList.add(auth1StatusList);
        serviceStatusList.add(auth2StatusList);

        serviceColorList.add(auth1ColorList);
        serviceColorList.add(auth2ColorList);

        //画面情報設定
        req.setAttribute("TIME", simplF.format(new Date()));
        req.setAttribute("SERVER_NAME", serverNameList);
        req.setAttribute("SERVER_STATUS", strServerState);
        req.setAttribute("SERVICE_NAME", ServiceNameList);
        req.setAttribute("SERVICE_STATUS", serviceStatusList);
        req.setAttribute("SERVICE_COLOR", serviceColorList);
        req.setAttribute("DATA_SYNC", strDataSync);
        req.setAttribute("DATA_COLOR", strDataColor);
        req.setAttribute("SERVER_COLOR", strServerColor);

        req.setAttribute("VIEW_FLAG", new BeanBoolean(viewFlag));

        //画面表示処理
        ServletContext sc = config.getServletContext();
        // The JSP path comes from the key lookup; the logging below runs only after forward
        // returns.
        sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.CLUSTER_STATUS")).forward(req, res);

        //ログ生成
        logger.info(req.getRemoteAddr() + "," + login.getLoginID());

        // The success entry OS0103 is written only when neither command failed, because failures
        // were already logged in their catch blocks.
        if(errorFlag){
        	//ログ出力処理
            LogManager.writeOperationLog(
            			2,
            			new Timestamp(System.currentTimeMillis()),			//作成年月日時分秒
            			"web",												//外部識別子（カテゴリ：web/mail）
            			login.getOrgLoginID(),								//外部識別子（ユーザID）
            			login.getGroupID(),									//外部識別子（管理者グループID）
            			req.getRemoteAddr(),								//IPアドレス
            			"OA3501", 											//機能ID
            			"OS0103",
            			"");
        }
    }

    /**
     * このメソッドは偶数判定を行います。
     * @return boolean 偶数判定
     */
    private boolean checkEvenNumber(int val){
        // Returns true for every even value, including 0 and negative even numbers, since for
        // example -2 % 2 == 0.
        boolean bolRet = false;
        //偶数の場合
        if(val % 2 == 0){
        	bolRet = true;
        }
        return(bolRet);
    }

    /**
     * このメソッドはサービスステータスの文字列置換を行います。
     * @return String サービスステータスの文字列
     */
    private String getServiceStatusString(String val){
        // Maps service codes 0, 1 and 2 to the operating, stopping and communication-error labels;
        // any other token, including one with surrounding spaces, yields "".
        String strRet = "";

        if(val.equals("0")) {

        	strRet = DISP_OPERATING;

        }else if(val.equals("1")) {

        	strRet = DISP_STOPPING;

        }else if(val.equals("2")) {

        	strRet = DISP_COM_ERR;
        }
        return(strRet);
    }

    /**
     * このメソッドはサービスステータス(背景色)の文字列置換を行います。
     * @return String サービスステータス(背景色)の文字列
     */
	private String getServiceColorString(String val){
	    // Uses the same codes as getServiceStatusString, so a label and its colour always
	    // correspond: 0 is green, 1 orange and 2 red, and anything else yields "".
	    String strRet = "";
	    if(val.equals("0")) {
	    	strRet = "#80ff80";
	    }else if(val.equals("1")) {
	    	strRet = "#FF9900";
	    }else if(val.equals("2")) {
	    	strRet = "#FF6666";
	    }
	    return(strRet);
	}


}
