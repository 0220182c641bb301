/*
 * Builds the news list screen for one group. It reads the group's settings, the group's news
 * titles and the master group's selected entry, then forwards to the list page. A login group of
 * 100 or above is used as is. Otherwise a GROUP_ID request value picks the group, defaulting to
 * master group 100, and a non-master choice sets the request OPERATION to ADMIN. The resulting
 * News, carrying the group's chosen number, master-news flag, ID and name, goes into the session,
 * where NewsInput reads it back.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.News;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * @see jp.co.caldabex.framework.controller.CommonController
 */
public class NewsList extends CommonController
{
    static Logger logger = Logger.getLogger(NewsList.class.getName());

    public NewsList() throws Exception
    {
        super("NewsList");
    }

    /**
     * リクエストメソッド
     * @param params
     * @param req
     * @param res
     * @param config
     * @throws ServletException
     * @throws IOException
     * @throws SQLException
     * @throws CommonException
     * @throws Exception
     */
    @Override
    public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception
    {
        super.processRequest(params, req, res, config);
        logger.debug(this.getClass().toString() + " :Start!");

        HttpSession session = req.getSession(false);
        LoginUser login = (LoginUser) session.getAttribute("LOGIN");
        String strGroup_ID = login.getGroupID();

        //strGroup_IDがnullまたは100未満の場合、params（html画面）のGroup_IDを見て、マスターか否か判別
        if (strGroup_ID == null || Integer.parseInt(strGroup_ID) < 100)
        {
            if ((params.get("GROUP_ID") == null) || ((String) params.get("GROUP_ID")).equals("100"))
            {
                //マスターの場合はgroup_id=100とする
                strGroup_ID = "100";
            }
            else
            {
                // グループIDが存在し、100以外の場合、その値を使用する（数値として扱う）
                strGroup_ID = String.valueOf(Integer.parseInt((String) params.get("GROUP_ID")));
                //"ADMIN"が入る
                req.setAttribute("OPERATION", "ADMIN");
            }
        }

        String sql = "";
        News news = null;
        News news_ad = null;
        Group group = null;

        try
        {
            //groupmasterから、group_name, news_group, admin_newsを取得する
            sql = "SELECT GROUP_NAME,NEWS_GROUP,ADMIN_NEWS FROM GROUPMASTER WHERE GROUP_ID = '" + strGroup_ID + "'";
            group = new Group(sql);

            logger.debug("Group.size():" + group.size());

            //お知らせ一覧
            //newsから、news_group, news_titleを取得する
            sql = "SELECT NEWS_GROUP,NEWS_TITLE FROM NEWS WHERE GROUP_ID = '" + strGroup_ID + "' ORDER BY NEWS_GROUP";
            news = new News(sql);
            logger.debug("News.size():" + news.size());

            //マスターお知らせ詳細
            // group_idが100のグループに設定されたnews_groupのお知らせを取得する
            sql = "SELECT nw.NEWS_TITLE,nw.NEWS_COMMENT1,nw.NEWS_COMMENT2,nw.NEWS_COMMENT3,nw.NEWS_COMMENT4,nw.NEWS_COMMENT5,nw.NEWS_COMMENT6 " +
                  "FROM (GROUPMASTER gm left join NEWS nw on gm.GROUP_ID = nw.GROUP_ID) " +
                  "WHERE gm.NEWS_GROUP = nw.NEWS_GROUP AND gm.GROUP_ID = 100";
            // Joins the master group to its news on the master's NEWS_GROUP, so news_ad holds the
            // master's currently chosen entry.
            news_ad = new News(sql);
            logger.debug("News_AD.size():" + news_ad.size());
        }
        catch (SQLException ex)
        {
            logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
            ex.printStackTrace();
            throw new CommonException("RDB022", ex);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new CommonException("SYS020", ex);
        }

        //グループの設定内容をお知らせ一覧に設定
        group.first();
        news.setChecked_News_ID(group.getStringForHtml("NEWS_GROUP"));
        //マスターお知らせ表示フラグを設定
        news.setAdmin_News(group.getStringForHtml("ADMIN_NEWS"));
        news.setGroup_ID(strGroup_ID);
        news.setGroup_Name(group.getStringForHtml("GROUP_NAME"));

        //複数送信確認スイッチはセッションの値を優先する
        String strPluralSendMail = (String) session.getAttribute("NEWS_PLURAL_SENDMAIL_SW");
        // A switch already in the session wins over the user property. It is stored back so later
        // requests keep the same value.
        if (strPluralSendMail == null)
        {
            //セッションに無い場合はユーザープロパティから取得する
            strPluralSendMail = Utilities.getUserProperty("NEWS_PLURAL_SENDMAIL_SW");
        }

        req.setAttribute("LOGIN", login);
        req.setAttribute("NEWS_AD", news_ad);

        session.setAttribute("NEWS", news);
        // Clears INFO from the session each time the list is shown.
        session.setAttribute("INFO", null);
        session.setAttribute("NEWS_PLURAL_SENDMAIL_SW", strPluralSendMail);

        ServletContext sc = config.getServletContext();
        sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.News_List")).forward(req, res);
    }
}
