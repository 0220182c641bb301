/*
 * Answers a fixed set of API commands over HTTP. doGet reads the command name from PARAM1, fills a
 * matching result object (RO_ACL, RO_SSO, RO_SCL, RO_NEWS, RO_NASINFO, RO_USER, RO_SP or
 * RO_SPFederation) through one of the private loaders, and writes it back. Most branches send the
 * object Java-serialized as application/octet-stream; getUserInfo, and getNews when PARAM3 is
 * "char", write plain text instead. Loader failures arrive as CommonException codes that the
 * branch stores on the result object, so the client still receives a reply that carries the error.
 * Loaders open a NanakoDB for the call and close it in finally, while setSSO writes through
 * updateSSO on a pooled connection in a manual-commit transaction.
 */
package jp.co.caldabex.nanako.server;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.entity.ConnectionManager;
import jp.co.caldabex.nanako.admin.bean.AccessControl;
import jp.co.caldabex.nanako.admin.bean.AccessLevel;
import jp.co.caldabex.nanako.admin.bean.Alias;
import jp.co.caldabex.nanako.admin.bean.ClientUseGroup;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.GrpPermit;
import jp.co.caldabex.nanako.admin.bean.SPGrpPermit;
import jp.co.caldabex.nanako.admin.bean.SPInfo;
import jp.co.caldabex.nanako.admin.bean.SPVgrpPermit;
import jp.co.caldabex.nanako.admin.bean.SSOInfomation;
import jp.co.caldabex.nanako.admin.bean.SetupInfo;
import jp.co.caldabex.nanako.admin.bean.SsoControl;
import jp.co.caldabex.nanako.admin.bean.User;
import jp.co.caldabex.nanako.admin.bean.UserInfo;
import jp.co.caldabex.nanako.admin.bean.VgrpPermit;
import jp.co.caldabex.nanako.admin.bean.VpnInfo;
import jp.co.caldabex.nanako.admin.bean.VpnList;
import jp.co.caldabex.nanako.common.RO_ACL;
import jp.co.caldabex.nanako.common.RO_NASINFO;
import jp.co.caldabex.nanako.common.RO_NEWS;
import jp.co.caldabex.nanako.common.RO_SCL;
import jp.co.caldabex.nanako.common.RO_SP;
import jp.co.caldabex.nanako.common.RO_SPFederation;
import jp.co.caldabex.nanako.common.RO_SSO;
import jp.co.caldabex.nanako.common.RO_USER;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.DevelopmentDebugFlag;
import jp.co.caldabex.util.TimeStamp;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Keeps no per-request state in fields, so one instance serves concurrent requests; only updateSSO
 * is synchronized, which makes SSO writes from all requests reaching this instance run one at a
 * time.
 */
public class APIcommandServer extends HttpServlet
{
  /** log4j Logger. */
  private static Logger logger = Logger.getLogger(APIcommandServer.class.getName());
  /** Flag for debug */
  private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

  /** import resource bundle for news messages.
   * Mapping with news.properties */
  static ResourceBundle rbNws = ResourceBundle.getBundle( "news", Utilities.getAdminLocale() );

  /** Buffer Size used for ObjectOutputStream */
  protected int BUF_SIZE = 4096;

  /**
   * Dispatches on PARAM1 by exact, case-sensitive string comparison. PARAM1 is required: a missing
   * value leaves command null, and the first equals call throws before any branch runs. An unknown
   * command is only logged as SYS043, and the response body stays empty.
   */
  public void doGet( HttpServletRequest req, HttpServletResponse res )
  {
    if ( LOGGER_DEBUG ) logger.debug(APIcommandServer.class.getName() + " :Start!");
    
    
    ObjectOutputStream out;
    String command = req.getParameter( "PARAM1" );
    
    try
    {
      if ( LOGGER_DEBUG ) logger.debug( "*** APIcommandServer *** Command =" + command);
      if( command.equals( "getACL" ) )
      {
        // RO_ACL 生成。
        RO_ACL acl = new RO_ACL();
        
        try
        {
          // ここでACLテーブルを読み込む。
          getACL(req.getParameter("PARAM2"), acl);
        }
        catch (CommonException comex)
        {
          // The error travels inside the serialized RO_ACL, so the client sees it on the object
          // rather than as an HTTP error status; the log line records client address, command and
          // error code.
          acl.exception = comex;
          logger.error(req.getRemoteAddr()+","+command+","+comex.getErrorCode());
        }
        
        res.setContentType ("application/octet-stream");
        // The content type is set before the output stream is obtained; writes collect in a
        // BUF_SIZE buffer before they reach the response.
        out = new ObjectOutputStream( new BufferedOutputStream( res.getOutputStream(), BUF_SIZE ) );
        // RO_ACLオブジェクトを転送
        out.writeObject( acl );
        out.flush();
        // Closing the object stream also closes the servlet output stream, which ends the response
        // body.
        out.close();
      }
      else if( command.equals( "getSSO" ) )
      {
        // RO_SSO 生成。
        RO_SSO sso = new RO_SSO();
        
        try
        {
          // ここでSSOテーブルを読み込む。
           getSSO(req.getParameter("PARAM2"), sso);
        }
        catch (CommonException comex)
        {
          // Same pattern as getACL: the failure is carried inside the RO_SSO. When PARAM2 is empty
          // or holds a roaming login, getSSO returns normally and the object goes out without SSO
          // data.
          sso.exception = comex;
          logger.error(req.getRemoteAddr()+","+command+","+comex.getErrorCode());
        }
        
        res.setContentType ("application/octet-stream");
        out = new ObjectOutputStream( new BufferedOutputStream( res.getOutputStream(), BUF_SIZE ) );
        // RO_SSOオブジェクトを転送
        out.writeObject( sso );
        out.flush();
        out.close();
      }
      else if( command.equals( "setSSO" ) )
      {
        if ( LOGGER_DEBUG ) logger.debug("%%%%%%%%%%%%%%%%%%% setSSO 1 %%%%%%%%%%%%%%%%%%");
        // RO_SSO 生成。
        RO_SSO sso = new RO_SSO();
        if ( LOGGER_DEBUG ) logger.debug("%%%%%%%%%%%%%%%%%%% setSSO 2 %%%%%%%%%%%%%%%%%%");
        try
        {
          String param2;
          String param3;
          String param4;
          String param5;
          if ( LOGGER_DEBUG ) logger.debug("setSSO():getQueryString:Parameter ="+req.getQueryString());

          // Builds its own map instead of calling getParameter so that each value can be
          // re-decoded below; only the first value of a repeated parameter is kept.
          Hashtable<String, String> params = new Hashtable<String, String>();
          Enumeration e = req.getParameterNames();
          while (e.hasMoreElements()) {
              String key = (String)e.nextElement();
              String[] values = req.getParameterValues(key);
              if ( DevelopmentDebugFlag.DEBUG ) logger.debug("getBytes:before ="+values[0]);
              // Turns the container's ISO-8859-1 decoding back into raw bytes and decodes them
              // again with the JVM default charset. For example, a UTF-8 character sent as two
              // bytes and read as two Latin-1 characters becomes one character again when the
              // default charset is UTF-8.
              String value = new String( values[0].getBytes("iso-8859-1") );
              if ( DevelopmentDebugFlag.DEBUG ) logger.debug("getBytes:after  ="+value);
              params.put(key, value);
          }

          // Hashtable.get returns null for any parameter that was not sent, and those nulls reach
          // setSSO unchanged.
          param2 = params.get("PARAM2");
          if ( LOGGER_DEBUG ) logger.debug("%%%%%%%%%%%%%%%%%%% setSSO 3 %%%%%%%%%%%%%%%%%%");
          param3 = params.get("PARAM3");
          if ( LOGGER_DEBUG ) logger.debug("%%%%%%%%%%%%%%%%%%% setSSO 4 %%%%%%%%%%%%%%%%%%");
          param4 = params.get("PARAM4");
          if ( DevelopmentDebugFlag.DEBUG ) logger.debug("setSSO():param4:Parameter before ="+param4);
          if ( DevelopmentDebugFlag.DEBUG ) logger.debug("setSSO():param4:Parameter after  ="+param4);
          if ( LOGGER_DEBUG ) logger.debug("%%%%%%%%%%%%%%%%%%% setSSO 5 %%%%%%%%%%%%%%%%%%");
          param5 = params.get("PARAM5");

          if ( LOGGER_DEBUG )
          {
            logger.debug("%%%%%%%%%%%%%%%%%%% setSSO 6 %%%%%%%%%%%%%%%%%%");
            logger.debug("setSSO():param2:LoginID    ="+param2);
            logger.debug("setSSO():param3:ACL_NO     ="+param3);
            if ( DevelopmentDebugFlag.DEBUG ) logger.debug("setSSO():param4:Parameter  ="+param4);
            logger.debug("setSSO():param5:Parameter2 ="+param5);
          }

          // ここでSSOテーブルを更新する。
          setSSO(param2, param3, param4, param5, sso);
        }
        catch (CommonException comex)
        {
          sso.exception = comex;
          logger.error(req.getRemoteAddr()+","+command+","+comex.getErrorCode());
        }
        catch (Throwable t)
        {
          // Any other failure becomes SYS019, so the client still receives an RO_SSO. For example,
          // PARAM3 "abc" makes Integer.parseInt in setSSO throw NumberFormatException. Only the
          // exception class name is logged.
          sso.exception = new CommonException("SYS019");
          logger.error(t.getClass().getName());
        }
        
        res.setContentType ("application/octet-stream");
        out = new ObjectOutputStream( new BufferedOutputStream( res.getOutputStream(), BUF_SIZE ) );
        // RO_SSOオブジェクトを転送
        out.writeObject( sso );
        out.flush();
        out.close();
      }
      else if( command.equals( "getSCL" ) )
      {
        // RO_SCL 生成。
        RO_SCL scl = new RO_SCL();
        
        try
        {
          // ここでSCL情報を読み込む。
          getSCL(req.getParameter("PARAM2"), scl);
        }
        catch (CommonException comex)
        {
          // Carried inside RO_SCL as in the other branches; getSCL raises SYS044 when PARAM2 is
          // empty.
          scl.exception = comex;
          logger.error(req.getRemoteAddr()+","+command+","+comex.getErrorCode());
        }
        
        res.setContentType ("application/octet-stream");
        out = new ObjectOutputStream( new BufferedOutputStream( res.getOutputStream(), BUF_SIZE ) );
        // RO_SCLオブジェクトを転送
        out.writeObject( scl );
        out.flush();
        out.close();
      }
      else if( command.equals( "getNews" ) )
      {
        // RO_NEWS 生成。
        RO_NEWS news = new RO_NEWS();
        
        try
        {
          // ここでNewsテーブルを読み込む。
          String loginId = req.getParameter("PARAM2");
          if ( LOGGER_DEBUG ) logger.debug( "PARAM2 = " + loginId );
          getNews( loginId, news );
          
          // Reached only when getNews returned without an exception; status 0 marks success.
          news.status = 0;
        }
        catch (CommonException comex)
        {
          // Every CommonException from getNews, whatever its code, is reported with status 30 and
          // emsg EM_NO_USER, with the original exception attached for detail.
          news.status = 30;
          news.emsg = "EM_NO_USER";
          news.setException(comex);
          logger.error(req.getRemoteAddr()+","+command+","+comex.getErrorCode());
        }
        
        // PARAM3 "char" selects the text form; any other value, or none, falls through to the
        // serialized RO_NEWS below.
        if(req.getParameter("PARAM3") != null &&
           req.getParameter("PARAM3").equals("char"))
        {
          // テキスト出力
          if(req.getParameter("PARAM4") != null &&
             !req.getParameter("PARAM4").equals(""))
          {
            // PARAM4 names the response charset; when it is absent or empty, the text goes out as
            // SJIS.
            res.setContentType ("text/plain; charset=" + req.getParameter("PARAM4"));
          } else {
            res.setContentType ("text/plain; charset=SJIS");
          }
          PrintWriter writer = res.getWriter();
          // doResponseWrite writes the body to the writer and returns the same text, which is used
          // here only for the debug log.
          String strRes = news.doResponseWrite( writer );
          if ( LOGGER_DEBUG ) logger.debug( "\n" + strRes );
          writer.close();
        }
        else
        {
          // バイナリ出力
          res.setContentType ("application/octet-stream");
          out = new ObjectOutputStream( new BufferedOutputStream( res.getOutputStream(), BUF_SIZE ) );
          // RO_NEWSオブジェクトを転送
          out.writeObject( news );
          out.flush();
          out.close();
        }
      }
      else if( command.equals( "getNASINFO" ) )
      {
        // getNasInfo catches its own exceptions and records them on the object, so this branch
        // always has an RO_NASINFO to send.
        RO_NASINFO roNasInfo = null;
        //RO_NASINFOを生成する
        roNasInfo = getNasInfo( );

        //レスポンスのための設定
        res.setContentType ("application/octet-stream");
        out = new ObjectOutputStream( new BufferedOutputStream( res.getOutputStream(), BUF_SIZE ) );
        // RO_NASINFOオブジェクトを転送
        out.writeObject( roNasInfo );
        out.flush();
        out.close();
      }
      else if( command.equals( "getUserInfo" ) )
      {
        // RO_USER 生成。
        RO_USER user = new RO_USER();
        // The user parameter wins when both are present; login is consulted only when user is
        // absent.
        String userid = req.getParameter("user");
        String loginid = req.getParameter("login");
        int groupid = 0;
        
        try
        {
          // ユーザIDによるユーザ情報の列挙か、ログインIDによるユーザ情報の列挙かを判断する。
          if(userid != null)
          {
            // userパラメータがセットされている場合は、userにあるidを正式なユーザIDと見做す。
            groupid = Utils.convGroupID2( userid, NanakoDB.strReslmSeparator );   // ISBG
            // The group id must be derived from the original userid before this line overwrites
            // userid with the converted id; swapping the two lines would feed the converted id to
            // convGroupID2.
            userid = Utils.convLoginID( userid, NanakoDB.strReslmSeparator );     // ISBG
          }
          else
          {
            // loginparamがセットされている場合は、loginparamにあるidをエイリアスIDと見做して読み込む。
            if (loginid == null) throw new CommonException("");
            
            // Reached only with a non-null login, since a request with neither user nor login has
            // already failed with a CommonException and gets status 30. This path uses
            // convGroupID, where the user path uses convGroupID2.
            groupid = Utils.convGroupID( loginid, NanakoDB.strReslmSeparator );   // ISBG
            loginid = Utils.convLoginID( loginid, NanakoDB.strReslmSeparator );   // ISBG
            
            Alias alias = new Alias( loginid, groupid );
            // When no alias row matches, userid keeps the null it had from the absent user
            // parameter and is passed to setUserID and getUserInfo as it is.
            if ( alias.size( ) > 0 )
            {
              userid = alias.getString( "USER_ID" );
            }
          }
          
          user.setUserID( userid );
          
         

          // ここでUserInfoから情報を読み込む。
          getUserInfo( user, groupid );
          
          // 正常処理なのでNO_ERRORを設定
          user.status = 0;
        }
        catch (CommonException comex)
        {
          // Every CommonException, including SYS044 from getUserInfo when no rows exist, is
          // reported as status 30 with emsg EM_NO_USER.
          user.status = 30;
          user.emsg = "EM_NO_USER";
          user.setException(comex);
          logger.error(req.getRemoteAddr()+","+command+","+comex.getErrorCode());
        }
        catch( Exception e )
        {
          // Other exceptions are only logged; status and emsg keep whatever the RO_USER held, and
          // the text response below is still written.
          e.printStackTrace();
          logger.error(req.getRemoteAddr()+","+command);
        }
        
        // In this command PARAM2 names the response charset, not a login id as in the others;
        // absent or empty means SJIS.
        if(req.getParameter("PARAM2") != null &&
           !req.getParameter("PARAM2").equals(""))
        {
          res.setContentType ("text/plain; charset=" + req.getParameter("PARAM2"));
        } else {
          res.setContentType ("text/plain; charset=SJIS");
        }
        
        
        PrintWriter writer = res.getWriter();
        String strRes = user.doResponseWrite( writer );
        if ( LOGGER_DEBUG ) logger.debug( "\n" + strRes );
        
        writer.close();
        
      }
      else if( command.equals( "getSP" ) )
      {
        // RO_SP 生成。
        RO_SP rosp = new RO_SP();
        try
        {
          // ここでFederationサーバ のテーブルを読み込む。
          getSP(rosp);
          
          // Debug-only dump of the three loaded tables, each walked from beforeFirst; it runs only
          // when debug logging was on at class load.
          if( LOGGER_DEBUG )
          {
            rosp.sp_ctl.beforeFirst();
            while(rosp.sp_ctl.next())
            {
              logger.debug("sp_ctl  "+rosp.sp_ctl.getString("SP_ID"));
              logger.debug("sp_ctl  "+rosp.sp_ctl.getString("SP_KIND"));
              logger.debug("sp_ctl  "+rosp.sp_ctl.getString("ACCESS_PATH"));
            }
            
            rosp.gperm.beforeFirst();
            while(rosp.gperm.next())
            {
              logger.debug("gperm   "+rosp.gperm.getString("SP_ID"));
              logger.debug("gperm   "+rosp.gperm.getString("GROUP_ID"));
            }
            
            rosp.vgperm.beforeFirst();
            while(rosp.vgperm.next())
            {
              logger.debug("vgperm  "+rosp.vgperm.getString("SP_ID"));
              logger.debug("vgperm  "+rosp.vgperm.getString("VGROUP_ID"));
            }
          }
        }
        catch ( SQLException sqlex )
        {
          // An SQLException can only come from the debug walk above, since getSP turns its own
          // failures into CommonException. It is mapped to RDB022, and the vendor error code is
          // logged.
          logger.error(req.getRemoteAddr()+","+command+","+sqlex.getErrorCode());
          rosp.exception = new CommonException("RDB022");
        }
        catch (CommonException comex)
        {
          rosp.exception = comex;
          logger.error(req.getRemoteAddr()+","+command+","+comex.getErrorCode());
        }
        
        res.setContentType ("application/octet-stream");
        out = new ObjectOutputStream( new BufferedOutputStream( res.getOutputStream(), BUF_SIZE ) );
        out.writeObject( rosp );
        out.flush();
        out.close();
        
      }
      else if( command.equals( "getSPFederation" ) )
      {
        // RO_SPFederation 生成。
        RO_SPFederation rospf = new RO_SPFederation();
        try
        {
          // ここでFederationサーバ のテーブルを読み込む。
          getSPFederation(req.getParameter("PARAM2"), req.getParameter("PARAM3"), rospf);
          
          if( LOGGER_DEBUG )
          {
            logger.debug("federationID   "+rospf.federationID);
            logger.debug("access_status  "+rospf.access_status);
            logger.debug("access_emsg    "+rospf.access_emsg);
            logger.debug("userGrpBelong  "+rospf.userGrpBelong);
            logger.debug("userVgrpBelong "+rospf.userVgrpBelong);
          }
        }
        catch (CommonException comex)
        {
          rospf.exception = comex;
          logger.error(req.getRemoteAddr()+","+command+","+comex.getErrorCode());
        }
        
        res.setContentType ("application/octet-stream");
        out = new ObjectOutputStream( new BufferedOutputStream( res.getOutputStream(), BUF_SIZE ) );
        out.writeObject( rospf );
        out.flush();
        out.close();
      }
      else
      {
        //SYS043 = The command ()cannot be processed.
        logger.error( new StringBuilder().append(req.getRemoteAddr()).append(",").append(command).append(",").append("SYS043").toString());
      }
    }
    
    catch ( InvalidClassException ex )
    {
      //SYS019 = A Java exception(Serializable) has occurred.
      logger.error( new StringBuilder().append(req.getRemoteAddr()).append(",").append(command).append(",").append("SYS019").toString());
      ex.printStackTrace();
    }
    catch ( NotSerializableException ex )
    {
      //SYS019 = A Java exception(Serializable) has occurred.
      logger.error( new StringBuilder().append(req.getRemoteAddr()).append(",").append(command).append(",").append("SYS019").toString());
      // InvalidClassException and NotSerializableException are both IOException subclasses, so
      // their handlers must stay ahead of the IOException one. All three only log SYS019 and the
      // stack trace, since part of the response may already have been sent.
      ex.printStackTrace();
    }
    catch ( IOException ex )
    {
      // SYS019 = A Java exception has occurred.
      logger.error( new StringBuilder().append(req.getRemoteAddr()).append(",").append(command).append(",").append("SYS019").toString());
      ex.printStackTrace();
    }
    
    // Logged only when doGet finishes without a runtime exception escaping.
    if ( LOGGER_DEBUG ) logger.debug(APIcommandServer.class.getName() + " :End!");
  }
  
  public void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
    // Form-body parameters are read the same way, so posted PARAM values drive the same dispatch,
    // including the setSSO re-decoding.
    doGet(request, response);
  }
  
  /**
   * Overrides the no-argument hook, so GenericServlet.init(ServletConfig) still stores the config
   * before calling it.
   */
  public void init( ) throws ServletException
  {
    //なにもしない。
  }
  
  //////////////////////////////////////////////////////////////////////////
  //  ここから下は一部の機能関数である。
  //////////////////////////////////////////////////////////////////////////
  private static boolean isNullOrEmpty( String str ) {
    // Whitespace-only strings count as present.
    if( str == null || str.equals( "" ) ){
      return true;
    }
    return false;
  }
  
  //ローミング区切り文字を取得するメソッド
  //DBから読み込んで保持しているものを返す
  private static String getRoamingSeparator( ) throws jp.co.caldabex.util.CommonException {
	 // Returns the separator NanakoDB holds in a static field; getACL and getSSO treat any login
	 // id containing it as a roaming user.
	 return NanakoDB.strRoamingSeparator;
 }
  
  /**
   *  NAS情報をすべて読み込むメソッドです。
   *
   * @return NAS情報をすべて読み込んだオブジェクトを戻します。読み込みに失敗した場合は例外を設定して戻します。
   */
  private RO_NASINFO getNasInfo( )
  {
   // The first two queries skip rows whose delete_flag or invalid_flag is '1'. Any exception stops
   // the sequence and is recorded as RDB022 with its cause, leaving fields assigned before the
   // failure in place. The caller therefore gets partial data plus an error rather than an
   // exception.
   RO_NASINFO roNasInfo = new RO_NASINFO();
   try {
     // リアルム区切り文字を設定する
     roNasInfo.realmSeparator = NanakoDB.strReslmSeparator;
     
     // VPNのクライアント情報をレスポンスにセットしていく
     
     VpnInfo vpninfo = new VpnInfo("select vpn_info.CLIENT_ID, vpn_info.VPN_ID, ACCESS_PATH, CLIENT_INFO from " +
                                   " vpn_info,radius_client where radius_client.CLIENT_ID = vpn_info.CLIENT_ID and " +
                                   "radius_client.VPN_ID = vpn_info.VPN_ID and radius_client.delete_flag != '1'" +
                                   " and vpn_info.delete_flag != '1' and invalid_flag != '1' order by vpn_info.CLIENT_ID");
     roNasInfo.vpnInfo = vpninfo; //VPN情報格納
     
     ClientUseGroup clientUseGroup = new ClientUseGroup("select client_use_group.CLIENT_ID, client_use_group.GROUP_ID from " +
                                                        "client_use_group,radius_client where radius_client.CLIENT_ID = " +
                                                        "client_use_group.CLIENT_ID and delete_flag != '1' and invalid_flag " +
                                                        "!= '1' order by client_use_group.CLIENT_ID, client_use_group.GROUP_ID");
     roNasInfo.clientUseGroup = clientUseGroup; //NAS所属グループ	
     
     VpnList vpnList = new VpnList("select VPN_ID,DISCRIMINATE,VPN_NAME,DEFAULT_CLIENT_INFO,EXPLANATION from " +
                                   "vpn_list where VPN_ID > 0 order by VPN_ID");
     roNasInfo.vpnList = vpnList; //VPN情報格納	
   } catch (Exception e) {
     e.printStackTrace();
     roNasInfo.exception = new CommonException("RDB022",e);
   }
   return roNasInfo;
  }
  
  /**
  * RO_ACLオブジェクトを設定するメソッドです。
  * ACLテーブルを一枚読み込むときのsql文です。このsql文を使ってRO_ACLオブジェクトを設定します。
  * ソートキーは優先順位になります。
  */
  private void getACL(String loginid, RO_ACL roacl) throws CommonException
  {
    // Stays 0 when no login id is given, the case the existing comment treats as guest; it is
    // copied to roacl.userLevel only at the very end.
    int level = 0;

    // TimeStampCommonを使用するので、常にWarnレベルを続行時間の対象とする。
    TimeStamp ts = new TimeStamp(Level.WARN, 32);
    ts.add("$$$ API2 $$$ Enter APICommandServer.getACL():"+loginid);

    if (isNullOrEmpty(loginid)){
      //ここでは ログインIDが存在しない場合が許されているため エラーにしない
      //戻り値はゲストが読むことができるアクセスレベル ユーザレベルはなし
    }
    else
    {  
      // LoginIDが存在する場合
      NanakoDB db = null;
      try
      {
        // ローミングユーザか否かで処理を分ける。
        if (loginid.indexOf(getRoamingSeparator()) != -1)
        {
          // ローミングユーザであるならば、グローバルローミングアクセスレベルの処理をする。
          roacl.roamingUser = true;

          SetupInfo info = new SetupInfo();
          info.first();
          // The roaming level comes from the first SetupInfo row.
          level = info.getGsbRoamingLevel();
          logger.debug( "ROAMING LEVEL --" + level );
          // ローミングユーザなので、所属グループとバーチャルグループ情報は無視。
          roacl.userGrpBelong = new BitSet();
          roacl.userVgrpBelong = new BitSet();
        }
        else
        {
          // ローミングユーザでないならば、通常のユーザアクセスレベルの処理をする。
          roacl.roamingUser = false;
          db = new NanakoDB();
          String[] retData = null;
          // getAliasInfo supplies the user id at index 0 and the group id as text at index 1; a
          // null result becomes RDB022.
          retData = db.getAliasInfo(loginid);
          if (retData == null)
          {
            throw new CommonException("RDB022");
          }

          String userid;
          //ユーザIDを取得する。
          userid = retData[0];
          //ユーザが所属するグループを取得する。サービスグループの場合もある。
          int userGrpId = Integer.parseInt(retData[1]);
          
          level = db.getGsbLevel(userid, userGrpId);
          
          //ユーザが所属する通常グループ情報をセット
          BitSet bs = new BitSet();
          // Only group ids of 100 or more are marked. For example, userGrpId 120 sets bit 120,
          // while 5 leaves the set empty.
          if( userGrpId >= 100 )
          {
            bs.set(userGrpId);
          }
          roacl.userGrpBelong  = bs;
          //ユーザが所属するバーチャルグループ情報をセット	
          roacl.userVgrpBelong = db.getVgrpPermit(userid, userGrpId);
        }
      }
      catch(CommonException ex) {
        // Passes a CommonException through with its own code, while any other exception below
        // becomes RDB022.
        throw ex;
      }
      catch(Exception ex)
      {
        logger.error("RDB022,"+ex.getMessage());
        ex.printStackTrace();
        throw new CommonException("RDB022");
      }
      finally
      {
        // Runs on success and on throw, so the NanakoDB is closed before the ACL tables are read;
        // close failures are only printed.
        if (db != null )
        {
          try {
            db.close();
          } catch (ClassNotFoundException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          } catch (SQLException e) {
            e.printStackTrace();
          }
        }
      }
    }
    
    // Longer virtual paths sort first, so for example "/app/admin" comes before "/app" in the
    // RO_ACL data.
    String sqlstrings = "select ACL_NO,ACL_NAME,VIRTUAL_PATH,REAL_PATH,LEVEL_ID from access_ctl where"
                      + " (DELETE_FLAG != '1' and INVALID_FLAG != '1') order by char_length(VIRTUAL_PATH) DESC";

    ts.add("$$$ API2 $$$ Get ACL  APICommandServer.getACL():"+loginid);
    try
    {
      long time1 = System.currentTimeMillis();
      // ACLテーブルの全体をRO_ACLオブジェクトに設定する。
      AccessControl acl = new AccessControl(sqlstrings);
      roacl.aAccessControl = acl;
      long time2 = System.currentTimeMillis();
      logger.debug("new AccessControl(sql) time = " + (time2-time1) + "[ms]");
      
      // The same variable is reused for the SSO query, which is only reached when AccessControl
      // loaded, because a failure above throws RDB022 first.
      sqlstrings = "select SSO_CTL_NO,ACL_NO,SSO_NAME,SSO_AUTH,SSO_LOGIN,ACTION_PAGE,POST_ENTITY from sso_ctl" +
                    " where DELETE_FLAG!='1' and INVALID_FLAG!='1'" +
                    " order by ACL_NO ASC,SSO_CTL_NO ASC;";
    }
    catch(Exception ex)
    {
      logger.error("RDB022,"+ex.getMessage());
      ex.printStackTrace();
      throw new CommonException("RDB022");
    }
    
    try
    {
      long time1 = System.currentTimeMillis();

      // SSOテーブルの全体をRO_ACLオブジェクトに設定する。
      SsoControl scl = new SsoControl(sqlstrings);
      roacl.aSsoControl = scl;

      long time2 = System.currentTimeMillis();
      logger.debug("new SsoControl(sql) time = " + (time2-time1) + "[ms]");
    }
    catch(Exception ex)
    {
      logger.error("RDB022,"+ex.getMessage());
      ex.printStackTrace();
      throw new CommonException("RDB022");
    }
    
    ts.add("$$$ API2 $$$ Get AccessLevel APICommandServer.getACL():"+loginid);
    try
    {
      long time1 = System.currentTimeMillis();

      // Permitテーブル (group_permitとvgroup_permit) の全体をそれぞれGrpPermitオブジェクトと
      // VgrpPermitオブジェクトに設定する。
      GrpPermit grpP = new GrpPermit();
      roacl.aGrpPermit = grpP;
      VgrpPermit vgrpP = new VgrpPermit();
      roacl.aVgrpPermit = vgrpP;

      long time2 = System.currentTimeMillis();
      logger.debug("get permit time = " + (time2-time1) + "[ms]");
    }
    catch(Exception ex)
    {
      logger.error("RDB022,"+ex.getMessage());
      ex.printStackTrace();
      throw new CommonException("RDB022");
    }

    try
    {
      // AccessLevelテーブルの情報をAccessLevelオブジェクトに記録する。
      AccessLevel aclevel = new AccessLevel();
      roacl.aAccessLevel = aclevel;
    }
    catch(Exception ex)
    {
      logger.error("RDB022,"+ex.getMessage());
      ex.printStackTrace();
      throw new CommonException("RDB022");
    }

    // Set last, so the level reaches the client only together with all the tables loaded above.
    roacl.userLevel = level;
    ts.add("$$$ API2 $$$ Exit APICommandServer.getACL():"+loginid);
    ts.out();
  }

  /**
   * Fills newsData[0..6] and info from the first eight entries of NanakoDB.getNews. A shorter
   * array or a non-numeric eighth entry raises a runtime exception that ends as RDB022.
   */
  private void getNews( String loginId
                      , RO_NEWS news) throws CommonException
  {
    // TimeStampCommonを使用するので、常にWarnレベルを続行時間の対象とする。
    TimeStamp ts = new TimeStamp(Level.WARN, 32);
    ts.add("$$$ API2 $$$ Enter APICommandServer.getNews(): ");

    NanakoDB db = null;
    try
    {
      db = new NanakoDB();
      
      String[] newsData = db.getNews( loginId );
      if ( newsData == null )
      {
        throw new CommonException("RDB022");
      }
      
      // ニュースタイトルをセット
      news.newsData[0] = newsData[0];
      // An empty title, or the literal key text "db.noNews", is replaced with the localized
      // default from the news bundle; a null title would throw and end as RDB022.
      if( news.newsData[0].equals("") || news.newsData[0].equals("db.noNews") )
      {
        // ニュースがない場合は、ローカライズファイルに設定してあるデフォルトメッセージを設定。
        news.newsData[0] = rbNws.getString("db.noNews");
      }
      // ニュースのMainをセット
      news.newsData[1] = newsData[1];
      // ユーザ別表示をセット
      news.newsData[2] = newsData[2];
      // 左のMenuの上の段をセット
      news.newsData[3] = newsData[3];
      // 左のMenuの下の段をセット
      news.newsData[4] = newsData[4];
      // ログイン成功時URLセット
      news.newsData[5] = newsData[5];
      // ログイン失敗時URLセット
      news.newsData[6] = newsData[6];
      // Infoボタンの表示（0or1）をセット
      news.info = Integer.parseInt( newsData[7] );
    }
    catch ( CommonException ex )
    {
      // Logged here and rethrown unchanged; doGet logs it again with the client address.
      logger.error( ex.getErrorMessage() );
      throw ex;
    }
    catch(Exception ex)
    {
      logger.error("RDB022,"+ex.getMessage());
      ex.printStackTrace();
      throw new CommonException("RDB022");
    }
    finally
    {
      // このthrowsする後に終了処理をするため。
      if (db != null )
      {
        try{
          db.close();
        }catch(ClassNotFoundException e)
        {
          e.printStackTrace();
        }catch(SQLException e)
        {
          e.printStackTrace();
        }catch(IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    ts.add("$$$ API2 $$$ Exit APICommandServer.getNews(): ");
    ts.out();
  }

  /**
   * Loads UserInfo and User for the same user and group and fails with SYS044 if either has no
   * rows. Name, mail, post and belong come from the first User row. The group hierarchy and alias
   * list are added last, and any other exception is reported as RDB022.
   */
  private void getUserInfo(RO_USER user, int group_id) 
    throws CommonException
  {
    // TimeStampCommonを使用するので、常にWarnレベルを続行時間の対象とする。
    TimeStamp ts = new TimeStamp(Level.WARN, 32);
    ts.add("$$$ API2 $$$ Enter APICommandServer.getUserInfo(): ");

    String userID = user.getUserID();
    try
    {
      // ユーザID指定のUserInfoを全件取得。
      UserInfo userinfo = new UserInfo( userID, group_id );
      // ユーザID・グループID指定のUserを取得。
      User usr = new User( userID, group_id );

      if (userinfo.size() == 0 || usr.size() == 0)
      {
        throw new CommonException("SYS044");
      }
      
      // ユーザ情報テーブルから取得した情報をセット
      user.setRuby(userinfo.getStringForInput("RUBY"));
      user.setBirth(userinfo.getStringForInput("BIRTHDAY"));
      user.setBlood(userinfo.getStringForInput("BLOOD"));
      user.setEmpnum(userinfo.getStringForInput("EMPLOYEE_NUM"));
      user.setExnum(userinfo.getStringForInput("EXT_NUM"));
      user.setInputdate(userinfo.getDateStringForInput("INPUT_DATE"));
      user.setOther1(userinfo.getStringForInput("OTHER1"));
      user.setOther2(userinfo.getStringForInput("OTHER2"));
      user.setOther3(userinfo.getStringForInput("OTHER3"));
      user.setOther4(userinfo.getStringForInput("OTHER4"));
      // The group id is stored on the reply as text.
      user.setGroupID( Integer.toString( group_id ) );

      //最初にセットされたものがデフォルトになるはず。
      usr.first();
      // ユーザ名(NAME) をセット
      user.setName(usr.getStringForInput("NAME"));
      // メールアドレス(MAIL) をセット
      user.setMail(usr.getStringForInput("MAIL"));
      // 郵便番号(POST)をセット
      user.setPost(usr.getStringForInput("POST"));
      // 組織名(BELONG)をセット
      user.setBelong(usr.getStringForInput("BELONG"));
      
      // Builds the group hierarchy map keyed by group id, which is read only for group ids of 100
      // or more. An id missing from the map makes get return null, and the call on it throws,
      // ending as RDB022.
      Group group  = new Group( 100 );
      LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group> linkGroup 
                    = group.getGroupModelHierarchyMapAPI( );
      jp.co.caldabex.nanako.admin.model.Group mGroup = 
          new jp.co.caldabex.nanako.admin.model.Group();
      
      // ユーザグループIDをセット
      if( group_id >= 100 )
      {

        //ユーザグループ(USERGRP)の階層リストをセット
        user.setUserGrpList(mGroup.getGroupNameList( linkGroup, group_id ));
        // ユーザグループ(USERGRP)をセット
        user.setUsergrp(linkGroup.get( group_id).getGroupName());
      }
      
      // ログインIDを取得する。
      Alias alias = new Alias( group_id, userID );
      // Collects every LOGIN_ID row for this user and group in the order Alias returns them; this
      // Alias constructor takes the group first, unlike the one used in doGet.
      ArrayList<String> addAlias = new ArrayList<String>();
      alias.beforeFirst();
      while( alias.next() )
      {
        addAlias.add( alias.getString( "LOGIN_ID" ) );
      }
      user.setAliasList(addAlias);

    } catch (CommonException ex) {
      logger.error( ex.getErrorMessage() );
      throw ex;
    } catch (Exception ex) {
      logger.error("RDB022,"+ex.getMessage());
      ex.printStackTrace();
      throw new CommonException("RDB022");
    }
    
    ts.add("$$$ API2 $$$ Exit APICommandServer.getUserInfo(): ");
    ts.out();
  }

  private void getSSO(String loginid, RO_SSO sso) throws CommonException
  {
    String userid = "";

    // TimeStampCommonを使用するので、常にWarnレベルを続行時間の対象とする。
    TimeStamp ts = new TimeStamp(Level.WARN, 32);
    ts.add("$$$ API2 $$$ Enter APICommandServer.getSSO(): ");

    String strWhere = "";

    // An empty or roaming login id returns normally without touching sso.aSSOInfomation, so the
    // client gets an RO_SSO with neither SSO rows nor an exception.
    if (isNullOrEmpty(loginid) == false) {
      // LoginIDが存在する場合
      NanakoDB db = null;
      try
      {
        // ローミングユーザか否かで処理を分ける。
        if (loginid.indexOf(getRoamingSeparator()) == -1)
        {
          // ローミングユーザでないならば、通常のユーザの処理をする。
          db = new NanakoDB();
          String[] retData = null;
          // ユーザのエイリアス情報取得
          retData = db.getAliasInfo(loginid);
          if (retData == null)
          {
            throw new CommonException("RDB022");
          }

          // ユーザIDを取得する。
          userid = retData[0];
          // ユーザが所属通常グループを取得する。
          strWhere = Utils.makeWhereString(retData[1]);
          try
          {
            // The WHERE fragment was built from the group id text, where setSSO passes the parsed
            // int. The record is positioned on its first row before it is stored for
            // serialization.
            SSOInfomation so = new SSOInfomation( userid, strWhere, "" );
            //ようは返ってきた列挙の先頭のデータを取り出している
            so.first();
            sso.aSSOInfomation = so;
          }
          catch(CommonException ex)
          {
            logger.error( ex.getErrorMessage() );
            throw ex;
          }
          catch(Exception ex)
          {
            logger.error("RDB022,"+ex.getMessage());
            ex.printStackTrace();
            throw new CommonException("RDB022");
          }
        }
        else
        {
          // ローミングユーザの場合はSSO情報を返さない。
          logger.debug("SSO ROAMING");
        }
      }
      catch (CommonException ex)
      {
        // ここでは、一度キャッチして上に投げるだけ
        throw ex;
      }
      catch(Exception ex)
      {
        logger.error("RDB022,"+ex.getMessage());
        ex.printStackTrace();
        throw new CommonException("RDB022");
      }
      finally
      {
        // このthrowsする後に終了処理をするため。
        if (db != null )
        {
          try{
            db.close();
          }catch(ClassNotFoundException e)
          {
            e.printStackTrace();
          }catch(IOException e)
          {
            e.printStackTrace();
          }catch(SQLException e)
          {
            e.printStackTrace();
          }
        }
      }
    }
    ts.add("$$$ API2 $$$ Exit APICommandServer.getSSO(): ");
    ts.out();
  }

  private void setSSO( String loginid
		             , String sso_ctl_no
		             , String param
		             , String param2
		             , RO_SSO  sso
		             ) throws CommonException
  {
    String userid = "";
    String strWhere = "";
    // Parsed before any database work, so a null or non-numeric PARAM3 throws
    // NumberFormatException, which doGet reports as SYS019.
    int sclno = Integer.parseInt(sso_ctl_no);

    // TimeStampCommonを使用するので、常にWarnレベル を続行時間の対象とする。
    TimeStamp ts = new TimeStamp(Level.WARN, 32);
    ts.add("$$$ API2 $$$ Enter APICommandServer.setSSO(): ");

    NanakoDB db = null;
    try
    {
      db = new NanakoDB();
      String[] retData = null;
      // ユーザのエイリアス情報取得
      retData = db.getAliasInfo(loginid);
      if (retData == null)
      {
        throw new CommonException("RDB022");
      }

      // ユーザIDを取得する。
      userid = retData[0];
      int groupid = Integer.parseInt(retData[1]);
      // ユーザが所属通常グループを取得する。
	  strWhere = Utils.makeWhereString(groupid);
      // Because parseInt already accepted sso_ctl_no, the text appended here is an optional sign
      // followed by digits.
      String strScnWhere = " AND SSO_CTL_NO=" + sso_ctl_no;

      // Restricted to the one SSO_CTL_NO, so its row count decides between insert (mode 1, no row
      // yet) and update (mode 2).
      SSOInfomation so = new SSOInfomation( userid, strWhere + strScnWhere, "" );
      
      if ( so.size() == 0 )
      {
        // SSOインフォーメーションにSSO_CTL_NOが存在しない(つまり0件)の場合にこの処理を行う。
        updateSSO(1, userid, groupid, sclno, param, param2);
      }
      else
      {
        // UPDATE
        updateSSO(2, userid, groupid, sclno, param, param2);
      }
      
      // インスタンスを作り直す。
      so = new SSOInfomation(userid, strWhere, "");
      // 更新した結果を設定する。
      if(so.size() == 0)
      {
        // The reread drops the SSO_CTL_NO filter and returns every SSO row for the user's group;
        // finding none at all after the write is reported as SYS044.
        throw new CommonException("SYS044");
      }
      so.first();
      sso.aSSOInfomation = so;
    }
    catch ( CommonException ex )
    {
      throw ex;
    }
    catch ( Exception ex )
    {
      logger.error("RDB022,"+ex.getMessage());
      ex.printStackTrace();
      throw new CommonException("RDB022");
    }
    finally
    {
      if ( db != null )
      {
        try
        {
          db.close();
        } catch(ClassNotFoundException e) {
          e.printStackTrace();
        } catch(SQLException e) {
          e.printStackTrace();
        } catch(IOException e) {
          e.printStackTrace();
        }

      }
    }
    ts.add("$$$ API2 $$$ Exit APICommandServer.setSSO(): ");
    ts.out();
  }

  /**
   * Mode 1 inserts a sso_info row; any other mode updates the row matching user, SSO number and
   * group. Only param passes through param_filter, while param2 is stored as given.
   */
  private synchronized void updateSSO(int mode, String userID, int GroupID, int sso_ctl_no, String param, String param2)
             throws Exception, CommonException, SQLException
  {
    String strDBname = "nanakodb";	// データベースの名前。
    
    ConnectionManager connManager = ConnectionManager.getInstance( );
    
    Connection connection = null;
    
    try
    {
      param = param_filter( param );
      // "nanakodb" names the pool that ConnectionManager lends from and takes back in finally.
      connection = connManager.getConnection( strDBname );
      // Turned off so that the commit or rollback below decides the outcome; finally switches it
      // back before the connection returns to the pool.
      connection.setAutoCommit( false );

      if( mode == 1 )
      {
        // insert
        String sqlString =
          "insert into sso_info (USER_ID,GROUP_ID,SSO_CTL_NO,PARAM,PARAM2) values (?,?,?,?,?)";
        
        PreparedStatement stmtP = connection.prepareStatement( sqlString );
        stmtP.setString( 1, userID );
        stmtP.setInt( 2, GroupID );
        stmtP.setInt( 3, sso_ctl_no );
        stmtP.setString( 4, param );
        stmtP.setString( 5, param2 );
        
        if ( DevelopmentDebugFlag.DEBUG )logger.debug( "stmtP------" + stmtP.toString( ) );
  
        // The count is only logged, so an update matching no row still commits without error.
        int NumOfUpdated = stmtP.executeUpdate( );
        logger.debug( "NumOfUpdated----" + NumOfUpdated );
        
        stmtP.close( );
      }
      else
      {
        // update
        String sqlString = "update sso_info set PARAM=?, PARAM2=? "
                         +"WHERE USER_ID=? AND SSO_CTL_NO=? AND GROUP_ID =?";
        
        PreparedStatement stmtP = connection.prepareStatement( sqlString );
        stmtP.setString( 1, param );
        stmtP.setString( 2, param2 );
        stmtP.setString( 3, userID );
        stmtP.setInt( 4, sso_ctl_no );
        stmtP.setInt( 5, GroupID );
        
        if ( DevelopmentDebugFlag.DEBUG ) logger.debug( "stmtP------" + stmtP.toString( ) );
        
        int NumOfUpdated = stmtP.executeUpdate( );
        logger.debug( "NumOfUpdated----" + NumOfUpdated );
        
        stmtP.close( );
      }
      
      connection.commit( );
    }
    catch( SQLException ex )
    {
      logger.error( ex.getMessage( ) + "," + ex.getSQLState( ) );
      ex.printStackTrace( );
      // The transaction is rolled back, and insert failures become RDB023 while update failures
      // become RDB025.
      connection.rollback( );
      
      if( mode == 1 )
      {
        throw new CommonException( "RDB023" );
      }
      else
      {
        throw new CommonException( "RDB025" );
      }
    }
    catch( CommonException ex )
    {
      logger.error( ex.getMessage( ) );
      connection.rollback( );
      throw ex;
    }
    catch( Exception ex )
    {
      logger.error( ex.getMessage( ) );
      ex.printStackTrace( );
      connection.rollback( );
      // Any other exception is rolled back and reported as SYS019.
      throw new CommonException( "SYS019" );
    }
    finally
    {
      if( connection != null )
      {
        // Restores the default before freeConnection, so the next borrower does not inherit manual
        // commit.
        connection.setAutoCommit( true );
        connManager.freeConnection( strDBname, connection  );
      }
      
      logger.debug( "Message--->>>closeConnection(\"nanakodb\")" );
    }
  }
  
  // パラメータ中の ";jsessionid=" と続く32桁の16進数を取り除く
  private String param_filter( String str )
  {
    // Removes each ";jsessionid=" followed by exactly 32 hex digits; for example
    // "a;jsessionid=0123456789abcdef0123456789abcdef/b" becomes "a/b". A marker followed by fewer
    // than 32 characters makes substring throw, which logs a warning and stops the scan with the
    // rest of the text kept.
    String path = new String( str );
    String js = ";jsessionid=";
    int count = 0;
    while(( count = path.indexOf( js,count )) != -1 )
    {
      count += js.length( );
      try
      {
        String jsessionid = path.substring( count, count + 32 );
        // Pattern.matches needs the whole 32-character slice to be hex; if it is not, the warning
        // is logged and the search resumes after the marker.
        if( Pattern.matches("[0-9a-fA-F]{32}+", jsessionid ) )
        {
          if( path.length( ) - count > 32 )
          {
            String char_33 = new Character( path.charAt( count + 32 )).toString( );
            // A 33rd hex digit means the id is longer than 32, so this occurrence is kept and the
            // search moves on past the marker.
            if( Pattern.matches("[0-9a-fA-F]", char_33 ))
            {
              logger.warn("jsessionid is incorrect");
              continue;
            }
          }
          path = path.substring( 0, count - js.length( ))+ path.substring(count + 32 );
          // Moves count back to where the removed marker began, so a marker that now starts there
          // is examined next; for a marker at index 1, count goes from 1 to 13 and back to 1.
          count -= js.length( );
        } else {
          logger.warn( "jsessionid is incorrect" );
        }
      }
      catch( Exception e )
      {
        logger.warn( "jsessionid is incorrect" );
        break;
      }
    }
    return path;
  }

  /**
   * Resolves the login to a service group through NanakoDB and copies its name, internet flag,
   * invalid flag and control data into roscl; roscl.group is set only when the whole method
   * succeeds.
   */
  private void getSCL( String loginid, RO_SCL roscl) throws CommonException
  {
    String userid = "";

    // TimeStampCommonを使用するので、常にWarnレベルを続行時間の対象とする。
    TimeStamp ts = new TimeStamp(Level.WARN, 32);
    ts.add("$$$ API2 $$$ Enter APICommandServer.getSCL():"+loginid);

    int group = 0;

    NanakoDB db = null;
    
    try
    {
      db = new NanakoDB();
      
      if(isNullOrEmpty(loginid))
      {
        // The NanakoDB is already open here, and finally closes it after this throw.
        throw new CommonException("SYS044");
      }
      
      try
      {
        String[] retData = db.getAliasInfo(loginid);
        if (retData == null)
        {
          throw new CommonException("RDB022");
        }

        // ユーザIDを取得する。
        userid = retData[0];
        // ユーザが所属通常グループを取得する。
        int userGrpId = Integer.parseInt(retData[1]);
        // ユーザが所属しているサービスグループのIDを取得する。
        group = db.getIsbGroup(userid, userGrpId);
        //ようは現在のユーザ認証対象のサービスデータを取得
        retData = db.getServiceGroup(group);
        // getServiceGroup yields name, use flag and invalid flag at indexes 0 to 2.
        // Boolean.parseBoolean is true only for "true" in any letter case, so "1" reads as false.
        if (retData != null)
        {
          // サービスグループ名をセット
          roscl.isbGroupName = retData[0];
          // 利用可否をセット
          roscl.isUseInternet = Boolean.parseBoolean(retData[1]);
          // ユーザが所属しているサービスグループが無効であるかどうかをセット。
          roscl.isInvalid = Boolean.parseBoolean(retData[2]);
        }
        else
        {
          // サービスグループの情報が取得できない場合は、インターネット接続不可・無効として扱う
          roscl.isbGroupName = "";
          roscl.isUseInternet = false;
          // A group without service data is reported as having no internet use and as invalid.
          roscl.isInvalid = true;
        }
        
        logger.debug( "** ISB GROUP Valid : GroupNo=" + group + ", " + roscl.isInvalid + " **");
      }
      catch(CommonException ex)
      {
        logger.error( ex.getErrorMessage( ) );
        throw ex;
      }
      catch(Exception ex)
      {
        logger.error("RDB022,"+ex.getMessage());
        ex.printStackTrace();
        throw new CommonException("RDB022");
      }
      
      ts.add("$$$ API2 $$$ Get ISB control APICommandServer.getSCL():"+loginid);
      // Reads the control data for the same group id resolved above; any failure here becomes
      // RDB022.
      try
      {
        // サービスグループのサービス制御情報を取得する。
        roscl.serviceControl = db.getServiceControl(group);
      }
      catch(Exception ex)
      {
        logger.error("RDB022,"+ex.getMessage());
        ex.printStackTrace();
        throw new CommonException("RDB022");
      }
    }
    finally
    {
      // このthrowsする後に終了処理をするため。
      if (db != null )
      {
        try{
          db.close();
        }catch(ClassNotFoundException e)
        {
          e.printStackTrace();
        }catch(IOException e)
        {
          e.printStackTrace();
        }catch(SQLException e)
        {
          e.printStackTrace();
        }
      }
    }
    // Reached only when nothing above threw, so a failed call leaves roscl.group unchanged.
    roscl.group = group;
    ts.add("$$$ API2 $$$ Exit APICommandServer.getSCL():"+loginid);
    ts.out();
  }
  
  /**
   * Loads every sp_info row whose INVALID_FLAG is not '1', together with the group and
   * virtual-group permission tables. Any exception becomes RDB022 and leaves the fields already
   * assigned in place.
   */
  private void getSP( RO_SP rosp ) throws CommonException
  {
    logger.debug( "$$$ API2 $$$ Enter APICommandServer.getSP()" );

    try
    {
      String sqlstrings = "select SP_ID,SP_KIND,ACCESS_PATH,SP_METADATA,SAML_ASSERTION_TERM,SP_SUMMARY from "
                        + "sp_info where (INVALID_FLAG != '1') ";

      SPInfo spInfo = new SPInfo( sqlstrings );
      rosp.sp_ctl = spInfo;

      // サービスプロバイダ別のアクセス許可グループテーブルの全ての情報を spGrpPermit にセット。
      SPGrpPermit spGrpPermit = new SPGrpPermit();
      rosp.gperm = spGrpPermit;
      
      // サービスプロバイダ別のアクセス許可Vグループテーブルの全ての情報を spVgrpPermit にセット。
      SPVgrpPermit spVgrpPermit = new SPVgrpPermit();
      rosp.vgperm = spVgrpPermit;
    }
    catch ( Exception ex )
    {
      logger.error("RDB022,"+ex.getMessage());
      ex.printStackTrace();
      throw new CommonException("RDB022");
    }
    logger.debug( "$$$ API2 $$$ Exit APICommandServer.getSP(): " );
  }

  /**
   * Requires both ids and parses spid as an int, so a non-numeric spid ends as RDB022.
   * access_status and federationID are reset before the lookups, so after a later failure they
   * still hold 0 and "".
   */
  private void getSPFederation( String loginid, String spid, RO_SPFederation rospf ) throws CommonException
  {
    logger.debug( "$$$ API2 $$$ Enter APICommandServer.getSPFederation(): "+ loginid + "," + spid);

    NanakoDB db = null;
    
    try
    {
      if ( isNullOrEmpty( loginid ) || isNullOrEmpty( spid ) )
      {
        logger.error( "parameter error." + loginid + ", " + spid );
        throw new CommonException( "SYS044" );
      }
      
      db = new NanakoDB();
      
      // 返却ステータスを初期化しておく
      rospf.access_status = 0;
      //  ユーザID初期化
      String strUserId = "";
      
      // フェデレーションIDを初期化
      rospf.federationID = "";
      
      String[] retData = db.getAliasInfo( loginid );
      if ( retData == null )
      {
        throw new CommonException( "RDB022" );
      }
      
      // ユーザIDを取得する。
      strUserId = retData[0];
      //ユーザが所属するグループを取得する。サービスグループの場合もある。
      int userGrpId = Integer.parseInt( retData[1] );
      
      rospf.federationID = db.getFederationId( strUserId, userGrpId, Integer.parseInt( spid ));
      logger.debug( "rospf.federationID = " + rospf.federationID );

      //ユーザが所属する通常グループ情報をセット
      BitSet bs = new BitSet();
      // Same rule as getACL: only group ids of 100 or more are set, so for example 150 sets bit
      // 150.
      if( userGrpId >= 100 )
      {
        bs.set( userGrpId );
      }
      
      // 通常グループ所属情報をセットする
      rospf.userGrpBelong  = bs;
      //ユーザが所属しているバーチャルグループ情報の取得
      rospf.userVgrpBelong = db.getVgrpPermit( strUserId, userGrpId );
    }
    catch( SQLException sqlex )
    {
      // Listed before the generic handler so that SQL failures are logged with their message; both
      // paths report RDB022.
      logger.error( sqlex.getMessage( ) );
      sqlex.printStackTrace( );
      
      throw new CommonException( "RDB022" );
    }
    catch( CommonException ex )
    {
      logger.error( ex.getErrorMessage( ) );
      // Also receives the SYS044 thrown above for missing ids, which is logged here with its stack
      // trace and rethrown unchanged.
      ex.printStackTrace( );
      throw ex;

    }
    catch ( Exception ex )
    {
      logger.error("RDB022,"+ex.getMessage());
      ex.printStackTrace();
      throw new CommonException("RDB022");
    }
    finally
    {
      if ( db != null )
      {
        try {
          db.close();
        } catch (IOException e) {
          e.printStackTrace();
        } catch (SQLException e) {
          e.printStackTrace();
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
        }
      }
    }

    // Logged only after a successful lookup.
    logger.debug("$$$ API2 $$$ End APICommandServer.getSPFederation(): "+ loginid + "," + spid);
  }
}
