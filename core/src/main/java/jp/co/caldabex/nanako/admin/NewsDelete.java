/*
 * Deletes one news group for a group and returns to the news delete list. The target group ID
 * depends on the login: a group above 100 may only delete within its own group, which must match
 * the GROUP_ID parameter, while other logins act on the group held in the session NEWS object,
 * with 100 also marking the request as admin news. After deleting the NEWS rows for that group and
 * the GROUP parameter, it resets GROUPMASTER.NEWS_GROUP to 0 if the deleted group was the checked
 * one, then reloads the list into the session, forwards to the delete page and writes an operation
 * log entry.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.News;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * <pre>
 * <br>設定項目-->ニュース　削除　実行処理。
 * </pre>
 */
public class NewsDelete extends CommonController {
    /**
     * <br>Log4j.
     */
    static Logger logger = Logger.getLogger(NewsDelete.class.getName());

    /**
     * <br>操作ログ用アクション
     */
    private String strForLogAction = "OA1904";

    /**
     * <br>操作ログ用ステータス
     */
    private String strForLogStatus = "OS0307";

    /**
     * <br>親クラスをオーバーライドした時、このメソッドを必ず書いてください。
     * @throws Exception.
     */
    public NewsDelete() throws Exception {
        //カンバスネームを登録します。
        super("NewsDelete");
    }

    /**
     * <br>この画面のmodelを読み込みます。
     * @param ハッシュテーブル,リクエスト,レスポンス.
     * @return 無し。
     * @throws ServletException,IOException.
     */
    public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {
        super.processRequest(params, req, res, config);
        logger.debug(this.getClass().toString() + " :Start!");
        String strCode = "";

        HttpSession session = req.getSession(false);
        News news = (News) session.getAttribute("NEWS");
        LoginUser login = (LoginUser) session.getAttribute("LOGIN");

        String strAdmin_News = (String) params.get("ADMIN_NEWS");
        if (strAdmin_News == null)
            strAdmin_News = "0";

        String strGroup_ID = login.getGroupID();
        String strAspMode = "";
        // In ASP mode the validation code gets an R suffix, so NWS002 becomes NWS002R.
        if ("ON".equals(ServerLicense.isSerialCodeASPMode())) {
            strAspMode = "R";
        }

        // Example: a login in group 205 that posts GROUP_ID 205 keeps 205; one that posts 300 is
        // rejected with NWS002 before any database work.
        if (strGroup_ID != null && Integer.parseInt(strGroup_ID) > 100) {
            if (!strGroup_ID.equals(params.get("GROUP_ID"))) {
                ValidationException validex = new ValidationException();
                validex.setErrorList("NWS002" + strAspMode);
                throw validex;
            }
        } else if ("100".equals(news.getGroup_ID())) {
            strAdmin_News = "1";
            strGroup_ID = "100";
        } else {
            strGroup_ID = news.getGroup_ID();
        }

        StringBuffer sbPrepareQuery = new StringBuffer();

        try {
            createConnection("nanakodb");
            logger.debug("Message--->>>createConnection(\"nanakodb\")");

            sbPrepareQuery.append("DELETE FROM news WHERE");
            sbPrepareQuery.append(" GROUP_ID=?");
            sbPrepareQuery.append(" AND NEWS_GROUP=?");

            // deleteの発行
            PreparedStatement stmtP = connection.prepareStatement(sbPrepareQuery.toString());

            // Both placeholders are bound as integers, so GROUP must be numeric; a non-numeric
            // value throws inside the try and ends as SYS019 after a rollback.
            stmtP.setInt(1, Integer.parseInt(strGroup_ID));
            stmtP.setInt(2, Integer.parseInt((String) params.get("GROUP")));
            logger.debug("stmtP------" + stmtP.toString());

            int NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NewsDelete----" + "G_ID=" + strGroup_ID + " N_GROUP=" + params.get("GROUP"));
            stmtP.close();

            // The delete is committed before the GROUPMASTER check, so a failure in the update
            // below rolls back only that update.
            connection.commit();

            // If the deleted news group is the one recorded as checked for this group, the group's
            // NEWS_GROUP is reset to 0 so it no longer points at a removed group.
            if ((news.getChecked_News_ID()).equals((String) params.get("GROUP"))) {
                sbPrepareQuery = new StringBuffer();
                sbPrepareQuery.append("UPDATE GROUPMASTER SET NEWS_GROUP = 0 WHERE GROUP_ID = ?");
                stmtP = connection.prepareStatement(sbPrepareQuery.toString());
                stmtP.setInt(1, Integer.parseInt(strGroup_ID));
                logger.debug("stmtP------" + stmtP.toString());
                NumOfUpdated = stmtP.executeUpdate();
                logger.debug("NumOfUpdated----" + NumOfUpdated);
                stmtP.close();

                connection.commit();
            }
            // strCode takes the form news group:group ID, for example 3:205, and goes into the
            // last field of the operation log.
            strCode = params.get("GROUP") + ":" + strGroup_ID;
        } catch (SQLException ex) {
            logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
            ex.printStackTrace();
            connection.rollback();
            throw new CommonException("RDB024");
        } catch (CommonException ex) {
            logger.error(req.getRemoteAddr() + "," + ex.getMessage());
            connection.rollback();
            throw ex;
        } catch (Exception ex) {
            logger.error(req.getRemoteAddr() + "," + ex.getMessage());
            ex.printStackTrace();
            connection.rollback();
            throw new CommonException("SYS019");
        } finally {
            closeConnection("nanakodb");
            logger.debug("Message--->>>closeConnection(\"nanakodb\")");
        }

        // The list is reloaded after the delete so the page shows what remains for the same group,
        // ordered by news group.
        String sql = "SELECT NEWS_GROUP,NEWS_TITLE FROM NEWS WHERE GROUP_ID = '" + strGroup_ID + "' ORDER BY NEWS_GROUP";
        try {
            news = new News(sql);
            logger.debug("News.size():" + news.size());
        } catch (SQLException ex) {
            logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
            ex.printStackTrace();
            throw new CommonException("RDB022", ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new CommonException("SYS020", ex);
        }

        // The reloaded News carries the resolved group ID forward to the next request.
        news.setGroup_ID(strGroup_ID);

        req.setAttribute("LOGIN", login);
        session.setAttribute("NEWS", news);
        ServletContext sc = config.getServletContext();
        sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.News_Delete")).forward(req, res);
        logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID() + "," + login.getGroupID());
        // 操作ログ情報登録
        LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()), "web", login.getOrgLoginID(), login.getGroupID(), req.getRemoteAddr(), strForLogAction, strForLogStatus, strCode);
    }
}
