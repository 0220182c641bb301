/*
 * Bridges a web page's JavaScript to the challenge and pattern routines in Util and
 * OfflineMatrixGenerator. init stores the page's NUMBER parameter as the current challenge and
 * then calls the page's loaded() function. genMatrix replaces that challenge with a generated code
 * and returns a display pattern, and getHash hashes a password against whichever challenge was
 * stored last. The number field is the only state shared between calls, so getHash needs init or
 * genMatrix to have run first; genChangeMatrix reads and writes no shared state.
 */
package jp.co.caldabex.nanako.client;

import java.applet.Applet;

import jp.co.caldabex.nanako.client.offline.OfflineMatrixGenerator;

import netscape.javascript.JSObject;

/**
 * Applet for HTML.
 *
 */
public class HtmlApplet extends Applet {
    /** 最新のチャレンジ番号 */
    String number = null;

    /**
     * HTMLに埋め込まれる
     */
    public void init() {
        System.out.println("HtmlApplet ver.2006/12/21");
        // チャレンジ番号を取得
        number = getParameter("NUMBER");
        
        // This runs only after number is set, so script started by loaded() can already call
        // getHash.
        JSObject win = JSWindow.getWindow(this);
        win.eval("loaded()");
    }

    /**
     * JavaScriptに呼ばれる
     * 
     */
    public void onFocus() {

    }

    /**
     * JavaScriptに呼ばれる
     * ハッシュを実行
     * @param password
     * @return ハッシュ値
     */
    public String getHash(String password) {
        System.out.println("getHash Start()");
        
        // チャレンジ番号の文字列を0-9の数値に変換してチャレンジの配列としてセット
        int len = number.length();
        // There is one byte per character, so NUMBER "0375" gives the challenge {0,3,7,5}; if
        // NUMBER was absent and number is null, number.length() throws NullPointerException.
        byte[] challenge = new byte[len];
        int pt, ch;
        for(int i = 0; i < len; i++) {
            ch = Character.digit(number.charAt(i), 10);
            // Character.digit returns -1 for a non-digit character; the position is logged and the
            // loop goes on, storing that value as it is.
            if (ch < 0 || ch > 9) {
                pt = i;
                System.out.println("error: pt=" + pt + ",ch=" + ch);
            }
            challenge[i] = (byte) ch;
        }
        new Util();
        return Util.getHash(password, challenge);
    }

    /**
     * JavaSciptから呼ばれるパターン生成メソド
     * @param loginid
     * @param mxno
     * @param conf
     * @param check
     * @return パターン文字列
     */
    public String genMatrix(String loginid, String mxno, int conf, String check) {
        int char_check = OfflineMatrixGenerator.getCharCheck(check);
        OfflineMatrixGenerator omg = new OfflineMatrixGenerator(mxno, loginid, char_check, OfflineMatrixGenerator.getHashType("0"));
        String stCd = ((omg.genOfflineMatrixFixedGN())).getChallengeCode();
        // The generated code becomes the shared challenge, so a later getHash call hashes against
        // it rather than against NUMBER.
        number = stCd;
        
        byte[] challenge = new byte[256];
        StringBuffer[] pattern = new StringBuffer[1];
        
        //String->Byte[]キャスト 
        for (int ci = 0; ci < challenge.length; ci++) {
            // Subtracting 0x30 ('0') turns each digit character into its value, so '7' becomes 7;
            // stCd needs at least 256 characters, because getDispBoxImage accepts exactly 256
            // digits.
            challenge[ci] = (byte)(stCd.charAt(ci) - 0x30);
        }
        new Util();
        // pattern has one element, so this runs once and yields conf*16 digit characters, written
        // box by box and row by row.
        for (int time = 0; time < pattern.length; time++) {
            byte[][][] boxImg = new byte[conf][4][4];
            Util.getDispBoxImage(conf, challenge, boxImg);
            pattern[time] = new StringBuffer(conf * 4 * 4);
            for (int i = 0; i < boxImg.length; i++) {
                for (int j = 0; j < boxImg[i].length; j++) {
                    for (int k = 0; k < boxImg[i][j].length; k++) {
                        pattern[time].append((char)(0x30 + boxImg[i][j][k]));
                    }
                }
            }
        }
        // 結果を数字の文字列にして返す
        return pattern[pattern.length-1].toString();
    }

    /**
     * JavaScriptから呼ばれるパターン変更用マトリックス生成メソド
     * @param loginid
     * @param mxno
     * @param conf
     * @param check
     * @return パターン文字列（2回分をカンマ区切り）
     */
    public String genChangeMatrix(String loginid, String mxno, int conf, String check) {
        System.out.println("genChangeMatrix Start()");
        
        //{文字チェックを取得}
        int char_check = OfflineMatrixGenerator.getCharCheck(check);
        
        //{HTMLから取得したパラメータを利用して、パターンを作成する}
        OfflineMatrixGenerator omg = new OfflineMatrixGenerator(mxno, loginid, char_check, OfflineMatrixGenerator.getHashType("0"));
        // Byteで格納
        byte[] changeChallenge = new byte[2 * conf * 4 * 4];
        
        //{生成したパターンをStringに射影する}
        String[] arCd = omg.genOfflineMatrixForPatternChange(changeChallenge.length / 2);
        // The two codes are joined so that the first conf*16 digits feed the first pattern and the
        // rest feed the second.
        String stCd = new StringBuffer().append(arCd[0]).append(arCd[1]).toString();
        
        //{Byteへのキャスト}
        for (int ci = 0; ci < changeChallenge.length; ci++) {
            changeChallenge[ci] = (byte)(stCd.charAt(ci) - 0x30);
        }
        
        StringBuffer[] pattern = new StringBuffer[1];
        pattern[0] = new StringBuffer(conf * 4 * 4 * 2 + 1);     //{2回分のパターンを取得する}
        for (int time = 0; time < 2; time++) {
            byte[][][] boxImg = new byte[conf][4][4];
            // time+1 maps the loop's 0 and 1 to getRegBoxImage's 1 and 2, which select the first
            // and second halves of changeChallenge.
            Util.getRegBoxImage(time + 1, conf, changeChallenge, boxImg);
            for (int i = 0; i < boxImg.length; i++) {
                for (int j = 0; j < boxImg[i].length; j++) {
                    for (int k = 0; k < boxImg[i][j].length; k++) {
                        pattern[0].append((char)(0x30 + boxImg[i][j][k]));
                    }
                }
            }
            // With conf 2 the result is 32 digits, a comma, then 32 digits, which is 65 characters
            // and matches the capacity conf*16*2+1.
            if (time == 0) {
                pattern[0].append(',');//{ 配列をCSV形式にするためのカンマ }
            }
        }
        
        return pattern[0].toString();
    }
}
