/*
 * Base controller for user registration. After the common request handling, it keeps the request,
 * the session, the LOGIN and LOGIN_USER_ENTITY session objects and the OPERATION URL parameter in
 * instance fields for code that runs later. The fields named login and mLoginUserEntity hide any
 * same-named superclass fields. Code in this class therefore sees the values read from the
 * session, not those set by CommonController. The session is fetched without being created, so the
 * request must already belong to a logged-in session.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.model.LoginUserEntity;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * ユーザー情報登録クラス
 */
public class UserRegist extends CommonController {
	/** ロガー　*/
	static Logger logger;
	//例外処理用に追加
	HttpServletRequest req;
	/**　セッション情報　*/
	HttpSession session;	
	/**　ログイン管理者情報　*/
	LoginUser login;
	/**　ログイン管理者情報　*/
	LoginUserEntity mLoginUserEntity;
	//自動ユーザーに使用
	String strOperation; //UserRegistの自動ユーザーかプラインユーザーかの処理を判定
	
	/**
	 * コンストラクタ
	 * 
	 */
	public UserRegist() {
		// Unlike the String form, this passes no class name to CommonController.
		super();
	}
	
	/**
	 * コンストラクタ
	 * 
	 * CommonControllerがインスタンスの作成したクラスのクラス名を必要とするので
	 * 様々なクラスでのインスタンス作成をするためこのコンストラクタを置く。
	 * 
	 * @param strClassName	処理を行うべきクラス名
	 * 
	 */
	public UserRegist(String strClassName) throws Exception {
		//コンストラクタ名
		super(strClassName);
	}
	
	/**
	 * リクエストを処理する。
	 */
	@Override
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)				
			throws ServletException, IOException, SQLException, CommonException, ValidationException, Exception{
		//リクエストを処理する。
		super.processRequest(params, req, res, config);		
		//リクエストのコピー 例外処理用に追加
		this.req = req;
		//セッションの取得
		session = req.getSession(false);
		//ログイン管理者を取得する。
		login = (LoginUser)session.getAttribute("LOGIN");
		//ログインユーザーエンティティを取得する。
		mLoginUserEntity = (LoginUserEntity)session.getAttribute("LOGIN_USER_ENTITY");
		
		//自動ユーザーに使用
		this.strOperation = (String)urlParameters.get("OPERATION");
	}
}
