/*
 * Renders the fixed-password change page, writing directly to the inherited out writer. setScript
 * emits a JavaScript block with messages, a zero-filled pattern string sized to the matrix count
 * and, in normal panel mode, button image preloading. setBody reads RO_KEEP from the existing
 * session and counts the F and P entries in pswdinf with getImgOrder. It hands the matrix count
 * and pswdinf to clEnv, then writes the form with the matrix, a read-only password field and
 * OK/Cancel buttons. It ends by embedding exactly one client component chosen from the request:
 * ActiveX first, then Flash, otherwise a Java applet. Each component receives the resource path,
 * the reference number and the default error message.
 */
package jp.co.caldabex.securitybox.login.hybrid;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.RO_keep;

/**
 * Overrides the script, script-message and body output of HtmlMsg and adds component-specific
 * output for applet, ActiveX and Flash clients.
 */
public class ChangePswdFixIOHtmlMsg extends HtmlMsg {
	
	public ChangePswdFixIOHtmlMsg(ClientEnv_keep clEnv ) {
		super( clEnv );
	}
	
	/**
	 * スクリプトエリアを表示します。
	 * @param req,res
	 * @throws IOException
	 */
	protected void setScript( HttpServletRequest req, HttpServletResponse res )
		throws IOException {
			
		// The parent's script output comes first, before this class's own script block.
		super.setScript( req, res );
		
		// 変数などを定義
		int conf = msg.getConftype();
		
		// 使用パスワード情報領域の確保
		StringBuffer[] pattern = new StringBuffer[ 1 ];
		
		// パスワード情報バッファ作成
		pattern[ 0 ] = new StringBuffer( ( conf * 4 * 4 ) );
		// Appends one string of 16 zeros per matrix block; e.g. conf 3 gives 48 zeros, exactly
		// filling the conf*4*4 capacity.
		for( int i = 0; i < conf; i++) {
			pattern[ 0 ].append( "0000000000000000" );
		}
		
		//--------------------------------
		// ここからスクリプト出力開始
		//--------------------------------
		out.println( "<script language=\"JavaScript\"><!--" );
		
		// 初期化関数呼び出し
		out.println( "\tinit();" );
		
		// スクリプトメッセージ設定
		setScriptMessage( req, res );
		
		// 使用パスワード情報領域の出力
		out.print( "\timgStr = new Array(" );
		// imgStr becomes a JavaScript array of length 1 whose only element is that zero string.
		out.print( pattern.length );
		out.println( ");" );
		for( int i = 0; i < pattern.length; i++ ) {
			out.print( "\timgStr[" );
			out.print( i );
			out.print( "] = \"" );
			out.print( pattern[ i ].toString() );
			out.println( "\";" );
		}
		
		if( LoginServlet.useLoginPanel.equals( "normal" ) ) {
			// 最終的に必要なボタン画像のファイル名の設定
			int[] order = new int[2];
			// In normal panel mode, the P count plus one is passed to setBtnImgName; e.g. two F
			// entries and one P entry give order {2,1} and setBtnImgName(2).
			getImgOrder( msg.getPswdinf(), order );
			setBtnImgName( order[1] + 1 );
			
			// 画像ファイルプリロード関数呼び出し
			out.println( "	imgPreload();" );
		}
		
		// スクリプトの終了
		out.println( "//--></script>" );
		
	}
	
	/**
	 * スクリプト用メッセージの初期設定を行います.
	 * @param req,res
	 * @throws IOException
	 */
	protected void setScriptMessage( HttpServletRequest req, HttpServletResponse res )
		throws IOException {
			
		super.setScriptMessage( req, res );
		
		out.println( "	JS_STAT_SHUT = \"" + bundle.getScriptMessage( "JS_STAT_SHUT" ) + "\";" );
		
		// Flashの場合のみ設定する
		if ( (LoginServlet.isActiveX(req) == false) && (LoginServlet.isFlash(req) == true) ) {
			// This message is defined only for a request that is not ActiveX but is Flash, which
			// is the same case in which setBody embeds the Flash component.
			out.println( "	JS_DIAG_NG_INTERNAL_FLASH = \"" + bundle.getScriptMessage( "JS_DIAG_NG_INTERNAL_FLASH" ) + "\";" );
		}
		
	}
	
	/**
	 * 表示画面のボディ部分を表示します.
	 * @param req,res
	 * @throws IOException
	 */
	protected void setBody( HttpServletRequest req, HttpServletResponse res )
		throws IOException {
			
		// getSession(false) does not create a session, so an existing session holding RO_KEEP is
		// required; its mouse setting is passed to setMatrix.
		HttpSession session = req.getSession( false );
		RO_keep roKeep = (RO_keep)session.getAttribute( "RO_KEEP" );
		
		int[] order = new int[2];
		
		// マウス設定を取得
		String mouse = roKeep.getMouse();
		
		// ログイン失敗メッセージを取得
		String stat = msg.getEmsg();
		// stat stays empty when there is no error; otherwise the key is replaced by its bundle
		// text, which is later shown in the STATUS span.
		if( stat.length() > 0 )
			stat = bundle.getMessage( stat );
		
		// マトリクス数の取得
		int conf = msg.getConftype();
		
		// 最終的に必要なボタン画像のファイル番号取得
		getImgOrder( msg.getPswdinf(), order );
		
		// clEnv receives a Vector with the boxed conf at index 0 and pswdinf at index 1.
		Vector comm = new Vector();
		comm.addElement( new Integer( conf ) );
		comm.addElement( msg.getPswdinf() );
		clEnv.setCommunicate( comm );
		
		// onLoad focuses DEF, the OK button written below; the GUID form blocks submission, so the
		// buttons' check handlers drive the flow.
		out.println( "<body onContextMenu=\"return false\" onLoad=\"document.GUID.DEF.focus()\">" );
		out.println( "<div align=\"center\">" );
		
		out.println( "<form name=\"GUID\" onSubmit=\"return false\">" );
		setTblHeadImg( 1 );
		
		out.println( "<tr><td>" );
		out.println(    "	<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\">" );
		// Normal panel mode takes font size and message colour from properties; other modes use
		// 55%/60% rows, font size 2 and blue.
		if( LoginServlet.useLoginPanel.equals( "normal" ) ){
			out.println( "	<tr height=\"50%\"><td>" );
			setMatrix( "", mouse );
			out.println( "	</td></tr>" );
			out.println( "	<tr height=\"50%\"><td align=\"center\">" );
			out.print( "<font size=\"" );
			out.print( clEnv.getProperty( "FONT_SIZE" ) );
			out.println( "\"> " );
		}else {
			out.println( "	<tr height=\"55%\"><td>" );
			out.print( "<br>" );
			setMatrix( "", mouse );
			out.println( "	</td></tr>" );
			out.println( "	<tr height=\"60%\"><td align=\"center\">" );
			out.println( "<font size=\"2\">" );
		}
		out.print(    "		" ); out.print( bundle.getMessage( "LBL_CHANGE" ) );
		out.print(    " ( " ); out.print( bundle.getMessage( "LBL_LOGIN" ) );
		// The login ID comes from msg and is HTML-escaped before it is written.
		out.print(    " " ); out.print( Escape.HTML.convert( msg.getLoginID() ) );
		out.println( " )<br>" );
		
		out.print(    "		" ); out.print( bundle.getMessage( "MSG_PSWD_INFO" ) ); out.println( "<br>" );
		out.print(    "		<font color=\"" );

		if( LoginServlet.useLoginPanel.equals( "normal" ) ){
			out.print(  clEnv.getProperty( "MSG_COLOR" ) );
		}else {
			out.print(  "#0000ff" );
		}
		out.println(  "\"> " );
		
		out.print(    bundle.getMessage( "LBL_PAWD_INFO" ) ); out.println( " " );
		// A combined F+P count of at most 30 gets a 40-wide read-only text input, and more gets a
		// 30-column read-only textarea; e.g. 20 F and 5 P total 25 and give an input, while 25 F
		// and 6 P total 31 and give a textarea.
		if( order[ 0 ] + order[ 1 ] <= 30 ) {
			if( LoginServlet.useLoginPanel.equals( "normal" ) ){
				out.print(    "		<input type=\"text\" name=\"PASSWORD\" class=\"inputCustom\" value=\"\" size=\"40\" readonly onKeyDown=\"return false\"><br>" );
			}else {
				out.print(    "		<input type=\"text\" name=\"PASSWORD\" value=\"\" size=\"40\" readonly onKeyDown=\"return false\"><br>" );
			}
		} else {
			out.print(    "		<textarea name=\"PASSWORD\" rows=\"1\" cols=\"30\" wrap=\"off\" readonly></textarea><br>" );
		}
		// The point hint appears only when at least one P entry exists.
		if( order[ 1 ] > 0 ) {
			out.print(    "\n		" );
			out.print(    bundle.getMessage( "MSG_PSWD_POINT" ) );
		}
		out.println(  "</font><br>" );
		out.print(    "		" ); out.println( bundle.getMessage( "MSG_PSWD_FIX" ) ); out.println( "</font>" );
		// getButtonTag's markup is completed by the label text and the closing quote and
		// attributes printed after it.
		out.print(    "		" + getButtonTag() ); out.print( bundle.getMessage( "BTN_OK" ) ); out.println( "\" name=\"DEF\" onClick=\"return check('OK')\">" );
		out.print(    "		" + getButtonTag() ); out.print( bundle.getMessage( "BTN_CANCEL" ) ); out.println( "\" onClick=\"return check('NG')\"><br>" );
		out.print(    "		<span id=\"STATUS\" class=\"stat\">" );
		out.print(    "&nbsp;" );
		out.print(    stat );
		out.println( "</span><br>" );
		out.println(  "	</td></tr>" );
		out.println( "	</table>" );
		out.println(   "</td></tr>" );
		
		setTblFootImg( 1 );
		out.println( "</form>" );
		
		out.println( "</div>" );
		
		// 固定パスワードパスワードAppletの実行
		setPostForm( res, null );
		
		// ActiveX takes precedence over Flash, and the applet is used when neither is detected.
		if( LoginServlet.isActiveX(req) ){
			setActiveX( res );
		} else if( LoginServlet.isFlash(req) ){
			setFlash( res );
		}else {
			setApplet( res );
		}
		
		out.println( "</body>" );
	}
	
	/**
	 * 選択パスワード情報から、固定文字とパターンの数を数えます.
	 * <br><br>
	 * 使用クラス呼び出し箇所<br>
	 * 　 なし<br>
	 * <br>
	 * 使用コンポーネント呼び出し箇所<br>
	 * 　 なし<br>
	 *
	 * @param pswdinf 選択パスワード情報
	 * @param order [0] に 'F' の数、[1] に 'P' の数を設定
	 * @return boolean 正常(true),パスワード情報が不正(false)
	 */
	protected boolean getImgOrder( String pswdinf, int[] order ) {
		
		// Returns false and leaves order untouched when pswdinf is null or order has fewer than
		// two slots.
		if( pswdinf == null || order.length < 2 ) {
			return false;
		}
		
		//  'F' (2文字単位) の数を 0 に設定
		//  'P' (3文字単位) の数を 1 に設定
		order[ 0 ] = 0;
		order[ 1 ] = 0;
		
		// pswdinf is scanned as entries: F starts a 2-character entry and P a 3-character one.
		// E.g. FaPbcFd gives {2,1}: F at 0, P at 2, F at 5, end at 7. Any other character at an
		// entry start returns false and keeps the counts reached so far. An empty string gives
		// {0,0} and true, and a truncated last entry still counts because pos may step past the
		// end.
		int pos = 0;
		while( pos < pswdinf.length() ) {
			if( pswdinf.charAt( pos ) == 'F' ) {
				order[ 0 ]++;
				pos += 2;
			} else if( pswdinf.charAt( pos ) == 'P' ) {
				order[ 1 ]++;
				pos += 3;
			} else {
				pos = -1;
				break;
			}
		}
		
		if( pos == -1 ) {
			// パスワード情報が不正な場合
			return false;
		}
		
		return true;
	}
	
	/**
	 * Appletタグの出力
	 * @param res
	 * @throws IOException
	 */
	protected void setApplet( HttpServletResponse res )
		throws IOException {
			
		// Mac Safari clients get the separate Mac applet class and archive names from
		// LoginServlet.
		boolean isMacSafari = clEnv.isMacintoshSafariClient();
		
		out.print(  "<applet name=\"APPLET\" codebase=\"" ); out.print( LoginServlet.codeBase );
		out.print(  "\" code=\"" );
		if( isMacSafari ) {
			out.print(  LoginServlet.pswdFixAppletNameForMac );
		} else {
			out.print(  LoginServlet.pswdFixAppletName );
		}
		out.print(  "\" archive=\"" );
		if( isMacSafari ) {
			out.print(  LoginServlet.pswdFixArchiveNameForMac );
		} else {
			out.print(  LoginServlet.pswdFixArchiveName );
		}
		out.println( "\" width=\"0\" height=\"0\" MAYSCRIPT>" );
		
		// アプレット引数設定
		// パス情報の設定
		String pswdinfUrl = LoginServlet.ResourceCoverPath;
		// When cookieFlg is false, the path goes through encodeURL so the session id can be
		// carried in the URL.
		if( cookieFlg == false ) {
			pswdinfUrl = res.encodeURL( pswdinfUrl );
		}
		out.print(  "<param name=\"servletPath\" value=\"" ); out.print( pswdinfUrl );
		out.println(  "\">" );
		
		// 参照番号の設定
		out.print(  "<param name=\"reference\" value=\"" ); out.print( msg.getReferenceNo() );
		out.println(  "\">" );
		
		// クライアントがMacintoshか否か設定
		if( clEnv.isMacintoshClient() ) {
			// Mac clients also get a browserCookie param, written at page time by document.writeln
			// from document.cookie.
			out.print(  "<param name=\"isMacintosh\" value=\"" ); out.print( "true" );
			out.println(  "\">" );
			
			StringBuffer sb = new StringBuffer();
			sb.append("<script type=\"text/javascript\">\n" +
				"<!--\n");
			sb.append("document.writeln(\"<param name=\\\"browserCookie\\\" value=\\\"\" + document.cookie + \"\\\">\");\n");
			sb.append("//-->\n" +
				  "</SCRIPT>");
			out.println(sb.toString());
		} else {
			out.print(  "<param name=\"isMacintosh\" value=\"" ); out.print( "false" );
			out.println(  "\">" );
		}
		
		// デフォルトエラーメッセージ設定
		out.print(  "<param name=\"ERR_DEFAULT\" value=\"" ); out.print( bundle.getMessage( "ERR_DEFAULT" ) );
		out.println(  "\">" );
		
		out.println(  "</applet>" );
		
	}
	
	/**
	 * Objectタグの出力 (ActiveXの出力)
	 * @param res
	 * @throws IOException
	 */
	protected void setActiveX( HttpServletResponse res )
		throws IOException {
			
			out.println(  "<CENTER>" );
			
			// The OBJECT element's opening markup from getActivexID is closed on the next line.
			out.println( getActivexID() );
			
			out.println("</OBJECT>");
			
			out.println(  "</CENTER>" );
			out.println(  "<SCRIPT LANGUAGE=\"JavaScript\"><!--" );
			// The control is set through script properties on pswdActivexIdName: Pattern mode,
			// resource path, reference number, default error text, and the browser's cookie, user
			// agent and location. ExecPasswdPattern is then called, followed by fixInit and a 100
			// ms delayed focus on DEF.
			out.println( LoginServlet.pswdActivexIdName + ".Mode=\"Pattern\";" );
			out.print( LoginServlet.pswdActivexIdName + ".Path=\"" ); out.print( LoginServlet.ResourceCoverPath ); out.println( "\";" );
			out.print( LoginServlet.pswdActivexIdName + ".Reference=\"" ); out.print( msg.getReferenceNo() ); out.println( "\";" );
			out.print( LoginServlet.pswdActivexIdName + ".ERR_DEFAULT=\"" ); out.print( bundle.getMessage( "ERR_DEFAULT" ) ); out.println( "\";" );
			out.println( LoginServlet.pswdActivexIdName + ".Cookie=document.cookie;" );
			out.println( LoginServlet.pswdActivexIdName + ".UserAgent=navigator.userAgent;" );
			out.println( LoginServlet.pswdActivexIdName + ".Location=location.href;" );
			out.println( LoginServlet.pswdActivexIdName + ".ExecPasswdPattern();" );
			out.println( "fixInit();" );
			out.println( "setTimeout(\"document.GUID.DEF.focus();\" , 100)" );
			out.println(  "</SCRIPT>" );
			
		}
	
	/**
	 * Embedタグの出力 (Flashの出力)
	 * @param res
	 * @throws IOException
	 */
	protected void setFlash( HttpServletResponse res )
		throws IOException {
			
		// パス情報の設定
		String pswdinfUrl = LoginServlet.ResourceCoverPath;
		if( cookieFlg == false ) {
			pswdinfUrl = res.encodeURL( pswdinfUrl );
		}
		
		// A null flashDebugMode gives a 0x0 object; any non-null value gives a 300x300 one with
		// debuglevel=3 prepended to flashvars. In both branches the object params and the embed
		// attributes carry the same servletPath, reference and ERR_DEFAULT values.
		if( LoginServlet.flashDebugMode == null ) {
			out.print(  "<object classid=\"clsid:d27cdb6e-ae6d-11cf-96b8-444553540000\"" );
			out.print(  " width=\"0\" height=\"0\"" );
			out.print(  " id=\"ExternalSmxFlash\">" );
			out.print( "<param name=\"allowScriptAccess\" value=\"sameDomain\" /> " );
			out.print( "<param name=\"flashvars\" value=\"servletPath=" ); out.print( pswdinfUrl );
			out.print( "&reference=" ); out.print( msg.getReferenceNo() );
			out.print( "&ERR_DEFAULT=" ); out.print( bundle.getMessage( "ERR_DEFAULT" ) ); out.print( "\"" );
			out.println("\">");
			
			out.print( "<param name=\"movie\" value=\"" ); out.print(LoginServlet.pswdFixFlashName); out.print( "\" /> ");
			
			out.print( "<embed");
			out.print(" src=\""); out.print(LoginServlet.pswdFixFlashName); out.print("\"");
			out.print(" width=\"0\" height=\"0\"");
			out.print(" name=\"ExternalSmxFlash\" allowScriptAccess=\"sameDomain\"");
			out.print(" type=\"application/x-shockwave-flash\"");
			out.print(" flashvars=\"servletPath="); out.print( pswdinfUrl );
			out.print("&reference=" ); out.print( msg.getReferenceNo() );
			out.print("&ERR_DEFAULT=" ); out.print( bundle.getMessage( "ERR_DEFAULT" ) ); out.print( "\"" );
			out.println("\">");
		} else {
			out.print(  "<object classid=\"clsid:d27cdb6e-ae6d-11cf-96b8-444553540000\"" );
			out.print(  " width=\"300\" height=\"300\"" );
			out.print(  " id=\"ExternalSmxFlash\">" );
			out.print( "<param name=\"allowScriptAccess\" value=\"sameDomain\" /> " );
			out.print( "<param name=\"flashvars\" value=\"debuglevel=3&servletPath=" ); out.print( pswdinfUrl );
			out.print( "&reference=" ); out.print( msg.getReferenceNo() );
			out.print( "&ERR_DEFAULT=" ); out.print( bundle.getMessage( "ERR_DEFAULT" ) ); out.print( "\"" );
			out.println("\">");
			out.print( "<param name=\"movie\" value=\"" ); out.print(LoginServlet.pswdFixFlashName); out.print( "\" /> ");
			out.print(  "<embed");
			out.print(" src=\""); out.print(LoginServlet.pswdFixFlashName); out.print("\"");
			out.print(" width=\"300\" height=\"300\"");
			out.print(" name=\"ExternalSmxFlash\" allowScriptAccess=\"sameDomain\"");
			out.print(" type=\"application/x-shockwave-flash\"");
			out.print(" flashvars=\"debuglevel=3&servletPath="); out.print( pswdinfUrl );
			out.print("&reference=" ); out.print( msg.getReferenceNo() );
			out.print("&ERR_DEFAULT=" ); out.print( bundle.getMessage( "ERR_DEFAULT" ) ); out.print( "\"" );
			out.println(">");
			
		}
		// Both branches leave the object element open, and this single closing tag ends it.
		out.println(  "</object>" );
	}
}
