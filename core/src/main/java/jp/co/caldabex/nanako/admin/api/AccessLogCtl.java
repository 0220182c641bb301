package jp.co.caldabex.nanako.admin.api;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import jp.co.caldabex.nanako.admin.accessor.AccessLog;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ValidationException;

/**
 *
 * アクセスログテーブルコントローラクラス
 *
 * 【主な機能】 ・アクセスログ編集に必要な項目の提供 ・追加、変更、削除操作時に入力された項目が規定に適合するかどうかの検査
 * ・アクセスログをDBに格納する
 *
 * 【使用するWebAP】 Admin
 *
 * 説明 ------------- 管理画面　設定　利用ログ
 *
 */
public class AccessLogCtl extends CommonController {
    /**
     * コンストラクタ
     *
     * @param strLoginID String
     * @throws CommonException
     */
    public AccessLogCtl(String strLoginID)
        throws CommonException, Exception {

        // The logger is named after UserCtl while the handler name "AccessLogCtl" is what selects
        // the privilege bits checked by the base constructor.
        super(UserCtl.class.getName(), "AccessLogCtl", strLoginID);
    }

    /**
     * accessorの初期化（何も行わない）
     * @throws CommonException
     */
    @Override
    protected void getAccessor() throws CommonException {
    }

    /**
     * 検索を実行する（現状は常に0件を返す）
     * @param htSearch Hashtable
     * @return 検索結果の件数
     * @throws ValidationException
     */
    public int doSearch(Hashtable htSearch) throws ValidationException {

        // The search condition is not read; any map, including null, yields zero rows.
        int rows = 0;

        return rows;
    }

    /**
     * 検索を実行する
     * @return 検索結果の件数
     * @throws ValidationException
     */
    public int doSearch() throws ValidationException {
        return doSearch(null);
    }

    /**
     * アクセスログのリストを取得する（現状は常に空のリストを返す）
     *
     * @param strColumns String
     * @return List
     * @throws CommonException
     */
    public List getList(String strColumns) throws CommonException {

        // A new mutable list is returned on each call; the column argument, null included, has no
        // effect.
        List reList = new ArrayList();

        return reList;
    } // getList

    /**
     * アクセスログのリストを取得する
     *
     * @return List
     * @throws CommonException
     */
    public List getList() throws CommonException {
        return getList(null);
    } // getList

    //--------------------------------------------------------------------------
//  destroy()を実行
//--------------------------------------------------------------------------

    /**
     * destroyを行う
     * @throws CommonException
     */
    @Override
    public void destroy() throws CommonException {
        if (accessor != null) {
            ( (AccessLog) (Object) accessor).destroy();
        }
    } // destroy

}
