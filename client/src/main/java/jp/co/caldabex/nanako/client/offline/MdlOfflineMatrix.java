package jp.co.caldabex.nanako.client.offline;

/**
 * リモートホストとのやり取りに必要な生成した設定をやりとりするためのクラスです。<BR>
 * <BR>
 */
public class MdlOfflineMatrix {

    /** チャレンジに対する回答を設定します。 */
    private String Hash;
    /** 生成したパスワードを設定します。 */
    private String password;
    /** チャレンジコードを設定します。 */
    private String challengeCode;
    /** チャレンジコードのbyte配列の文字列を設定します。 */
    private String challengeCodebyte;
    /** パターンNoを設定します。 */
    private String patternNo;
    /** WACデータを設定します。 */
    private String encriptData;

    /*
     * 以下 set/get
     */

    /**
     * パターンNoを取得します。<BR>
     * <BR>
     * @return String : パターンNo
     */
    public String getPatternNo() {
        return patternNo;
    }

    /**
     * パターンNoを設定します。<BR>
     * <BR>
     * @param patternNo パターンNo
     */
    public void setPatternNo(String patternNo) {
        this.patternNo = patternNo;
    }
    /**
     * チャレンジに応答した結果のハッシュを取得します。<BR>
     * <BR>
     * @return String : チャレンジに応答した結果のハッシュ
     */
    public String getHash() {
        return Hash;
    }

    /**
     * チャレンジに応答した結果のハッシュを設定します。<BR>
     * <BR>
     * @param hash チャレンジに応答した結果のハッシュ
     */
    public void setHash(String hash) {
        Hash = hash;
    }

    /**
     * 生成したパスワードを取得します。<BR>
     * <BR>
     * @return string : 生成したパスワード
     */
    public String getPassword() {
        return password;
    }

    /**
     * 生成したパスワードを設定します。<BR>
     * <BR>
     * @param password 生成したパスワード
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * チャレンジコード文字列を取得します。<BR>
     * <BR>
     * @return string : チャレンジコード文字列
     */
    public String getChallengeCode() {
        return challengeCode;
    }

    /**
     * チャレンジコードを設定します。<BR>
     * <BR>
     * @param challengeCode チャレンジコード文字列
     */
    public void setChallengeCode(String challengeCode) {
        this.challengeCode = challengeCode;
    }

    /**
     * チャレンジコードのbyteを取得します。<BR>
     * <BR>
     * @return string : チャレンジコードのbyteを文字列に変換したもの
     */
    public String getChallengeCodebyte() {
        return challengeCodebyte;
    }

    /**
     * チャレンジコードのbyteを設定します。<BR>
     * <BR>
     * @param challengeCodebyte チャレンジコードのbyteを文字列に変換したもの
     */
    public void setChallengeCodebyte(String challengeCodebyte) {
        this.challengeCodebyte = challengeCodebyte;
    }

    /**
     * WACデータを設定します
     * <BR>
     * @param encriptData WAC暗号化データ
     */
    public void setEncriptData(String encriptData)
    {
    	this.encriptData = encriptData;
    }

    /**
     * WACデータを取得します
     * <BR>
     * @return String WAC暗号化データ
     */
    public String getEncriptData()
    {
    	return this.encriptData;
    }

    /**
     * リモートホストから転送されたメッセージのタイプをチェックします。<BR>
     * <BR>
     * @param line : メッセージ
     * @return 数値: メッセージのタイプ（PNO:1, HS/WAC:2, その他:-1）
     */
    public static int checkReceiveMessage(String line) {
        int    i;

        // Only the part before the first '=' is examined. Prefix matching lets keys with a number,
        // such as "PNO3" or "HS1", match.
        if((i = line.indexOf('=')) != -1 ) {
            if( line.substring(0,i).startsWith("PNO")) {
                return 1;
            }else if( line.substring(0,i).startsWith("HS") ) {
                return 2;
            }else if( line.substring(0,i).startsWith("WAC") ) {
            	// WAC lines share type 2 with HS lines, so callers cannot tell the two apart by
            	// this code alone.
            	return 2;		//WACデータはハッシュと同じタイプとして扱う
            }
        }
        // Lines with no '=' or with an unknown key return -1.
        return - 1;
    }

    /**
     * リモートホストから転送されたメッセージをセットします<BR>
     * <BR>
     *  @param line : メッセージ
     */
    public void setReceiveMessage(String line) {
        int    i;

        // The value is everything after the first '=', so it may itself contain '='. Unknown keys
        // are ignored.
        if((i = line.indexOf('=')) != -1 ) {
            if( line.substring(0,i).startsWith("PNO")) {
                setPatternNo(line.substring(i+1));
            }else if( line.substring(0,i).startsWith("HS") ) {
                setHash(line.substring(i+1));
            }else if( line.substring(0,i).startsWith("WAC") ) {
            	setEncriptData(line.substring(i+1));		//WACデータのセット
            }
        }
    }
    
    /**
     * リモートホストへ送信メッセージを作成します。<BR>
     * <BR>
     * @param ResNum : 応答番号
     * @param strLINE_DIM : 行区切り文字
     * @return String : メッセージ
     */
    public String getMessage(int ResNum, String strLINE_DIM) {
        // Always writes all three lines. A field that was never set is written as the text "null".
        StringBuffer    sbRes = new StringBuffer();

        // パターンNo
        sbRes.append(new StringBuffer().append("PNO").append(ResNum).
                append("=").append(getPatternNo()).append(strLINE_DIM).toString());
        // ハッシュ
        sbRes.append(new StringBuffer().append("HS").append(ResNum).
                append("=").append(getHash()).append(strLINE_DIM).toString());
        
        // Wacデータの暗号化データの設定
        sbRes.append(new StringBuffer().append("WAC").append(ResNum).
        		append("=").append(getEncriptData()).append(strLINE_DIM).toString());
        return sbRes.toString();
    }
}
