/*
 * Extends User with its own loginID field, which getLoginID returns in place of the inherited
 * value. getLoginIDWithRealm appends the configured separator and the realm inherited from User,
 * but only when ServerLicense reports APE and the realm is non-empty.
 */
package jp.co.caldabex.nanako.admin.model;

import jp.co.caldabex.nanako.admin.bean.SetupInfoDealer;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.util.CommonException;

public class LoginUserEntity extends User
{
	/* ログインID */
	private String loginID = null;

	public LoginUserEntity() {}
	public LoginUserEntity(String login_id) {
		loginID = login_id;
	}

	public void setLoginID(String loginID) {
		this.loginID = loginID;
	}
	/* ログインIDを取得する */
	@Override
	public String getLoginID() {
		return this.loginID;
	}

	/**
	 * Realmが付随した形でのログインIDを返却する。APE Versionでない場合はRealmは付加しない。
	 * 
	 * @throws CommonException 
	 * @throws Exception 
	 */
	public String getLoginIDWithRealm() throws CommonException, Exception
	{
		StringBuilder strBldr = new StringBuilder();
		
		//ログインＩＤ追加
		strBldr.append( loginID );
		
		//ＡＰＥＶｅｒｓｉｏｎの場合は、Ｒｅａｌｍ名を取得し設定する
		if ( ServerLicense.isAPE() )
		{
			SetupInfoDealer	setUpInfo	= SetupInfoDealer.getInstance();

			String sepa	= setUpInfo.getRealmSeparator();
			String realm	= super.getRealm();
			
			// Without a realm only the ID is returned; with one, ID "u1" and realm "r" give "u1",
			// then the separator, then "r".
			if(!ParameterCheck.isNullOrEmpty( realm ))
			{
				/* ログインID＋separator＋realm */
				strBldr.append( sepa );
				strBldr.append( realm );
			}
		}
		
		return strBldr.toString();
	}
}
