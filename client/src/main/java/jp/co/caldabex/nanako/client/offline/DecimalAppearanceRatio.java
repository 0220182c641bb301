/*
 * Counts how often each decimal digit occurs in a string and reports the least frequent even or
 * odd digit. The counts are fixed at construction, and the other methods only read them.
 */
package jp.co.caldabex.nanako.client.offline;

/**
 * 数値に対して、数値の出現回数のカウントや
 * 出現回数による集計・処理を行うメソードを保持するクラス
 */
public class DecimalAppearanceRatio {
	
	/** 数字の出現回数を格納 */
	private long[] _appearRatio = {0,0,0,0,0,0
								  ,0,0,0,0};
	
	/**
	 * DecimalAppearanceRatio　を構築します。
	 * インスタンスが初期化されます。数字の出現回数を計測します。数字以外は無視します。
	 * <BR>
	 * @param analyzeString 計測したい数字列
	 * @throws NumberFormatException
	 */
	public DecimalAppearanceRatio(String analyzeString)
	throws NumberFormatException
	{
		for(int i=0; i<analyzeString.length(); i++)
		{
			try{
				char c = analyzeString.charAt(i);
				// A character that does not parse as a digit throws NumberFormatException here and
				// is skipped.
				int index = Integer.parseInt(String.valueOf(c));
				_appearRatio[index]++;
			}catch(NumberFormatException nfe){
				//数字以外は無視 
			}
		}
	}
	/**
	 * 偶数の数字で一番出現回数の少ない数字を取得する。
	 * (同値の場合は最小値）
	 * <BR>
	 * @return 出現回数の少ない偶数の数字
	 */
	public int getMinAppearanceEven()
	{
		int minIndex = 0;
		for(int i=0; i<_appearRatio.length; i+=2)
			if(_appearRatio[i] < _appearRatio[minIndex]) minIndex = i;
		return minIndex;
	}
	/**
	 * 奇数の数字で一番出現回数の少ない数字を取得する。
	 * (同値の場合は最小値）
	 * @return 出現回数の少ない奇数の数字
	 */
	public int getMinAppearanceOdd()
	{
		int minIndex = 1;
		for(int i=1; i<_appearRatio.length; i+=2)
			if(_appearRatio[i] < _appearRatio[minIndex]) minIndex = i;
		return minIndex;
	}
	
	/** 0,1,2,...の順にカンマ区切りで出現回数を表示する */
	public String toString()
	{
		StringBuffer st = new StringBuffer();
		StringBuffer resSb = new StringBuffer();
		
		resSb.append("{ ");
		for(int i=0; i<_appearRatio.length; i++)
			st.append(_appearRatio[i] + ",");
		if(st.length() > 0)
		{
			String tmpStr = st.toString();
			// The whole buffer is copied, trailing comma included, giving for example "{
			// 1,0,0,0,0,0,0,0,0,2, }".
			resSb.append(tmpStr.substring(0, tmpStr.length()));
		}
		resSb.append(" }");
		return resSb.toString();
	}
}
