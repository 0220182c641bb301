/*
 * Reads the max_register_history rows of the overall group, GROUP_ID '0', whose RANGE_FROM equals
 * a given value, and serves them through the parent's cursor methods and column getters.
 */
package jp.co.caldabex.nanako.ape;

import java.sql.Connection;
import java.sql.SQLException;

import jp.co.caldabex.util.CommonException;

/**
 *
 * 履歴専用のmax_registerの持つ情報を保持するクラス
 *
 */
public class MaxRegisterHistory extends MaxRegister {

	protected MaxRegisterHistory(Connection connNanakoDB) throws CommonException{
		super(connNanakoDB);
	}

    /**
     * コンストラクタ
     * 全体(GROUP_ID 0)の指定RANGE_FROMの履歴を取得する
     * @param Connection
     * @param range_from
     * @throws CommonException
     */
	protected MaxRegisterHistory(Connection connNanakoDB, String range_from) throws CommonException{
		// The parent constructor first runs its full max_register query. This init then replaces
		// stmtP and rs, so afterwards only the history rows are visible.
		super(connNanakoDB);
		init(connNanakoDB, range_from);
	}

    /**
     * 初期化
     * @param Connection
     * @param range_from
     * @throws CommonException
     */
	private void init(Connection connNanakoDB, String range_from) throws CommonException{

		try {
			StringBuffer sbQuery = new StringBuffer();
			sbQuery.append("select COUNTER,GROUP_ID,RANGE_FROM,RANGE_TO,DETECTOR_CODE from max_register_history");
			sbQuery.append(" where GROUP_ID='0'");
			sbQuery.append(" and RANGE_FROM=?");

			stmtP = connNanakoDB.prepareStatement(sbQuery.toString());
			// The range value is bound as a parameter, not concatenated into the SQL.
			stmtP.setString(1, range_from);
			rs = stmtP.executeQuery();
			rs.first();

			logger.debug("stmtP.Query > " + stmtP.toString());
		} catch (SQLException sqlex){
			logger.error("Failed to extracting max_register! : " + sqlex.getMessage());
			throw new CommonException("RDB022");
		}
    }

}
