/*
 * Reads the roaming settings ROAMING_GSB, ROAMING_ISB and ROAMING_SEPARATOR from setup_info in
 * nanakodb through CachedBean.
 */
package jp.co.caldabex.nanako.admin.bean;

import jp.co.caldabex.framework.entity.CachedBean;

public class RoamingAccess extends CachedBean {
	public RoamingAccess() throws Exception {
		super("nanakodb", "select ROAMING_GSB,ROAMING_ISB,ROAMING_SEPARATOR from setup_info");
	}
}
