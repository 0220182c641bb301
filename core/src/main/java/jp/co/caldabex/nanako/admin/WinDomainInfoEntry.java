/*
 * Handles a posted set of Windows domain entries for one user and group. It builds a User holding
 * Alias objects, each carrying a list of WinAccount records, and passes that User to the
 * WinAccount accessor's clear method before forwarding to the entry JSP. Request values come from
 * urlParameters, which is filled by the CommonController base processRequest, so that call must
 * run first. The executor's group and realm-qualified login come from mLoginUserEntity.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.nanako.admin.model.WinAccount;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/*
 * Windowsドメイン情報登録
 */
public class WinDomainInfoEntry extends CommonController {

	static Logger logger = Logger.getLogger(WinDomainInfoEntry.class.getName());
	
	public WinDomainInfoEntry() throws Exception {
		super("WinDomainInfoEntry");
	}

	@SuppressWarnings("unchecked")
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res,
			ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {
        
		super.processRequest(params, req, res, config);

		logger.debug(this.getClass().toString()+":Start!");
		
		// Executor identity goes to the accessor constructor below, together with the remote
		// address and the literal "web".
		int executor_group_id = super.mLoginUserEntity.getGroupID();
		String executor_login_id_realm = mLoginUserEntity.getLoginIDWithRealm();
		
		String user_id = (String)urlParameters.get("USER_ID");
		// GROUP_ID stays 0 when it is absent or empty; a non-numeric value makes parseInt throw
		// NumberFormatException.
		int group_id = 0;
		if(!isNullOrEmpty((String)urlParameters.get("GROUP_ID"))){
			group_id = Integer.parseInt((String)urlParameters.get("GROUP_ID"));
		}
		
		logger.debug("user_id="+user_id);
		logger.debug("group_id="+group_id);
		
		String domain_info_no = (String)urlParameters.get("DOMAIN_INFO_NO");
		
		logger.debug("domain_info_no="+domain_info_no);
		
		// DOMAIN_INFO_NO is the number of DOMAIN_INFO<n> slots posted, counted from 0; a missing,
		// empty or "0" value aborts with SYS020.
		if(isNullOrEmpty(domain_info_no) || domain_info_no.equals("0")){
			logger.error("domain_info_no is 0!!");
			throw new CommonException("SYS020");
		}
		
		String domain_info = null;
		ArrayList domainInfoList = new ArrayList();
		// Blank slots are skipped, so a count of 3 with only DOMAIN_INFO0 and DOMAIN_INFO2 filled
		// yields two entries. A negative count runs no iterations and ends in the DOM013 check.
		for(int i=0; i < Integer.parseInt(domain_info_no); i++){
			
			domain_info = (String)urlParameters.get("DOMAIN_INFO" + i);
			if(!isNullOrEmpty(domain_info)){
				logger.debug("domain_info="+domain_info);
				domainInfoList.add(domain_info);
			}
        }
		
		if(domainInfoList.size()==0) {
  			logger.error("domainInfoList.size() is 0!!");
			ValidationException validex = new ValidationException();
			validex.setErrorList("DOM013");
			throw validex;
		}
		
		String alias = "";
		String alias2 = "";
		String domain_name = "";
		ArrayList winAccountList = new ArrayList();
		Alias mAlias = new Alias();

		User mUser = new User();
		mUser.setUserID(user_id);
		mUser.setGroupID(group_id);

		// Consecutive entries with the same alias share one Alias and one list. For "a&D1",
		// "a&D2", "b&D3": D1 and D2 go into a's list, and at "b" a new list [D3] starts, a is
		// handed to setAlias, and a new Alias b is created. Only adjacent entries are grouped, so
		// a repeated alias later on gets its own Alias.
		for(int j=0;j<domainInfoList.size();j++){
      
			domain_info = (String)domainInfoList.get(j);
			
			// 形式は「エイリアス&ドメイン名」
			int index = domain_info.indexOf("&");
			
			// An entry without "&" gives index -1, and substring(0, -1) throws
			// StringIndexOutOfBoundsException.
			alias2 = domain_info.substring(0,index);
			domain_name = domain_info.substring(index + 1); 
			
			logger.debug("alias2="+alias2);
			logger.debug("domain_name="+domain_name);
			
			if(!alias.equals(alias2)){
				winAccountList = new ArrayList();
			}
			
			WinAccount mWinAccount = new WinAccount();
			mWinAccount.setGroupID(group_id);
			mWinAccount.setLoginID(alias2);
			mWinAccount.setDomainName(domain_name);
			
			winAccountList.add(mWinAccount);

			if (!alias.equals(alias2)) {
				if (!alias.equals("")) {
					mUser.setAlias(mAlias);
				}
				mAlias = new Alias();
				mAlias.setLoginID(alias2);
				mAlias.setGroup_id(group_id);
				mAlias.setWin_account_model(winAccountList);
				alias = alias2;
			}
			
			// The last alias is never closed by a later alias change, so it is attached here after
			// its list is set once more.
			if(j==(domainInfoList.size() - 1)){
				mAlias.setWin_account_model(winAccountList);
				mUser.setAlias(mAlias);
			}
        }

		jp.co.caldabex.nanako.admin.accessor.WinAccount aWinAccount = null;
		
		// destroy sits in finally so the accessor is released even when clear throws.
		try {
			aWinAccount = (new jp.co.caldabex.nanako.admin.accessor.WinAccount(executor_login_id_realm, executor_group_id, req.getRemoteAddr(), "web"));
			aWinAccount.clear(mUser);
		} finally {
			aWinAccount.destroy();
			aWinAccount = null;			
		}

		ServletContext sc;
		sc = config.getServletContext();
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.WIN_DOMAIN_INFO_ENTRY")).forward(req, res);

	}
	    
}
