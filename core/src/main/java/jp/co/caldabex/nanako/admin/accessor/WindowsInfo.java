/*
 * Reads and writes the offline-related settings stored in the WINDOWS_INFO table. The static get()
 * needs no accessor instance and hands the read to the bean class of the same simple name.
 * update() runs on an instance built with the caller's login ID, group ID, client IP and input
 * route, which are passed to CommonAccessor together with this class name. The superclass supplies
 * the connection, commit, rollback and log-writing helpers that update() uses. In update(), the
 * settings change is committed first, and then the operation log is written and committed.
 */
package jp.co.caldabex.nanako.admin.accessor;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * WindowsモデルAccessor<BR>
 * Windowsモデルに変更があった時に使用される．<BR>
 */
public class WindowsInfo extends CommonAccessor {
    
    /** Logger */
    private static Logger logger = Logger.getLogger(WindowsInfo.class.getName());
    
    /***************************************************************************
     * コンストラクタ．<BR>
     * 
     * @param registedLoginID 登録情報入力ユーザID
     * @param registedGroupID 登録情報入力グループID
     * @param clientIP クライアント情報
     * @param infoOrigin 入力経路
     */
    public WindowsInfo(
            String registedLoginID,
            int registedGroupID,
            String clientIP,
            String infoOrigin)
        throws CommonException
    {
        super(WindowsInfo.class.getName(),
              registedLoginID, registedGroupID, clientIP, infoOrigin);
    }
    
    /***************************************************************************
     * Windows情報を取得する．<BR>
     * 通常、登録済のWindows情報を取得する．<BR>
     *
     * @return WindowsInfoModel<BR>
     */
    public static jp.co.caldabex.nanako.admin.model.WindowsInfo get() throws CommonException {
        logger.info("accessor.WindowsInfo.get():START!!");
        try {
            // beanのインスタンス化
            jp.co.caldabex.nanako.admin.bean.WindowsInfo windows_info;
            // The read is done entirely by the bean; this method only turns failures into
            // CommonException codes.
            windows_info = new jp.co.caldabex.nanako.admin.bean.WindowsInfo();
            
            // 結果をモデルクラスに積めて返す．
            jp.co.caldabex.nanako.admin.model.WindowsInfo mWindowsInfo;
            mWindowsInfo = windows_info.get();
            return mWindowsInfo;
        } catch ( CommonException ce ) {
            ce.printStackTrace();
            throw ce;
        } catch ( Exception e ) {
            e.printStackTrace();
            throw new CommonException("SYS019"); // 予期しないエラー
        }
    }
    
    /***************************************************************************
     * Windows情報を登録する．<BR><BR>
     * <BR>
     * WindowsInfoの内容をDBにUPDATEし、操作ログを保存する。<BR>
     * 失敗した場合はROLLBACKを行う。<BR>
     *
     * @param mWindowsInfo 新しいWindowsモデルクラスのインスタンス<BR>
     */
    public void update(jp.co.caldabex.nanako.admin.model.WindowsInfo mWindowsInfo)
        throws CommonException, ValidationException {
        logger.info("accessor.WindowsInfo.update(WindowsInfoModel):START!!");
        
        // プリペアドクエリ資材
        StringBuffer sbPrepareQuery = new StringBuffer();
        
        try {
            // 1.変更後の内容をDBにUPDATEする
            // プリペアドクエリ作成
            sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
            // The statement has no WHERE clause, so it writes these five columns on every row of
            // WINDOWS_INFO; the row-count check below then accepts the result only when the table
            // holds exactly one row.
            sbPrepareQuery.append("update WINDOWS_INFO set");
            sbPrepareQuery.append(" OFFLINE_ENABLE=?");
            sbPrepareQuery.append(",OFFLINE_RESOURCES_LIMI=?");
            sbPrepareQuery.append(",OFFLINE_RESOURCES_NUM=?");
            sbPrepareQuery.append(",OFFLINE_ATTACK=?");
            sbPrepareQuery.append(",OFFLINE_ATTACK_COUNT=?");
            
            PreparedStatement stmtP =
                connNanakoDB.prepareStatement(sbPrepareQuery.toString());
            // Parameter indexes follow the column order of the query text, and all five values are
            // bound as ints, so a new column needs both a placeholder and a setInt at the next
            // index.
            stmtP.setInt     (1, mWindowsInfo.getOfflineEnable());
            stmtP.setInt     (2, mWindowsInfo.getOfflineResourcesLimi());
            stmtP.setInt     (3, mWindowsInfo.getOfflineResourcesNum());
            stmtP.setInt     (4, mWindowsInfo.getOfflineAttack());
            stmtP.setInt     (5, mWindowsInfo.getOfflineAttackCount());
            
            logger.debug("stmtP------" + stmtP.toString());
            int NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated----" + NumOfUpdated);
            
            stmtP.close();
            
            // Both zero rows (empty table) and more than one row count as failure; the
            // CommonException thrown here goes to the handler below, which rolls back.
            if(NumOfUpdated != 1){
                logger.error("WindowsInfoNumOfUpdate!=1!!");
                // DBエラーです。更新に失敗しました。
                throw new CommonException("RDB025");
            }
            
            // 2.更新が正常に終了した場合、COMMITを行う。
            autoCommitNanakoDB4Success();
            
            // 3.操作ログの保存を行う．
            logAction = "OA3301";      // WindowのOFFLINE設定変更
            logStatus = "OS0303";      // 変更完了
            writeLog();
            
            // 4.操作ログのCOMMIT
            autoCommitLogDB4Success();
            
        } catch ( SQLException se ) {
            // Every handler calls rollbackNanakoDB4Failed() before rethrowing; SQL errors are
            // mapped to RDB025, while validation and common exceptions keep their own type and
            // code.
            se.printStackTrace();
            // 処理が正常に終了しなかった場合、ROLLBACKを行う。
            rollbackNanakoDB4Failed();
            
            // DBエラーです。更新に失敗しました。
            throw new CommonException("RDB025");
        } catch ( ValidationException ve ) {
            ve.printStackTrace();
            // 処理が正常に終了しなかった場合、ROLLBACKを行う。
            rollbackNanakoDB4Failed();
            
            throw ve;
        } catch ( CommonException ce ) {
            ce.printStackTrace();
            // 処理が正常に終了しなかった場合、ROLLBACKを行う。
            rollbackNanakoDB4Failed();
            
            throw ce;
        }
        
        logger.debug("accessor.WindowsInfo.update(WindowsInfoModel):END!!");
    }
}
