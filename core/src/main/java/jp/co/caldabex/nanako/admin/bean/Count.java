/*
 * Runs a query passed in by the caller, which must return exactly one row, and reads that row's
 * CNT column as an int.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;

import jp.co.caldabex.framework.entity.CachedBean;

public class Count extends CachedBean {

	/** Database Name */
	private static final String NANAKODB = "nanakodb";

	/** Column count */
	private static final String COUNT = "CNT";

	public Count(String sql) throws Exception {
		super(NANAKODB,sql);
		if (this.size() != 1) throw new Exception("Illegal data");
		// Moves onto the single row so getCount can read it.
		next();
	}

	public int getCount() throws SQLException {
		return getInt(COUNT);
	}

}
