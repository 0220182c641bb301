/*
 * Serves client API calls over HTTP, with the command named by the PARAM1 request parameter. Each
 * command builds one result object (ACL, SSO, SCL, news, NAS info or user data) and fills it from
 * database-backed beans. The result goes back either as a Java-serialized object stream or as SJIS
 * text. Worker methods either fill the passed result object or throw CommonException carrying an
 * error code; doGet stores that exception in the result and still sends it, so the client receives
 * the error inside the object. The setSSO command writes to sso_info through updateSSO, which
 * takes a pooled connection and commits the change, and then re-reads the user's SSO rows. Login
 * IDs are split into user and group parts with NanakoDB.strReslmSeparator. A roaming separator
 * read from setup info marks roaming logins in getACL and getSSO.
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
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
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
import jp.co.caldabex.nanako.admin.bean.News;
import jp.co.caldabex.nanako.admin.bean.SSOInfomation;
import jp.co.caldabex.nanako.admin.bean.ServiceControl;
import jp.co.caldabex.nanako.admin.bean.ServiceGroup;
import jp.co.caldabex.nanako.admin.bean.ServiceInfo;
import jp.co.caldabex.nanako.admin.bean.SetupInfo;
import jp.co.caldabex.nanako.admin.bean.SsoControl;
import jp.co.caldabex.nanako.admin.bean.User;
import jp.co.caldabex.nanako.admin.bean.UserInfo;
import jp.co.caldabex.nanako.admin.bean.VgrpBelong;
import jp.co.caldabex.nanako.admin.bean.VgrpPermit;
import jp.co.caldabex.nanako.admin.bean.VpnInfo;
import jp.co.caldabex.nanako.admin.bean.VpnList;
import jp.co.caldabex.nanako.common.RO_ACL;
import jp.co.caldabex.nanako.common.RO_NASINFO;
import jp.co.caldabex.nanako.common.RO_NEWS;
import jp.co.caldabex.nanako.common.RO_SCL;
import jp.co.caldabex.nanako.common.RO_SSO;
import jp.co.caldabex.nanako.common.RO_USER;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.TimeStamp;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class APIcommandServer extends HttpServlet {

	private static Logger logger = Logger.getLogger(APIcommandServer.class.getName());
	/**
	 * Read once when the class loads, so statements guarded by this flag keep that level even if
	 * the logger level changes later.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	/**
	 * Loaded once per class with the admin locale; getNews uses NEWS_TITLE values as keys into
	 * this bundle and falls back to the raw title when a key is missing.
	 */
	static ResourceBundle rbNws = ResourceBundle.getBundle("news",Utilities.getAdminLocale());

	/**
	 * 4096-byte buffer for the BufferedOutputStream that wraps the servlet output under each
	 * ObjectOutputStream.
	 */
	protected int BUF_SIZE = 1024 * 4;

	public void init() throws ServletException {
	}

	public void doGet(HttpServletRequest req,HttpServletResponse res){
		if(LOGGER_DEBUG) logger.debug(APIcommandServer.class.getName()+" :Start!");

		req.getParameter("user");
		String command   = req.getParameter("PARAM1");

		ObjectOutputStream out = null;

		try{
			if(LOGGER_DEBUG) logger.debug("*** APIcommandServer *** Command ="+command);
			// Most branches follow one pattern: create the result object, call the worker and put
			// any CommonException into its exception field, then set the content type and
			// serialize. I/O and serialization failures skip to the catches at the end of the
			// method.
			if(command.equals("getACL")){
				RO_ACL ro_acl =new RO_ACL();
				try{
					getACL( req.getParameter("PARAM2"), ro_acl );
				}catch(CommonException comex){
					ro_acl.exception = comex;
					logger.error(req.getRemoteAddr()+","+command+","+comex.getErrorCode());
				}
				// The content type is set before the output stream is obtained, because headers
				// cannot change once the response body has started.
				res.setContentType ("application/octet-stream");
				out = new ObjectOutputStream(new BufferedOutputStream(res.getOutputStream(), BUF_SIZE));
				out.writeObject(ro_acl);
				out.flush();
				out.close();
			}else if(command.equals("getSSO")){
				RO_SSO ro_sso = new RO_SSO();
				try{
					getSSO( req.getParameter("PARAM2"), ro_sso);
				}catch(CommonException comex){
					ro_sso.exception = comex;
					logger.error(req.getRemoteAddr()+","+command+","+comex.getErrorCode());
				}
				res.setContentType ("application/octet-stream");
				out = new ObjectOutputStream(new BufferedOutputStream(res.getOutputStream(), BUF_SIZE));
				out.writeObject(ro_sso);
				out.flush();
				out.close();
			}else if(command.equals("setSSO")){
				if(LOGGER_DEBUG) logger.debug("%%%%%%%%%%%%%%%%%%% setSSO 1 %%%%%%%%%%%%%%%%%%");
				RO_SSO ro_sso = new RO_SSO();
				if(LOGGER_DEBUG) logger.debug("%%%%%%%%%%%%%%%%%%% setSSO 2 %%%%%%%%%%%%%%%%%%");
				try{
					String param2=null;
					String param3=null;
					String param4=null;
					String param5=null;
					if(LOGGER_DEBUG)logger.debug("setSSO():getQueryString:Parameter ="+req.getQueryString());
					// Each parameter's first value is turned back into ISO-8859-1 bytes and
					// rebuilt with the platform default charset, which re-decodes multibyte text
					// the container read as Latin-1. Any further values for the same name are
					// dropped.
					Hashtable params = new Hashtable();
					for (Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
						String n =(String) e.nextElement();
						String v[] = req.getParameterValues(n);
						String k = null;
						if(LOGGER_DEBUG)logger.debug("getBytes:before ="+v[0]);
						k=new String(v[0].getBytes("iso-8859-1"));
						if(LOGGER_DEBUG)logger.debug("getBytes:after  ="+k);
						params.put(n,k);
					}
					param2 = (String)params.get("PARAM2");
					if(LOGGER_DEBUG) logger.debug("%%%%%%%%%%%%%%%%%%% setSSO 3 %%%%%%%%%%%%%%%%%%");
					param3 = (String)params.get("PARAM3");
					if(LOGGER_DEBUG) logger.debug("%%%%%%%%%%%%%%%%%%% setSSO 4 %%%%%%%%%%%%%%%%%%");
					param4 = (String)params.get("PARAM4");
					if(LOGGER_DEBUG)logger.debug("setSSO():param4:Parameter before ="+param4);
					if(LOGGER_DEBUG)logger.debug("setSSO():param4:Parameter after  ="+param4);
					if(LOGGER_DEBUG) logger.debug("%%%%%%%%%%%%%%%%%%% setSSO 5 %%%%%%%%%%%%%%%%%%");
					param5 = (String)params.get("PARAM5");
					if(LOGGER_DEBUG) logger.debug("%%%%%%%%%%%%%%%%%%% setSSO 6 %%%%%%%%%%%%%%%%%%");
					if(LOGGER_DEBUG)logger.debug("setSSO():param2:LoginID    ="+param2);
					if(LOGGER_DEBUG)logger.debug("setSSO():param3:ACL_NO     ="+param3);
					if(LOGGER_DEBUG)logger.debug("setSSO():param4:Parameter  ="+param4);
					if(LOGGER_DEBUG)logger.debug("setSSO():param5:Parameter2 ="+param5);
					// PARAM3 is parsed as an int inside setSSO. A non-numeric value raises
					// NumberFormatException, which the Throwable catch below logs by class name
					// only, and ro_sso is then sent without its exception field set.
					setSSO( param2, param3, param4, param5, ro_sso );
				}catch(CommonException comex){
					ro_sso.exception = comex;
					logger.error(req.getRemoteAddr()+","+command+","+comex.getErrorCode());
				}catch(Throwable t){
					logger.error(t.getClass().getName());
				}
				res.setContentType ("application/octet-stream");
				out = new ObjectOutputStream(new BufferedOutputStream(res.getOutputStream(), BUF_SIZE));
				out.writeObject(ro_sso);
				out.flush();
				out.close();
			}else if(command.equals("getSCL")){
				RO_SCL ro_scl = new RO_SCL();
				try{
					getSCL( req.getParameter("PARAM2"), ro_scl );
				}catch(CommonException comex){
					ro_scl.exception = comex;
					logger.error(req.getRemoteAddr()+","+command+","+comex.getErrorCode());
				}
				res.setContentType ("application/octet-stream");
				out = new ObjectOutputStream(new BufferedOutputStream(res.getOutputStream(), BUF_SIZE));
				out.writeObject(ro_scl);
				out.flush();
				out.close();
			}else if(command.equals("getNews")){
				RO_NEWS ro_news = new RO_NEWS();
				try{
					String strPARAM2=req.getParameter("PARAM2");
					if(LOGGER_DEBUG) logger.debug("PARAM2 = " +strPARAM2);
					getNews(strPARAM2, ro_news);
					// Status 0 marks success. Every CommonException, including database error
					// RDB022 and not only a missing user, yields status 30 with message key
					// EM_NO_USER.
					ro_news.status = 0;
				}catch(CommonException comex){
					ro_news.status = 30;
					ro_news.emsg = "EM_NO_USER";
					ro_news.exception = comex;
					logger.error(req.getRemoteAddr()+","+command+","+comex.getErrorCode());
				}

				// PARAM3 equal to "char" selects a plain-text reply written by doResponseWrite;
				// any other value, or no PARAM3, gets the serialized object.
				if( req.getParameter("PARAM3") != null && req.getParameter("PARAM3").equals("char")){
					res.setContentType("text/plain; charset=SJIS");
					PrintWriter writer = res.getWriter();
					String strRes = ro_news.doResponseWrite(writer);
					if(LOGGER_DEBUG)logger.debug("\n"+strRes);
					writer.close();
				} else {
					res.setContentType ("application/octet-stream");
					out = new ObjectOutputStream(new BufferedOutputStream( res.getOutputStream(), BUF_SIZE ));
					out.writeObject(ro_news);
					out.flush();
					out.close();
				}
			}else if(command.equals("getNASINFO")){
				RO_NASINFO roNasInfo = null;
				// getNasInfo does not throw; a failure arrives inside roNasInfo.exception and is
				// serialized like a success.
				roNasInfo = getNasInfo();
				res.setContentType ("application/octet-stream");
				out = new ObjectOutputStream(new BufferedOutputStream( res.getOutputStream(), BUF_SIZE ));
				out.writeObject(roNasInfo);
				out.flush();
				out.close();
			}else if(command.equals("getUserInfo")){
				RO_USER ro_user = new RO_USER();
				try{
					// This command takes the login from the "user" parameter, not PARAM2 as the
					// other commands do.
					ro_user.userID = req.getParameter("user");
					getUserInfo(ro_user);
					ro_user.status = 0;
				}catch(CommonException comex){
					ro_user.status = 30;
					ro_user.emsg = "EM_NO_USER";
					ro_user.exception = comex;
					logger.error(req.getRemoteAddr()+","+command+","+comex.getErrorCode());
				}
				// getUserInfo always answers as SJIS text, whatever the other parameters say.
				res.setContentType ("text/plain; charset=SJIS");
				PrintWriter writer = res.getWriter();
				String strRes = ro_user.doResponseWrite(writer);
				if(LOGGER_DEBUG) logger.debug("\n"+strRes);
				writer.close();
			}else{
				// An unknown command is only logged with SYS043; nothing is written, so the client
				// gets an empty body.
				logger.error(req.getRemoteAddr()+","+command+",SYS043");
			}
		}catch(InvalidClassException ex){
			logger.error(req.getRemoteAddr()+","+command+",SYS019");
			ex.printStackTrace();
		}catch(NotSerializableException ex){
			logger.error(req.getRemoteAddr()+","+command+",SYS019");
			ex.printStackTrace();
		}catch(IOException ex){
			logger.error(req.getRemoteAddr()+","+command+",SYS019");
			ex.printStackTrace();
		}

		if(LOGGER_DEBUG) logger.debug(APIcommandServer.class.getName()+" :End!");
	}

	public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException{
		// POST requests take exactly the GET path.
		doGet(request,response);
		return;
	}

	private static boolean isNullOrEmpty(String str){
		if(str == null || str.equals("")){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Reads ROAMING_SEPARATOR from the first setup row. A CommonException is logged and rethrown
	 * unchanged; any other failure becomes RDB022.
	 */
	private static String getRoamingSeparator()throws CommonException{
		String separator = "";
		try{
			SetupInfo setup = new SetupInfo();
			setup.first();
			separator = setup.getString("ROAMING_SEPARATOR");
		}catch(CommonException ex){
			logger.error(ex.getErrorMessage());
			throw ex;
		}catch(Exception ex){
			logger.error("RDB022," + ex.getMessage());
			ex.printStackTrace();
			throw new CommonException("RDB022");
		}
		return separator;
	}

	/**
	 * Loads three row sets in order: live vpn_info rows joined to radius_client, the
	 * client-to-group assignments for valid clients, and vpn_list rows with VPN_ID above 0. A
	 * failure stops loading at that point. Fields filled before it stay set, and the exception
	 * field gets RDB022 wrapping the cause.
	 */
	private RO_NASINFO getNasInfo(){
		RO_NASINFO roNasInfo = new RO_NASINFO();
		try{
			SetupInfo setupInfo = new SetupInfo();
			setupInfo.first();
			roNasInfo.realmSeparator = setupInfo.getString("REALM_SEPARATOR");
			String sql ="";
			sql = "select vpn_info.CLIENT_ID, "
				+ "vpn_info.VPN_ID, "
				+ "ACCESS_PATH, "
				+ "CLIENT_INFO "
				+ "from  vpn_info,radius_client "
				+ "where radius_client.CLIENT_ID = vpn_info.CLIENT_ID and "
				+ "radius_client.VPN_ID = vpn_info.VPN_ID and "
				+ "radius_client.delete_flag != '1' and "
				+ "vpn_info.delete_flag != '1' and "
				+ "invalid_flag != '1' "
				+ "order by vpn_info.CLIENT_ID";
			VpnInfo vpninfo = new VpnInfo(sql);
			roNasInfo.vpnInfo = vpninfo;
			sql = "select "
				+ "client_use_group.CLIENT_ID, "
				+ "client_use_group.GROUP_ID "
				+ "from "
				+ "client_use_group,radius_client "
				+ "where radius_client.CLIENT_ID = client_use_group.CLIENT_ID and delete_flag != '1' and invalid_flag != '1' "
				+ "order by client_use_group.CLIENT_ID, client_use_group.GROUP_ID";
			ClientUseGroup clientUseGroup = new ClientUseGroup(sql);
			roNasInfo.clientUseGroup = clientUseGroup;

			sql = "select VPN_ID,"
				+ "DISCRIMINATE,"
				+ "VPN_NAME,"
				+ "DEFAULT_CLIENT_INFO,"
				+ "EXPLANATION "
				+ "from vpn_list "
				+ "where VPN_ID > 0 "
				+ "order by VPN_ID";
			VpnList vpnList = new VpnList(sql);
			roNasInfo.vpnList = vpnList;
		}catch(Exception e){
			e.printStackTrace();
			roNasInfo.exception = new CommonException("RDB022",e);
		}
		return roNasInfo;
	}

	/**
	 * Fills per-user data first, then the global tables: access control, SSO control, group and
	 * virtual-group permits, and access levels. A null or empty loginid skips the user part and
	 * leaves level at 0 and the belong bit sets as RO_ACL created them. Any table failure throws
	 * RDB022 before userLevel is assigned.
	 */
	private void getACL( String loginid, RO_ACL roacl ) throws CommonException {
		String userid="";
		AccessControl acl = null;
		SsoControl scl = null;
		GrpPermit grpP = null;
		VgrpPermit vgrpP = null;
		AccessLevel aclevel = null;
		String sqlstrings=null;
		String strWhere = "";
		int level = 0;
		TimeStamp ts = new TimeStamp(Level.WARN, 32);
		ts.add( "$$$ API2 $$$ Enter APICommandServer.getACL():" + loginid );

		if (!isNullOrEmpty(loginid)){
			try{
				// A login counts as roaming when it contains the roaming separator. Errors from
				// reading the separator propagate out of this method.
				roacl.roamingUser = loginid.indexOf(getRoamingSeparator()) != -1;
				if(roacl.roamingUser){
					SetupInfo info = new SetupInfo();
					info.first();
					// Roaming users take their level from setup info and get empty group and
					// virtual-group bit sets, so no membership bits are set.
					level = info.getGsbRoamingLevel();
					logger.debug("ROAMING LEVEL --" + level);
					roacl.userGrpBelong = new BitSet();
					roacl.userVgrpBelong = new BitSet();
				}else{
					strWhere = Utils.makeWhereString(Utils.convGroupID(loginid,NanakoDB.strReslmSeparator ));
					userid = getUserID(loginid,strWhere);
					User user = new User(userid, strWhere, "");
					user.first();
					level = user.getInt("GSB_LEVEL");
					BitSet bs = new BitSet();
					int userGrpId = user.getInt("GROUP_ID");
					// Only group IDs of 101 or more become a bit. For example, group 100 leaves
					// the set empty and group 105 sets bit 105.
					if( userGrpId >= 101)
						bs.set(userGrpId);
					roacl.userGrpBelong = bs;
					VgrpBelong vgrpBlong = new VgrpBelong(userid);
					roacl.userVgrpBelong = vgrpBlong.getBitSet();
				}
			}
			catch(CommonException ex)
			{
		      	throw ex;
			}
			catch(Exception ex)
			{
				logger.error("RDB022," + ex.getMessage());
				ex.printStackTrace();
				throw new CommonException("RDB022");
			}
		}

		// Sorting by VIRTUAL_PATH length, longest first, puts a longer path such as /a/b ahead of
		// its prefix /a.
		sqlstrings = "select ACL_NO,ACL_NAME,VIRTUAL_PATH,REAL_PATH,LEVEL_ID from access_ctl where (DELETE_FLAG != '1' and INVALID_FLAG != '1') order by char_length(VIRTUAL_PATH) DESC";
		ts.add( "$$$ API2 $$$ Get ACL  APICommandServer.getACL():" + loginid );

		try{
			long time1 = System.currentTimeMillis();
			acl = new AccessControl(sqlstrings);
			roacl.aAccessControl = acl;
			long time2 = System.currentTimeMillis();
			logger.debug("new AccessControl(sql) time = " + (time2-time1) + "[ms]");
			// The SSO query is prepared here so that the next try block can load it.
			sqlstrings =
			"select SSO_CTL_NO,ACL_NO,SSO_NAME,SSO_AUTH,SSO_LOGIN,ACTION_PAGE,POST_ENTITY from sso_ctl" +
			" where DELETE_FLAG!=1 and INVALID_FLAG!=1" +
			" order by ACL_NO ASC,SSO_CTL_NO ASC;";
		}catch(Exception ex){
			logger.error("RDB022," + ex.getMessage());
			ex.printStackTrace();
			throw new CommonException("RDB022");
		}
		try{
			long time1 = System.currentTimeMillis();
			scl = new SsoControl(sqlstrings);
			roacl.aSsoControl = scl;
			long time2 = System.currentTimeMillis();
			logger.debug("new SsoControl(sql) time = " + (time2-time1) + "[ms]");
		}catch(Exception ex){
			logger.error("RDB022," + ex.getMessage());
			ex.printStackTrace();
			throw new CommonException("RDB022");
		}

		ts.add( "$$$ API2 $$$ Get AccessLevel APICommandServer.getACL():" + loginid );
		try{
			long time1 = System.currentTimeMillis();
			grpP = new GrpPermit();
			roacl.aGrpPermit = grpP;
			vgrpP = new VgrpPermit();
			roacl.aVgrpPermit = vgrpP;
			long time2 = System.currentTimeMillis();
	        logger.debug("get permit time = " + (time2-time1) + "[ms]");
		}catch(Exception ex){
			logger.error("RDB022," + ex.getMessage());
			ex.printStackTrace();
			throw new CommonException("RDB022");
		}

		try{
			aclevel = new AccessLevel();
			roacl.aAccessLevel = aclevel;
		}catch(Exception ex){
			logger.error("RDB022," + ex.getMessage());
			ex.printStackTrace();
			throw new CommonException("RDB022");
		}
		// Assigned only after every table has loaded, because each earlier failure throws.
		roacl.userLevel = level;

		ts.add( "$$$ API2 $$$ Exit APICommandServer.getACL():" + loginid );
		ts.out();
	}

	/**
	 * Resolves the login to its group through Alias. A blank group, or one below 100, falls back
	 * to group 100, and so does any group whose ADMIN_NEWS is "1". The method then reads that
	 * group's news row; a non-numeric GROUP_ID raises NumberFormatException, which becomes RDB022.
	 */
	private void getNews(String loginId ,RO_NEWS news) throws CommonException {

		TimeStamp ts = new TimeStamp(Level.WARN, 32);
		String strWhere = "";
		ts.add( "$$$ API2 $$$ Enter APICommandServer.getNews(): " );
		try	{

			String cnvLoginID = Utils.convLoginID(loginId, NanakoDB.strReslmSeparator);
			strWhere = Utils.makeWhereString(Utils.convGroupID(loginId, NanakoDB.strReslmSeparator));
			Alias alias = new Alias(cnvLoginID, strWhere);
			alias.getString("USER_ID");
			String strGroupId = alias.getString("GROUP_ID");
			// Example: GROUP_ID "42" becomes "100", "150" stays. The null and empty checks run
			// before parseInt so that blank values are not parsed.
			if(strGroupId == null || strGroupId.equals("") || Integer.parseInt(strGroupId) < 100){
				strGroupId = "100";
			}
			Group group = new Group(strGroupId,"");
			group.first();
			String strNewsID = group.getString("NEWS_GROUP");
			String strAdminNews = group.getString("ADMIN_NEWS");
			// When ADMIN_NEWS is "1", both the group ID and the news group ID switch to group
			// 100's values.
			if(strAdminNews.equals("1")) {
				strGroupId = "100";
				group = new Group(strGroupId,"");
				group.first();
				strNewsID = group.getString("NEWS_GROUP");
			}
			StringBuffer sbNewsSql = new StringBuffer();
			sbNewsSql.append("SELECT NEWS_GROUP,NEWS_TITLE,NEWS_COMMENT1, NEWS_COMMENT2,NEWS_COMMENT3,NEWS_COMMENT4,NEWS_COMMENT5,NEWS_COMMENT6 FROM NEWS");
			sbNewsSql.append(" WHERE NEWS_GROUP = '");
			sbNewsSql.append(strNewsID);
			sbNewsSql.append("' and GROUP_ID='");
			sbNewsSql.append(strGroupId);
			sbNewsSql.append("'");
			News nw = new News(sbNewsSql.toString());
			// No news row for the news group and group pair throws SYS044, which doGet turns into
			// status 30.
			if(nw.size() == 0)	{
				throw new CommonException("SYS044");
			}
			nw.first();
			try
			{
				// The title is tried as a bundle key; MissingResourceException means it is not a
				// key, and the raw title is used instead.
				news.newsData[0] = rbNws.getString(nw.getStringForInput("NEWS_TITLE"));
			}
			catch(MissingResourceException  mrex)
			{
				news.newsData[0] = nw.getStringForInput("NEWS_TITLE");
			}
			news.newsData[1] = nw.getStringForInput("NEWS_COMMENT1");
			news.newsData[2] = nw.getStringForInput("NEWS_COMMENT2");
			news.newsData[3] = nw.getStringForInput("NEWS_COMMENT3");
			news.newsData[4] = nw.getStringForInput("NEWS_COMMENT4");
			news.newsData[5] = nw.getStringForInput("NEWS_COMMENT5");
			news.newsData[6] = nw.getStringForInput("NEWS_COMMENT6");
			// NEWS_GROUP is also returned as an int in info, alongside the seven text slots 0 to
			// 6.
			news.info = nw.getInt("NEWS_GROUP");

		}catch(CommonException ex)	{
			logger.error(ex.getErrorMessage());
			throw ex;
		}catch(Exception ex)	{
			logger.error("RDB022," + ex.getMessage());
			ex.printStackTrace();
			throw new CommonException("RDB022");
		}
		ts.add( "$$$ API2 $$$ Exit APICommandServer.getNews(): " );
		ts.out();
		return;
	}

	/**
	 * Needs a row in both UserInfo and User for the login, otherwise throws SYS044. Personal
	 * fields come from UserInfo, contact fields from User, and the group name from the Group row
	 * named by UserInfo's GROUP_ID.
	 */
	private void getUserInfo(RO_USER user )	throws CommonException {
		TimeStamp ts = new TimeStamp(Level.WARN, 32);
		ts.add( "$$$ API2 $$$ Enter APICommandServer.getUserInfo(): " );
		String userID = user.userID;

		String cnvUserID ="";
		String strWhere = "";
		try	{
			cnvUserID =  Utils.convLoginID( userID, NanakoDB.strReslmSeparator );
			int groupID = Utils.convGroupID2( userID, NanakoDB.strReslmSeparator );
			strWhere = Utils.makeWhereString( groupID );
			UserInfo userinfo = new UserInfo( cnvUserID, strWhere );
			User usr = new User( cnvUserID, strWhere, "dmy" );
			if( userinfo.size() == 0 || usr.size() == 0 ){
				throw new CommonException( "SYS044" );
			}
			userinfo.first();
			user.ruby = userinfo.getStringForInput("RUBY");
			user.birth = userinfo.getStringForInput("BIRTHDAY");
			user.blood = userinfo.getStringForInput("BLOOD");
			user.empnum = userinfo.getStringForInput("EMPLOYEE_NUM");
			user.exnum = userinfo.getStringForInput("EXT_NUM");
			user.inputdate = userinfo.getDateStringForInput("INPUT_DATE");
			user.other1 = userinfo.getStringForInput("OTHER1");
			user.other2 = userinfo.getStringForInput("OTHER2");
			user.other3 = userinfo.getStringForInput("OTHER3");
			user.other4 = userinfo.getStringForInput("OTHER4");
			usr.first();
			user.name = usr.getStringForInput("NAME");
			user.mail = usr.getStringForInput("MAIL");
			user.post = usr.getStringForInput("POST");
			user.belong = usr.getStringForInput("BELONG");
			Group group =new Group(userinfo.getString("GROUP_ID"),"dmy");
			group.first();
			user.usergrp=group.getStringForInput("GROUP_NAME");
		}catch(CommonException ex)	{
			logger.error(ex.getErrorMessage());
			throw ex;
		}catch(Exception ex)	{
			logger.error("RDB022," + ex.getMessage());
			ex.printStackTrace();
			throw new CommonException("RDB022");
		}
		ts.add( "$$$ API2 $$$ Exit APICommandServer.getUserInfo(): " );
		ts.out();
		return;
	}

	/**
	 * A null or empty loginid, or a roaming login, returns without setting aSSOInfomation.
	 * Otherwise the user ID is resolved through Alias and the SSO rows are attached already
	 * positioned on their first row.
	 */
	private void getSSO(String loginid, RO_SSO sso ) throws CommonException {
		String userid="";
		String strWhere="";
		TimeStamp ts = new TimeStamp(Level.WARN, 32);
		ts.add( "$$$ API2 $$$ Enter APICommandServer.getSSO(): " );

		if (!isNullOrEmpty(loginid)){
			try{
				if(loginid.indexOf(getRoamingSeparator()) == -1){
					strWhere = Utils.makeWhereString(Utils.convGroupID( loginid, NanakoDB.strReslmSeparator ));
					userid = getUserID( loginid, strWhere );
					try{
						SSOInfomation so = new SSOInfomation(userid, strWhere, "");
						so.first();
						sso.aSSOInfomation = so;
					}catch(CommonException ex)
					{
				      	logger.error(ex.getErrorMessage());
						throw ex;
					}catch(Exception ex)
					{
						logger.error("RDB022," + ex.getMessage());
						ex.printStackTrace();
						throw new CommonException("RDB022");
					}
				}
				else{
					logger.debug("SSO ROAMING");
				}
			}
			catch(CommonException ex)
			{
		      	throw ex;
			}
			catch(Exception ex)
			{
				logger.error("RDB022," + ex.getMessage());
				ex.printStackTrace();
				throw new CommonException("RDB022");
			}
		}
		ts.add( "$$$ API2 $$$ Exit APICommandServer.getSSO(): " );
		ts.out();
	}

	/**
	 * sso_ctl_no is parsed before the try, so a non-numeric value throws NumberFormatException
	 * rather than CommonException. The method inserts (mode 1) when the user has no row for this
	 * control number and updates (mode 2) otherwise. It then reloads all of the user's SSO rows;
	 * none throws SYS044.
	 */
	private void setSSO( String loginid, String sso_ctl_no, String param, String param2, RO_SSO sso ) throws CommonException {
		String userid="";
		String strWhere="";
		int sclno = Integer.parseInt(sso_ctl_no);
		TimeStamp ts = new TimeStamp(Level.WARN, 32);
		ts.add( "$$$ API2 $$$ Enter APICommandServer.setSSO(): " );

			try{
				strWhere = Utils.makeWhereString(Utils.convGroupID( loginid, NanakoDB.strReslmSeparator ));
				userid = getUserID( loginid, strWhere );
				try{
					// The raw string is appended here; it has already passed Integer.parseInt
					// above.
					String strScnWhere = " AND SSO_CTL_NO=" + sso_ctl_no;
					SSOInfomation so = new SSOInfomation(userid, strWhere + strScnWhere, "");
					if (so.size() == 0 ) {
						updateSSO(1, loginid, strWhere, sclno, param, param2);
					} else {
						updateSSO(2, loginid, strWhere, sclno, param, param2);
					}
					// Reloaded without the control-number filter, so the reply holds every SSO row
					// for the user, not just the one written.
					so = new SSOInfomation(userid, strWhere, "");
					if( so.size() == 0 ){
						throw new CommonException( "SYS044" );
					}
					so.first();
					sso.aSSOInfomation = so;
				}catch(CommonException ex)
				{
					throw ex;
				}catch(Exception ex)
				{
					logger.error("RDB022," + ex.getMessage());
					ex.printStackTrace();
					throw new CommonException("RDB022");
				}
			}
			catch(CommonException ex)
			{
		      	throw ex;
			}
			catch(Exception ex)
			{
				logger.error("RDB022," + ex.getMessage());
				ex.printStackTrace();
				throw new CommonException("RDB022");
			}
		ts.add( "$$$ API2 $$$ Exit APICommandServer.setSSO(): " );
		ts.out();
	}

	/**
	 * Converts the login with the realm separator and looks it up in Alias. No match throws
	 * SYS044; otherwise the first row's user ID is returned.
	 */
	private String getUserID(String loginid, String strWhere)
		throws Exception, CommonException, SQLException
	{
			String cnvLoginID = Utils.convLoginID( loginid, NanakoDB.strReslmSeparator );
			Alias alias = new Alias(cnvLoginID, strWhere);
			if(alias.size() == 0){
				throw new CommonException("SYS044");
			}
			alias.first();
			String userid = alias.getUserID();
			return userid;
	}

	/**
	 * Synchronized on the servlet instance, so concurrent SSO writes through it run one at a time.
	 * The user ID and GROUP_ID are resolved again here. An SQLException rolls back and maps to
	 * RDB023 for insert or RDB025 for update; other failures roll back and rethrow or map to
	 * SYS019.
	 */
	private synchronized void updateSSO(int mode, String loginID, String strWhere, int sso_ctl_no, String param, String param2)
		throws Exception, CommonException, SQLException
	{
		String strDBname = "nanakodb";
		PreparedStatement stmtP;
		String sqlString;
		ConnectionManager connManager = ConnectionManager.getInstance();
		Connection connection = null;

		try {
			connection = connManager.getConnection(strDBname);

			String userid = getUserID( loginID, strWhere );

			User user = new User(userid, strWhere, "");
			user.first();

	 		// Only PARAM passes through param_filter; PARAM2 is stored as received.
	 		param=param_filter(param);

			int NumOfUpdated;
			// Mode 1 inserts; any other mode runs the update keyed on user, control number and
			// group.
			if( mode == 1 ) {
				sqlString = "insert into sso_info (USER_ID,GROUP_ID,SSO_CTL_NO,PARAM,PARAM2) values (?,?,?,?,?)";
				stmtP = connection.prepareStatement(sqlString);
				stmtP.setString(1, userid);
				stmtP.setInt(2, user.getInt("GROUP_ID"));
				stmtP.setInt(3, sso_ctl_no);
				stmtP.setString(4, param);
				stmtP.setString(5, param2);
				logger.debug("stmtP------"+stmtP.toString());
				NumOfUpdated= stmtP.executeUpdate();
				logger.debug("NumOfUpdated----"+NumOfUpdated);
				stmtP.close();
			} else {
				sqlString = "update sso_info set PARAM=?, PARAM2=? WHERE USER_ID=? AND SSO_CTL_NO=? AND GROUP_ID =?";
				stmtP = connection.prepareStatement(sqlString);
				stmtP.setString(1, param);
				stmtP.setString(2, param2);
				stmtP.setString(3, userid);
				stmtP.setInt(4,sso_ctl_no);
				stmtP.setInt(5,user.getInt("GROUP_ID"));
				logger.debug("stmtP------"+stmtP.toString());
				NumOfUpdated= stmtP.executeUpdate();
				logger.debug("NumOfUpdated----"+NumOfUpdated);
				stmtP.close();
			}
			// Committed explicitly here; each catch below rolls back instead.
			connection.commit();

		} catch(java.sql.SQLException ex) {
			logger.error(ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			connection.rollback();
			if( mode == 1 ){
				throw new CommonException("RDB023");
			} else {
				throw new CommonException("RDB025");
			}
		} catch (CommonException ex) {
			logger.error(ex.getMessage());
			connection.rollback();
			throw ex;
		} catch (Exception ex) {
			logger.error(ex.getMessage());
			ex.printStackTrace();
			connection.rollback();
			throw new CommonException( "SYS019" );
		} finally {
			// The connection goes back to the pool only if one was obtained, whatever the outcome.
			if(connection != null) {
				connManager.freeConnection(strDBname, connection);
			}
			logger.debug("Message--->>>closeConnection(\"nanakodb\")");
		}
	}

	// Removes ";jsessionid=" followed by exactly 32 hex digits from the given string
	private String param_filter(String str) {
		// Example: "x;jsessionid=" followed by 32 hex digits and then "/y" becomes "x/y". If a
		// 33rd hex digit follows, the segment is kept and the search resumes after the "=". Fewer
		// than 32 characters after the marker makes substring throw, and the path processed so far
		// is returned.
		String path = new String(str);
		// Search position within path; it always points past the last marker examined, or back at
		// a removal point.
		int count  = 0;
		String js = ";jsessionid=";
		while( (count = path.indexOf(js, count)) != -1 ){
			count += js.length();
			try{
				String jsessionid = path.substring(count, count + 32);
				// The substring is exactly 32 characters long, so this matches only when all 32
				// are hex digits.
				if(Pattern.matches("[0-9a-fA-F]{32}+",jsessionid)){
					// Checked only when something follows the 32 digits. A trailing hex character
					// means the ID is longer than 32, and the marker is left in place.
					if((path.length() - count) > 32){
						String char_33 = new Character(path.charAt(count + 32)).toString();
						if(Pattern.matches("[0-9a-fA-F]",char_33))
						{
							logger.warn("jsessionid is incorrect");
							continue;
						}
					}
					// Cuts out the marker and its 32 digits, then moves count back to the cut
					// point so that a marker immediately following is still found.
					path = path.substring(0, count - js.length()) + path.substring(count + 32);
					count -= js.length();
				}else {
					logger.warn("jsessionid is incorrect");
				}
			}catch(Exception e){
				logger.warn("jsessionid is incorrect");
				return path;
			}
		}
		return path;
	}

	/**
	 * Unlike getACL and getSSO, an empty login is an error here (SYS044). The method reads the
	 * user's ISB_GROUP and takes its name, internet flag and invalid flag from ServiceGroup. It
	 * then turns that group's service_control rows into text entries in roscl.serviceControl.
	 */
	private void getSCL(String loginid, RO_SCL roscl ) throws CommonException {

		String userid="";
		String strWhere="";
		int group =0;
		TimeStamp ts = new TimeStamp(Level.WARN, 32);
		ts.add( "$$$ API2 $$$ Enter APICommandServer.getSCL():" + loginid);

		if (!isNullOrEmpty(loginid)){
			try{
				strWhere = Utils.makeWhereString(Utils.convGroupID( loginid, NanakoDB.strReslmSeparator ));
				userid = getUserID( loginid, strWhere );
				User user = new User(userid, strWhere, "dummy");
				user.first();
				group = user.getInt( "ISB_GROUP" );
				ServiceGroup sg = new ServiceGroup();
				roscl.isbGroupName = sg.getScl_NameForNormalStr(group);
				// Only the exact value "1" enables internet use; anything else leaves it false.
				if(sg.getInternetFlag(group).equals("1")){
					roscl.isUseInternet = true;
				}else {
					roscl.isUseInternet = false;
				}
				roscl.isInvalid= sg.isInvalid(group);
				logger.debug("** ISB GROUP Valid : GroupNo="+group+", "+roscl.isInvalid+" **");
			}catch(CommonException ex)
			{
				logger.error(ex.getErrorMessage());
				throw ex;
			}
			catch(Exception ex)
			{
				logger.error("RDB022," + ex.getMessage());
				ex.printStackTrace();
				throw new CommonException("RDB022");
			}
			String sqlstrings =
			"select SCL_GROUP, "
			+ "SERVICE_NO, "
			+ "HOST_NAME "
			+ "from service_control "
			+ "WHERE "
			+ "SCL_GROUP = " +  group + " and " + "(DELETE_FLAG != '1') "
			+ "order by service_no";
			ts.add( "$$$ API2 $$$ Get ISB control APICommandServer.getSCL():" + loginid);
			try{
				// Cleared first so the list holds only this group's entries.
				roscl.serviceControl.clear();
				ServiceInfo info = new ServiceInfo();
				ServiceControl scl = new ServiceControl( sqlstrings );

				logger.debug("** server ServiceControl size()  ****** "+ scl.size());

				scl.beforeFirst();
				while( scl.next() ){
					StringBuffer buf = new StringBuffer();
					// Each entry is the first element, the host name and, when not blank, the
					// second element, separated by spaces. For example ["X","8080"] with host "h1"
					// gives "X h1 8080", and ["X",""] gives "X h1".
					String[] str = info.getProtcolAndPort( scl.getInt("SERVICE_NO") );
					buf.append( str[0].trim() );
					buf.append( " " );
					buf.append( scl.getString("HOST_NAME").trim() );
					if(!isNullOrEmpty(str[1]) ){
						buf.append( " " );
						buf.append( str[1].trim() );
					}
					roscl.serviceControl.addElement( buf.toString());
				}
			}catch(Exception ex)	{
				logger.error("RDB022," + ex.getMessage());
				ex.printStackTrace();
				throw new CommonException("RDB022");
			}

			// group is stored only after the service list has been built without error.
			roscl.group = group;
		}else {
			throw new CommonException( "SYS044" );
		}
		ts.add( "$$$ API2 $$$ Exit APICommandServer.getSCL():" + loginid);
		ts.out();
	}
}
