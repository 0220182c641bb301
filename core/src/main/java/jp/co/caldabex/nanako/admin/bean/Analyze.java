/*
 * Builds image password analysis rows from the alias table. Each row is an IMAGE value with the
 * count of undeleted aliases that share it, plus IMP_IMAGE, which is filled only when
 * prohibition_image holds the same image. The caller sets the analysis settings with
 * setAnalyzeSearchObj and the total with setAnalizeCount before using the getters that depend on
 * them. Per-row helpers turn the current row into label keys, a truncated usage percentage and an
 * HTML grid of selected positions.
 */
package jp.co.caldabex.nanako.admin.bean;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.nanako.server.ComServ;
import jp.co.caldabex.util.CommonException;

/**
 * イメージパスワード解析のビーン
 * 
 *
 */
public class Analyze extends CachedBean
{

    private static final long serialVersionUID = 1L;

    /** 解析件数 */
    int analizeCount;

    /** AnalyzeSearchのビーン */
    AnalyzeSearch analyzeSearchObj;

    /**
     * コンストラクタ
     * @throws Exception
     */
    public Analyze() throws Exception
    {
        // The left outer join keeps every image, and sorting by COUNT descending lists the most
        // shared images first.
        super("nanakodb", "select a.image as IMAGE, p.image as IMP_IMAGE, count(*) as COUNT from alias as a left outer join (select image from prohibition_image) as p on ( a.image = p.image) where a.delete_flag!='1' group by a.image,p.image order by COUNT DESC");
    }

    /**
     * コンストラクタ
     * @throws Exception
     */
    public Analyze( String strWhere, String dummy) throws CommonException,Exception
    {
        // Here an image matches a prohibited entry only within the same group. strWhere goes right
        // before GROUP BY, which has no leading space, so a non-empty strWhere must end with a
        // space.
        super("nanakodb", "SELECT a.image as IMAGE,p.image as IMP_IMAGE,a.group_id as GROUP_ID,p.group_id as IMP_GROUP_ID,count(*) as COUNT"
                        + " FROM alias as a left outer join (SELECT image,group_id FROM prohibition_image) as p on ((a.image = p.image) and (a.group_id = p.group_id))"
                        + " WHERE a.delete_flag!='1' " + strWhere
                        + "GROUP BY a.image,p.image,a.group_id,p.group_id ORDER BY COUNT DESC");
    }
    
    /**
     * コンストラクタ
     * @throws Exception
     */
    public Analyze( String sql) throws Exception
    {
        super("nanakodb", sql);
    }    

    /**
     * 解析件数を取得します。
     * 
     * @return analizeCount
     */
    public int getAnalizeCount()
    {
        return analizeCount;
    }

    /**
     * 解析件数を設定します。
     * @param analizeCount
     */
    public void setAnalizeCount(int analizeCount)
    {
        this.analizeCount = analizeCount;
    }

    /**
     * 解析種別を取得します。
     * 
     * @return analyzeType
     */
    public String getAnalyzeType()
    {
        // This getter and the two below it need analyzeSearchObj to be set first, or they throw
        // NullPointerException.
        return analyzeSearchObj.getAnalyzeType();
    }

    /**
     * 表示件数を取得します。
     * 
     * @return displayNumber表示件数
     */
    public int getIntDisplayNumber()
    {
        // Type "1" takes the display limit from the settings, and a non-numeric value throws
        // NumberFormatException. Any other type gets 99999.
        if (analyzeSearchObj.getAnalyzeType().equals("1"))
        {
            return Integer.parseInt(analyzeSearchObj.getDisplayNumber());
        }
        else
        {
            return 99999;
        }
    }

    /**
     * 重複回数を取得します。
     * 
     * @return duplicationNumber重複回数
     */
    public int getIngDuplicationNumber()
    {
        // Type "2" takes the duplicate threshold from the settings. Any other type gets 2.
        if (analyzeSearchObj.getAnalyzeType().equals("2"))
        {
            return Integer.parseInt(analyzeSearchObj.getDuplicationNumber());
        }
        else
        {
            return 2;
        }
    }

    /**
     * 解析項目を取得します。
     * @return analyzeSearchObj
     */
    public AnalyzeSearch getAnalyzeSearchObj()
    {
        return analyzeSearchObj;
    }

    /**
     * 解析項目を設定します。
     * 
     * @param analyzeSearchObj
     */
    public void setAnalyzeSearchObj(AnalyzeSearch analyzeSearchObj)
    {
        this.analyzeSearchObj = analyzeSearchObj;
    }

    /**
     * 使用不可イメージかどうかを返します。
     * 
     * @throws Exception 例外
     * @return 使用不可ならlb.impossibleImage、それ以外はlb.nonImpossibleImage
     */
    public String gatImpossibleChecked() throws Exception
    {
        String strOriginalIP = this.getString("IMP_IMAGE");
        // A null IMP_IMAGE comes from the outer join finding no match in prohibition_image. Null
        // and empty both give the non-prohibited key.
        if (strOriginalIP == null || strOriginalIP.equals(""))
        {
            return ("lb.nonImpossibleImage");
        }
        else
        {
            return ("lb.impossibleImage");
        }
    }

    /**
     * 固定パスワードかそうでないかを返します。
     * 
     * @throws Exception 例外
     * @return 固定ならlb.flagFix、イメージならlb.flagImg、未設定ならlb.flagNothing
     */
    public String getFixationChecked() throws Exception
    {
        String strOriginalIP = this.getString("IMAGE");
        if (strOriginalIP != null && !strOriginalIP.equals(""))
        {
            String strIP = ComServ.deCrypt(strOriginalIP);
            boolean imageFlag = true;
            // Only the characters at even indexes 0, 2, 4 and so on are checked. If each of them
            // is "F" the value counts as fixed, so an empty decrypted string also gives
            // lb.flagFix.
            for (int i = 0; i < strIP.length(); i+=2)
            {
                if (!strIP.subSequence(i, i + 1).equals("F"))
                {
                    imageFlag = false;
                    break;
                }
            }
            if (imageFlag)
            {
                return "lb.flagFix";
            }
            else
            {
                return "lb.flagImg";
            }
        }
        else
        {
            return "lb.flagNothing";
        }
    }

    /**
     * イメージパスワードの重複した際の解析種別用 使用率をパーセントで取得します。
     * @throws Exception 例外
     * @return RateOfIP使用率をパーセントで取得
     */
    public String getRateOfUse() throws Exception
    {
        // 重複回数
        int duplicationCount = this.getInt("COUNT");

        // 合計回数
        int totalCount = this.getAnalizeCount();

        // パーセント計算（小数第３位切捨て）
        String strRateUse = percentageCalculation(duplicationCount, totalCount, 2);

        // The total comes from setAnalizeCount, so it must be set first; if it is left at 0, the
        // result is "0".
        return strRateUse;
    }

    /**
     * イメージパスワードのパーセント計算メソッド
     * @param molecule 分子
     * @param denominator 分母
     * @param beam 小数点以下桁数
     * @return String 計算結果
     */
    public String percentageCalculation(int molecule, int denominator, int beam)
    {
        // Example: 1 of 3 gives 33.333334, whose text has the point at index 2 and six decimals.
        // The cut at point+beam+1 = 5 returns "33.33", so extra digits are dropped and not
        // rounded.
        try
        {
            // ゼロ割のときは０とする
            if(denominator == 0)
            {
                return "0";
            }

            // パーセント計算
            float answer = ((float)molecule / (float)denominator ) * (float)100;

            // String型にコンバートする
            String answerStr = Float.toString(answer);

            // "."の位置を取得する
            int point = answerStr.indexOf(".");

            // 文字列全体の長さを取得する
            int all_leng = answerStr.length();

            // 小数点以下の数字の長さを取得する
            int point_leng = all_leng - point - 1;

            // 変換後の文字列を定義する
            String answerConv = "";

            // 小数点以下の桁数より短い場合、不足分を補う
            if(point_leng < beam )
            {
                // Example: 1 of 2 gives "50.0", which is one decimal short of beam 2, so one zero
                // is appended to give "50.00".
                answerConv = answerStr;

                // 不足分の算出
                int insufficient = beam - point_leng;

                // 文字列の変換
                for(int n = 0; n < insufficient; n++)
                {
                    answerConv += "0";
                }
            }
            else
            {
                // 小数第３位で切捨て
                answerConv = answerStr.substring(0, point+beam+1);
            }
            return answerConv;

        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any exception during the calculation gives "--" instead of propagating.
            return "--";
        }
    }

    /**
     * イメージパスワードの選択位置を、4x4の表4つ（□=未選択、■=選択）で表したHTMLを取得します。
     * IMAGEはP記法（"P"+2桁の位置番号）で格納されている。
     * @return String HTML表記
     */
	public String getSimpleImage() throws Exception
	{
		String strOriginalIP = ComServ.deCrypt(this.getString("IMAGE"));
		// 64マス分の位置表記
		String[] simpleImagePasswordPortion = {"□","□","□","□","□","□","□","□","□","□","□","□","□","□","□","□"
				,"□","□","□","□","□","□","□","□","□","□","□","□","□","□","□","□"
				,"□","□","□","□","□","□","□","□","□","□","□","□","□","□","□","□"
				,"□","□","□","□","□","□","□","□","□","□","□","□","□","□","□","□"};
		String strIndent = "";
		int oIPLength = strOriginalIP.getBytes().length;
		int index = 0;

		//IMAGEソースから読み取り、選択位置を■にする
		while (oIPLength > index)
		{
			// Each "P" uses three characters, itself and a two-digit position, and marks that
			// cell; any other character skips two. A position outside 0 to 63, or a pair that is
			// not digits, throws out of the method.
			strIndent = strOriginalIP.substring(index, index + 1).toString();
			//"P"ならば次の2桁が位置番号
			if ("P".equals(strIndent))
			{
				//■を入れ込む
				simpleImagePasswordPortion[Integer.parseInt(strOriginalIP.substring(index + 1, index + 3))] = "■";
				index = index + 3;
			}
			else
			{
				index = index + 2;
			}
		}

		//4x4の表4つを横に並べてHTML化する
		int startPoint;
		// A cell starts at h*16 + y*4, so table h holds cells h*16 to h*16+15 and row y takes four
		// of them. For y = 1 and h = 2 the cells are 36 to 39.
		StringBuffer sbRetDP = new StringBuffer();
		//行(高さ)
		for (int y = 0; y < 4; y++)
		{
			//表(横幅)
			for (int h = 0; h < 4; h++)
			{
				//開始チェックポイント算出
				startPoint = h * 16 + y * 4;
				//直列化(1dot)
				for (int x = 0; x < 4; x++)
				{
					sbRetDP.append(simpleImagePasswordPortion[startPoint+x]);
				}
				//次の表がある場合、区切りの空白を入れる
				if (h < 3)
				{
					// Spaces go only between the four tables and "<BR>" only between rows, so
					// nothing follows the last cell.
					sbRetDP.append("&nbsp&nbsp&nbsp&nbsp");
				}
			}
			//行(高さ)が一つ終わった場合、改行追加
			if (y < 3)
			{
				sbRetDP.append("<BR>");
			}
		}
		//最終処理（正常終了）
		return new String(sbRetDP);
	}
}
