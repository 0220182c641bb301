package jp.co.caldabex.securitybox.login.html;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.client.Util;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.SpecifyBrowser;

/**
 * <PRE>
 *
 * ＜機能概要＞
 * 　モバイル画面用メッセージの出力処理を行うクラスです。
 * 　MobileMsgをオーバライドします。
 *
 * 　マトリクスコードを表示し、コードの再発行を行う場合に使用されます。
 *
 * </PRE>
 * @see MobileMsg
 */
public class TokenDisplayMobileMsg extends MobileMsg {
	
	/**
	 * コンストラクタ
	 * @param clEnv ClientEnvData
	 */
	public TokenDisplayMobileMsg(ClientEnv_keep clEnv) {
		
		super(clEnv);
		
	}
	
	/**
	 * クライアントからの受信データを解析します。
	 * 親クラスで分解した配列の末尾に、ログインボタンの名称を追加します。
	 * @param req  HttpServletRequest
	 * @param servlet LoginServlet
	 * @return String[] 分解した配列
	 * @throws IOException 送受信での例外
	 */
	public Object recvMessage( HttpServletRequest req, LoginServlet servlet )
		throws IOException {
		
		// The parent's parsed fields are copied in order and the first login button name is
		// appended as the last element; e.g. a 2-element parent result becomes 3 elements, with
		// the button name at index 2.
		String[] orig = (String[])super.recvMessage( req, servlet );
		String[] strAry = new String[ orig.length +1 ];
		for( int i = 0; i < orig.length; i++ ) {
			strAry[ i ] = orig[ i ];
		}
		strAry[ strAry.length -1 ] = servlet.getLoginButton()[ 0 ];
		
		return strAry;
		
	}
	
	/**
	 * 受信したユーザデータの検査を行います。
	 * @param strAry String[]
	 * @param emsg StringBuffer エラーメッセージ
	 * @return boolean 正常(true),異常(false)
	 */
	public boolean paramCheck( String[] strAry, StringBuffer emsg ) {
		
		// Only index 0, the login ID, is checked, so strAry must hold at least one element.
		String LoginID  = strAry[ 0 ];
		
		// emsg is cleared first so a reused buffer never carries a stale message; on success it
		// stays empty.
		emsg.delete( 0, emsg.length() );
		
		// 文字列チェック(ログインID)
		String ret = charCheck( LoginID, "login" );
		if(ret.length() > 0) {
			emsg.append(ret);
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * 表示画面のボディ部分をモバイル画面に合わせて切り換えます。<br>
	 * 【SetBodyメソッドとの変更点】<br>
	 * 1.PDAで開いた場合のチェックをする。<br>
	 * 2.パスワード期限の警告を追加する。<br>
	 * <br>
	 * 使用コンポーネント呼び出し箇所<br>
	 * SetMatrix:マトリクスコードの表示<br>
	 * SetPostForm:正常時のPOSTフォーム表示<br>
	 * SetCancel:キャンセルボタンの表示<br>
	 * outPswdterm:パスワード期限の表示<br>
	 * outDateLock:ロックの警告時の表示<br>
	 *
	 * @see jp.co.caldabex.securitybox.login.html.MobileMsg#setBody(HttpServletRequest, HttpServletResponse)
	 */
	protected void setBody(HttpServletRequest req, HttpServletResponse res)
		throws IOException {
			
		sb.append("<body>");
		sb.append("<div align=\"center\">");
		
		// PDAフラグの取得
		boolean pdaFlg = SpecifyBrowser.isSidewaysPDA( clEnv.getTerminal() );
		
		// エラーメッセージの取得
		String stat = msg.getEmsg();
		
		// メッセージ表示
		if ( stat.length() > 0 ){
			// The error key from msg is resolved through the bundle and shown in red only when it
			// is non-empty.
			sb.append("<font color=\"#ff0000\">");
			sb.append(bundle.getMessage(stat));
			sb.append("</font>");
			sb.append("<br>");
		}
		sb.append("<br>");
			
		// PDAの場合
		if(pdaFlg){
			
			// テーブル
			sb.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
			// Sideways-PDA layout: one row with the matrix cell on the left and the button cell on
			// the right.
			sb.append("<tr>");
			
			// マトリクスコードテーブル
			sb.append("<td align=\"center\">");
			setMatrix();
			sb.append("</td>");
			
			// ボタンテーブル
			sb.append("<td align=\"left\">");
			// Posts to doChallengeCode with token and the reissue label; the non-PDA branch uses
			// the same call.
			setPostForm( res, "doChallengeCode", "token", bundle.getMessage("BTN_RETOKEN"));
			setCancel(req);					// キャンセル
			sb.append("</td>");
			
			sb.append("</tr>");
			sb.append("</table>");
			
		}else{	// PDAでないとき
			
			// マトリクスコードテーブル
			setMatrix();
			
			// ボタンテーブル
			sb.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
			sb.append("<tr>");
			
			sb.append("<td align=\"left\">");
			setPostForm( res, "doChallengeCode", "token", bundle.getMessage("BTN_RETOKEN"));
			setCancel(req);					// キャンセル
			sb.append("</td>");
			sb.append("</tr>");
			sb.append("</table>");
		}
		
		// パスワード期限出力
		outPswdterm();
		
		// ロック警告出力
		outDateLock();
		
		sb.append("</div>");
		sb.append("<hr>");
		if( !(clEnv.getProperty( "SHOW_COPYRIGHT" ).equals("on"))
	   ||  !(LoginServlet.useLoginPanel.equals("normal"))){
			sb.append( bundle.getMessage( "COPYRIGHT_MOBILE" ) );
		}
		sb.append("</body>");
			
	}
	
	/**
	 * マトリクスコードを表示します。<br>
	 * <br>
	 * <pre>
	 * 使用クラス呼び出し箇所
	 *   Utilクラス:マトリクスの画像情報を取得する
	 *
	 * 使用コンポーネント呼び出し箇所
	 *   なし
	 * </pre>
	 * @see jp.co.caldabex.securitybox.login.html.MobileMsg#setMatrix()
	 */
	protected void setMatrix()
		throws IOException {
			
		// boxImg is conf blocks of 4x4 bytes, filled in place by getDispBoxImage from the
		// challenge; conf must be at least 1 because boxImg[0] is read below.
		int conf = msg.getConftype();
		byte[] challenge = msg.getChallenge();
		byte[][][] boxImg = new byte[ conf ][ 4 ][ 4 ];
		
		// 配列型の戻り値：マトリクスの画像データ(byte[][][])
		Util cmnt = new Util();
		cmnt.getDispBoxImage( conf, challenge, boxImg );
		
		// マトリクスコードの各値を行ごとに出力します
		for( int j = 0; j < boxImg[0].length; j++ ){
			// Output is row by row across blocks: for each of the 4 rows, every block's four byte
			// values are written as decimal digits without separators, followed by a space, and
			// each row ends with a line break.
			for( int i = 0; i < boxImg.length; i++ ){
				for( int k = 0; k < boxImg[i][j].length; k++ ){
					sb.append(boxImg[i][j][k]);
				}
				sb.append(" ");
			}
			sb.append("<br>");
		}
		
	}
	
	/**
	 * パスワードの有効終了日が設定されている場合、残り期間を表示します。<br>
	 * 設定されていない場合は表示しません。<br>
	 * <br>
	 * 【期限を過ぎている場合】<br>
	 * 変更が必要な旨のメッセージを表示。<br>
	 * <br>
	 * 【残りが1日未満の場合】<br>
	 * 当日である旨のメッセージを表示。<br>
	 * <br>
	 * 【有効終了日までまだ1日以上ある場合】<br>
	 * 残り日数を表示。<br>
	 * <br>
	 * 使用クラス呼び出し箇所<br>
	 * 　なし<br>
	 * <br>
	 * 使用コンポーネント呼び出し箇所<br>
	 * 　なし<br>
	 * <br>
	 */
	public void outPswdterm()
		throws IOException {
			
		// 現在日時からパスワード失効日までの残り日数を求める
		
		// パスワード有効期限の取得
		long pswdterm = msg.getPswdterm();
		// 有効期限が -1 のときは表示しない
		if ( pswdterm == -1 ) {
			return;
		}
		
		// term is the milliseconds left, and 86400000 ms is one day; e.g. 2.5 days left is
		// 216000000, integer division gives 2, and 2 is shown as the remaining days. Under one day
		// shows the today message; a negative value shows the expired message.
		long term = pswdterm - System.currentTimeMillis();
		
		sb.append( bundle.getMessage( "LBL_PSWD_TERM" ) + " " );
		
		if( term < 0 ) { // 期限を過ぎている場合
			sb.append("<font color=\"#FF0000\"><b>");
			sb.append(bundle.getMessage("SMX_PSWD_NOW"));
			sb.append("</b></font>");
		} else if( term < 86400000 ) { // 当日である場合
			sb.append("<font color=\"#FF0000\"><b>");
			sb.append(bundle.getMessage("SMX_PSWD_TODAY"));
			sb.append("</b></font>");
		} else {
			term /= 86400000;
			sb.append("<font color=\"#FF0000\">");
			sb.append(bundle.getMessage("SMX_PSWD_TERM",Integer.toString((int)term)));
			sb.append("</font>");
		}
		sb.append("<br>");
		
	}
	
	/**
	 * 日付指定ロックの警告表示をします。<br>
	 * 当日であれば&quot;当日&quot;<br>
	 * 1日以上ある場合は&quot;○○日後&quot;と表示。<br>
	 * <br>
	 * 使用クラス呼び出し箇所<br>
	 * 　なし<br>
	 * <br>
	 * 使用コンポーネント呼び出し箇所<br>
	 * 　なし<br>
	 * <br>
	 */
	public void outDateLock()
		throws IOException{
			
		if(msg.getDateLock() == null || msg.getDateLock().length() <= 0) {
			return;
		}
		
		// dateLock holds the remaining day count as text; 0 selects the today message and any
		// other value is shown as a day count. A non-numeric string makes parseInt throw
		// NumberFormatException.
		int remainDay = Integer.parseInt(msg.getDateLock());
		
		sb.append( bundle.getMessage( "LBL_DATE_LOCK" )+ " ");
		
		if( remainDay == 0 ) { // 当日である場合
			sb.append("<font color=\"#FF0000\"><b>");
			sb.append(bundle.getMessage("SMX_PSWD_TODAY"));
			sb.append("</b></font>");
		} else {
			sb.append("<font color=\"#FF0000\">");
			sb.append(bundle.getMessage("SMX_PSWD_TERM",Integer.toString(remainDay)));
			sb.append("</font>");
		}
		sb.append("<br>\n");
		
	}
	
}
