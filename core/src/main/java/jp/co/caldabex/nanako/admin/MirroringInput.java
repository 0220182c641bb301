/*
 * Prepares the mirroring entry form: it decides the screen operation (extract or new), makes sure
 * the session holds a MIRROR object with two server slots, works out from the user's privilege
 * bits whether the OTHER_BTN control is enabled, and forwards to the input page. The MIRROR object
 * stored here is the one MirroringExecute later reads and updates.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Mirroring;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * <pre>
 * <br>設定項目-->ミラーリング　新規登録。
 * </pre>
 */
public class MirroringInput extends CommonController {
    /**
     * <br>Log4j.
     */
    static Logger logger = Logger.getLogger(MirroringInput.class.getName());

    /**
     * <br>親クラスをオーバーライドした時、このメソッドを必ず書いてください。
     * @throws Exception.
     */
    public MirroringInput() throws Exception {
        //カンバスネームを登録します。
        super("MirroringInput");
    }

    /**
     * <br>この画面のmodelを読み込みます。
     * @param ハッシュテーブル,リクエスト,レスポンス.
     * @return 無し。
     * @throws ServletException,IOException.
     */
    public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {
        super.processRequest(params, req, res, config);
        logger.debug(this.getClass().toString() + ":Start!");
        HttpSession session = req.getSession(false);
        LoginUser login = (LoginUser) session.getAttribute("LOGIN");

        String search_status = "default";
        String strOperation = (String) urlParameters.get("OPERATION");

        // Any OPERATION other than extract, null included, becomes new, so the page always
        // receives one of these two values.
        if ("extract".equals(strOperation)) {
            search_status = "result";
        } else {
            strOperation = "new";
        }

        int iMirrorNum = 2; //ミラーリングサーバーの数
        Mirroring mirror = null;

        mirror = (Mirroring) session.getAttribute("MIRROR");
        // An existing MIRROR in the session is kept, so values entered earlier survive a return to
        // this screen; only a newly created Mirroring is filled.
        if (mirror == null) {
            mirror = new Mirroring();
            // With no rows, both slots are set to empty strings so the form shows blank fields;
            // otherwise each row's SERVER value fills slots 0, 1 and so on in row order, with null
            // stored as empty.
            if (mirror.size() <= 0) {
                for (int i = 0; i < iMirrorNum; i++) {
                    mirror.setServer(i, "");
                }
            } else {
                int cnt = 0;
                mirror.beforeFirst();
                while (mirror.next()) {
                    if (mirror.getString("SERVER") != null) {
                        mirror.setServer(cnt, mirror.getString("SERVER"));
                    } else {
                        mirror.setServer(cnt, "");
                    }
                    cnt++;
                }
                System.out.println("cnt ---> " + cnt);
            }
        }

        String strLogin_User_ID = login.getUserID();
        // The privilege lookup is limited by a WHERE string built from the login's group ID.
        String strWhere = Utils.makeWhereString(login.getGroupID());
        // 現在のユーザーの持つ権限のビットセットを取得
        Privilege login_Privilege = new Privilege(strLogin_User_ID, strWhere);
        BitSet privilegeBitset = login_Privilege.getBitset();

        Hashtable htBitset = new Hashtable();
        // DISPLAY用のオブジェクトを作成
        DisplayPrivilege display_privilege = new DisplayPrivilege();

        // OTHER_BTN holds the result of checking the admin_menu.setup privilege against the user's
        // bits; the page reads it through the DISPLAY attribute.
        htBitset.put("OTHER_BTN", display_privilege.getValid("admin_menu.setup", privilegeBitset));

        req.setAttribute("DISPLAY", htBitset);
        req.setAttribute("OPERATION", strOperation);
        // Stored in the session so that MirroringExecute can fill it from the submitted form.
        session.setAttribute("MIRROR", mirror);

        ServletContext sc = config.getServletContext();
        sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.MirroringInput")).forward(req, res);
        logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());
    }
}
