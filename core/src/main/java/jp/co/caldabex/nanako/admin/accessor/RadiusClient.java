/*
 * Asks up to two configured authentication servers to refresh their RADIUS client data and reports
 * which ones failed. Server names and refresh settings come from user properties, and the refresh
 * itself is handed to the inherited refreshAuth.
 */
package jp.co.caldabex.nanako.admin.accessor;

import java.util.ArrayList;

import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

public class RadiusClient extends CommonAccessor {
    public RadiusClient(String registedLoginID, int iGroupId,
                              String clientIP, String infoOrigin)
        throws CommonException {
        super(RadiusClient.class.getName(), registedLoginID, iGroupId,
              clientIP, infoOrigin);
    }

    public ArrayList refreshRadiusClient() throws CommonException {
        logger.info("do refreshRadiusClient()");
        ArrayList errList = new ArrayList();
        // Index i pairs server AUTH(i+1)_SVR with property REFRESH_RadiusClient_auth(i+1); for
        // example, i = 0 reads AUTH1_SVR and REFRESH_RadiusClient_auth1.
        String[] strAuth = {
                           Utilities.getUserProperty("AUTH1_SVR"),
                           Utilities.getUserProperty("AUTH2_SVR")
        };
        for (int i = 0; i < strAuth.length; i++) {
            try {
                // An entry that isNullOrEmpty reports as unset is skipped, so it never lands in
                // the error list.
                if (!isNullOrEmpty(strAuth[i])) {

                    boolean bln = refreshAuth(Utilities.getUserProperty(
                            "REFRESH_RadiusClient_auth" + (i + 1)));
                    if (!bln) {
                        logger.error(strAuth[i] + " refresh error...");
                        errList.add(strAuth[i]);
                    }
                }
            } catch (CommonException e) {
                // A CommonException from one server is recorded like a false result, so the loop
                // still tries the other server.
                logger.error(strAuth[i] + " refresh exception...");
                errList.add(strAuth[i]);
                e.printStackTrace();
            }
        }

        logger.debug("errList size:" + errList.size());
        logger.info("refreshRadiusClient() exit");
        // An empty list means every configured server refreshed, or that none was configured.
        return errList;
    }
}
