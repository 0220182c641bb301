/*
 * Prepares the user list screen by deciding whether the request shows earlier search results or
 * starts fresh, keeping the search condition and paging position in the HTTP session, and
 * forwarding to the user list JSP. Group, access level and service group lists are built once and
 * cached in the servlet context for later requests. The login's privilege bits become a table of
 * flags that the JSP uses for buttons and columns. The base class processRequest must run first,
 * because it sets strOperation, urlParameters and login, which are used here.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.AccessLevel;
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.bean.ServiceGroup;
import jp.co.caldabex.nanako.admin.model.UserSearchCondition;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * ユーザ検索の実行
 *
 */
public class UserSearchInput extends CommonController {

	static Logger logger = Logger.getLogger( UserSearchInput.class.getName() );

	/**
	 * Operation values compared with strOperation from the base controller: extract, next,
	 * previous and NOD keep the result view, and new starts a clean search.
	 */
	private static final String OPE_NEW 		= "new";
	private static final String OPE_NEXT		= "next";
	private static final String OPE_PREVIOUS	= "previous";
	private static final String OPE_NOD			= "NOD";
	private static final String OPE_EXTRACT		= "extract";

	private static final String STA_DEFAULT		= "default";
	private static final String STA_RESULT		= "result";

	/**
	 * コンストラクタ
	 *
	 */
	public UserSearchInput() throws Exception {
		super( "UserSearchInput" );
	}

	/**
	 * メイン処理
	 * ユーザ検索を実行し、結果画面表示
	 */
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {

		super.processRequest(params, req, res, config);
        logger.debug(this.getClass().toString()+":Start!");

		HttpSession session = req.getSession(false);
		String status		= STA_DEFAULT;

		// Any of the four result operations keeps the cached list and paging in the session. Every
		// other operation drops them, so the paging block below finds no PRESENT_INDEX and moves
		// nothing.
		if ( super.strOperation.equals( OPE_EXTRACT ) || super.strOperation.equals( OPE_NEXT ) ||
			 super.strOperation.equals( OPE_PREVIOUS ) || super.strOperation.equals( OPE_NOD )
		) {
			status = STA_RESULT;
		} else {
			logger.debug("##### check point userSearchInput ##### : strOperation = "+super.strOperation);
			session.removeAttribute( "PRESENT_INDEX" );
			session.removeAttribute( "USER_COUNT" );
			session.removeAttribute( "USER_SEARCH_LIST" );
		}

		// ユーザ検索条件を保持
		UserSearchCondition usrSrchCon = null;

		// Only "new" clears the stored condition. Every other operation reuses it, creating a
		// default with both lock switches set to "or" when the session holds none.
		if( !super.strOperation.equals(OPE_NEW) ) {
			// 検索条件をセッションに取得
			usrSrchCon = (UserSearchCondition)session.getAttribute("USER_SEARCH_CONDITION");
			if(usrSrchCon == null) {
				usrSrchCon = new UserSearchCondition();
				usrSrchCon.setSwitch_Lock( "or" );
				usrSrchCon.setSwitch_Lock_Info( "or" );
			}
			
			//ページング処理
			String pre_index = (String)session.getAttribute( "PRESENT_INDEX" );
			// Without a stored PRESENT_INDEX the position starts at 1, and the page size falls
			// back to 20 when the NOD URL parameter is absent or empty.
			int intPreIndex = 1;							//default値
			int intNod		= 0;
			if( pre_index != null && !pre_index.equals("") )
				intPreIndex = Integer.parseInt(pre_index);
			
			String nod = (String)urlParameters.get("NOD");
			intNod = 20;
			if ( nod != null && !nod.equals("") ) {
				intNod = Integer.parseInt( nod );
			}
			
			// Paging moves only when a position is already stored. With index 21 and NOD 20, next
			// stores 41 and previous stores 1, while NOD stores 0 because indexVal keeps its
			// initial value. Extract leaves the index untouched.
			if( pre_index != null ){
				int indexVal = 0;
				
				// 次ページ
				if( super.strOperation.equals( OPE_NEXT ) ) {
					indexVal = intPreIndex + intNod;

					session.setAttribute( "PRESENT_INDEX", Integer.toString(indexVal) );
					session.setAttribute( "NOD", Integer.toString(intNod) );
				}
				// 前ページ
				else if( super.strOperation.equals( OPE_PREVIOUS ) ) {
					indexVal = intPreIndex - intNod;

					session.setAttribute( "PRESENT_INDEX", Integer.toString(indexVal) );
					session.setAttribute( "NOD", Integer.toString(intNod) );
				}
				// 表示ユーザ数切替
				else if( super.strOperation.equals( OPE_NOD ) ) {
					session.setAttribute( "PRESENT_INDEX", Integer.toString(indexVal) );
					session.setAttribute( "NOD", Integer.toString(intNod) );
				}
			}
		}
		else {
			//検索条件、ページング情報をクリア
			session.removeAttribute( "USER_SEARCH_CONDITION"  );
			session.removeAttribute( "PRESENT_INDEX" );
			session.removeAttribute( "USER_COUNT" );
			session.removeAttribute( "USER_SEARCH_LIST" );
		}

		// In the "new" case usrSrchCon is still null here, and under the Servlet API storing null
		// removes the attribute, so the session ends with no condition.
		session.setAttribute( "USER_SEARCH_CONDITION", usrSrchCon );

		//ユーザ、グループ一覧取得
		Group group 				= (Group)config.getServletContext().getAttribute( "GROUP" );
		AccessLevel access_level	= (AccessLevel)config.getServletContext().getAttribute( "ACCESS_LEVEL" );
		ServiceGroup service_group	= (ServiceGroup)config.getServletContext().getAttribute( "SERVICE_GROUP" );
		try {
			// Each list is created by the first request that finds it missing and then shared
			// through the servlet context. The group query keeps undeleted groups with ID 100 or
			// more and gives group 100 an empty sort key, so it is not ordered by its name.
			if ( group == null ) {
				group = new Group( "select GROUP_ID,GROUP_NAME,REALM, CASE WHEN GROUP_ID='100' THEN '' ELSE GROUP_NAME END AS SORT_GROUP_NAME from groupmaster where (DELETE_FLAG!='1') and (GROUP_ID>=100) order by SORT_GROUP_NAME" );
				config.getServletContext().setAttribute( "GROUP", group );
			}
			if ( access_level == null ) {
				access_level = new AccessLevel();
				config.getServletContext().setAttribute( "ACCESS_LEVEL", access_level );
			}
			if ( service_group == null ) {
				service_group = new ServiceGroup();
				config.getServletContext().setAttribute( "SERVICE_GROUP", service_group );
			}
		}
		catch ( SQLException ex ) {
			logger.error( "" + req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState() );
			ex.printStackTrace();
			throw new CommonException( "RDB022", ex );
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
			throw new CommonException( "SYS020", ex );
		}

		//パラメータ情報を設定
		String	usrID		= super.login.getUserID();
		String	grID		= super.login.getGroupID();

		//権限情報取得
		Privilege loginPriv			= new Privilege( usrID, Utils.makeWhereString( grID ) );
		BitSet privBitset			= loginPriv.getBitset();

		// Each entry maps a name the JSP reads to the result of checking one user_list screen key
		// against the privilege bits.
		Hashtable htBitset			= new Hashtable();
		DisplayPrivilege dispPriv	= new DisplayPrivilege();
		htBitset.put( "USER_INSERT_BTN",	dispPriv.getValid( "user_list.user_insert_btn",		privBitset ) );
		htBitset.put( "IMPORT_BTN", 		dispPriv.getValid( "user_list.import_btn", 			privBitset ) );
		htBitset.put( "EXPORT_BTN", 		dispPriv.getValid( "user_list.export_btn", 			privBitset ) );
		htBitset.put( "TEMPLATE_BTN", 		dispPriv.getValid( "user_list.template_btn", 		privBitset ) );
		htBitset.put( "ALIAS_BTN", 			dispPriv.getValid( "user_list.alias_btn", 			privBitset ) );
		htBitset.put( "LOCK_BTN", 			dispPriv.getValid( "user_list.lock_btn", 			privBitset ) );
		htBitset.put( "FORMAT_BTN", 		dispPriv.getValid( "user_list.format_btn", 			privBitset ) );
		htBitset.put( "PLURAL_BTN", 		dispPriv.getValid( "user_list.plural_btn", 			privBitset ) );
		htBitset.put( "GROUP", 				dispPriv.getValid( "user_list.group", 				privBitset ) );
		htBitset.put( "SUB_ADMIN", 			dispPriv.getValid( "user_list.sub_admin", 			privBitset ) );
		htBitset.put( "GROUP_MANAGER", 		dispPriv.getValid( "user_list.group_manager", 		privBitset ) );
		htBitset.put( "SUB_AUDIT", 			dispPriv.getValid( "user_list.sub_audit", 			privBitset ) );
		htBitset.put( "SSO_BTN", 			dispPriv.getValid( "user_list.sso_btn", 			privBitset ) );
		htBitset.put( "GROUP_COLUMN", 		dispPriv.getValid( "user_list.group_column", 		privBitset ) );
		htBitset.put( "DOMAIN_CLEAR_BTN",	dispPriv.getValid( "user_list.domain_clear_btn", 	privBitset ) );


		// When the NOD parameter is sent, it is copied to the session on every operation, so the
		// page size carries over to later requests that omit it.
		String nod = null;
		nod = (String)urlParameters.get("NOD");
		if ( nod != null ) {
			session.setAttribute( "NOD", nod );
		}

		//ユーザ検索実行、結果、権限、一覧を転送
		req.setAttribute("SEARCH_STATUS", status);
		req.setAttribute("DISPLAY", htBitset);
		req.setAttribute("OPERATION", super.strOperation);

		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher( "/" + Utilities.getJSPName( "JSP.USER_LIST" ) ).forward( req, res );
        // The access line is written after forward returns, so it is not written if forwarding
        // throws.
        logger.info(req.getRemoteAddr()+","+super.login.getOrgLoginID());
	}

}
