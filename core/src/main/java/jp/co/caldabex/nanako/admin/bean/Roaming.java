/*
 * Loads external domain rows from the nanakodb ROAMING table through CachedBean, ordered by
 * DOMAIN_NO unless the caller supplies SQL.
 */
package jp.co.caldabex.nanako.admin.bean;

import jp.co.caldabex.framework.entity.CachedBean;

/**
 * 外部ドメイン情報一覧用SQL
 * 
 */
public class Roaming extends CachedBean {

	public Roaming() throws Exception {
		super("nanakodb", "SELECT DOMAIN_NO,DOMAIN_NAME,SERVER,PERMIT_FLAG FROM ROAMING order by DOMAIN_NO");
	}

	/**
	 * Runs sqlStrings as given against nanakodb instead of the default query.
	 */
	public Roaming(String sqlStrings) throws Exception {
		super("nanakodb", sqlStrings);
	}
}
