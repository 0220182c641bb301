/*
 * Keeps one nanakodb connection with auto-commit off and a cache of the undeleted max_register
 * rows, keyed by group id as a string and filled once at construction. The count methods recompute
 * a group's user count and write it encrypted together with a rebuilt detector code, then commit
 * or roll back as one unit. The add and delete methods insert or soft-delete a row and bring the
 * cache in step. The read methods answer from the cache, and the range methods use the overall
 * group "0". Callers construct an instance, use it, then call close to hand the connection back.
 */
package jp.co.caldabex.nanako.ape;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import jp.co.caldabex.framework.entity.ConnectionManager;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

/**
 *
 * max_registerの操作(利用者数のカウント・適用範囲の取得等)を制御する。
 * "0"は全体のことを示す。101以上はグループのカウンター＆レンジ。
 */
public class ControlMaximumRegister {
    Logger logger = Logger.getLogger(ControlMaximumRegister.class.getName());
    /**
     * Formats today's date as yyyy-MM-dd, the layout convertDate2Mills parses and the creation
     * date written into new detector codes.
     */
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Filled in init; entries are added or removed only by addGroup2MaximumRegister and
     * deleteGroup2MaximumRegister. Keys are String.valueOf(groupID), so every lookup must turn an
     * int id into a string the same way.
     */
    private HashMap mapMaximumRegister = null;      //(Key:GROUP_ID  Val:MaximumRegister)

    private Connection connNanakoDB;    //nanakoDB

    /**
     * コンストラクタ
     */
    public ControlMaximumRegister() throws CommonException {
        logger.debug("new ControlMaximumRegister!");

        init();
    }

    /**
     * 初期化
     */
    private void init() throws CommonException {
        //nanakoDBのみ接続
        ConnectionManager connManager = ConnectionManager.getInstance();
        try {
            connNanakoDB = connManager.getConnection("nanakodb");
            // With auto-commit off, each public method decides when its writes become visible,
            // committing once at the end or rolling back on failure.
            connNanakoDB.setAutoCommit(false);
            PreparedStatement stmtP = null;

        }catch(CommonException comex){
            logger.error("Failed in initialization at getConnextion!! : " + comex.getErrorCode() + " : " + comex.getErrorMessage());
            throw comex;
        } catch (SQLException sqlex) {
            logger.error("Failed in initialization at setAutoCommit!! : " + sqlex.getMessage());
            throw new CommonException("RDB032");
        }

        try{
            MaxRegister maxReg = new MaxRegister(connNanakoDB, MaxRegister.TYPE_UNDELETE);
            mapMaximumRegister = new HashMap();
            // The MaxRegister constructor already moved the cursor to the first row. Resetting it
            // makes the first next() land on that row instead of skipping it.
            maxReg.beforeFirst();
            while(maxReg.next()){
                String strCounter = maxReg.getCounter();
                int iGroupID = maxReg.getGroupID();
                String strFrom = maxReg.getRangeFrom();
                String strTo = maxReg.getRangeTo();
                String strCode = maxReg.getDetectorCode();

                MaximumRegister mr = new MaximumRegister(strCounter, iGroupID, strFrom, strTo, strCode);
                // If two rows share a GROUP_ID, the row read later replaces the earlier one in the
                // map.
                mapMaximumRegister.put(String.valueOf(iGroupID), mr);
            }

        }catch (SQLException sqlex) {
            logger.error("SQLException : "+sqlex.getMessage());
            throw new CommonException("RDB022");
        }
    }

    /**
     * closeメソッド
     */
    public void close() throws CommonException {
        try {
            //nanakoDBのみ切断
            ConnectionManager connManager = ConnectionManager.getInstance();
            if(connNanakoDB != null) {
                // Auto-commit is restored before the connection goes back to ConnectionManager.
                // Clearing the field afterwards makes a second close, such as the one from
                // finalize, skip the release.
                connNanakoDB.setAutoCommit(true);
                connManager.freeConnection("nanakodb",connNanakoDB);
                logger.debug("CMR log : freeConnection success.");
            }
            connNanakoDB = null;

        }catch (CommonException comex) {
            //ConnectionManagerからの例外の場合。
            logger.error("Failed in closing at freeConnextion!! : " + comex.getErrorCode() + " : " + comex.getErrorMessage());
            throw comex;
        } catch (SQLException e) {
            //setAutoCommitからの例外の場合。
            logger.error("Failed in closing at freeConnextion!! : " + e.getErrorCode() + " : " + e.getMessage());
            e.printStackTrace();
            throw new CommonException("SYS019");
        }
    }

    /**
     * 指定グループ(101以上の場合)と全体("0")のmax_registerを更新してコミットする。
     * 失敗した場合はrollbackする。
     */
    public synchronized void countMaximunRegister(String TargetGroupID) throws CommonException {
        try {
            int iTargetGroupID;
            try {
                iTargetGroupID = Integer.parseInt(TargetGroupID);
            } catch (NumberFormatException ne) {
                //パラメータがキャストできない場合は、例外を投げる
                logger.error("invalid TargetGroupID!! : " + TargetGroupID);
                throw new CommonException("SYS019");
            }

            // Only ids of 101 or more get their own update. Example: "105" updates group 105 and
            // then group 0, while "50" or "0" updates only group 0. A non-numeric id becomes
            // SYS019 and takes the CommonException path below, which rolls back.
            if(iTargetGroupID>=101){
                updateMaximunRegister(TargetGroupID);
            }
            updateMaximunRegister("0");

            // One commit covers both updates, so the group counter and the overall counter change
            // together or not at all.
            connNanakoDB.commit();

        } catch (SQLException sqlex) {
            //commitで発生
            logger.error("SQLException : "+sqlex.getMessage());
            sqlex.printStackTrace();
            // Rollback runs before the rethrow. If the rollback itself fails, its RDB032 replaces
            // the original error.
            rollbackNanakoDB();
            throw new CommonException("RDB032");
        } catch (CommonException comex) {
            //パラメータ不正・updateMaximunRegisterで発生
            rollbackNanakoDB();
            logger.error("failed to updating MaximumRegister!! : " + comex.getErrorCode() + " : " + comex.getErrorMessage());
            throw comex;
        }
    }

    /**
     * 保持している全グループのmax_registerを更新してコミットする。
     */
    public synchronized void countMaximunRegister() throws CommonException {
        String strGroupID = null;
        try {
            // Walks every cached group, including "0" when it is loaded, and updates each one
            // without committing. The single commit after the loop makes the whole pass atomic,
            // and any failure rolls all of it back.
            Iterator it = mapMaximumRegister.values().iterator();
            while(it.hasNext()){
                MaximumRegister mr = (MaximumRegister)it.next();
                strGroupID = String.valueOf(mr.getGroupID());
                updateMaximunRegister(strGroupID);
            }

            connNanakoDB.commit();

        } catch (SQLException sqlex) {
            logger.error("SQLException : "+sqlex.getMessage());
            sqlex.printStackTrace();
            rollbackNanakoDB();
            throw new CommonException("RDB032");
        } catch (CommonException comex) {
            rollbackNanakoDB();
            logger.error("failed to updating MaximumRegister!! : " + comex.getErrorCode() + " : " + comex.getErrorMessage());
            throw comex;
        }
    }

    /**
     * countMaximunRegister()で使われる。
     * 指定グループIDのmax_registerを有効利用者数で更新する（コミットはしない）
     */
    private void updateMaximunRegister(String strGroupID) throws CommonException {
        try{
            // Only groups present in the cache can be updated. An unknown id ends with SYS019,
            // which the callers roll back.
            MaximumRegister mr = (MaximumRegister)mapMaximumRegister.get(strGroupID);
            if(mr == null){
                throw new CommonException("SYS019");
            }
            // The row is written only when compareMaximum2Validness returns 1. Any other result
            // leaves both the table and the cache untouched.
            if(mr.compareMaximum2Validness(connNanakoDB) == 1){
                //比較結果が1の場合は次の更新処理へ
            }else{
                //それ以外は更新しない
                return;
            }

            StringBuffer sb = new StringBuffer();
            sb.append("update max_register");
            sb.append(" set counter=?");
            sb.append(",detector_code=?");
            sb.append(" where group_id=?");

            PreparedStatement stmtP = connNanakoDB.prepareStatement(sb.toString());

            //有効利用者数を取得
            int iValidnessUserCount = mr.getValidnessUserCount(connNanakoDB);

            //値の暗号化
            String encValidnessUserCount = CipherData.encrypt(String.valueOf(iValidnessUserCount));
            //detectorcodeも更新
            DetectorCode dc = new DetectorCode(mr.getDetectorCode());
            // The detector code is rebuilt from the stored encrypted one, with only its
            // maximum-register field replaced by the new count and then re-encrypted. The counter
            // column gets the same count, encrypted separately.
            dc.updateDetectorCode(iValidnessUserCount);

            stmtP.setString(1, encValidnessUserCount);
            stmtP.setString(2, dc.getEncDetectorCode());
            stmtP.setString(3, strGroupID);
            logger.debug("stmtP.Query > " + stmtP.toString());
            // There is no commit here; the caller commits or rolls back. The cached entry is
            // updated right after, so later reads match the written count.
            stmtP.executeUpdate();

            //MaximumRegister側のデータも更新しておく
            mr.setMaximumRegister(iValidnessUserCount);
            stmtP.close();

        }catch(SQLException sqlex){
            logger.error("Failed to updating max_register! : " + sqlex.getMessage());
            sqlex.printStackTrace();
            // SQL failures become RDB025, which the count methods catch as a CommonException and
            // roll back.
            throw new CommonException("RDB025");
        }
    }

    /**
     * 全てのmaximum_registerの値をhashmapに詰めて返す。
     */
    public HashMap getAllMaximumRegister() {
        // Builds a new map from group id to the maximum-register value as a string, so changes to
        // the returned map do not touch the cache.
        HashMap mapAllMaximumRegister = new HashMap();

        Iterator it = mapMaximumRegister.values().iterator();
        while(it.hasNext()){
            MaximumRegister mr = (MaximumRegister)it.next();
            String strGroupID = String.valueOf(mr.getGroupID());
            String strMaxReg = String.valueOf(mr.getMaximumRegister());
            mapAllMaximumRegister.put(strGroupID, strMaxReg);
        }
        return mapAllMaximumRegister;
    }


    /**
     * 指定グループIDのmaximum_registerの最大ユーザー数を取得する
     */
    public int getMaximumRegister(int groupID) throws CommonException {
        String strGroupID = String.valueOf(groupID);
        // The int id is turned into the same string form used as the map key. An id that is not in
        // the cache gives SYS019.
        MaximumRegister mr = (MaximumRegister)mapMaximumRegister.get(strGroupID);
        if(mr == null){
            throw new CommonException("SYS019");
        }
        return mr.getMaximumRegister();
    }


    /**
     * 全体(グループID 0)の最大ユーザー数を取得する
     */
    public int getMaximumRegister() throws CommonException {
        return getMaximumRegister(0);
    }


    /**
     * 指定グループID(文字列)のmaximum_registerの最大ユーザー数を取得する
     */
    public int getMaximumRegister(String strGroupID) throws CommonException {
        try{
            int groupID = 0;
            // A null id means the overall group 0. Text that is not an integer gives GRP112, not
            // the SYS019 used for unknown ids.
            if(strGroupID != null){
                groupID = Integer.parseInt(strGroupID);
            }else{//nullの場合は全体
                groupID = 0;
            }
            return getMaximumRegister(groupID);
        }catch(NumberFormatException nfex){//パラメータ不正
            throw new CommonException("GRP112");
        }
    }


    /**
     * 区切り" - "、書式0で適用範囲を取得する
     */
    public String getRange(){
        return getRange(" - ",0);
    }


    /**
     * 適用範囲を取得する
     */
    public String getRange(String strJoint, int format) {
        //全体の適用範囲を取得
        MaximumRegister mr = (MaximumRegister)mapMaximumRegister.get("0");

        // Only group "0" is read. Hyphens become slashes because getNewFormatDate and the
        // tokenizers split on '/'. Example: a stored yyyy-03-05 becomes yyyy/03/05; format 1 makes
        // it yyyy/3/5, format 2 makes it yyyy年3月5日, and any other format keeps yyyy/03/05.
        String strFrom = mr.getRangeFrom().replace('-', '/');
        String strTo = mr.getRangeTo().replace('-', '/');

        if (format == 1) {
            strFrom = getNewFormatDate(strFrom);
            strTo = getNewFormatDate(strTo);
            return strFrom + strJoint + strTo;
        } else if (format == 2) {
            strFrom = getNewFormatDate(strFrom);
            strTo = getNewFormatDate(strTo);

            // Splits the zero-stripped date into year, month and day, and appends 年, 月 and 日 to
            // them in turn.
            StringTokenizer stDate = new StringTokenizer(strFrom, "/");
            String stDate1 = stDate.nextToken();
            String stDate2 = stDate.nextToken();
            String stDate3 = stDate.nextToken();
            String strNewFrom = stDate1.concat("年") + stDate2.concat("月") + stDate3.concat("日");
            stDate = new StringTokenizer(strTo, "/");
            stDate1 = stDate.nextToken();
            stDate2 = stDate.nextToken();
            stDate3 = stDate.nextToken();
            String strNewTo = stDate1.concat("年") + stDate2.concat("月") + stDate3.concat("日");

            return strNewFrom + strJoint + strNewTo;

        } else {
            return strFrom + strJoint + strTo;
        }
    }


    /**
     * Uses the range of the overall group "0". Today and both bounds are reduced to local
     * midnight, so the test compares whole days and includes both ends: a day equal to RANGE_FROM
     * or RANGE_TO counts as within range.
     */
    public synchronized boolean isWithinRange(){
        boolean iWR = false;

        MaximumRegister mr = (MaximumRegister)mapMaximumRegister.get("0");


        //指定範囲内かのチェック
        long target = convertDate2Mills(df.format(Calendar.getInstance().getTime()));
        long rangeFrom = convertDate2Mills(mr.getRangeFrom());
        long rangeTo = convertDate2Mills(mr.getRangeTo());
        logger.debug("iWR : Calendar          >>> " + df.format(Calendar.getInstance().getTime()));
        logger.debug("iWR : mr.getRangeFrom() >>> " + mr.getRangeFrom());
        logger.debug("iWR : mr.getRangeTo()   >>> " + mr.getRangeTo());

        if (target >= rangeFrom && target <= rangeTo) {
            iWR = true;
        }
        return iWR;
    }


    /**
     * 日時(yyyy-mm-dd)の文字列からミリ秒に変換する
     */
    private long convertDate2Mills(String strDate){
        // Reads year, month and day at fixed positions 0-4, 5-7 and 8-10, so any single separator
        // works but the parts must be zero-padded. The month is lowered by one because Calendar
        // counts months from 0.
        Calendar tmpCal = Calendar.getInstance();
        tmpCal.set(Integer.parseInt(strDate.substring(0,4)),
                Integer.parseInt(strDate.substring(5,7))-1,
                Integer.parseInt(strDate.substring(8,10)),
                0,0,0);
        // The six-argument set leaves the current millisecond in place. Clearing it makes two
        // calls for the same day return equal values.
        tmpCal.set(Calendar.MILLISECOND, 0);
        return tmpCal.getTimeInMillis();
    }


    /**
     * yyyy/mm/ddの月・日の先頭の0を取り除いた形式に変換する。
     */
    public String getNewFormatDate(String strDate){
        String strNewDate = strDate;
        // Checks the first digit of the month (index 5) and of the day (index 8) of a yyyy/mm/dd
        // string. Only when one of them is '0' are both parts reparsed as integers, which drops
        // the leading zero: yyyy/03/12 becomes yyyy/3/12, while yyyy/11/25 comes back unchanged.
        if(strDate.substring(5,6).equals("0")||strDate.substring(8,9).equals("0")){
            StringTokenizer stDate = new StringTokenizer(strNewDate, "/");
            String stDate1 = stDate.nextToken();
            String stDate2 = stDate.nextToken();
            String stDate3 = stDate.nextToken();
            int istDate2 = Integer.parseInt(stDate2);
            int istDate3 = Integer.parseInt(stDate3);
            strNewDate = stDate1 + "/" + istDate2 + "/" + istDate3;
        }
        return strNewDate;
    }

    /**
     * Counts the group's users that have a lock_info row matching on both user id and group id,
     * where neither row has delete_flag 1 and the lock does not have invalid_flag 1. That count,
     * the MonthlyInfo range and today's date go into a new max_register row and its detector code.
     */
    public synchronized void addGroup2MaximumRegister(int groupID) throws CommonException{
        PreparedStatement stmtP = null;
        int count;
        String  strRangeFrom,
        strRangeTo;

        try{
            StringBuffer sbSql = new StringBuffer();
            sbSql.append("select count(*) as CNT");
            sbSql.append(" from usermaster U,lock_info L");
            sbSql.append(" where (U.user_id=L.user_id and U.group_id=L.group_id) and (U.delete_flag!=1 and L.delete_flag!=1) and (L.invalid_flag!=1)");
            sbSql.append(" and U.group_id=?");

            stmtP = connNanakoDB.prepareStatement(sbSql.toString(),
                    java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
            stmtP.setInt(1, groupID);
            logger.debug("stmtP.Query > " + stmtP.toString());
            ResultSet rs = stmtP.executeQuery();
            rs.first();
            count = rs.getInt("CNT");

            MonthlyInfo mi = new MonthlyInfo(connNanakoDB);
            strRangeFrom = mi.getRangeFrom();
            strRangeTo = mi.getRangeTo();

        }catch (SQLException sqlex) {
            logger.error("SQLException : " + sqlex.getMessage());
            sqlex.printStackTrace();
            // A failure here comes before the insert, so there is nothing to roll back and only
            // RDB022 is thrown.
            throw new CommonException("RDB022");
        }

        //detectorcodeの作成
        String strSerialCode = ServerLicense.getSerialCode();
        String strPretime = df.format(Calendar.getInstance().getTime());
        // The detector code holds the server serial code, today's date, the count, the group id
        // and the range bounds, in that order.
        DetectorCode dc = new DetectorCode(strSerialCode,strPretime,count,groupID,strRangeFrom,strRangeTo);
        String encDetectorCode = dc.getEncDetectorCode();
        //counter変数の暗号化
        String encCounter = CipherData.encrypt(String.valueOf(count));

        //max_registerへ登録
        try{
            StringBuffer sbSql2 = new StringBuffer();
            sbSql2.append("insert into max_register");
            sbSql2.append(" (COUNTER,GROUP_ID,RANGE_FROM,RANGE_TO,DETECTOR_CODE,TEMP_DELETE_FLAG)");
            // TEMP_DELETE_FLAG is written as '0', so the row passes the undeleted filter when init
            // reloads the cache.
            sbSql2.append(" values (?,?,?,?,?,'0')");
            stmtP = connNanakoDB.prepareStatement(sbSql2.toString());
            stmtP.setString(1, encCounter);
            stmtP.setInt(2, groupID);
            stmtP.setString(3, strRangeFrom);
            stmtP.setString(4, strRangeTo);
            stmtP.setString(5, encDetectorCode);
            logger.debug("stmtP.Query > " + stmtP.toString());
            stmtP.executeUpdate();

            //mapMaximumRegisterの更新
            MaximumRegister mr = new MaximumRegister(encCounter, groupID,  strRangeFrom, strRangeTo, encDetectorCode);
            String strGroupID = String.valueOf(groupID);
            mapMaximumRegister.put(strGroupID, mr);

            stmtP.close();

            // The commit follows the cache update. On an SQL failure the insert is rolled back and
            // RDB023 is thrown.
            connNanakoDB.commit();

        }catch(SQLException sqlex){
            logger.error("Failed to inserting into max_register! : " + sqlex.getMessage());
            sqlex.printStackTrace();
            rollbackNanakoDB();
            throw new CommonException("RDB023");
        }

    }

    /**
     * Soft-deletes by setting temp_delete_flag to '1', so the TYPE_UNDELETE query in init skips
     * the row on the next load, and drops the group from the cache.
     */
    public synchronized void deleteGroup2MaximumRegister(int groupID) throws CommonException{
        try{
            StringBuffer sbUp = new StringBuffer();
            sbUp.append("update max_register");
            sbUp.append(" set temp_delete_flag='1'");
            sbUp.append(" where group_id=?");

            PreparedStatement stmtP = connNanakoDB.prepareStatement(sbUp.toString());
            stmtP.setInt(1, groupID);

            logger.debug("stmtP.Query > " + stmtP.toString());
            stmtP.executeUpdate();

            //mapMaximumRegisterから削除
            String strGroupID = String.valueOf(groupID);
            // If the group was not cached, the update is rolled back and SYS020 is thrown, keeping
            // table and cache in step. The commit runs only after both steps succeed.
            if(mapMaximumRegister.remove(strGroupID) == null){
                //削除に失敗
                rollbackNanakoDB();
                logger.error("Failed to removing at mapMaximumRegister!");
                throw new CommonException("SYS020");
            }

            stmtP.close();
            connNanakoDB.commit();
        }catch(SQLException sqlex){
            logger.error("Failed to updating max_register! : " + sqlex.getMessage());
            sqlex.printStackTrace();
            rollbackNanakoDB();
            throw new CommonException("RDB025");
        }
    }



    /**
     * Controller Rollback
     * @throws CommonException
     */
    private void rollbackNanakoDB() throws CommonException{
        try{
            // Every writing method calls this on failure. A failed rollback is reported as RDB032.
            connNanakoDB.rollback();
        }catch(SQLException sx){
            logger.error("failed to rollback! "  + sx.getMessage());
            throw new CommonException("RDB032");
        }
    }

    protected HashMap getMapMaximumRegister(){
        // Returns the live cache, not a copy, so changes made through it affect every later
        // lookup.
        return mapMaximumRegister;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        logger.debug("finalize.");
        close();
    }
}
