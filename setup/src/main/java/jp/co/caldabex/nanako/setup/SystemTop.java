/*
 * Builds the system top page, which shows the set network settings next to any saved input. After
 * the LOGIN check it deletes the saved input file when OPERATION is "cancel" and runs the
 * system_setup command. It then loads a network model and an interface list through FileAccess
 * twice: under SYS_SETUP, where both are required, and under SYS_INPUT, where either may be
 * missing. Both pairs go onto the request with the interface count and an input flag before
 * forwarding to the top page. A nonzero or failing system_setup stops the request with CMD005
 * before any settings are read.
 */
package jp.co.caldabex.nanako.setup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.nanako.setup.accessor.FileAccess;
import jp.co.caldabex.nanako.setup.accessor.WriteLog;
import jp.co.caldabex.nanako.setup.bean.BeanBoolean;
import jp.co.caldabex.nanako.setup.model.SystemNetworkIfcfgModel;
import jp.co.caldabex.nanako.setup.model.SystemNetworkModel;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * システムトップ処理 
 */
public class SystemTop extends CommonController {

    private Logger logger = Logger.getLogger(this.getClass().getName());

	/**
	 * The OPERATION value that triggers deleting the input file; it is compared with equals, so
	 * the letter case must match exactly.
	 */
	private String CANCEL = "cancel"; 

// ContorollerLayer
    /**
     * コンストラクタ
     */
    public SystemTop() throws Exception {
        super("SystemTop");
    }

    /**
     * デストラクタ
     */
    public void finalize() throws Throwable{
        super.finalize();
    }

    /**
     * このクラスのプロセス処理:SystemTop(OverRide)
     *
     * @param   Hashtable params ：リクエストオブジェクト(プロセス処理で必要なオブジェクトのみ)
     * @param   HttpServletRequest req ：リクエストオブジェクト
     * @param   HttpServletResponse res ：レスポンスオブジェクト
     * @param   ServletConfig config ：サーブレット設定オブジェクト
     *
     * @throws CommonException ：業務例外
     *
     * @return なし
     */
    public void processRequest( Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config ) throws ServletException, IOException, CommonException, Exception {

        //コントローラの初期処理
        super.processRequest(params, req, res, config);
		 
        //セッションからオブジェクトを取得
        HttpSession session = req.getSession(false);

        //ログイン判定
        String loginStr = (String) session.getAttribute("LOGIN");
        if(loginStr == null) {
            //ログイン情報無し
            throw new CommonException("SYS005");
        }

		// urlParameters is not declared in this class and so comes from CommonController; a
		// missing OPERATION is null and skips the delete.
		String strOperation = (String) urlParameters.get( "OPERATION" );

		FileAccess file_cls = new FileAccess();

		if( strOperation != null && strOperation.equals(CANCEL) ){
			String strInputFile  = Utilities.getApplProperty( "SYS_INPUT" );
			// The file deleted is the one whose path is the SYS_INPUT application property.
			file_cls.fileDelete(strInputFile);
 
		}
 
		//ログ番号設定
		WriteLog wrtLog = new WriteLog();

   		wrtLog.setLogNumber();
 
		//コマンド実行
		String strCmd = "system_setup";
		
		CommandManager commandManager = CommandManager.getInstance();
		boolean errFlg = false;
		int iRet = 0;

		// A nonzero exit code and a CommonException from the command are treated alike: both set
		// errFlg and end in CMD005.
		try {
			iRet = commandManager.doExecute(strCmd);
			logger.debug(strCmd + ":--->" + iRet);

			if (iRet != 0) {
				errFlg = true;
			}
		} catch (CommonException comex) {
			//Command Error
			errFlg = true;
			logger.error(strCmd + " NG iRet=" +iRet );
		}

		if ( errFlg ) {
			//Command Error
			throw new CommonException("CMD005");
		} 

		SystemNetworkModel model_set = null;		//設定済みモデル
		SystemNetworkModel model_new = null;		//入力用モデル
		List<SystemNetworkIfcfgModel> list_set = new ArrayList<SystemNetworkIfcfgModel>();			//設定済みインターフェース情報リスト
		List<SystemNetworkIfcfgModel> list_new = new ArrayList<SystemNetworkIfcfgModel>();			//入力用インターフェース情報リスト

		SystemNetworkIfcfgModel ifcfg_model_set = null;			//設定済みインターフェース情報
		SystemNetworkIfcfgModel ifcfg_model_new = null;			//入力用インターフェース情報

		//ネットワーク情報取得
		String strOpe = "SYS_SETUP";
		 
		// Any exception while reading the set values, or a null result, ends the request with
		// SYS019, so later code relies on model_set and list_set being non-null.
		try {
			//ネットワークモデル取得
			model_set = file_cls.getNetworkPropsModel(strOpe);
			//IFinformation取得
			list_set = file_cls.getNetworkIfcfgPropsModel(strOpe);
		} catch (Exception e) {
			model_set = null;
			list_set = null;
		}

		if (model_set == null || list_set == null) {
			throw new CommonException("SYS019");
		}

		//情報チェック用
		if (model_set != null) {
			logger.debug("model_set:HOSTNAME=:" + model_set.getHostname());
			logger.debug("model_set:DOMAINNAME=:" + model_set.getDomainName());
			logger.debug("model_set:DEFAULTGW=:" + model_set.getDefaultGateway());
			logger.debug("model_set:DNSPRIMARY=:" + model_set.getDnsPrimary());
			logger.debug("model_set:DNSSECONDARY=:" + model_set.getDnsSecondary());
		}

		if (list_set != null) {
			for ( int i = 0; i < list_set.size(); i++ ) {
				ifcfg_model_set = list_set.get(i);
				logger.debug("ifcfg_model_set:IP"+ i + "=:" +  ifcfg_model_set.getIp());
				logger.debug("ifcfg_model_set:NETMASK"+ i + "=:" +  ifcfg_model_set.getNetmask());
				logger.debug("ifcfg_model_set:ONBOOT"+ i + "=:" +  ifcfg_model_set.getOnboot());
			}
		}

		//入力情報チェック
		strOpe = "SYS_INPUT";

		// Failures here are ignored: if getNetworkPropsModel throws, model_new stays null, and if
		// only the list read throws, list_new keeps its empty list.
		try {
			//ネットワークモデル取得 
			model_new = file_cls.getNetworkPropsModel(strOpe);
			//IFinformation取得
			list_new = file_cls.getNetworkIfcfgPropsModel(strOpe);
		} catch (Exception e) {
			//入力情報が取得できなくても処理を続ける
		}
		
		//入力情報の有無フラグ
		Boolean input_flg = true;

		// A missing input model is replaced by SystemNetworkModel(false), so SMS2 is never null;
		// list_new can still be null if the read returned null.
		if ( model_new == null ) {
			logger.debug("model_new:No data");
			//モデルを新規作成
			model_new = new SystemNetworkModel(false);
		}
		if ( list_new == null ) {
			logger.debug("list_new:No data");
		} 

		// input_flg is set to true and never changed, so INPUTFLAG is always true whether or not
		// input was found.
		logger.debug("input_flg:" + Boolean.toString(input_flg));
		//情報をセット
		req.setAttribute("SMS1", model_set);
		req.setAttribute("SMS2", model_new);
		req.setAttribute("SML1", list_set);
		req.setAttribute("SML2", list_new);
		// ETH_NUM is the number of set interfaces as a string, for example "2" when list_set holds
		// two entries.
		req.setAttribute("ETH_NUM", Integer.toString(list_set.size()));

		req.setAttribute("INPUTFLAG", new BeanBoolean(input_flg));

		if (model_new != null) {
			logger.debug("model_new:HOSTNAME=:" + model_new.getHostname());
			logger.debug("model_new:DOMAINNAME=:" + model_new.getDomainName());
			logger.debug("model_new:DEFAULTGW=:" + model_new.getDefaultGateway());
			logger.debug("model_new:DNSPRIMARY=:" + model_new.getDnsPrimary());
			logger.debug("model_new:DNSSECONDARY=:" + model_new.getDnsSecondary());
		}

		if (list_new != null) {
			for ( int i = 0; i < list_new.size(); i++ ) {
				ifcfg_model_new = list_new.get(i);
				logger.debug("ifcfg_model_new:IP"+ i + "=:" +  ifcfg_model_new.getIp());
				logger.debug("ifcfg_model_new:NETMASK"+ i + "=:" +  ifcfg_model_new.getNetmask());
				logger.debug("ifcfg_model_new:ONBOOT"+ i + "=:" +  ifcfg_model_new.getOnboot());
			}
		}
   
        //遷移 
        ServletContext sc = config.getServletContext();     // サーブレットコンテキストを読み出す
        sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SYSTEM_TOP")).forward( req, res );
		logger.info("SystemTop End"); 
	}
}
