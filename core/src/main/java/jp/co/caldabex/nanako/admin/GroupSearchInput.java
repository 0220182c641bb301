/*
 * Prepares the group search screen by deciding whether the list page shows the empty search form
 * or search results, keeping the paging position and page size in the session, and forwarding to
 * the JSP.GROUP_LIST page. The operation parsed by super.processRequest drives every step, so that
 * call must come first because it also fills urlParameters. "new" clears the stored index, list
 * and condition. "next", "previous", "NOD" and "extract" switch to result mode, and the first
 * three also move or reset GROUP_PRESENT_INDEX.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.model.GroupSearchCondition;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class GroupSearchInput extends CommonController{


	static Logger logger = Logger.getLogger(GroupSearchInput.class.getName());

	//operation---------------------------------------------------------------------
	private static final String OPE_NEW                 = "new";
	private static final String OPE_NEXT                = "next";
	private static final String OPE_PREVIOUS            = "previous";
	private static final String OPE_NOD                 = "NOD";
	private static final String OPE_EXTRACT             = "extract";

	//status------------------------------------------------------------------------
	private static final String STA_DEFAULT         = "default";
	private static final String STA_RESULT             = "result";


	/**
	 * コンストラクタ
	 * @throws Exception
	 */
	public GroupSearchInput() throws Exception{
		super("GroupSearchInput");
	}

	/**
	 * 検索初期画面表示と、検索実行後の結果画面表示を行う。
	 * <br>
	 * <br>
	 * 概略仕様<br>
	 * <br>
	 * 1)パラメータ処理。<br>
	 * 2)表示画面初期化処理。<br>
	 * 3)検索条件とリスト初期化処理。<br>
	 * 4)検索結果初期表示処理。<br>
	 * @param  params   リクエストパラメータ
	 * @param  req      HTTPリクエスト
	 * @param  res      HTTPレスポンス
	 * @param  config   コンテキスト
	 * @exception ServletException サーブレットに問題が発生した場合
	 */
	@Override
	public void processRequest(
			Hashtable params,
			HttpServletRequest req,
			HttpServletResponse res,
			ServletConfig config)throws ServletException,IOException,SQLException,CommonException,Exception{

		// 1)パラメータ処理=====================================================
		//1-<1>基底クラスのチェック及びパラメータ処理を実行。
		super.processRequest(params, req, res, config);

		//2-<1>Start message.
		logger.debug(this.getClass().toString()+" :Start!");

		//2-<2>セッションを取得する
		HttpSession session = req.getSession(false);

		//「表示状態」初期値は「初期画面」に設定する
		String status = STA_DEFAULT;
		//「extract」又は「もっと見る」又は「もっと見えない場合」の場合
		if(super.strOperation.equals(OPE_EXTRACT)
				|| super.strOperation.equals(OPE_NEXT)
				|| super.strOperation.equals(OPE_PREVIOUS)
				|| super.strOperation.equals(OPE_NOD)){
			//2-<3>「表示状態」を「検索結果」の設定する。
			status = STA_RESULT;
		}else{
			//<5>表示用の「セッション」内に存在する「グループデータ」を削除する。
			Group  group   = null;
			Hashtable  g_member  = null;
			Hashtable  g_manager = null;
			// Any operation other than the four result operations clears the group kept for
			// display; under the Servlet API, setting a null value removes the attribute.
			session.setAttribute("GROUP",group);

		}// end if.

		//検索状態のデータを読み出す。
		GroupSearchCondition grSerchCon = null;
		// Every operation except "new" reuses the stored condition or creates an empty one. For
		// "new", grSerchCon stays null, so the later setAttribute leaves no condition in the
		// session.
		if(!super.strOperation.equals(OPE_NEW)){
			//セッションデータを取得する
			grSerchCon = (GroupSearchCondition)session.getAttribute("GROUP_SEARCH_CONDITION");
			if(grSerchCon ==null){
				grSerchCon =new GroupSearchCondition();
			}
			//現在の表示は何番目かを取得する
			String presentIndex = (String)session.getAttribute("GROUP_PRESENT_INDEX");
			// Paging defaults to start index 1 and 20 rows when the session or request holds no
			// value; a non-numeric value makes Integer.parseInt throw NumberFormatException.
			int intPreIndex = 1;
			if(presentIndex != null && !presentIndex.equals("")){
				intPreIndex =Integer.parseInt(presentIndex);
			}
			//「NOD」を取得する
			String nod = (String)urlParameters.get("NOD");
			int intNod = 20;
			if(nod != null && !nod.equals("")){
				intNod = Integer.parseInt(nod);
			}
			//「present_index」は設定値あり場合（検索後）見る
			if(presentIndex != null){
				int indexVal = 0;
				if(super.strOperation.equals(OPE_NEXT)){
					//「もっと見る」場合
					// ・セッション内「GROUP_PRESENT_INDEX」には現在の表示のは何番目かが格納される
					indexVal = intPreIndex+intNod;
					// Example: index 1 with NOD 20 gives 21 on "next", and "previous" from 21
					// gives 1 again.
					session.setAttribute("GROUP_PRESENT_INDEX",Integer.toString(indexVal));

					// ・セッション内「GROUP_NOD」にnodが格納される（デフォルト値は２０行）
					session.setAttribute("GROUP_NOD",Integer.toString(intNod));

				}else if (super.strOperation.equals(OPE_PREVIOUS)) {
					//「もっと見えない」場合
					// ・セッション内「GROUP_PRESENT_INDEX」には現在の表示のは何番目かが格納される
					indexVal = intPreIndex-intNod;
					session.setAttribute("GROUP_PRESENT_INDEX",Integer.toString(indexVal));

					// ・セッション内「GROUP_NOD」にnodが格納される（デフォルト値は２０行）
					session.setAttribute("GROUP_NOD",Integer.toString(intNod));

				}else if (super.strOperation.equals(OPE_NOD)) {
					// 「NOD欄の変更」場合
					// ・セッション内「GROUP_PRESENT_INDEX」には現在の表示のは何番目かが格納される
					session.setAttribute("GROUP_PRESENT_INDEX",Integer.toString(indexVal));

					// ・セッション内「GROUP_NOD」にnodが格納される（デフォルト値は２０行）
					session.setAttribute("GROUP_NOD",Integer.toString(intNod));

				}
			}
		}else{
			//セッションの「present_index」を削除する
			session.removeAttribute("GROUP_PRESENT_INDEX");
			//リストを削除する
			session.removeAttribute("GROUP_SEARCH_LIST");
			//セッションの「検索条件値」を削除する
			session.removeAttribute("GROUP_SEARCH_CONDITION");
		}

		//「検索条件値」データをセッションに保持する
		session.setAttribute("GROUP_SEARCH_CONDITION",grSerchCon);

		// 「NOD値」をセッションに保持する
		String GROUP_NOD = null;
		GROUP_NOD = (String)urlParameters.get("NOD");

		// A NOD in the request overwrites GROUP_NOD for every operation, including "new". When it
		// is absent, the value stored above or any earlier one stays.
		if(GROUP_NOD != null) {
			session.setAttribute("GROUP_NOD",GROUP_NOD);
		}

		// These request attributes pass the chosen mode ("default" or "result") and the raw
		// operation to the forwarded page.
		req.setAttribute("SEARCH_STATUS", status);
		req.setAttribute("OPERATION", strOperation);
		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.GROUP_LIST")).forward(req, res);

		// Logged after the forward returns, with the client address and the login held by the base
		// class.
		logger.info(req.getRemoteAddr()+","+super.login.getOrgLoginID());
	}
}
