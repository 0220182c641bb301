package jp.co.caldabex.nanako.admin.accessor;

import java.util.ArrayList;
import java.util.Hashtable;

import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ValidationException;

/**
 * 閲覧ログデータ 一覧を取得する。
 */
public class AccessLog extends Log{

  /*** Constructor ***/
  public AccessLog(String registedLoginID,String clientIP,int registedGroupID,String infoOrigin) throws CommonException{
    super(AccessLog.class.getName(),registedLoginID,registedGroupID,clientIP,infoOrigin);
  }

  /**
   * 管理ログデータ 一覧を条件にもとづいて取得し、そのレコード数を取得する。
   * @param htSearch 検索条件
   * @return 一覧を取得して得られたレコード数 成功:0 失敗:0以外
   */
  public int search(Hashtable htSearch) throws ValidationException {
    try{
      // Always returns 0 with no query run; only the Log bean is created, and a failure there
      // surfaces as ValidationException.
      this.log = new jp.co.caldabex.nanako.admin.bean.Log();
    }catch(Exception ex){
      throw new ValidationException("dummy");
    }
    return 0;
  }

  /**
   * 管理ログデータ 一覧をデータ条件指定なしで取得し、そのレコード数を取得する。
   * @return 一覧を取得して得られたレコード数 成功:0 失敗:0以外
   */
  public int search() throws ValidationException {
    // A null condition table means no search conditions.
    return search(null);
  }

  /**
   * 管理ログデータ 一覧を配列変数として返す。
   * @param strColumns カラムリスト
   * @return ユーザ配列
   */
  public ArrayList list(String strColumns) throws CommonException {
    // Always an empty list; strColumns is not used.
    return new ArrayList();
  }

  /**
   * 管理ログデータ 一覧を配列変数として返す。
   * @return ユーザ配列
   */
  public ArrayList list() throws CommonException {
    return new ArrayList();
  }
}
