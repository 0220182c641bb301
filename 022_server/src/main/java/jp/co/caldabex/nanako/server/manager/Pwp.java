/*
 * Keeps a shared map of Pwp models loaded through the admin bean, and answers prohibition-image
 * checks for a password, both scoped by group. The map is filled when the class loads and can be
 * replaced later through refreshPwp. Under an APE license, group ids above 100 keep their own
 * entry and every other id falls back to group 0. Without that license, group 0 is always used.
 */
package jp.co.caldabex.nanako.server.manager;

import java.util.HashMap;

import jp.co.caldabex.nanako.admin.bean.ProhibitionImage;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

public class Pwp {

	private static Logger logger = Logger.getLogger(Pwp.class.getName());

	private static HashMap pwpHash = null;

	static { init(); }

	public static void init() {
		logger.debug("manager.Pwp.init():START!");
		try {
			refreshPwp();
		} catch (Exception e) {
			logger.fatal("");
			e.printStackTrace();
		}
		logger.debug("manager.Pwp.init():END!");
	}

	public static boolean getProhibitionImage(String password,int group_id){
		logger.debug("manager.Pwp.getProhibitionImage(str,int):START!");
		// Example: with an APE license, group 150 stays 150 and group 40 becomes 0; without it,
		// any group becomes 0.
		if(ServerLicense.isAPE()){
			if(group_id > 100) {
			} else {
				group_id = 0;
			}
		}else{
			group_id = 0;
		}
		ProhibitionImage prohibition_image = null;
		try {
			prohibition_image = new ProhibitionImage(password,group_id);			
		} catch (CommonException ce) {
			ce.printStackTrace();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the constructor failed, prohibition_image is still null and the result is false. Only
		// exactly one matching entry counts as a hit.
		if(prohibition_image != null && prohibition_image.size() == 1){
			logger.debug("ProhibitionImage hit!!");
			return true;
		}
		return false;
	}

	public static jp.co.caldabex.nanako.admin.model.Pwp getPwp(int group_id) {
		logger.debug("manager.Pwp.getPwp(int):START!");
		if(ServerLicense.isAPE()){
			if(group_id > 100) {
			} else {
				group_id = 0;
			}
			return (jp.co.caldabex.nanako.admin.model.Pwp) pwpHash.get(group_id);
		}
		return (jp.co.caldabex.nanako.admin.model.Pwp) pwpHash.get(0);
	}

	public static void refreshPwp() throws Exception {
		logger.debug("manager.Pwp.refreshPwp():START!");
		try {
			jp.co.caldabex.nanako.admin.bean.Pwp pwp = new jp.co.caldabex.nanako.admin.bean.Pwp();
			HashMap hash = pwp.getList();
			// The new map is fully built before the reference is swapped, so the lock only guards
			// the assignment.
			synchronized (Pwp.class) {
				pwpHash = hash;
			}
		} catch (Exception e) {
			logger.error("*****refreshPwp()ERROR!!*****");
			e.printStackTrace();
			throw e;
		}
		logger.debug("manager.Pwp.refreshPwp():END!");
	}

}
