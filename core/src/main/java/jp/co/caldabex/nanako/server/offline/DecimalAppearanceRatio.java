/*
 * Counts how often each digit 0 to 9 occurs in a string and reports the least frequent even digit
 * and the least frequent odd digit. Characters that are not digits are skipped, because parsing
 * them throws and the loop moves on. An empty string gives 0 and 1.
 */
package jp.co.caldabex.nanako.server.offline;

/**
 * 10進数の出現率を保持し、その偶数奇数別の最小値を返します。
 *
 */
public class DecimalAppearanceRatio {

	private long [] _appearRatio = new long[]{0,0,0,0,0,0,0,0,0,0};

	public DecimalAppearanceRatio(String analyzeString) throws NumberFormatException {

		for (int i = 0;i < analyzeString.length();i++) {

			try {
				char c = analyzeString.charAt(i);
				int index = Integer.parseInt(String.valueOf(c));
				_appearRatio[index] += 1;

			} catch (NumberFormatException nfe) {/* なにもしないで次の処理へ */}							
		}
	}

	/**
	 * 出現回数が最小となる偶数を返します。<br>
	 * 複数の値で出現回数が同じ場合小さい方が選択されます。
	 * @return 出現回数最小の偶数
	 */
	public int getMinAppearanceEven() {
	
		int minIndex = 0;
		for (int i = 0;i < _appearRatio.length;i += 2) {
			// Strict less-than keeps the earlier index on ties; for example, counts 0:3, 2:1 and
			// 4:1 pick 2.
			if (_appearRatio[i] < _appearRatio[minIndex]) {
				minIndex = i;
			}
		}
		return  minIndex;
	}
	
	/**
	 * 出現回数が最小となる奇数を返します。<br>
	 * 複数の値で出現回数が同じ場合小さい方が選択されます。
	 * @return 出現回数最小の奇数
	 */
	public int getMinAppearanceOdd() {
	
		int minIndex = 1;
		for (int i = 1;i < _appearRatio.length;i += 2) {
			if (_appearRatio[i] < _appearRatio[minIndex]) {
				minIndex = i;
			}
		}
		return  minIndex;
	}
	
	@Override
	public String toString() {
		StringBuilder st = new StringBuilder();
		st.append("{ ");
		for (int i = 0;i < _appearRatio.length;i++) {
			st.append(_appearRatio[i] + ",");
		}
		st.deleteCharAt(st.length()-1);
		st.append(" }");
		return st.toString();
	}
}
