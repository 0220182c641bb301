package jp.co.caldabex.nanako.client;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * <p>タイトル: Message</p>
 * <p>説明: Clinet/Server間共有メッセージクラス</p>
 */
public class Message implements Serializable {

    /** Client/Server間で同じ値（従来の自動算出値） */
    private static final long serialVersionUID = 4591276751385386837L;

    /** 参照No */
    private String referenceNo;
    /** 処理結果 */
    private boolean result;
    /** エラーメッセージ */
    private String emsg;

    /** ログインＩＤ */
    private String loginId;
    /** パス規約 */
    private String pswdinf;

    /** チャレンジ */
    private byte[] challenge;
    /** コンフィグレーション */
    private int conftype;

    // 残り回数
    private int chance;
    // パスワード有効期限
    private long pswdterm;
    // ロック期限
    private String dateLock;

    /**
     * 構築
     */
    public Message() {
        // リクエスト生成
        setReferenceNo();
    }

    /**
     * 参照No取得
     *
     * @return 参照No
     */
    public String getReferenceNo(){
        return referenceNo;
    }
    /**
     * 参照No設定
     *
     * @param msg 参照No元メッセージ
     */
    public void setReferenceNo(Message msg){
        // Copies only the reference number from msg; msg must not be null.
        referenceNo = msg.referenceNo;
    }
    /**
     * 参照No設定（ページのパラメータ reference で渡された値）
     *
     * @param referenceNo 参照No
     */
    public void setReferenceNo(String referenceNo){
        this.referenceNo = referenceNo;
    }
    /**
     * 参照No設定(自動)
     */
    private void setReferenceNo(){

        // SHA1PRNGアルゴリズムを使う
        SecureRandom rnd=null;
        // SHA1PRNG is requested by name; if it is unavailable the default SecureRandom is used
        // instead, so a reference number is always produced.
        try{
            rnd = SecureRandom.getInstance("SHA1PRNG");
        }
        catch(NoSuchAlgorithmException nsae){
            nsae.printStackTrace();
            rnd =  new SecureRandom();
        }

        // 4バイトの乱数を作成し、ByteArrayで受け取る
        byte[] bt = new byte[4];
        rnd.nextBytes(bt);

        // ４バイト数値を16進数文字列に変換する
        String hex = "";
        String str;
        for (int i = 0; i < bt.length; i++) {

          // Prefixing "0" and keeping the last two characters pads each byte to two hex digits,
          // e.g. 0x0A gives "00a" then "0a".
          str = "0" + Integer.toString(bt[i] & 0xFF, 16);
          hex = hex + str.substring(str.length() - 2, str.length());
        }
        // Four bytes always give 8 characters, e.g. bytes 0A 1F 00 FF give "0A1F00FF".
        referenceNo = hex.toUpperCase();
    }

    /**
     * 処理結果取得
     *
     * @return 処理結果
     */
    public boolean getResult(){
        return result;
    }
    /**
     * 処理結果設定
     *
     * @param result 処理結果
     */
    public void setResult(boolean result){
        this.result=result;
    }

    /**
     * エラーメッセージ取得
     *
     * @return エラーメッセージ
     */
    public String getEmsg(){
        return emsg;
    }
    /**
     * エラーメッセージ設定
     *
     * @param emsg エラーメッセージ
     */
    public void setEmsg(String emsg){
        this.emsg=emsg;
    }

    /**
     * ログインＩＤ取得
     *
     * @return ログインＩＤ
     */
    public String getLoginID(){
        return loginId;
    }
    /**
     * ログインＩＤ設定
     *
     * @param LoginID ログインＩＤ
     */
    public void setLoginID(String LoginID){
        loginId=LoginID;
    }

    /**
     * パス規約取得
     *
     * @return パス規約
     */
    public String getPswdinf(){
        return pswdinf;
    }
    /**
     * パス規約設定
     *
     * @param pswdinf パス規約
     */
    public void setPswdinf(String pswdinf){
        this.pswdinf=pswdinf;
    }

    /**
     * チャレンジ取得
     *
     * @return challenge
     */
    public byte[] getChallenge(){
        // Returns a copy, so a caller cannot change the stored challenge; null stays null.
        if(challenge == null){
            return null;
        }
      return challenge.clone();
    }
    /**
     * チャレンジ設定
     *
     * @param challenge challenge
     */
    public void setChallenge(byte[] challenge){
        // Keeps its own copy of the array; null clears the challenge.
        this.challenge=null;
        if(challenge != null){
            this.challenge=challenge.clone();
        }
    }

    /**
     * コンフィグレーション取得
     *
     * @return コンフィグレーション
     */
    public int getConftype(){
        return conftype;
    }
    /**
     * コンフィグレーション設定
     *
     * @param conftype コンフィグレーション
     */
    public void setConftype(int conftype){
        this.conftype=conftype;
    }

    /**
     * 残り回数取得
     *
     * @return 残り回数
     */
    public int getChance(){
        return chance;
    }
    /**
     * 残り回数設定
     *
     * @param chance 残り回数
     */
    public void setChance(int chance){
        this.chance=chance;
    }

    /**
     * パスワード有効期限取得
     *
     * @return パスワード有効期限
     */
    public long getPswdterm(){
        return pswdterm;
    }
    /**
     * パスワード有効期限設定
     *
     * @param pswdterm パスワード有効期限
     */
    public void setPswdterm(long pswdterm){
        this.pswdterm=pswdterm;
    }

    /**
     * ロック期限取得
     *
     * @return ロック期限
     */
    public String getDateLock(){
        return dateLock;
    }
    /**
     * ロック期限設定
     *
     * @param dateLock ロック期限
     */
    public void setDateLock(String dateLock){
        // Null is stored as an empty string, but the field is still null if this setter is never
        // called.
        if(dateLock==null){
            this.dateLock = "";
        }
        else{
            this.dateLock = dateLock;
        }
    }
}
