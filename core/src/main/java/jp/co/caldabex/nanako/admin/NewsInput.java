/*
 * Runs the admin news editor, choosing its action from the OPERATION URL parameter. "list" loads
 * one entry and "Ilist" prepares an empty one; both forward to the input page and set the session
 * OPERATION to UPDATE or INSERT. Every other operation runs in one database transaction. COMMIT
 * stores the chosen news number on the group and may mail it to users, UPDATE rewrites an entry,
 * and INSERT adds one at the lowest free number that searchNewsGroup finds. After that the group's
 * list is reloaded, the entry page is shown and an operation log is written. The session must
 * already hold the NEWS and LOGIN objects.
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
import jp.co.caldabex.framework.entity.SendMail;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.News;
import jp.co.caldabex.nanako.admin.bean.SetupInfo;
import jp.co.caldabex.nanako.admin.bean.User;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * @see jp.co.caldabex.framework.controller.CommonController
 */
public class NewsInput extends CommonController {
	
    static Logger logger
    	= Logger.getLogger( NewsInput.class.getName() );

    /**
     * Caps the numbers searchNewsGroup may hand out: 999 - 968 = 31, so only numbers 0 through 30
     * are tried.
     */
    private static final int MAX_NEWS	= 999 - 968;

	public NewsInput() throws Exception{
		super( "NewsInput" );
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
	public void processRequest( Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config ) throws ServletException, IOException, SQLException, CommonException, Exception{
		super.processRequest( params, req, res, config );
        logger.debug(this.getClass().toString()+" :Start!");

        String			strForLogAction		= "";
        String			strForLogStatus		= "";
        String			strCode				= "";

		// getSession(false) never creates a session, so the lines below need one that already
		// holds NEWS and LOGIN.
		HttpSession session = req.getSession(false);
		News news = (News) session.getAttribute( "NEWS" );

		LoginUser login = (LoginUser) session.getAttribute( "LOGIN" );

        // ADMIN_NEWS is the flag that COMMIT saves on the group. A missing value counts as "0",
        // under which the mail code below uses the group's own news rather than the master's.
        String strAdmin_News = (String)params.get( "ADMIN_NEWS" );
        if ( strAdmin_News == null )
        { strAdmin_News = "0"; }

        String strGroup_ID = login.getGroupID();

		//ASPモードの場合は、エラーコードの末尾に"R"をつける
		String strAspMode		= "";
		if ( "ON".equals( ServerLicense.isSerialCodeASPMode() ) ) {
			strAspMode	= "R";
		}

        // Login group IDs above 100 may only act on their own group. With login 105, a request
        // GROUP_ID of 106 is rejected with NWS002, which becomes NWS002R in ASP mode.
        if (strGroup_ID!=null && Integer.parseInt(strGroup_ID) > 100)
        {
        		if ( !strGroup_ID.equals((String)params.get( "GROUP_ID" )) )
        		{
        		ValidationException        validex = new ValidationException();
        		validex.setErrorList( "NWS002" + strAspMode );
        		throw validex;
        		}
        }
        else if ("100".equals(news.getGroup_ID()))
        {
        	// マスターログイン時
    		strAdmin_News = "0";
    		// In master mode the master's own news is always the one shown (it has no upper group
    		// to take news from), so ADMIN_NEWS is forced to "0".
    		strGroup_ID = "100";
        }
        else
        {
            strGroup_ID = news.getGroup_ID();
            if (strGroup_ID != null)
            {
                // The round trip through int turns "0105" into "105" and throws on a non-numeric
                // ID before the ID reaches SQL.
                strGroup_ID = String.valueOf(Integer.parseInt(strGroup_ID));
            }
        }

        String strOperation	= (String)urlParameters.get( "OPERATION" );

        String sql = "";
        
        // Drops the session copy so that each branch below builds its own News.
        news = null;

        if (strOperation.equals( "list" ))
        {
	        String grp = (String)params.get( "GROUP" );
    		// GROUP is parsed as an int before it goes into the SQL, so a non-numeric value throws
    		// NumberFormatException outside the try below.
    		sql = "SELECT NEWS_GROUP,NEWS_TITLE,NEWS_COMMENT1,NEWS_COMMENT2,NEWS_COMMENT3,NEWS_COMMENT4,NEWS_COMMENT5,NEWS_COMMENT6 FROM NEWS WHERE NEWS_GROUP = " + Integer.parseInt(grp) + " AND GROUP_ID = '"+ strGroup_ID + "'";

    		try
    		{
    			news = new News(sql);
    			logger.debug("News.size():"+news.size());
    		}
    		catch (SQLException ex)
    		{
    			logger.error(req.getRemoteAddr()+","+ex.getMessage()+","+ex.getSQLState());
    			ex.printStackTrace();
    			throw new CommonException("RDB022",ex);
    		}
    		catch (Exception ex)
    		{
    			ex.printStackTrace();
    			throw new CommonException("SYS020",ex);
    		}

        	// The query selects no GROUP_ID, so the group is attached by hand for the input page.
        	news.setGroup_ID(strGroup_ID);

    		req.setAttribute("LOGIN", login);
    		session.setAttribute( "NEWS", news );
    		// Marks the input page as editing an existing entry; the Ilist branch sets INSERT
    		// instead.
    		session.setAttribute( "OPERATION", "UPDATE" );
    		ServletContext sc = config.getServletContext();
            sc.getRequestDispatcher( "/" + Utilities.getJSPName( "JSP.News_Input" ) ).forward( req, res );
        }
        else if (strOperation.equals( "Ilist" ))
        {
        	news = new News();
        	news.setGroup_ID(strGroup_ID);
        	news.setGroup_ID(strGroup_ID);
    		req.setAttribute("LOGIN", login);
    		session.setAttribute( "NEWS", news );
    		session.setAttribute( "OPERATION", "INSERT" );
    		ServletContext sc = config.getServletContext();
            sc.getRequestDispatcher( "/" + Utilities.getJSPName( "JSP.News_Input" ) ).forward( req, res );
        }
        else
        {


        try
		{
		     // Everything from here to the commit shares this connection. The catches roll it
		     // back, and the finally closes it on every path.
		     createConnection( "nanakodb" );
		     logger.debug("Message--->>>createConnection(\"nanakodb\")");
		     String strQueryNews = "";
    	     PreparedStatement stmtP = null;
    	      String		cnt				= (String)params.get("CNT");

    	     String		grp_num				= (String)params.get("NEWS_GROUP");
    	     String		title				= (String)params.get("NEWS_TITLE");
    	     String		comm1				= (String)params.get("NEWS_COMMENT1");
    	     String		comm2				= (String)params.get("NEWS_COMMENT2");
    	     String		comm3				= (String)params.get("NEWS_COMMENT3");
    	     String		comm4				= (String)params.get("NEWS_COMMENT4");
    	     String		comm5				= (String)params.get("NEWS_COMMENT5");
    	     String		comm6				= (String)params.get("NEWS_COMMENT6");

    	     // The group's news numbers are read in ascending order, which searchNewsGroup needs
    	     // in order to find the first gap.
    	     sql = "SELECT NEWS_GROUP FROM NEWS WHERE GROUP_ID = '" + strGroup_ID + "' ORDER BY NEWS_GROUP";
    		try
    		{
    			news = new News(sql);
    			logger.debug("News.size():"+news.size());
    		}
    		catch (SQLException ex)
    		{
    			logger.error(req.getRemoteAddr()+","+ex.getMessage()+","+ex.getSQLState());
    			ex.printStackTrace();
    			throw new CommonException("RDB022",ex);
    		}
    		catch (Exception ex)
    		{
    			ex.printStackTrace();
    			throw new CommonException("SYS020",ex);
    		}

    		//追加可能な一覧番号を取得
    		int news_count = searchNewsGroup(news);
		    if (strOperation.equals( "COMMIT" ))
		    {
		    	// お知らせＣＯＭＭＩＴ
		    	strForLogAction = "OA1903";
				// COMMIT writes nothing to NEWS. It records on the group which number (CNT) is
				// shown and the ADMIN_NEWS flag.
				sql = "UPDATE GROUPMASTER SET NEWS_GROUP = ?,ADMIN_NEWS = ? WHERE GROUP_ID = ?";
				stmtP = connection.prepareStatement(sql);
				stmtP.setString(1,cnt);
				stmtP.setString(2,strAdmin_News);
				stmtP.setInt(3,Integer.parseInt(strGroup_ID));
				stmtP.executeUpdate();
		    	//メール送信チェックありの場合はメールを送信する
				if((String)params.get( "MAIL_FLAG" )!=null)
				{
					String selmail = "SELECT NEWS_TITLE,NEWS_COMMENT1,NEWS_COMMENT2,NEWS_COMMENT3,NEWS_COMMENT4,NEWS_COMMENT5,NEWS_COMMENT6 ";
					//マスターのお知らせを表示するグループの場合はマスターのお知らせをメール送信データとする
					if((!"0".equals(strAdmin_News)) && (!"100".equals(strGroup_ID)))
					{
						//マスタのお知らせ一覧番号で再度、設定内容を取得
						Group grp = new Group("100","dummy");
						grp.first();
						// Mails the entry the master group currently has selected, not the CNT
						// just submitted.
						selmail = selmail + "FROM NEWS WHERE NEWS_GROUP = "+grp.getInt("NEWS_GROUP") + " AND GROUP_ID = 100";
					}
					else
					{
						//選択したお知らせをメール送信データとする（数値以外はSQLに埋め込まない）
						String strCnt = (cnt != null && cnt.matches("-?\\d+")) ? cnt : "NULL";
						selmail = selmail + "FROM NEWS WHERE NEWS_GROUP = "+strCnt + " AND GROUP_ID = "+strGroup_ID;
					}
					news = new News(selmail);
					news.first();
					//送信元アドレスの取得
					SetupInfo setupInfo = new SetupInfo();
					setupInfo.first();
					// The sender address comes from the first SetupInfo row.
					String		strMail_from	= setupInfo.getString( "MAIL_FROM" );
					setupInfo.close();

					//送信先の取得
					StringBuffer bfSql = new StringBuffer();
					bfSql.append( "SELECT um.user_id,um.mail,gm.group_id " );
					bfSql.append( "FROM (USERMASTER um left join GROUPMASTER gm on um.GROUP_ID = gm.GROUP_ID) " );
					bfSql.append( "left join LOCK_INFO li on um.USER_ID = li.USER_ID " );
					// Recipients are users that have a mail address, are not deleted, admin or
					// audit users, and whose lock record is neither deleted nor invalid.
					bfSql.append( "WHERE um.DELETE_FLAG != '1' and li.delete_flag!='1' AND um.MAIL IS NOT NULL AND um.ADMIN != '1' AND um.AUDIT != '1' " );
					bfSql.append( "AND um.USER_ID = li.USER_ID AND um.GROUP_ID = li.GROUP_ID AND li.INVALID_FLAG !='1' " );

					// A group above 100 mails only its own members. Group 100 mails every group
					// whose admin_news is '1'.
					if (strGroup_ID!=null && Integer.parseInt(strGroup_ID) > 100 )//グループ管理者
					{
						bfSql.append( "AND gm.group_id = "+strGroup_ID );
					}
					else
					{
						// マスターのお知らせを表示するグループ
						bfSql.append( "AND gm.admin_news = '1'" );
					}

					User user = new User( bfSql.toString() );
					user.beforeFirst();

					// Sends one mail per user. A single failed send is reported to the sender
					// address inside doSendMail and the loop goes on; if that report also fails,
					// SYS022 escapes and the group update is rolled back.
					while ( user.next() )
					{
						doSendMail(news,strMail_from,user.getString( "MAIL" ),login.getOrgLoginID(),
		    			 login.getGroupID(),req.getRemoteAddr(),cnt);
					}
				}
    			req.setAttribute("OPERATION", "COMMIT");
    			strForLogStatus	= "OS0305";
    			// Log code is "number:group", e.g. "3:105".
    			strCode			= cnt + ":" + strGroup_ID;
		    }
		    else if (strOperation.equals( "UPDATE" ))
		    {
		    	//UPDATE選択時の入力エラーチェック
		    	strForLogAction = "OA1902";
		    	ValidationException	validex	= new ValidationException();
		    	// doErrorCheck adds every problem it finds to validex, so the user sees all errors
		    	// at once.
		    	doErrorCheck( urlParameters, session, validex );

		    	// On any error the failure is logged as OE0401 and nothing is written.
		    	if( validex.getErrorSize() != 0 )
		    	{
		    		strForLogStatus = "OE0401";
		    		LogManager.writeOperationLog( 2,
    						new java.sql.Timestamp( System.currentTimeMillis() ),
    						"web",
    						login.getOrgLoginID(),
    						login.getGroupID(),
    						req.getRemoteAddr(),
    						strForLogAction ,
    						strForLogStatus,
    						""
    					);
		    		throw validex;
		    	}

    			strQueryNews = "update news set NEWS_TITLE = ?,NEWS_COMMENT1 = ?,NEWS_COMMENT2 = ?,NEWS_COMMENT3 = ?,NEWS_COMMENT4 = ?,NEWS_COMMENT5 = ?,NEWS_COMMENT6 = ? where NEWS_GROUP = ? AND GROUP_ID = ?";
				stmtP = connection.prepareStatement(strQueryNews);
				stmtP.setString(1,title);
				stmtP.setString(2,comm1);
				stmtP.setString(3,comm2);
				stmtP.setString(4,comm3);
				stmtP.setString(5,comm4);
				stmtP.setString(6,comm5);
				stmtP.setString(7,comm6);
				stmtP.setString(8,grp_num);//更新対象は選択したnews_group
				stmtP.setString(9,strGroup_ID);
				stmtP.executeUpdate();
    			req.setAttribute("OPERATION", "UPDATE");
    			strForLogStatus = "OS0304";
    			strCode			= (String)params.get("NEWS_GROUP") + ":" + strGroup_ID;
		    }
		    else if (strOperation.equals( "INSERT" ))
		    {

				//INSERT選択時の入力エラーチェック
		    	strForLogAction = "OA1901";
		    	ValidationException	validex	= new ValidationException();
		    	doErrorCheck( urlParameters, session, validex );

		        //一覧番号オーバー時のエラー
		        if ( news_count == 999 )
		        {
			        // エラーとして扱う
			        throw new ValidationException( "NWS021" );
		        }

		    	if( validex.getErrorSize() != 0 )
		    	{
		    		strForLogStatus = "OE0401";
		    		LogManager.writeOperationLog( 2,
    						new java.sql.Timestamp( System.currentTimeMillis() ),
    						"web",
    						login.getOrgLoginID(),
    						login.getGroupID(),
    						req.getRemoteAddr(),
    						strForLogAction ,
    						strForLogStatus,
    						""
    					);
		    		throw validex;
		    	}

				strQueryNews = "insert into news(NEWS_GROUP,GROUP_ID,NEWS_TITLE,NEWS_COMMENT1,NEWS_COMMENT2,NEWS_COMMENT3,NEWS_COMMENT4,NEWS_COMMENT5,NEWS_COMMENT6,REGIST_DATE) values(?,?,?,?,?,?,?,?,?,?)";
				stmtP = connection.prepareStatement(strQueryNews);
				// Stores the free number, e.g. existing numbers 0, 1 and 3 give 2.
				stmtP.setInt(1,news_count);
				stmtP.setInt(2,Integer.parseInt(strGroup_ID));
				stmtP.setString(3,title);
				stmtP.setString(4,comm1);
				stmtP.setString(5,comm2);
				stmtP.setString(6,comm3);
				stmtP.setString(7,comm4);
				stmtP.setString(8,comm5);
				stmtP.setString(9,comm6);
				//システム日付を登録
				stmtP.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
				stmtP.executeUpdate();
    			req.setAttribute("OPERATION", "INSERT");
    			strForLogStatus = "OS0301";
    			strCode			= String.valueOf(news_count) + ":" + strGroup_ID;
			}
			// Closes the statement the chosen branch prepared, then commits that branch's write.
			stmtP.close();
			connection.commit();
		}
		catch ( ValidationException validex ) {
			// Validation errors pass through without a rollback, because they are raised before
			// any write.
			throw( validex );
		}
		catch (SQLException ex)
		{
			logger.error(req.getRemoteAddr()+","+ex.getMessage()+","+ex.getSQLState());
			ex.printStackTrace();
			// An SQL failure rolls back the branch's write. INSERT maps it to RDB023; every other
			// operation maps it to RDB025.
			connection.rollback();
			if (strOperation.equals("INSERT"))
				throw new CommonException("RDB023");
			else
				throw new CommonException("RDB025");
		}
		catch (CommonException ex)
		{
			logger.error(req.getRemoteAddr()+","+ex.getMessage());
			connection.rollback();
			throw ex;
		}
		catch (Exception ex)
		{
			logger.error(req.getRemoteAddr()+","+ex.getMessage());
			ex.printStackTrace();
			connection.rollback();
			throw new CommonException("SYS019");
		}
		finally
		{
			closeConnection("nanakodb");
			logger.debug("Message--->>>closeConnection(\"nanakodb\")");
		}

	    // Reloads the number and title list so the entry page shows the change just committed.
	    sql = "SELECT NEWS_GROUP,NEWS_TITLE FROM NEWS WHERE GROUP_ID = '" + strGroup_ID + "' ORDER BY NEWS_GROUP";
		try
		{
			news = new News(sql);
			logger.debug("News.size():"+news.size());
		}
		catch (SQLException ex)
		{
			logger.error(req.getRemoteAddr()+","+ex.getMessage()+","+ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022",ex);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new CommonException("SYS020",ex);
		}
        	news.setGroup_ID(strGroup_ID);

		req.setAttribute("LOGIN", login);
		session.setAttribute( "NEWS", news );
		ServletContext sc = config.getServletContext();
        sc.getRequestDispatcher( "/" + Utilities.getJSPName( "JSP.NewsEntry" ) ).forward( req, res );
	    logger.info( req.getRemoteAddr() + "," + login.getOrgLoginID() );

	    // Logs the action, status and code set by the branch that ran; this happens after the page
	    // is forwarded.
	    LogManager.writeOperationLog( 2,
	    			new java.sql.Timestamp( System.currentTimeMillis() ),
                    "web",
                    login.getOrgLoginID(),
                    login.getGroupID(),
                    req.getRemoteAddr(),
                    strForLogAction ,
                    strForLogStatus,
                    strCode
        );

        }
	}

	/**
	 * 入力値のチェック
	 * @param params
	 * @param session
	 * @param validex
	 * @throws ServletException
	 * @throws IOException
	 * @throws CommonException
	 */
	private void doErrorCheck( Hashtable params, HttpSession session, ValidationException validex)
			throws ServletException, IOException, CommonException
	{
		// Repeats the own-group check against the login, here without the ASP-mode suffix.
		LoginUser login = (LoginUser)session.getAttribute( "LOGIN" );
		String		strGroup_ID	= login.getGroupID();

		if ( strGroup_ID != null && Integer.parseInt(strGroup_ID) > 100
				&& !strGroup_ID.equals((String)params.get( "GROUP_ID" )))
		{
			validex.setErrorList( "NWS002" );
		}
		String		strTitle			= (String)params.get( "NEWS_TITLE" );
		// Full-width spaces are turned into plain ones first, so a title made only of them counts
		// as empty.
		if ( isNullOrEmpty(strTitle) || strTitle.replaceAll( "　", " " ).trim().equals( "" ) ) {
			//NWS001:タイトル未入力
			validex.setErrorList( "NWS001" );
		}

		// The title and each comment are held to 70 by checkBytesLenString.
		if ( !checkBytesLenString( strTitle, 70 ) )
		{
			//NWS011:タイトルのバイト数オーバー
			validex.setErrorList( "NWS011" );
		}

		for( int i = 1; i <= 6; i++ )
		{
			String	strComment	= (String)params.get( "NEWS_COMMENT" + i );
			//NWS012～NWS017:コメント1～6のバイト数オーバー
			if ( ! checkBytesLenString( strComment, 70 ) ) {
				// Comment i maps to code NWS01(i+1), e.g. comment 3 gives NWS014 and comment 6
				// gives NWS017.
				validex.setErrorList( "NWS01" + (i + 1) );
			}
		}
	}



    /**
	 * メール送信用メソッド<br>
	 * SendMailクラスを呼び出して送信する。
	 * @param news News
	 * @param strMail_f String
	 * @param strMail_t String
	 * @param loginid String
	 * @param groupId String
	 * @param remoteaddr String
	 * @param Cnt String
	 * @throws CommonException
	 * @throws SQLException
	 * @throws Exception
	 */
	protected void doSendMail(News news ,String strMail_f,String strMail_t, String loginid, String groupId , String remoteaddr , String Cnt) throws CommonException,SQLException,Exception
	{
		// The subject is the fixed prefix plus the title from the News row's current position, so
		// the caller must have moved to a row first. The body is the six comments, each followed
		// by a blank line.
		SendMail sendmail = SendMail.getInstance();
    	String strSubject = "【SecureMatrix お知らせメール】";

    	try
    	{
    		StringBuffer sbMsg = new StringBuffer();

    		//メール送信処理
			strSubject = strSubject + news.getString( "NEWS_TITLE" );

			//本文の処理（改行処理追加）
			for( int i = 1; i < 7; i++ )
			{
				sbMsg.append( news.getString( "NEWS_COMMENT" + i ) + "\n\n" );
			}

			//メール送信を行うmethod
			sendmail.doSendmail( strMail_t, strMail_f, strSubject, sbMsg.toString() );
		}
    	catch( CommonException ex )
		{
    		//メール失敗
    		logger.error( "sendMail ERROR : " + strMail_t );

    		StringBuffer sbMsg = new StringBuffer();
    		// When sending fails, the original exception's message is mailed to the sender
    		// address, and the method returns normally.
    		sbMsg.append( ex.getOriginalException().getMessage() );


    		try
    		{
    			sendmail.doSendmail( strMail_f, strMail_f, "【SecureMatrix お知らせメール送信エラー】", sbMsg.toString() );
    		}
    		catch( CommonException ee ) {
             	logger.error( remoteaddr + "," + ee.getMessage() );

             	LogManager.writeOperationLog(
            			2,
                        new java.sql.Timestamp( System.currentTimeMillis() ),
                        "ADMIN",
                        loginid,
                        groupId,
                        remoteaddr,
                        "OA1903",
                        "OE0506",
                        Cnt
                        );
    			// If even the error mail fails, OE0506 is logged under the submitted number and
    			// SYS022 is thrown to the caller.
    			throw new CommonException( "SYS022" );
            }
		}
	}

	/**
	 * 追加可能な一覧番号を返す
	 * @param news
	 * @return
	 */
	private int searchNewsGroup( News news )
	{
		// Walks the sorted rows beside a counter. The first index whose stored number differs from
		// it is free, e.g. 0, 1, 3 gives 2. When the counter passes the row count, that index is
		// returned, e.g. 0, 1, 2 gives 3. 999 means nothing below 31 is free or a read failed.
		try
		{
			for (int i=0 ; MAX_NEWS>i ;i++)
			{
				if (news.size() > i )
				{
					news.next();
            		//0から連番になっているか判定
            		if (i!=news.getInt("NEWS_GROUP") )
            		{
            			return i;// 新規追加番号をリターン
            		}
				}
				//登録済み件数を超えたら次の番号を返す
            	else if (MAX_NEWS>i )
            	{ return i;}
			}
		}
		catch ( Exception e )
		{
        	return 999;
		}
    	return 999;
	}

}
