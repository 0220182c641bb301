/*
 * Loads a table of numbered display names once and serves it as ascending code lists and HTML
 * select options. getInstance() builds the singleton, whose init() reads methodMaxNum and
 * methodSelected from the user properties and then fills methodStore. For each i from 1 to the
 * maximum, a non-empty "method.i" property names a key in the "user" resource bundle, and that
 * bundle text is stored under the code "i". getNums, getNumMax, getNumMin and getSelectOptions all
 * walk codes 1 to iMethodMaxNum against this map, so gaps in the numbering are skipped.
 */
package jp.co.caldabex.framework.entity;

import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

public class MethodManager {

    /**
     * ユーザ定義のリソースバンドルを取得する.
     *
     * リソースバンドルファイルでは、各リソースが key=資源文字列という形式で
     * 記述されている.
     */
    static ResourceBundle rbUsr;

    // ユーザ定義のリソースバンドルファイル名の取得
    static {
        // Loaded once at class initialization with the admin locale and shared by every instance.
        rbUsr = ResourceBundle.getBundle(
                "user", Utilities.getAdminLocale());
    }
    
    /**
     * Maps a code string ("1", "2", ...) to bundle text; only codes whose method.N property is
     * non-empty appear.
     */
    private Hashtable methodStore = new Hashtable();
    private static MethodManager instance;
    /**
     * Highest code probed; 0 when methodMaxNum is not an integer, which leaves the table empty.
     */
    int iMethodMaxNum;
    /**
     * Default selected code; "0" when unset, which matches no code, since codes start at 1.
     */
    String strMethodSelected;

    /**
     * コンストラクター
     * @exception CommonException
     */
    private MethodManager() throws CommonException {
        init();
    }

    /**
     * 各払込受付方法の初期化.
     *
     * @exception CommonException
     */
    private void createMethodStore() throws CommonException {
        for (int i = 1; i <= iMethodMaxNum; i++) {
            String strMethodNum = String.valueOf(i);
            String strPropKey = "method." + strMethodNum;
            try {
                String strMethodName
                        = Utilities.getUserProperty(strPropKey);
                if (strMethodName != null
                        && !strMethodName.equals("")) {
                    // ResourceBundle.getString throws MissingResourceException when the named key
                    // is absent from the bundle.
                    methodStore.put(strMethodNum,
                            rbUsr.getString(strMethodName));
                }
            } catch (CommonException comex) {
                throw comex;
            }
        }
    }

    /**
     * シングルトンインスタンスを得る
     * @return MethodManager
     * @exception CommonException
     */
    public static synchronized MethodManager getInstance()
            throws CommonException {
        if (instance == null) {
            instance = new MethodManager();
        }
        return instance;
    }

    /**
     * 払込受付方法コードより払込受付方法を得る.
     *
     * @param strMethodNum 払込受付方法コード
     * @return 払込受付方法
     */
    public String getMethodName(String strMethodNum) {
        String strMethodName = (String) methodStore.get(strMethodNum);

        if (strMethodName != null) {
            return strMethodName;
        } else {
            // An unknown code gives an empty string rather than null.
            return "";
        }
    }

    /**
     * 払込受付方法コードの最大値を得る.
     *
     * @return 払込受付方法コードの最大値
     */
    public String getNumMax() {
        Vector vecNums = getNums();
        // getNums is ascending, so its last element is the highest defined code; "0" when none are
        // defined.
        return (!vecNums.isEmpty())
                ? (String) vecNums.get(vecNums.size() - 1) : "0";
    }

    /**
     * 払込受付方法コードの最小値を得る.
     *
     * @return 払込受付方法コードの最小値
     */
    public String getNumMin() {
        Vector vecNums = getNums();
        return (!vecNums.isEmpty())? (String) vecNums.get(0) : "0";
    }

    /**
     * 払込受付方法コードをベクタに得る (昇順).
     *
     * @return 払込受付方法コードのベクタ
     */
    public Vector getNums() {
        Vector vecNums = new Vector();

        // The order comes from the numeric loop, not from the Hashtable, e.g. codes 1, 3 and 10
        // come back as ["1", "3", "10"].
        for(int i=1; i<=iMethodMaxNum; i++) {
            if(methodStore.containsKey(String.valueOf(i))) {
                vecNums.addElement(String.valueOf(i));
            }
        }
        return vecNums;
    }

    /**
     * 払込受付方法のSELECTオプションを得る.
     *
     * @return 払込受付方法のオプション
     */
    public String getSelectOptions() {
        return getSelectOptions(null);
    }

    /**
     * 払込受付方法のSELECTオプションを得る.
     *
     * @param strSelected デフォルトの選択
     * @return 払込受付方法のオプション
     */
    public String getSelectOptions(String strSelected) {
        String strNowSelected;

        // A null or empty argument falls back to the configured default.
        if (strSelected != null && !strSelected.equals("")) {
            strNowSelected = strSelected;
        } else {
            strNowSelected = strMethodSelected;
        }

        StringBuffer sbSelectOptions = new StringBuffer();

        // Example with codes 1 and 3 defined and selection "3": two lines, <option
        // value="1">name1</option> and <option value="3" selected>name3</option>, with the names
        // HTML-escaped.
        for (int i = 1; i <= iMethodMaxNum; i++) {
            String strMethodNum = String.valueOf(i);
            String strMethodName = (String) methodStore.get(strMethodNum);
            if (strMethodName != null) {
                sbSelectOptions.append("<option value=\"");
                sbSelectOptions.append(strMethodNum);
                sbSelectOptions.append("\"");
                // nowSelectedに等しい払込受付方法コードは選択状態を付加する.
                if (strMethodNum.equals(strNowSelected)) {
                    sbSelectOptions.append(" selected");
                }
                sbSelectOptions.append(">");
                sbSelectOptions.append(Utilities.HTMLEscape(strMethodName));
                sbSelectOptions.append("</option>\n");
            }
        }
        return sbSelectOptions.toString();
    }

    /**
     * 各種変数を初期化する。
     *
     * @exception CommonException
     */
    private void init() throws CommonException {

        try {
            // 払込受付方法の最大数
            iMethodMaxNum
                    = Integer.valueOf(Utilities.getUserProperty("methodMaxNum"));
        } catch (NumberFormatException ex) {
            // 払込受付方法の最大数の取得に失敗した場合は0件と判定する
            iMethodMaxNum = 0;
        }
        // 初期選択払込受付方法
        strMethodSelected = Utilities.getUserProperty("methodSelected");
        if (strMethodSelected == null || strMethodSelected.equals("")) {
            strMethodSelected = "0";
        }
        // 各払込受付方法
        createMethodStore();
    }

    /**
     * 主にデバッグ用メインルーチン
     *
     */
    public static void main(String[] args) {
        // Prints sample option lists and code values for manual checks.
        try {
            MethodManager methodManager = MethodManager.getInstance();
            System.out.println(methodManager.getSelectOptions());
            System.out.println(methodManager.getSelectOptions("3"));
            System.out.println(methodManager.getSelectOptions("5"));
            System.out.println("----------------------------"
                    + "------------------------------------------------");
            System.out.println(methodManager.getNums());
            System.out.println(methodManager.getNumMax());
            System.out.println(methodManager.getNumMin());
        } catch (CommonException comex) {
            System.out.println("comex");
        }
    }

}
