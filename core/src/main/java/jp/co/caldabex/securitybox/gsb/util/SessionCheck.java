/*
 * Lists live sessions as an HTML table and can invalidate idle ones. As an HttpSessionListener it
 * adds each created session to the static table id and removes it when destroyed. As a servlet,
 * doPost walks that table: COMMAND=KILL invalidates, and COMMAND=SEARCH filters to, sessions whose
 * idle time reaches RATIO thousandths of their timeout. It prints a row for each session holding a
 * NanakoStatus with a non-empty ID. Requests must be secure and carry the configured Authorization
 * header. The static date and format objects are reused for every time cell.
 */
package jp.co.caldabex.securitybox.gsb.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import jp.co.caldabex.securitybox.gsb.NanakoStatus;
import jp.co.caldabex.util.Utilities;

public class SessionCheck
	extends HttpServlet
	implements HttpSessionListener {

	private static final String authPswd = "Basic CREDENTIALS_PLACEHOLDER";
	// Expected Authorization header; the "authPswd" init parameter overrides the default.
	private String authValue = authPswd;
	
	// Servlet
	private ServletConfig config;
	private ServletContext context;

	// Session
	private static Hashtable id = new Hashtable(1024);
	private static Date date = new Date(0);
	private static DateFormat format = DateFormat.getDateTimeInstance();
	
	public SessionCheck() {}

	public void sessionCreated(HttpSessionEvent se) {

		HttpSession session = se.getSession();
		// id is static, so the listener and the servlet share one table even when the container
		// creates separate instances.
		id.put(session.getId(), session);
	}

	public void sessionDestroyed(HttpSessionEvent se) {

		HttpSession session = se.getSession();
		id.remove(session.getId());
	}

	public void init(ServletConfig config)
		throws ServletException {

		super.init(config);

		this.config = config;
		this.context = config.getServletContext();
		String configured = config.getInitParameter("authPswd");
		if( configured != null ){
			this.authValue = configured;
		}
	}
		
	public void doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {
		
		doPost(req, res);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {

		int cmd;

		// A non-secure request gets 404 rather than an authentication challenge.
		if( !req.isSecure() ){
			res.sendError( HttpServletResponse.SC_NOT_FOUND );
			return;
		}
		String pswd = req.getHeader("authorization");
		// The whole header is compared exactly. A missing header gives null, which never equals
		// authValue, and leads to a Basic challenge.
		if( !authValue.equals( pswd )){
			res.setHeader("WWW-Authenticate","Basic realm=\"Nanako Developers Area\"");
			res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}

		String command = req.getParameter("COMMAND");
		if( command == null ){
			command = "";
		}
		String refresh = req.getParameter("REFRESH");	// 画面のリフレッシュ間隔
		if( refresh == null ){
			refresh = "10";
		}
		int ratio;
		try{
			// A missing or non-numeric RATIO falls back to 800, that is 80% of the session
			// timeout.
			ratio = Integer.parseInt( req.getParameter("RATIO") );	// 無作為解放の基準値
		}catch( NumberFormatException ex ){
			ratio = 800;
		}

		cmd = 0;
		if( command.equals( "KILL" )){
			cmd = 1;
		}else if( command.equals( "SEARCH" )){
			cmd = 2;
		}

		res.setContentType("text/html;charset=Shift_JIS");
		setCacheControl( res );

		PrintWriter out = res.getWriter();

		out.println( "<html>" );
		out.println( "<head>" );
		out.println( "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=Shift_JIS\">" );
		out.println( "<meta http-equiv=\"Cache-Control\" content=\"no-cache\">" );
		out.println( "<meta http-equiv=\"Pragma\" content=\"no-cache\">" );
		// REFRESH, 10 seconds by default, is HTML-escaped before it goes into the attribute.
		out.println( "<meta http-equiv=\"Refresh\" content=\"" + Utilities.HTMLEscape( refresh ) + "\">" );
		out.println( "<title>SecureMatrix SessionCheck</title>" );
		out.println( "</head>" );

		out.println( "<body>" );
		out.println( "<div align=\"center\">" );
		out.println( "<table border=\"1\" cellpadding=\"0\" cellspacing=\"0\">" );

		StringBuffer sb = new StringBuffer(256);

		out.println( editTitle(sb).toString() );

		int size = id.size();
		Enumeration enume = id.keys();
		int i = 0;
		while( enume.hasMoreElements() ){

			sb.delete( 0, sb.length() );

			String key = (String)enume.nextElement();
			HttpSession session = (HttpSession)id.get(key);

			try{

				long create = session.getCreationTime();
				long last = session.getLastAccessedTime();
				int interval = session.getMaxInactiveInterval();
				// 無作為解放：基準値以上の経過時間ならセッションを閉じる
				long time = System.currentTimeMillis();

				// For KILL, an invalidated session raises IllegalStateException here. The catch
				// turns this into removal of its key, and no row is printed.
				if( cmd == 1 ){
					if( cmdKill( session, last, time, interval, ratio )){
						throw new IllegalStateException();
					}
				}else if( cmd == 2 ){
					// SEARCH prints only sessions at or past the ratio. With no command, every
					// session is considered.
					if( !cmdSearch( session, last, time, interval, ratio )){
						continue;
					}
				}

				// Sessions without a NanakoStatus or with an empty ID are skipped and take no
				// number.
				if( !isEditable( session )){
					continue;
				}
				sb.append( "<tr>" );
				editNo( sb, i, size );							// 連番
				editCreateTime( sb, create );				// セッション生成時刻
				editLastAccessTime( sb, last );			// 最終アクセス時刻
				editTermTime( sb, last, time, interval, ratio );			// 無作為開放時刻＆無効期限時刻
				editNote( sb, session );		// 備考

				sb.append( "</tr>" );
				out.println( sb.toString() );
				i++;
			}catch( Exception ex ){
				// Any failure removes the key, including a session already invalidated or a zero
				// interval dividing in the time checks. The count printed below reflects the
				// pruned table.
				id.remove( key );
			}
		}

		out.println( "</table>" );

		out.println( "セッション保持数：" + id.size() + "<br>" );

		out.println( "</div>" );
		out.println( "</body>" );
		out.println( "</html>" );

		out.flush();
		out.close();
	}

	private void setCacheControl(HttpServletResponse res) {

    res.setHeader( "Cache-Control", "no-cache" );
    res.setHeader( "Pragma",        "no-cache" );
    res.setDateHeader( "Expires", 0L );
	}

	private boolean cmdKill(HttpSession session, long last, long time, int interval, int ratio)
		throws IllegalStateException {

		// time and last are in milliseconds and interval is in seconds, so rate is elapsed time in
		// thousandths of the timeout. For example, 1,440,000 ms idle with an 1800 s interval gives
		// 800, which meets the default ratio.
		int rate = (int)( ( time-last ) / interval );
		if( ratio <= rate ){	// 基準値以上経過した時
			session.invalidate();
			return true;
		}else{
			return false;
		}
	}

	private boolean cmdSearch(HttpSession session, long last, long time, int interval, int ratio)
		throws IllegalStateException {

		int rate = (int)( ( time-last ) / interval );
		if( ratio <= rate ){	// 基準値以上経過した時
			return true;
		}else{
			return false;
		}
	}

	private StringBuffer editTitle(StringBuffer sb) {
		
		sb.append( "<tr><th>No.</th><th>作成日時</th><th>最終アクセス日時</th><th>有効期限日時</th><th>備考</th></tr>" );
		return sb;
	}

	//
	//	編集可能であればtrueを返すメソッド
	//
	private boolean isEditable(HttpSession session)
		throws IllegalStateException {

		// A cast failure is thrown to doPost, whose catch drops the session.
		NanakoStatus nanako = (NanakoStatus)session.getAttribute("Nanako");
		if( nanako == null || nanako.getID().length() == 0 ){
			return false;
		}else{
			return true;
		}
	}

	private StringBuffer editNo(StringBuffer sb, int i, int size) {
		
		sb.append( "<td>" );
		sb.append( i+1 );
		sb.append( "</td>" );

		return sb;
	}

	private StringBuffer editCreateTime(StringBuffer sb, long create) {
		
		sb.append( "<td>" );
		date.setTime( create );
		sb.append( format.format(date) );
		sb.append( "</td>" );

		return sb;
	}

	private StringBuffer editLastAccessTime(StringBuffer sb, long last) {
		
		sb.append( "<td>" );
		date.setTime( last );
		sb.append( format.format(date) );
		sb.append( "</td>" );

		return sb;
	}

	private StringBuffer editTermTime(StringBuffer sb, long last, long time, int interval, int ratio) {
		
		int rate = (int)( ( time-last ) / interval );			// どれだけ進んだかの千分率
		// Expiry is the last access plus the interval in milliseconds. For example, 1800 s adds
		// 1,800,000 ms.
		long timeout = interval*1000 + last;		// 無効時間算出
		date.setTime( timeout );	// 無効時間変換
		String dt = format.format( date );	// 無効時間整形

		sb.append( "<td>" );
		// Sessions at or past the ratio show their expiry in red, the same test KILL uses.
		if( ratio <= rate ){	// 基準値以上経過していれば赤字
			sb.append( "<font color=\"#ff0000\">" );
			sb.append( dt );
			sb.append( "</font>" );
		}else{
			sb.append( dt );
		}
		sb.append( "</td>" );

		return sb;
	}
		
	private StringBuffer editNote(StringBuffer sb, HttpSession session)
		throws IllegalStateException {

		NanakoStatus nanako = (NanakoStatus)session.getAttribute("Nanako");

		sb.append( "<td>" );
		// Both values are HTML-escaped, and isEditable has already required the attribute and a
		// non-empty ID.
		sb.append( Utilities.HTMLEscape( nanako.getID() ));
		sb.append( ", " );
		sb.append( Utilities.HTMLEscape( nanako.getPath() ));
		sb.append( "</td>" );

		return sb;
	}
}
