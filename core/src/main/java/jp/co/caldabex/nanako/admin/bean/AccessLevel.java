package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;

import jp.co.caldabex.framework.entity.CachedBean;

/**
 アクセス制限レベルを表すBeanです。
 */
public class AccessLevel extends CachedBean {

    /**
     全リストを取得するコンストラクタです。
     @throws Exception 各種例外
     */
    public AccessLevel()throws Exception{
        super("nanakodb","select LEVEL_ID,LEVEL_NAME,LEVEL_FLAG " +
              "from access_level order by LEVEL_ID");
    }

    /**
     sql文字列を直接受けるコンストラクタです。
     @param sqlStrings 抽出用SQL
     @throws Exception 各種例外
     */
    public AccessLevel(String sqlStrings)throws Exception{
        super("nanakodb",sqlStrings);
    }

    /**
     レコードのLEVEL_FLAGカラムの値を返します。LEVEL_IDに該当する
     レコードが見つからない場合は、"1"を返します。
     @param LEVEL_ID LEVEL_ID
     @throws SQLException SQLException
     @return String 結果
     */
    public String getLevelFlag(String LEVEL_ID)throws SQLException{
        // Rewinds before searching because the cursor may be anywhere. The scan leaves the cursor
        // on the matched row, or past the end if nothing matched, so do not call this inside a
        // loop over the same rows.
        this.beforeFirst();
        while (this.next()){
            if(this.getString("LEVEL_ID").equals(LEVEL_ID)){
                return this.getStringForHtml("LEVEL_FLAG");
            }
        }
        // No LEVEL_ID matched, including an empty result, so "1" is returned as the default flag.
        return "1";
    }

    /**
     レコードのLEVEL_NAMEカラムの値を返します。LEVEL_IDに該当する
     レコードが見つからない場合は、空文字列を返します。
     @param LEVEL_ID LEVEL_ID
     @throws SQLException SQLException
     @return String 結果
     */
    public String getLevelName(String LEVEL_ID)throws SQLException{
        /*
        LEVEL_NAMEを返す
        初期位置は未定義なのでいったんbeforeFirstに
        */
        this.beforeFirst();
        while (this.next()){
            if(this.getString("LEVEL_ID").equals(LEVEL_ID)){
                return this.getStringForHtml("LEVEL_NAME");
            }
        }
        // An unknown LEVEL_ID yields an empty name, not null, so callers can concatenate the
        // result directly.
        return "";
    }

    /**
     現在のレコードの情報からOPTIONタグを構成し、返します。
     value属性の値はLEVEL_ID、表示部分はLEVEL_ID＋"："+LEVEL_NAME
     @throws SQLException SQLException
     @return String 結果
     */
    public String getSelectOption()throws SQLException{
        //LEVEL_IDと現在の位置のLEVEL_NAMEからOPTIONタグを生成する。
        String strLevel_ID = this.getString("LEVEL_ID");
        // Reads the current row only. The caller must already have positioned the cursor with
        // next().
        String strLevel_name = this.getStringForHtml("LEVEL_NAME");
        String strSelectOption = "<option value=\""+strLevel_ID + "\">"+
                                 strLevel_ID+"："+strLevel_name+"</option>";
        return strSelectOption;
    }

    /**
     現在のレコードの情報からOPTIONタグを構成し、返します。
     value属性の値はLEVEL_ID、表示部分はLEVEL_ID＋"："+LEVEL_NAME
     引数のLEVEL_IDとして指定された値が一致する場合は、selectedが
     プラスされます。
     @param Level_ID Level_ID
     @throws SQLException SQLException
     @return String 結果
     */
    public String getSelectOption(String Level_ID )throws SQLException{
        //LEVEL_IDと現在の位置のLEVEL_NAMEからOPTIONタグを生成する。

        String strLevel_ID = this.getString("LEVEL_ID");
        String strLevel_name = this.getStringForHtml("LEVEL_NAME");
        String strSelectOption;
        // A null argument never matches, so no option gets "selected".
        if (Level_ID!=null && Level_ID.equals(strLevel_ID)){
            strSelectOption = "<option value=\""+strLevel_ID + "\" selected>"+
                              strLevel_ID+"："+strLevel_name + "</option>";
        }else{
            strSelectOption = "<option value=\""+strLevel_ID + "\">"+
                              strLevel_ID+"："+strLevel_name+"</option>";
        }
        return strSelectOption;
    }
}
