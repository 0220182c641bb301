/*
 * Runs one query on max_register when constructed and keeps the prepared statement and its result
 * set open, so callers walk the rows with beforeFirst, first and next and read the current row
 * through the column getters. With TYPE_ALL every row comes back; any other type adds a filter
 * that drops rows whose temp_delete_flag is 1. After construction the cursor sits on the first
 * row, and the statement is closed only in finalize.
 */
package jp.co.caldabex.nanako.ape;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

/**
 *
 * max_registerの持つ情報を保持するクラス
 *
 */
public class MaxRegister {
	static Logger logger = Logger.getLogger(MaxRegister.class.getName());

	protected static final int TYPE_ALL = 0;
	protected static final int TYPE_UNDELETE = 1;

	/**
	 * The subclass overwrites this cursor and statement after this class has run its own query, so
	 * the getters then read whichever query ran last.
	 */
	ResultSet rs = null;
	PreparedStatement stmtP;

    /**
     * コンストラクタ
     * @param Connection
     * @param iType
     * @throws CommonException
     */
	protected MaxRegister(Connection connNanakoDB, int iType) throws CommonException{
		init(connNanakoDB, iType);
	}

    /**
     * コンストラクタ
     * 全件を取得する
     * @param Connection
     * @throws CommonException
     */
	protected MaxRegister(Connection connNanakoDB) throws CommonException{
		init(connNanakoDB, TYPE_ALL);
	}

    /**
     * 初期化
     * @param Connection
     * @param iType
     * @throws CommonException
     */
	private void init(Connection connNanakoDB, int iType) throws CommonException{

		try {
			StringBuffer sbQuery = new StringBuffer();
			sbQuery.append("select COUNTER,GROUP_ID,RANGE_FROM,RANGE_TO,DETECTOR_CODE,TEMP_DELETE_FLAG from max_register");
			if (iType != TYPE_ALL) {
				sbQuery.append(" where temp_delete_flag!=1");
			}

			stmtP = connNanakoDB.prepareStatement(sbQuery.toString());
			rs = stmtP.executeQuery();
			// This leaves the cursor on row one, so a loop of next() calls must start with
			// beforeFirst or it skips the first row.
			rs.first();

			logger.debug("stmtP.Query > " + stmtP.toString());
		} catch (SQLException sqlex){
			logger.error("Failed to extracting max_register! : " + sqlex.getMessage());
			// Any SQL failure while building or running the query surfaces only as error code
			// RDB022.
			throw new CommonException("RDB022");
		}
    }

	@Override
	protected void finalize() throws Throwable {
		logger.debug("stmtP.close()");
		stmtP.close();
	}

    protected void beforeFirst() throws SQLException{
		rs.beforeFirst();
    }

    protected boolean first() throws SQLException{
		return rs.first();
    }

    protected boolean next() throws SQLException{
		return rs.next();
    }

//現在行の各項目のアクセサ
	protected int getGroupID() throws SQLException{
		return rs.getInt("GROUP_ID");
	}

	protected String getCounter() throws SQLException{
		return rs.getString("COUNTER");
	}

	protected String getRangeFrom() throws SQLException{
		return rs.getString("RANGE_FROM");
	}

	protected String getRangeTo() throws SQLException{
		return rs.getString("RANGE_TO");
	}

	protected String getDetectorCode() throws SQLException{
		return rs.getString("DETECTOR_CODE");
	}

	protected String getTempDeleteFlag() throws SQLException{
		return rs.getString("TEMP_DELETE_FLAG");
	}

}
