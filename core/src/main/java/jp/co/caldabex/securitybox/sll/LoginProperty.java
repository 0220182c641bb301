/*
 * Loads login.properties once at class load and hands out one LoginProperty per key. Each instance
 * holds a prefix, suffix and default name read from login.<key>.prefix, .suffix and .default, each
 * empty when absent. getProperties loads the resource "/" + prefix + name + suffix, falls back to
 * the default name when loading fails, and returns null if both fail.
 */
package jp.co.caldabex.securitybox.sll;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import jp.co.caldabex.nanako.util.Utils;

/**
 * ログイン認証ユーティリティクラス.
 * ログイン認証クラス用プロパティのキャッシュを保持し
 * この、キャッシュからプロパティを提供するOV.
 * キャッシュは初回作成後保存され、更新は行われないOV.
 *
 */
public final class LoginProperty {

    /** CVS用リビジョン文字列.   */
        public static final String revision = "$Revision: 1.1 $";


    /**
     * ログイン設定用プロパティリソースOV　*/
    private static final Properties login;
    static{
        Properties prop;
        try {
            // If loading fails, an empty Properties is used, so every instance gets an empty
            // prefix, suffix and default.
            prop = Utils.getPropertyResource("/login.properties");
        } catch(IOException ex){
            ex.printStackTrace();
            prop = new Properties();
        }
        login = prop;
    }
    /**
     * キーごとのLoginPropertyインスタンスを保持するマップOV.
     */
    private static final HashMap map = new HashMap();

    /**
     *  idに対応するkey文字列OV
     */
    private final String middlekey;

    /**
     * プロパティファイルのプレフィックスOV
     */
    private final String prefix;
    /*
     * プロパティファイルのサフィックスOV
     */
    private final String suffix;

    /*
     * 失敗時のデフォルトキーOV
     */
    private final String defult;


    /** コンストラクタOV
     * 
     * @param middlekey String
     */
    private LoginProperty(String middlekey) {
        if(middlekey == null) middlekey = ""; 
        this.middlekey = middlekey;

        // For middlekey "pc", this reads login.pc.prefix; a null key was turned into "", giving
        // login..prefix.
        String temp = login.getProperty("login."+ middlekey + ".prefix");
        this.prefix = (temp != null) ? temp : "" ;

        temp = login.getProperty("login."+ middlekey + ".suffix");
        this.suffix = (temp != null) ? temp : "" ;

        temp = login.getProperty("login."+ middlekey + ".default");
        this.defult = (temp != null) ? temp : "" ;
    }

    public static LoginProperty getInstance(String middlekey) {
        LoginProperty prop = (LoginProperty) map.get(middlekey);
        if(prop == null) {
            synchronized(map) {
                // The second lookup under the lock means two threads that miss together still
                // create only one instance for the key.
                prop = (LoginProperty) map.get(middlekey);
                if(prop == null) {
                    prop = new LoginProperty(middlekey);
                    map.put(middlekey, prop);
                }
            }
        }
        return prop;
    }

    /**
     * プロパティを取得するOV.
     * @param name String
     * @return Properties
     */
    public Properties getProperties(String name) {
        if(name == null) name = "";
        try{
            // With prefix "conf/", name "menu" and suffix ".properties", the resource loaded is
            // "/conf/menu.properties".
            return Utils.getPropertyResource(
                "/" + prefix + name + suffix);
        }catch(IOException ex){
            ex.printStackTrace();
            // No retry when the requested name already is the default, since the same path just
            // failed.
            if(defult.equals(name)){
                return null;
            }else{
                try{
                    return Utils.getPropertyResource(
                      "/" + prefix + defult + suffix);
                }catch(IOException ex1){
                    ex1.printStackTrace();
                    return null;
                }
            }
        }
    }

}
