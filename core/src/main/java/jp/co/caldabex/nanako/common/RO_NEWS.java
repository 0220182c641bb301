/*
 * Carries a news response: an INFO number, the inherited status and emsg fields, a CommonException
 * holder and an array of news lines. getMessage turns these into CRLF-terminated key=value lines,
 * with NEWS0 onward first and INFO, ST and EM last. doResponseWrite writes that same text to the
 * writer and returns it. setReceiveMessage parses the same format back from a reader.
 */
package jp.co.caldabex.nanako.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import jp.co.caldabex.util.CommonException;

/**
 * NEWS応答データ.<br><br>
 *
 */
//-------------------------------------------------------
// 
// NEWS応答データ
// 
//-------------------------------------------------------
// 情報					      (INFO)
// NEWS0	                  (news0)
// NEWS1	                  (news1)
//	   ：
//-------------------------------------------------------
public class RO_NEWS extends RO_basic implements RO_interface ,RO_basicNWAPI2 {
  //-------------------------------------------------------
  // 情報
  //-------------------------------------------------------
  /**
   * 情報.<br><br>
   *
   */
  public int		 info;

  /**
   * news内容<br><br>
   *
   */
  public String[]   newsData;

    public CommonException exception;

	/**
	 * news内容行数.<BR><BR>
	*/
	public int newsLine;

  /**
   * コンストラクタ.
   *
   */
  public RO_NEWS() {
    info = 0;
    // Starts with seven empty entries. setReceiveMessage replaces newsData without updating
    // newsLine, while getMessage counts newsData.length, so the two can differ after parsing.
    newsLine = 7;
    newsData = new String[newsLine];
    for (int i=0; i<newsLine; i++) {
    	newsData[i] = "";
    }
    exception = new CommonException();
  }
  
  /**
   * 応答データを書き出す.
   * 
   * @param writer    PrintWriter instance.
   * @return          書き出した応答データ
   */
  @Override
  public String doResponseWrite(PrintWriter writer) {
    String strMessage = this.getMessage();
    writer.print(strMessage);
    return strMessage;
  }

  /**
   * 受け取ったNews内容を変数に入れる.
   *
   * @param  reader 応答ストリーム
   * @exception IOException 読み込み例外
   */
  @Override
  public void setReceiveMessage(BufferedReader reader) throws IOException {
    int tSIndex;
    String line;
    ArrayList<String> news = new ArrayList<String>();

    while ((line = reader.readLine()) != null) {
      // Lines with no '=' are skipped. The key is the text before the first '=', so a value may
      // itself contain '='.
      if ( (tSIndex = line.indexOf('=')) != -1 ) {
        if (line.substring(0, tSIndex).equals("INFO") ) {
          // A non-numeric INFO or ST value makes Integer.valueOf throw NumberFormatException,
          // which is unchecked and leaves the fields already parsed in place.
          this.info	= Integer.valueOf(line.substring(tSIndex+1));
        } else if (line.substring(0, tSIndex).equals("ST") ) {
          this.status = Integer.valueOf(line.substring(tSIndex+1));
        } else if (line.substring(0, tSIndex).equals("EM") ) {
          this.emsg  = line.substring(tSIndex+1);
        } else if (line.startsWith("NEWS") ) {
          news.add(line.substring(tSIndex+1));
        }
      }
    }

    this.newsData = news.toArray(new String[0]);
  }

  /**
   * 変数を文字列として返す.<br>
   *
   * @return  String 応答データ
   */
  @Override
  public String getMessage() {
    StringBuffer sbRes = new StringBuffer();
    for (int i=0; i<newsData.length; i++) {
    	// Example: newsData {a, b}, info 0, status 1 and emsg x give NEWS0=a, NEWS1=b, INFO=0,
    	// ST=1 and EM=x, each followed by CRLF.
    	sbRes.append("NEWS" + i + "=" + newsData[i] + "\r\n");
    }
    sbRes.append("INFO=" + Integer.toString(info) +"\r\n");
    sbRes.append("ST=" + Integer.toString(this.status) +"\r\n");
    sbRes.append("EM=" + this.emsg + "\r\n");
    return sbRes.toString();
  }

  @Override
  public CommonException getException() {
      return this.exception;
  }
  @Override
  public void setException(CommonException ce) {
    this.exception = ce;
  }

}
