/*
 * Loads one row of password policy settings as a cached bean and formats it for admin screen
 * templates. Until setUrlParameters supplies a request table, the template getters read the stored
 * row; after that, they read the table instead, so rejected input can be shown again. The default
 * text and image passwords are stored encrypted and are decrypted with ComServ.deCrypt before
 * parsing. The decrypted image password is a run of tokens: "P" followed by a two-digit number
 * takes three characters, and any other character plus the one after it takes two.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.nanako.server.ComServ;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.util.Utilities;

public class PasswordInfo extends CachedBean {

    /*-------------------------------------------------------------
    変数定義部
     -------------------------------------------------------------*/

    /**
     * urlパラメータ
     */
    Hashtable urlParameters;

    /**
     * password_infoからパスワード設定を読み込みます
     *
     * @throws Exception
     */
    public PasswordInfo() throws Exception {
        super( "nanakodb",
                "select HISTORY_SAVE_NUM,MINIMUM_PASSWORD_SM,CHAR_CHECK,MOUSE,FIXPW_IMPOSSIBLE,PASSWORD_TYPE,DEFPW_PROHIBITION,DEFAULT_PASSWORD,DEFAULT_IMAGE_PASSWORD,DEFPW_PROHIBITION,MINIMUM_PASSWORD,FIXPW_VALID,FIXPW_ALARM,IMAGEPW_VALID_FLAG,IMAGEPW_VALID,IMAGEPW_ALARM,IMAGEPW_VALID_TRAN,PWPOL_PROHIBITION,MINIMUM_FIXPW_NUM,MINIMUM_IMAGEPW_NUM from password_info");
    }

    /**
     * 指定されたコネクションでsetup_infoからパスワード設定を読み込みます
     *
     * @param connNanakoDB
     * @throws SQLException
     */
    public PasswordInfo(Connection connNanakoDB) throws SQLException {
        // Unlike the no-argument constructor, this one reads the same columns from setup_info over
        // the given connection.
        super( connNanakoDB,
                "select HISTORY_SAVE_NUM,MINIMUM_PASSWORD_SM,CHAR_CHECK,MOUSE,FIXPW_IMPOSSIBLE,PASSWORD_TYPE,DEFPW_PROHIBITION,DEFAULT_PASSWORD,DEFAULT_IMAGE_PASSWORD,DEFPW_PROHIBITION,MINIMUM_PASSWORD,FIXPW_VALID,FIXPW_ALARM,IMAGEPW_VALID_FLAG,IMAGEPW_VALID,IMAGEPW_ALARM,IMAGEPW_VALID_TRAN,PWPOL_PROHIBITION,MINIMUM_FIXPW_NUM,MINIMUM_IMAGEPW_NUM from setup_info");
    }

    /*-------------------------------------------------------------
       個別メソッド部　テンプレートが呼び出すためのメソッド
     -------------------------------------------------------------*/
    /**
     * String形のpublicメソッド
     *
     * @param param
     * @return urlParametersもしくはinputの値が取得される
     */
    public String getStringForUrlParam(String param) {
        try {
            // Any exception from either source is turned into an empty string.
            if (urlParameters == null) {
                return getStringForInput(param);
            } else {
                return (String) urlParameters.get(param);
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * checked取得用のpublicメソッド
     *
     * @param param
     * @return urlParametersもしくはinputのcheckedが取得される
     */
    public String getCheckedForUrlParam(String param) {
        try {
            if (urlParameters == null) {
                return getChecked(param);
            } else {
                String strCheck = (String) urlParameters.get(param);
                // Any non-empty value counts as checked, so a value of "0" still yields "
                // checked".
                if (ParameterCheck.isNullOrEmpty(strCheck)) {
                    return "";
                } else {
                    return " checked";
                }
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * デフォルトパスワードを取得
     * @return 複合化されたデフォルトパスワード
     * @throws Exception
     */
    public String getDefault_password() throws Exception {

        String strOriginalDP = getString("DEFAULT_PASSWORD");
        // A null or empty stored value returns "" before any decryption is attempted.
        if (strOriginalDP == null || strOriginalDP.length() == 0) {
             return "";
        }

        strOriginalDP = ComServ.deCrypt(strOriginalDP);//複合化
        StringBuffer sbRetDP = new StringBuffer();
        // Only characters at odd indexes are kept, and the count is the default-charset byte
        // length halved; for example, "a1b2c3" gives 3 passes over indexes 1, 3 and 5 and yields
        // "123", and a final odd character is dropped.
        int iDPLength = strOriginalDP.getBytes().length;
        int iTimes = iDPLength / 2;
        for(int i = 0;i < iTimes;i++){
            String strVal = strOriginalDP.substring((i*2)+1,(i*2)+2);
            sbRetDP.append(strVal);
        }
        // The result is HTML-escaped because it is written into a page.
        return Utilities.HTMLEscape(new String(sbRetDP));
     }

    /**
     * ラジオボタン用PasswordTypeのChecked取得
     * @param iType
     * @return
     * @throws Exception
     */
    public String getTypeChecked(int iType) throws Exception{
        try {
            String s = null;
            if (urlParameters == null) {
               s = getString("PASSWORD_TYPE");
            }else{
               s = (String) urlParameters.get("PASSWORD_TYPE");
            }
            if (s == null || s.equals("")) return "";
            // A PASSWORD_TYPE that is not a number makes parseInt throw, which the catch turns
            // into ""; "2" with iType 2 gives " checked".
            if (Integer.parseInt(s) != iType) return "";
            return " checked";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 選択した画像グループのイメージマップ取得
     * @return HashMap ImageMap
     * @throws Exception
     */
    public HashMap getImageMap() throws Exception{

      HashMap imgMap = new HashMap();
      String strOriginalIP = ComServ.deCrypt(getString("DEFAULT_IMAGE_PASSWORD"));
      int oIPLength = strOriginalIP.getBytes().length;//バイト長
      int index = 0;
      int count = 1;

      // Keys are the token numbers with the leading zero removed by parseInt ("07" becomes "7"),
      // and each value lists the 1-based order of that token among the P tokens only; "P07xAP07"
      // gives {"7": ["1", "2"]}.
      while(oIPLength > index){
          String strIndent = strOriginalIP.substring(index,index+1);
          if(strIndent.equals("P")){
              String strMap = strOriginalIP.substring((index+1),(index+3));
              int intKey = Integer.parseInt(strMap);
              strMap = String.valueOf(intKey);
              Vector mapClkNo = (Vector)imgMap.get(strMap);
              if(mapClkNo == null){
                  mapClkNo = new Vector();
              }else{
                  // The same Vector is put back under the same key, so removing it first does not
                  // lose earlier entries.
                  imgMap.remove(strMap);
              }
              mapClkNo.add(Integer.toString(count));
              imgMap.put(strMap, mapClkNo);

              count++;
              index = index + 3;
          }else{
              index = index + 2;
          }
      }
      return imgMap;
    }

    /**
     * 選択した画像グループに設定された画像パスワード資材コード変換
     * @return　文字列
     * @throws Exception
     */
    public String getImageText() throws Exception{

        String image_text = "";

        String strOriginalIP = ComServ.deCrypt(getString("DEFAULT_IMAGE_PASSWORD"));
        int oIPLength = strOriginalIP.getBytes().length;//バイト長
        int index = 0;

        while(oIPLength > index){
            String strIndent = strOriginalIP.substring(index,index+1);

            // Each P token shows as "*" and each other token adds its second character, so "P07xA"
            // becomes "*A".
            if(strIndent.equals("P")){
                image_text += "*";
                index = index + 3;
            }else{
                image_text += strOriginalIP.substring(index+1,index+2);
                index = index + 2;
            }
        }
        return image_text;
    }

    /**
     * getSimpleImage : 選択した画像グループに設定された画像パスワード簡易表示
     * @return　簡略画像文字列
     * @throws Exception
     */
    public String getSimpleImage() throws Exception{

        String strOriginalIP = ComServ.deCrypt(getString("DEFAULT_IMAGE_PASSWORD"));
        String[] simpleImagePasswordPortion = {
                "□", "□", "□", "□",//0
                "□", "□", "□", "□",
                "□", "□", "□", "□",
                "□", "□", "□", "□",

                "□", "□", "□", "□",//16
                "□", "□", "□", "□",
                "□", "□", "□", "□",
                "□", "□", "□", "□",

                "□", "□", "□", "□",//32
                "□", "□", "□", "□",
                "□", "□", "□", "□",
                "□", "□", "□", "□",

                "□", "□", "□", "□",//48
                "□", "□", "□", "□",
                "□", "□", "□", "□",
                "□", "□", "□", "□",
        };

        int oIPLength = strOriginalIP.getBytes().length;//バイト長
        int index = 0;

        while(oIPLength > index){
            String strIndent = strOriginalIP.substring(index,index+1);
            if(strIndent.equals("P")){
                // The two-digit number selects one of the 64 cells and marks it filled, so it must
                // be between 00 and 63 or the array index throws.
                simpleImagePasswordPortion[Integer.parseInt(strOriginalIP.substring(index+1,index+3))] = "■";
                index = index + 3;
            }else{
                index = index + 2;
            }
        }

        StringBuffer sbRetDP = new StringBuffer();
        // Builds 4 text rows, each joining 4 groups of 16 cells; row y of group tableIndex shows
        // cells tableIndex*16 + y*4 to +3, so y=1, tableIndex=2 shows cells 36 to 39.
        for(int y = 0; y < 4;y++){
            for(int tableIndex = 0; tableIndex < 4; tableIndex++){
                //16個分の画像の起点をみつける (0 or 4 or 8 or 12)
                int startPoint = (tableIndex * 16) + (y * 4);
                for(int x = 0; x < 4;x++){
                    sbRetDP.append(simpleImagePasswordPortion[startPoint + x]);
                }
                // Separators go only between groups and only between rows, so the output has no
                // trailing spacing or <BR>.
                if(tableIndex < 3){// 最後の一列スペース不要
                    sbRetDP.append("&nbsp&nbsp&nbsp&nbsp");
                }
            }
            if(y < 3){//4列目のわざわざ改行不要
                sbRetDP.append("<BR>");
            }
        }
        return new String(sbRetDP);
    }

    /*-------------------------------------------------------------
      getter, setterメソッド部
     -------------------------------------------------------------*/

    /**
     * 入力チェック後の画面戻り用。<br>
     * @return 戻り用パラメータ
     */
    public Hashtable getUrlParameters() {
        return urlParameters;
    }

    /**
     * 画面からの戻り用のリクエストからの引数を戻りに設定
     * @param hurlParameters リクエストパラメータ
     */
    public void setUrlParameters(Hashtable hurlParameters) {
        // Setting a non-null table switches every template getter above to the request values;
        // setting null switches them back to the stored row.
        this.urlParameters = hurlParameters;
    }

}
