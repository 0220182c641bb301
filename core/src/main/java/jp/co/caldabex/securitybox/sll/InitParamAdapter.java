/*
 * Gives static access to context init parameters; getDefaultPage returns the "defaultpage" value,
 * or null when the deployment descriptor does not define it.
 */
package jp.co.caldabex.securitybox.sll;

import javax.servlet.ServletContext;

/**
 * web.xml設定ファイルのinit-param用アダプタOV.
 *
 */
public final class InitParamAdapter {

    /** CVS用リビジョン文字列OV　*/
        public static final String revision = "$Revision: 1.1 $";

    /**
     * インスタンス化禁止OV.
     */
    private InitParamAdapter() {
    }

    /**
     * ログイン成功後のデフォルトページの取得OV.
     *
     * @param   context サーブレットコンテキストOV
     * @return　デフォルトLOCATIONOV
     */
    public static String getDefaultPage(ServletContext context) {
        return context.getInitParameter("defaultpage");
    }
}
