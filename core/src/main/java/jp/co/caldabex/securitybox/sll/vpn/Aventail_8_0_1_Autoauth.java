/*
 * Logs a user into an Aventail SSL VPN web portal by replaying the browser's sign-in sequence over
 * HTTPS, then keeps the resulting cookies and redirect path. doAutoAuth drives a fixed chain of
 * GET and POST requests through get and post. Every step shares one ContentState holding the
 * latest connection, the latest response body and the accumulated cookie list. After each request
 * analyzeCookie folds the Set-Cookie headers into that list, and the next request sends them back,
 * so the calls must stay in this order. getAuthPath and getCookies report what the last doAutoAuth
 * call stored; before any call they give null and an empty array.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import javax.net.ssl.HttpsURLConnection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.http.Cookie;

import org.apache.log4j.Logger;

/**
 * Aventalの自動ログインクラス
 */
public class Aventail_8_0_1_Autoauth
{
	/** ロガー */
	private static Logger logger = Logger.getLogger(Aventail_8_0_1_Autoauth.class.getName());

	/** AuthPath */
	private String authPath = null;

	/** 認証用cookie */
	private Cookie[]	cookies		= null;

	/** 通信状態 */
	private class ContentState
	{
		/** HTTP接続 */
		private HttpsURLConnection conn = null;
		/** Content内容 */
		private String content = null;
		/** cookieの内容 */
		private ArrayList cookiesList = new ArrayList(0);

		/**
		 * Hiddenパラメータを全て結合して返す
		 * @return Hiddenパラメータ
		 */
		private String getHiddenParametor()
		{
			// Collects every hidden input of the current response as '&name=value' pairs, so the
			// result can be appended directly after other form fields; with no hidden inputs it
			// returns an empty string.
			StringBuffer sbRet = new StringBuffer();

			// Case-insensitive, but it only matches single-quoted attributes in the order type,
			// name, value, and copies names and values unencoded. Example: <input type='hidden'
			// name='homeid' value='87'> yields '&homeid=87'.
			Pattern pattern = Pattern.compile("(?i)<input\\s+type\\s*='HIDDEN'\\s+name\\s*=\\s*'(.+)'\\s+value\\s*=\\s*'(.+)'\\s*/?>");
			Matcher matcher = pattern.matcher(content);
			while( matcher.find() )
			{
				logger.debug("Find: "+ matcher.group());
				logger.debug("Group1: "+ matcher.group(1));
				logger.debug("Group2: "+ matcher.group(2));

				sbRet.append("&"+ matcher.group(1) +"="+ matcher.group(2));
			}

			return sbRet.toString();
		}

		/**
		 * HTTPヘッダ用のCookie文字列を取得する
		 * @return cookie文字列
		 */
		private String getCookieStrings()
		{
			// Joins the cookies in list order into one Cookie header value, e.g. a=1 and b=2
			// become 'a=1; b=2'; an empty list gives an empty string.
			StringBuffer sbRet = new StringBuffer();

			Cookie cookiTmp = null;
			for( int i=0; i< cookiesList.size(); i++ )
			{
				cookiTmp = (Cookie)cookiesList.get(i);
				if( i>0 ) sbRet.append("; ");
				sbRet.append(cookiTmp.getName() +"="+cookiTmp.getValue());
			}
			return sbRet.toString();
		}

		/**
		 * Http接続のSet-Cookieを解析してリストに追加する
		 * @return Set-Cookieの件数
		 */
		private int analyzeCookie()
		{
			// Returns how many Set-Cookie headers the last response carried, or 0 when there are
			// none.
			int iRet = 0;

			Cookie[] cookies = null;

			// Reads headers from the most recent connection, so this must run after get or post
			// has set conn.
			Map map = conn.getHeaderFields() ;
			List list = (List)map.get("Set-Cookie");
			if( list==null ) return 0;

			iRet = list.size();

			logger.debug("Cookie size: "+list.size() );

			cookies = new Cookie[list.size()];

			for(int keyIndex=0; keyIndex<list.size(); keyIndex++)
			{
				String strLine = (String)list.get(keyIndex);

				Cookie cookie = null;
				String strPath = null;
				// Each header is split on ';'. The first name=value segment becomes the cookie, a
				// 'path' attribute sets its path, and other attributes are ignored. Example:
				// 'JSESSIONID=abc; path=/x; secure' gives JSESSIONID=abc with path '/x'.
				String[] strValues = strLine.split(";");
				for( int i=0; i<strValues.length; i++)
				{
					// The lazy group splits at the first '=', so a value that contains '=' stays
					// whole, e.g. 'k=a=b' gives name 'k' and value 'a=b'.
					Pattern pattern = Pattern.compile("(.+?)=(.*)");
					Matcher matcher = pattern.matcher(strValues[i]);
					if( matcher.find() )
					{
						if( matcher.group(1).trim().equals("path") )
						{
							strPath =matcher.group(2);
						}
						else if( i==0 )
						{
							cookie = new Cookie(matcher.group(1), matcher.group(2));
						}
					}
				}
				cookie.setPath(strPath);
				addCookie(cookie);
			}

			return iRet;
		}

		/**
		 * Cookieをリストに追加する、途中でpathが存在しない場合は'/'をセットする
		 * @param cook		Cookieオブジェクト
		 */
		private void addCookie( Cookie cook )
		{
			// A cookie without a path is stored with '/', so the name-and-path duplicate check
			// below compares like with like.
			if( cook.getPath()==null)
			{
				cook.setPath("/");
			}

			Cookie cookiTmp = null;
			// A cookie with the same name and path replaces the stored one in place and keeps its
			// position in the header. The same name under another path is kept as a separate
			// entry.
			for( int i=0; i< cookiesList.size(); i++ )
			{
				cookiTmp = (Cookie)cookiesList.get(i);
				if( cookiTmp.getName().equals(cook.getName()) &&
					cookiTmp.getPath()!=null && cookiTmp.getPath().equals(cook.getPath()) )
				{
					logger.debug("cookie replace: "+cookiTmp.getName() +"="+cookiTmp.getValue() +"; path="+cookiTmp.getPath());
					cookiesList.set(i, cook);
					return;
				}
			}
			cookiesList.add(cook);
		}

		/**
		 * リストの中身を配列で取得する
		 * @return cookie配列
		 */
		private Cookie[] getCookies()
		{
			// Builds a new array, but the Cookie objects in it are the same ones held in the list.
			Cookie[] cok = new Cookie[cookiesList.size()];
			for( int i=0; i<cookiesList.size(); i++)
			{
				cok[i] = (Cookie)cookiesList.get(i);
			}
			return( cok );
		}
	}

	/** Socket Factory */
	private static SSLSocketFactory	factory		= null;

	/** ホスト名 */
	private String strHost = null;
	/** ユーザー名 */
	private String loginId = null;
	/** パスワード */
	private String password= null;
	/** Realm */
	private String realm = null;


	/**
	 * static 初期化
	 */
	static
	{
		// Builds the TLS socket factory shared by all instances once, when the class loads. On
		// failure the error is only logged and factory stays null.
		try
		{
			init();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.error("Aventail Autoauth initialize error!");
		}
	}

	/**
	 * コンストラクタ
	 * @param strHost	hostname
	 * @param loginId	認証ユーザID
	 * @param password	認証パスワード
	 * @param realm		realm
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 */
	public Aventail_8_0_1_Autoauth(String strHost, String loginId, String password, String realm) throws IOException, NoSuchAlgorithmException, KeyManagementException
	{
		// The password is not written to this log line.
		logger.debug("host:"+strHost +", alias:"+loginId +", realm:"+realm);
		this.strHost	= strHost;
		this.loginId	= loginId;
		this.password	= password;
		this.realm		= realm;
		// Starts with an empty array, so getCookies returns no null before doAutoAuth has run.
		cookies = new Cookie[0];
	}

	/**
	 * SSLVPNの自動ログイン手続きを行う
	 * @return	ログイン成功true、失敗false
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 */
	public boolean doAutoAuth(String strUserAgent) throws IOException, NoSuchAlgorithmException, KeyManagementException, Exception
	{
		// One ContentState carries the connection, body and cookie list through all steps of this
		// call. Only authPath and cookies outlive the call.
		ContentState cs = new ContentState();

		logger.debug(getUserAgent("Client UserAgent: "+strUserAgent));

		String epcMiUserAgent = getUserAgent(strUserAgent);

		logger.debug("EPC_MI: "+epcMiUserAgent);
		// The EPC_MI cookie describing the client platform and browser is added before the first
		// request, so it is sent on every step.
		cs.addCookie(new Cookie("EPC_MI", getUserAgent(strUserAgent)));


		String		strNextUrl	= "/";



		// 2:/ へアクセスリダイレクトされる
		//		return Location: /__extraweb__realmselect
		logger.info("flow 2/11");
		get(strHost +strNextUrl, cs);
		// Cookies are captured after each request and before the next one sends them; skipping
		// this would drop cookies set partway through the flow.
		cs.analyzeCookie();
		// Redirects are not followed automatically, so the next target is read from Location and
		// used as a full URL by the following get.
		strNextUrl = cs.conn.getHeaderField("Location");

		logger.debug("strNextUrl :"+strNextUrl);

		// 3: /__extraweb__realmselect へアクセスリダイレクトされる
		//		return "<meta http-equiv="refresh" content="0; URL=/__extraweb__realmselect?realmCookiePresent=0">"
		logger.info("flow 3/11");
		get(strNextUrl, cs);
		cs.analyzeCookie();
		// The refresh target is a path, which is why step 4 prefixes it with strHost.
		Pattern pattern = Pattern.compile("<meta http-equiv=\"refresh\" content=\"0; URL=(.+)\">");
		Matcher matcher = pattern.matcher(cs.content);
		if( matcher.find() )
		{
			logger.debug("Match URL: "+ matcher.group(1));
			strNextUrl = matcher.group(1);
		}

		logger.debug("strNextUrl :"+strNextUrl);

		// 4: /__extraweb__realmselect->再選択 Postではなくリダイレクトされる
		//		return "action='/__extraweb__realmselect'"
		//		          "realmID=1&RealmID=1&homeid=879604b484b2780c040104070a00d317&action=history.back"
		//		          "<option value='001' selected>AD ldap Realm"
		logger.info("flow 4/11");
		get(strHost +strNextUrl, cs);
		cs.analyzeCookie();
		logger.debug("strNextUrl :"+strNextUrl);


		// The same buffer is used first for the realm form and then for the login form, and it is
		// cleared in between.
		StringBuffer sbPostMessage = new StringBuffer();


		// 5: /__extraweb__realmselect
		if( Pattern.compile("(?i)action='/__extraweb__realmselect'").matcher(cs.content).find() )
		{
			//realm選択パス

			logger.info("REALM SELECT!");

			// realmIdを取得する
			Pattern pattern1 = Pattern.compile("(?i)<option\\s+value='([0-9][0-9][0-9])'\\s*.*>"+ realm);
			// Finds the option whose visible text starts with the configured realm and takes its
			// three-digit value, e.g. "<option value='001' selected>AD ldap Realm" with realm 'AD
			// ldap Realm' gives realmID=001. With no match, only the hidden fields are posted.
			Matcher matcher1 = pattern1.matcher(cs.content);
			if( matcher1.find() )
			{
				logger.debug("realmId: "+ matcher1.group(1));
				sbPostMessage.append("realmID="+ matcher1.group(1));
			}
			sbPostMessage.append(cs.getHiddenParametor());

			logger.debug(sbPostMessage.toString());

			// 5-2: /__extraweb__realmselect Post

			strNextUrl = strHost +"/__extraweb__realmselect";
			logger.info("flow 5/11");
			// The response to the realm choice is a redirect, whose Location gives the page
			// fetched in step 6.
			post(strNextUrl, sbPostMessage.toString(), cs);
			cs.analyzeCookie();

			strNextUrl = cs.conn.getHeaderField("Location");
			// 6: 直リンク型の (Location:/__extraweb__authen) にリダイレクトされる
		}
		else if( Pattern.compile("(?i)<p>The document has moved <a href=\"http.*/__extraweb__authen").matcher(cs.content).find() )
		{
			// 5: /__extraweb__authen
			logger.info("AUTHEN PATH!");
			// 単一認証パスで直接リダイレクトされる
			strNextUrl = cs.conn.getHeaderField("Location");
		}

		logger.debug("strNextUrl :"+strNextUrl);

		// 6: 直リンクされたPath
		// 7: ウェイト？ 0pxで内容はまったくない　何もしなくても終わる

		logger.info("flow 6,7/11");
		get(strNextUrl, cs);
		// This response supplies the hidden fields and cookies that the credential post reuses.
		cs.analyzeCookie();

		// 8: /__extraweb__authen

		sbPostMessage.delete(0, sbPostMessage.capacity());
		// The delete above empties the whole buffer, because StringBuffer clamps an end index past
		// its length. Login id and password are URL-encoded with the platform default charset.
		sbPostMessage.append("data_0="+ URLEncoder.encode(loginId) +"&"+
				"data_1="+ URLEncoder.encode(password) +"&"+
				"submit= Log in ");
		sbPostMessage.append(cs.getHiddenParametor());

		// パスワードはログに出力しない
		logger.debug("data_0="+ loginId +"&data_1=********&submit= Log in "+ cs.getHiddenParametor());

		strNextUrl = strHost +"/__extraweb__authen";

		logger.debug("strNextUrl :"+strNextUrl);

		logger.info("flow 8/11");
		post(strNextUrl, sbPostMessage.toString(),  cs);
		// Cookies set by the login response, including any JSESSIONID, are merged here before the
		// checks below.
		cs.analyzeCookie();

		logger.debug(cs.getCookieStrings());


		// 9:ウェイト？ 0pxで内容はまったくない　何もしなくても終わる
		//		responce header
		strNextUrl = cs.conn.getHeaderField("Location");
		// A missing Location after the credential post counts as a failed login, and authPath and
		// cookies keep their earlier values.
		if( strNextUrl ==null )
		{
			// Authentication error
			logger.error("Authentication location error...");
			return( false );
		}
		// authPath is stored before the cookie check, so it is set even when that check then
		// fails.
		authPath = strNextUrl;

		// Publishes every accumulated cookie, EPC_MI included, for getCookies.
		cookies	= cs.getCookies();

		// JSESSSIONIDが取得できなければ認証失敗とする
		int iCookieChk	= 0;
		// The loop ends with iCookieChk equal to the array length only when no cookie is named
		// JSESSIONID.
		for( ; iCookieChk<cookies.length; iCookieChk++ )
		{
			if( "JSESSIONID".equals(cookies[iCookieChk].getName()) )
			{
				break;
			}
		}
		if( iCookieChk==cookies.length )
		{
			// Authentication error
			logger.error("Authentication cookie size error...");
			return( false );
		}

		logger.info("Aventail auto authentication ... OK");

		return( true );
	}

	/**
	 * UserAgentからEPC_MI用の文字列を生成する
	 * @param strUserAgentOrg	UserAgent
	 * @return URLエンコード済みのEPC_MI文字列
	 */
	private static String getUserAgent( String strUserAgentOrg )
	{
		// Builds EPC_MI as '&key:value' flags for OS and browser, followed by the raw User-Agent,
		// then URL-encodes it. All substring tests run on the lower-cased agent, and in each
		// if-else chain the first matching branch wins.
		String userAgent		= strUserAgentOrg.toLowerCase();
		StringBuffer sbEpcMi	= new StringBuffer();
		// sbDebug only feeds the debug log and never changes the result.
		StringBuffer sbDebug	= new StringBuffer();
		sbDebug.append("\t");

		logger.debug(strUserAgentOrg);

		// Windows系
		// &win:1
		// &winnt:1
		// &win2k:1
		// &win98: 1,true


		if (userAgent.indexOf("win")  > -1)
		{
			// Any agent containing 'win' gets win:1, even when no later branch adds Win32 flags,
			// e.g. 'windows 2000' only writes a debug note.
			sbEpcMi.append("&win:1");
			String WIN32 = "&win32:1&platform:Win32";
			if ( userAgent.indexOf("windows-nt")  > -1)
			{
				sbEpcMi.append(WIN32+"&winnt:1");
				sbDebug.append("01:WindowsNT");
			}
			else if ( userAgent.indexOf("windows nt")  > -1)
			{
				sbEpcMi.append(WIN32+"&winnt:1");
				sbDebug.append("02:WindowsNT");
				// Example: 'Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)' yields win:1, the
				// Win32 flags, winnt:1 and winxp:1.
				if ( userAgent.indexOf("windows nt 5.1")  >  -1 )
				{
					sbEpcMi.append("&winxp:1");
					sbDebug.append("03:WindowsXP");
				}
				else if( userAgent.indexOf("windows nt 5.0")  > -1 )
				{
					sbEpcMi.append("&win2k:1");
					sbDebug.append("04:Windows2000");
				}
				else if( userAgent.indexOf("windows nt 4.0")  > -1 )
				{

				}
				if( userAgent.indexOf("windows 98" )  > -1 ||
					userAgent.indexOf("windows_98") > -1 ||
					userAgent.indexOf("win98")  > -1 )
				{
					sbEpcMi.append("&win98");
					sbDebug.append("05:Windows98");
				}

			}
			else if( userAgent.indexOf("windows 98")  > -1 ||
					 userAgent.indexOf("windows_98")  > -1 ||
					 userAgent.indexOf("win98")       > -1 )
			{
				sbEpcMi.append( WIN32+"&win98");
				sbDebug.append("06:Windows98");
			}
			else if( userAgent.indexOf("win 9x")  > -1 )
			{
				sbEpcMi.append( WIN32 );
				sbDebug.append("07:WindowsME");
			}
			else if( userAgent.indexOf("windows 2000")  > -1)
			{
				sbDebug.append("08:Windows 2000?");
			}
			else if( userAgent.indexOf("winnt4.0")  > -1)
			{
				sbEpcMi.append( WIN32+"&winnt:1"  );
				sbDebug.append("09:WindowsNT 4.0");
			}
			else if( userAgent.indexOf("winnt")  > -1)
			{
				sbEpcMi.append( WIN32+"&winnt:1"  );
				sbDebug.append("10:WindowsNT");
			}
			else if( userAgent.indexOf("win95")  > -1 )
			{
				sbEpcMi.append( WIN32);
				sbDebug.append("11:Windows 98");
			}
			else if( userAgent.indexOf("windows 95")  > -1 )
			{
				sbEpcMi.append(WIN32);
				sbDebug.append("11:Windows 98");
			}
			else if( userAgent.indexOf("win32") > -1 )
			{
				sbEpcMi.append( WIN32 );
				sbDebug.append("12:Win32");
			}
		}

		// Mac系
		// &mac:1
		// &macppc:1
		else if( userAgent.indexOf("mac_")  > -1 ||
				 userAgent.indexOf("macintosh")  > -1 )
		{
			// 'ppc' anywhere in the agent selects MacPPC before the OS X test, so an agent with
			// both is reported as MacPPC.
			if(	userAgent.indexOf("mac_powerpc") > -1 ||
				userAgent.indexOf("ppc") > -1 )
			{
				sbEpcMi.append( "&macppc:1&platform:MacPPC");
				sbDebug.append("13:Macintosh PPC");
			}
			else if( userAgent.indexOf("mac os x")  > -1 )
			{
				sbEpcMi.append("&mac:1");
				sbDebug.append("14:Macintosh OS X");
			}
			else
			{
				sbEpcMi.append( "&mac:1");
				sbDebug.append("15:Macintosh");
			}
		}
		// Linux系
		// &unix:1
		// &linux:1
		// &platform:Linux
		else if( userAgent.indexOf("linux")  > -1 )
		{
			sbEpcMi.append( "&unix:1&linux:1&Platform:Linux");
			sbDebug.append("16:Linux");
		}
		else
		{
			sbDebug.append("OS:Noting...");
		}

		sbDebug.append("\t");

		//
		// ブラウザ
		// MS Explorer
		// &ie:1ie4up:1ie5up:1ie55up:1ie6:1
		//   &browser:Microsoft Internet Explorer
		//   &browserVersion:6.0
		//
		// Netscape
		//   &browser:Netscape
		//   &browserVersion:7.0.0
		//   &netscape6:1　　ネットスケープ6
		//   &netscape7:1　　ネットスケープ7
		//
		// Firebird
		//   &&browser:Netscape
		//   &&browserVersion:1.0.15.18
		//   &mozilla:1
		//   &mozilla1:1
		//
		// Phoenix
		//   不明
		//
		// Mozilla
		//   &browser:Netscape
		//   &browserVerision:1.0.20
		//   &moxilla:1
		//   &moxilla1:1
		//
		// Safari
		//   &safari:1
		//   &browser:Netscape
		//   &browserVersion:1.0.25
		//   &mozilla:1
		//

		// MS Explorer
		if( userAgent.indexOf("msie") > -1 )
		{
			// 'msie 5.0' and 'msie 5.5' are tested before the broader 'msie 5.', and all of them
			// require 'compatible'. Any other IE agent, 7.0 for example, gets only ie and ie4up.
			if( userAgent.indexOf("msie 5.0")  > -1 &&
					userAgent.indexOf("compatible")  > -1 )
				{
					sbEpcMi.append("&ie:1&ie4up:1&ie5:1&ie5up:1");
					sbDebug.append("01:MSIE 5.0");
				}
			else if( userAgent.indexOf("msie 5.5")  > -1 &&
					 userAgent.indexOf("compatible")  > -1 )
				{
					sbEpcMi.append("&ie:1&ie4up:1&ie5:1&ie5up:1&ie55:1&ie55up:1");
					sbDebug.append("02:MSIE 5.5");
				}
			else if( userAgent.indexOf("msie 5.")  > -1 &&
					 userAgent.indexOf("compatible")  > -1)
				{
					sbEpcMi.append("&ie:1&ie4up:1&ie5:1&ie5up:1");
					sbDebug.append("03:MSIE 5.x");
				}
			else if( userAgent.indexOf("msie 6.0")  > -1 &&
					 userAgent.indexOf("compatible")  > -1)
				{
					sbEpcMi.append("&ie:1&ie4up:1&ie5:1&ie5up:1&ie55:1&ie55up:1&ie6:1");
					sbDebug.append("04:MSIE 6.0");
				}
			else
			{
				sbEpcMi.append("&ie:1&ie4up:1");
				sbDebug.append("05:MSIE other");
			}
			sbDebug.append("\t");

			// The '.' matches any character. 'msie 6.0;' gives 6.0, 'msie 5.5;' gives 5.0.5, and
			// 'msie 5.01;' gives 5.0.01 because 01/100 is 0.01. An agent without 'compatible' gets
			// just '.0', and one with no match falls back to 6.0.
			Pattern pattern = Pattern.compile("(?i)msie (\\d).(\\d+);");
			Matcher matcher = pattern.matcher(userAgent);
			if( matcher.find() )
			{
				sbEpcMi.append("&browser:Microsoft Internet Explorer&browserVersion:");
				if( userAgent.indexOf("compatible")  ==-1 )
				{
					sbDebug.append(".0");
					sbEpcMi.append(".0");
				}
				else
				{
					double min = Double.parseDouble(matcher.group(2))/100;

					sbDebug.append(matcher.group(1) +".");
					sbEpcMi.append(matcher.group(1) +".");

					if( "0".equals(matcher.group(2)) || "00".equals(matcher.group(2)) )
					{
						sbDebug.append("0");
						sbEpcMi.append("0");
					}
					else if( "5".equals(matcher.group(2)) )
					{
						sbDebug.append("0.5");
						sbEpcMi.append("0.5");
					}
					else
					{
						sbDebug.append(min);
						sbEpcMi.append(min);
					}
				}
			}
			else
			{
				sbEpcMi.append("&browser:Microsoft Internet Explorer&browserVersion:6.0");
				sbDebug.append("ver?");
			}
		}
		else if( userAgent.indexOf("safari/") > -1  ||
				 userAgent.indexOf("applewebkit") > -1 )
		{
				sbDebug.append("Safari\t");
				// Turns the build number into a version: safari/400 gives 4.0, and safari/312
				// gives 3 followed by '.' and 0.12, i.e. 3.0.12. An agent with only 'applewebkit'
				// falls back to 1.0.25.
				Pattern pattern = Pattern.compile("safari/([0-9]*)");
				Matcher matcher = pattern.matcher(userAgent);
				if( matcher.find() )
				{
					int ver	= Integer.parseInt(matcher.group(1));
					if( (ver%100)==0)
					{
						sbEpcMi.append("&safari:1&browser:Netscape&browserVersion:"+ (ver/100)+"."+ (ver%100));
						sbDebug.append((ver/100)+"."+ (ver%100));
					}
					else
					{
						sbEpcMi.append("&safari:1&browser:Netscape&browserVersion:"+ (ver/100)+"."+ (ver%100.0/100.0));
						sbDebug.append((ver/100) +"."+ (ver%100.0/100.0));
					}
				}
				else
				{
					sbEpcMi.append("&safari:1&browser:Netscape&browserVersion:1.0.25");
					sbDebug.append("ver?");
				}
		}
		else if(userAgent.indexOf("firefox") > -1  ||
				userAgent.indexOf("firebird") > -1 ||
				userAgent.indexOf("phoenix") > -1 )
		{
			// Firefox-family agents get no browser flags, only the OS flags and the userAgent
			// entry.
			sbDebug.append("FireFox\t");
		}
		else if( userAgent.indexOf("mozilla")> -1    &&
				 userAgent.indexOf("spoofer")== -1  &&
				 userAgent.indexOf("compatible")== -1&&
				 userAgent.indexOf("opera")== -1     &&
				 userAgent.indexOf("webtv")== -1     &&
				 userAgent.indexOf("hotjava")== -1 )
		{
			// Other Mozilla agents are reported as Netscape unless marked compatible, Opera,
			// WebTV, HotJava or spoofer.
			sbEpcMi.append( "&browser:Netscape&browserVersion:");
			sbDebug.append("Netscape\t");

			if( userAgent.indexOf("netscape") > -1)
			{
				// 'netscape/7.0' gives 7.0 and 'netscape/7.1' gives 7.0.1; with no match only '.0'
				// is appended.
				Pattern pattern = Pattern.compile("netscape/([0-9]*).([0-9]*)");
				Matcher matcher = pattern.matcher(userAgent);

				if( matcher.find() )
				{
					if( "0".equals(matcher.group(2)) )
					{
						sbEpcMi.append(matcher.group(1) +"."+ matcher.group(2));
						sbDebug.append(matcher.group(1) +"."+ matcher.group(2));
					}
					else
					{
						sbEpcMi.append(matcher.group(1) +".0."+ matcher.group(2));
						sbDebug.append(matcher.group(1) +".0."+ matcher.group(2));
					}
				}
				else
				{
					sbEpcMi.append(".0");
					sbDebug.append("ver?");
				}
			}
			else
			{
				// The same scheme applied to the Mozilla token: 'mozilla/5.0' gives 5.0 and
				// 'mozilla/4.75' gives 4.0.75.
				Pattern pattern = Pattern.compile("mozilla/([0-9]*).([0-9]*)");
				Matcher matcher = pattern.matcher(userAgent);
				if( matcher.find() )
				{
					sbEpcMi.append(matcher.group(1) +".");
					sbDebug.append(matcher.group(1) +".");
					if( "0".equals(matcher.group(2)) )
					{
						sbEpcMi.append(matcher.group(2));
						sbDebug.append(matcher.group(2));
					}
					else
					{
						sbEpcMi.append("0."+ matcher.group(2));
						sbDebug.append("0."+ matcher.group(2));
					}
				}
				else
				{
					sbEpcMi.append("1.0.25");
					sbDebug.append("ver?");
				}
			}
		}
		logger.debug(sbDebug.toString());

		// The original, not lower-cased, agent string is appended last.
		sbEpcMi.append("&userAgent:"+ strUserAgentOrg);

		// URLEncoder turns spaces into '+' and escapes parentheses and '!'. These replacements
		// give %20 for spaces and restore '(', ')' and '!' literally, while ':' and '&' stay as
		// %3A and %26. Example: 'a (b)' becomes 'a%20(b)'.
		String strRep = URLEncoder.encode(sbEpcMi.toString()).replaceAll("\\+", "%20").replaceAll("%28", "\\(").replaceAll("%29", "\\)").replaceAll("%21", "\\!");

		return strRep;
	}

	/**
	 * SSL認証の初期化
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 */
	private static void init() throws NoSuchAlgorithmException, KeyManagementException
	{
		// Null key and trust managers make the context use the JVM's default ones.
		SSLContext sc = SSLContext.getInstance( "TLS" );

		sc.init( null, null, new java.security.SecureRandom() );

		factory = sc.getSocketFactory();
	}

	/**
	 * Content取得-Get用
	 * @param strUrl	URL
	 * @param cs		通信状態(cookie,Stream)
	 */
	private void get(String strUrl, ContentState cs) throws Exception
	{
		// Sends a GET with the current cookie list and redirects disabled, so the caller can read
		// Location from cs.conn. The body, its lines joined with '\n', replaces cs.content.
		logger.info( "get "+ strUrl );

		StringBuffer sbContent = new StringBuffer();

		try
		{
			URL url = new URL(strUrl);

			cs.conn = (HttpsURLConnection)url.openConnection();
			cs.conn.setSSLSocketFactory( factory );

			cs.conn.setRequestProperty("Cookie", cs.getCookieStrings());
			cs.conn.setRequestProperty("Cookie2", "$Version=\"1\"");
			cs.conn.setRequestProperty("Connection", "close");
			cs.conn.setRequestMethod("GET");
			cs.conn.setInstanceFollowRedirects(false);
			cs.conn.setDoOutput(false);
			cs.conn.setDoInput(true);

			// cs.conn is left in place after disconnect, because doAutoAuth and analyzeCookie read
			// its headers afterwards.
			printHTTPHeader(cs.conn);

			BufferedReader urlIn = new BufferedReader(new InputStreamReader(cs.conn.getInputStream()));

			// 改行は別で付与
			String line;
			while ((line = urlIn.readLine()) != null)
			{
				sbContent.append(line +"\n");
			}
			logger.debug(strUrl +" content\n"+ sbContent.toString());
			cs.content = sbContent.toString();

			urlIn.close();

			cs.conn.disconnect();
		}
		catch (Exception e)
		{
			// Prints the stack trace and rethrows, so any failed request aborts doAutoAuth.
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Conent取得-POST用
	 * @param strUrl	URL
	 * @param message	Post内容
	 * @param cs		通信状態(Cookie,Stream)
	 */
	private void post(String strUrl, String message,  ContentState cs) throws Exception
	{
		// Works like get but sends message as the request body, which must be written before
		// getInputStream reads the response.
		try
		{
			logger.info("post "+ strUrl);

			StringBuffer sbContent = new StringBuffer();

			URL url = new URL(strUrl);

			cs.conn = (HttpsURLConnection) url.openConnection();
			cs.conn.setSSLSocketFactory( factory );

			cs.conn.setRequestProperty("Cookie", cs.getCookieStrings());
			cs.conn.setRequestProperty("Cookie2", "$Version=\"1\"");
			cs.conn.setRequestProperty("Connection", "close");
			cs.conn.setRequestProperty("Cache-Control", "no-cache");


			cs.conn.setRequestMethod("POST");
			cs.conn.setUseCaches(false);

			cs.conn.setDoOutput(true);
			cs.conn.setDoInput(true);
			cs.conn.setInstanceFollowRedirects(false);


			// getBytes encodes with the platform default charset.
			byte[] bytBuff = message.getBytes();

			DataOutputStream outStream = new DataOutputStream(cs.conn.getOutputStream());
			outStream.write(bytBuff, 0, bytBuff.length);
			outStream.flush();
			outStream.close();

			BufferedReader urlIn = new BufferedReader(new InputStreamReader(cs.conn.getInputStream()));

			printHTTPHeader(cs.conn);

			// 改行は別で付与
			String line;
			while ((line = urlIn.readLine()) != null)
			{
				sbContent.append(line +"\n");
			}
			logger.debug(strUrl +" content\n"+ sbContent.toString());
			cs.content = sbContent.toString();

			urlIn.close();

			cs.conn.disconnect();

			cs.content = sbContent.toString();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * HTTPヘッダをダンプする
	 * @param connection	HttpsURLConnection
	 */
	static void printHTTPHeader( HttpsURLConnection connection ) throws IOException
	{
		// Logs each header name and then its values at debug level; the status line appears under
		// a null key.
		logger.debug("---HEADER DATA-----");

		Map map = connection.getHeaderFields() ;
		for(Iterator iterator = map.keySet().iterator(); iterator.hasNext();)
		{
			String strKey = (String)iterator.next();
			logger.debug("["+strKey +"]");

			List list = (List)map.get(strKey);

			if( list!=null )
			{
				for(int keyIndex=0; keyIndex<list.size(); keyIndex++)
				{
					logger.debug("\t"+list.get(keyIndex));
				}
			}
		}
		logger.debug("-------------------");
	}

	/**
	 * 指定URLの内容を取得して標準出力に出力する
	 * @param strUrl	URL
	 */
	private void getToken(String strUrl)
	{
		System.out.println("get Token" + strUrl);

		StringBuffer sbContent = new StringBuffer();

		try
		{
			URL url = new URL(strUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.connect();

			BufferedReader urlIn = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			// 改行は別で付与
			String line;
			while ((line = urlIn.readLine()) != null)
			{
				sbContent.append(line +"\n");
			}
			System.out.println(sbContent.toString());

			urlIn.close();

			conn.disconnect();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * authPathを取得する
	 * @return authPath
	 */
	public String getAuthPath()
	{
		// Location returned by the credential post in the last doAutoAuth call, or null if that
		// step was never reached.
		return( authPath );
	}

	/**
	 * cookieを取得する
	 * @return cookie配列
	 */
	public Cookie[] getCookies()
	{
		// Returns the stored array itself, not a copy.
		return( cookies );
	}
}
