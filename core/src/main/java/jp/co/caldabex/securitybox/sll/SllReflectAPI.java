/*
 * Runs administrative commands by name. drive matches the method string against four fixed names,
 * runs the matching static action and returns null. Any other name raises NoSuchMethodException.
 */
package jp.co.caldabex.securitybox.sll;

import jp.co.caldabex.nanako.api.data.NWAPI_DataManager;
import jp.co.caldabex.securitybox.gsb.ReflectAPI;
import jp.co.caldabex.securitybox.login.LoginPanelDesign;
import jp.co.caldabex.securitybox.sll.radiusclient.VpnClientManager;

public class SllReflectAPI extends ReflectAPI
{


  protected Object drive( String method, String args, String result ) throws Exception
  {
    Object obj = null;

		// Logs the call in the form result = method( args ).
		if ( LOGGER_INFO ) logger.info( result + " = " + method + "( " + args + " )" );

		if ( method.equals("getNasInfo") ) {
				VpnClientManager.setupClientInfo();
				return null;
		}

		if (method.equals("primaryStopFlagON"))
		{
			NWAPI_DataManager.getInstance().primaryStopFlagON();
			return null;
		}

		if (method.equals("primaryStopFlagOFF"))
		{
			NWAPI_DataManager.getInstance().primaryStopFlagOFF();
			return null;
		}


		if (method.equals("getDESIGN"))
		{
				LoginPanelDesign loginPanelDesign = LoginPanelDesign.GetInstance();
				loginPanelDesign.reload();
				return null;
		}


    // obj is never set above, so every name not matched earlier reaches this throw.
    if (obj == null) throw new NoSuchMethodException();

    return obj;
  }

}
