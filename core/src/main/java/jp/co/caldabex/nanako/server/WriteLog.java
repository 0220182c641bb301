/*
 * Forwards the fields of a LogItem to LogManager as one access-log record stamped with the current
 * time, either plainly or through the alerting variant. The fixed first argument 2 is passed
 * unchanged on both paths. Any exception raised while reading the item or writing the record is
 * printed, logged at fatal level and swallowed, so a logging failure does not interrupt the
 * caller.
 */
package jp.co.caldabex.nanako.server;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;

import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.common.LogItem;

import org.apache.log4j.Category;

public class WriteLog {

	private static Category log = Category.getInstance(WriteLog.class.getName());
	
	public static void writeAccessLog(LogItem logtem) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{
	    
        try {
            // The timestamp is taken at call time, not from the LogItem.
            LogManager.writeAccessLog(
                    2,
                    new Timestamp(System.currentTimeMillis()),
                    logtem.getInfoOrigin(), logtem.getLoginID(),
                    logtem.getGroupId(), logtem.getIP(),
                    logtem.getAction(), logtem.getStatus(),
                    logtem.getOther());
        } catch (Exception e) {
            // A null logtem also ends up here, because its getters run inside the try.
            e.printStackTrace();
            log.fatal("Exception from LogManager.writeAccessLog = " + e.getMessage());
        }
	}

	public static void writeAccessLogWithAlert(LogItem logtem) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{

        try {
            LogManager.writeAccessLogWithAlert(
                    2,
                    new Timestamp(System.currentTimeMillis()),
                    logtem.getInfoOrigin(), logtem.getLoginID(),
                    logtem.getGroupId(), logtem.getIP(),
                    logtem.getAction(), logtem.getStatus(),
                    logtem.getOther());
            
        } catch (Exception e) {
            e.printStackTrace();
            log.fatal("Exception from LogManager.writeAccessLogWithAlert = " + e.getMessage());
        }
	}
}
