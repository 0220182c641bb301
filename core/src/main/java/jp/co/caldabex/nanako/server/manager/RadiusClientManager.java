/*
 * Caches the enabled RADIUS client records in a map that is loaded when the class is first used
 * and looked up by IP address string. refresh builds a fresh map, dumps its entries at debug
 * level, and only then swaps it in under the class lock, so a failed reload keeps the previous
 * map. If the load at class init fails, clientMap stays null until a later refresh succeeds.
 */
package jp.co.caldabex.nanako.server.manager;

import java.util.HashMap;
import java.util.Iterator;

import jp.co.caldabex.nanako.admin.bean.RadiusClient;

import org.apache.log4j.Logger;

public class RadiusClientManager {
	private static Logger logger = Logger.getLogger(RadiusClientManager.class.getName());

	private static HashMap clientMap = null;

	static
	{
		init();
	}

	private static void init()
	{
		logger.info("RadiusClientManager init start.");
		try {
			refresh();
		} catch (Exception e) {
			logger.fatal("RadiusClientManager init ERROR...");
			e.printStackTrace();
		}
		logger.info("RadiusClientManager init end.");
	}


	public static void refresh() throws Exception
	{
		logger.info("RadiusClientManager refresh() start.");
		
		try {
			RadiusClient rc = new RadiusClient();
			HashMap client = rc.getListByEnable();
			
			outMap(client);

			synchronized (RadiusClientManager.class) {
				clientMap = client;
			}
	    }
	    catch (Exception e)
	    {
	    	logger.error("refresh error.");
	        e.printStackTrace();
	        throw e;
	    }

	    logger.info("RadiusClientManager refresh() end.");
	}

	private static void outMap( HashMap map )
	{
		logger.debug("RadiusClient out map start");
		Iterator iter = map.values().iterator();
		while(iter.hasNext()){
			logger.debug(iter.next());
		}
		logger.debug("RadiusClient out map end");
	}

	public static jp.co.caldabex.nanako.admin.model.RadiusClient getRadiusClient(String ipAddress)
	{
		// An address with no enabled client entry gives null.
		return (jp.co.caldabex.nanako.admin.model.RadiusClient) clientMap.get(ipAddress);
	}

}
