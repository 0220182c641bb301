/*
 * Loads the LOG_ARCHIVE table through a CachedBean query and turns the row whose ARCHIVE_LOG value
 * matches a given key into an archive settings model. get scans forward from the first row. It
 * copies the flag, cycle, weekday, day, time and retention period columns, and it reports any
 * failure as a CommonException with code SYS019.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.nanako.admin.AutoLogArchiveEntry;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

public class AutoLogArchive extends CachedBean
{
	static Logger logger = Logger.getLogger(AutoLogArchiveEntry.class.getName());

    public AutoLogArchive() throws Exception {
        super(
            "nanakodb",
            "select ARCHIVE_LOG,ARCHIVE_FLAG,ARCHIVE_CYCLE,CYCLE_WDAY,CYCLE_DAY,CYCLE_TIME,ARCHIVE_LOG,PERIOD_MONTH,PERIOD_YEAR from LOG_ARCHIVE" );
    }

	public jp.co.caldabex.nanako.admin.model.AutoLogArchive get(String ArchiveFlag) throws SQLException, Exception {
	    jp.co.caldabex.nanako.admin.model.AutoLogArchive marchive = new jp.co.caldabex.nanako.admin.model.AutoLogArchive();
	    try{
            this.first();
            // Advances one row at a time until ARCHIVE_LOG equals the key, so the first matching
            // row wins. A null key throws here, and the catch below handles it.
            while ( !ArchiveFlag.equals( this.getString("ARCHIVE_LOG")) )
                this.next();

            marchive.setArchive_log(this.getString("ARCHIVE_LOG"));
            marchive.setArchive_flag(this.getString("ARCHIVE_FLAG"));
            marchive.setArchive_cycle(this.getInt("ARCHIVE_CYCLE"));
            marchive.setCycle_day(this.getInt("CYCLE_DAY"));
            marchive.setCycle_wday(this.getInt("CYCLE_WDAY"));
            marchive.setCycle_time(this.getInt("CYCLE_TIME"));
            marchive.setPeriod_month(this.getInt("PERIOD_MONTH"));
            marchive.setPeriod_year(this.getInt("PERIOD_YEAR"));

        } catch (Exception e) {
            e.printStackTrace();
            logger.debug( this.getClass().toString() + ": get model failed!" );
			throw new CommonException("SYS019");
        }
		return marchive;
    }
}
