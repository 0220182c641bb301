/*
 * Exposes hashing, encryption and matrix generation to page JavaScript, and notifies the page
 * through its loaded() function once initialised. genMatrix builds a challenge code from the login
 * id, matrix number and check value, stores it in the shared number field and returns the matrix
 * as digit characters. getHash substitutes that stored code whenever the given challenge is
 * shorter than 256 characters, so genMatrix must run first in that case.
 */
package jp.co.caldabex.nanako.client;

import java.applet.Applet;

import jp.co.caldabex.nanako.client.offline.OfflineMatrixGenerator;

import netscape.javascript.JSObject;

/**
 * SLL暗号ライブラリのためのアプレット。業務ロジック無し。HTMLからのAPI実行用。
 */
public final class SLLApplet extends Applet {

    /**
     * Challenge code kept from the last genMatrix call; null until then.
     */
    String number = null;

    public void init() {
        System.out.println("SLLApplet ver.2006/12/25");
        try {
            // アプレット起動時に、HTMLのJavaScriptで定義されているloaded()という
            // JavaScript関数をコールする。
            JSObject win = JSWindow.getWindow(this);
            win.eval("loaded()");
        } catch (Exception ex) {
            // A failure to reach the page is only printed, so the applet still starts.
            ex.printStackTrace();
        }
    }

    //
    // 業務用メソッド
    //

    public String getHash(String password, String challenge) {

        checkArgs(password, challenge);

        if (challenge.length() < 256) {
            // genMatrix()で保存したチャレンジコードを使う。
            challenge = number;
        }

        String pswdStr = PswdHash.getHash(password, challenge);

        return pswdStr;
    }

    public String enCrypt(String password, String challenge) {
        checkArgs(password, challenge);
        return PswdCrypt.enCrypt(password, challenge);
    }

    private void checkArgs(String password, String challenge){
        if(password == null) {
            throw new NullPointerException("password is null");
        }

        if(challenge == null) {
            throw new NullPointerException("challenge is null");
        }
    }

    /**
     * マトリクス取得<br>
     * マトリクスを画像データ(0始まりの文字列)として、ブロック番号、行番号、列番号順に連結して返す。
     */
    public String genMatrix(String loginid, String mxno, int conf, String check) {

        int char_check = OfflineMatrixGenerator.getCharCheck(check);

        OfflineMatrixGenerator omg = new OfflineMatrixGenerator(mxno, loginid, char_check, OfflineMatrixGenerator.getHashType("0"));

        // チャレンジコード生成（パラメータはインスタンス化時にセット済み）
        String stCd = omg.genOfflineMatrixFixedGN().getChallengeCode();

        // getHash()で使うためチャレンジコードを保存しておく
        number = stCd;

        // Each of the first 256 characters of the challenge code becomes its digit value, e.g. '7'
        // becomes 7, so the code must be at least 256 characters long.
        byte[] Charenge = new byte[256];
        StringBuffer[] blocks = new StringBuffer[1];

        for (int ci = 0 ; ci < Charenge.length ; ci++) {
            Charenge[ci] = (byte) (stCd.charAt(ci) - '0');
        }

        //マトリクス生成
        new Util();

        for(int time = 0; time < blocks.length; time++) {
            byte[][][] boxImg = new byte[conf][4][4];

            Util.getDispBoxImage(conf, Charenge, boxImg);

            // The capacity conf*4*4 matches the characters appended below: block, then row, then
            // column, e.g. conf 2 gives 32 characters.
            blocks[time] = new StringBuffer(conf * 4 * 4);
            for(int i = 0; i < boxImg.length; i++) {
                for(int j = 0; j < boxImg[i].length; j++) {
                    for(int k = 0; k < boxImg[i][j].length; k++) {
                        blocks[time].append((char)('0' + boxImg[i][j][k]));
                    }
                }
            }
        }

        return blocks[blocks.length - 1].toString();
    }
}
