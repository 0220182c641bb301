package jp.co.caldabex.nanako.util;

/**
 * 可変長な{@code char}配列です。<br>
 * {@link java.lang.StringBuffer}と異なりスレッドセーフではありません。<br>
 */
public final class CharArray implements CharSequence {

	public static final String revision = "$Revision: 1.2 $";

	private char[] value;
	private int count = 0;

	/**
	 * 配列の初期長を16でnewします。
	 */
	public CharArray() {
		this(16);
	}

	/**
	 * 初期配列長を指定してnewします。
	 *
	 * @param	length	初期配列長
	 */
	public CharArray(int length) {
		value = new char[length];
	}

	/**
	 * 初期値を、{@code CharArray} のベースとなる文字配列{@code char[]}で指定します。
	 *
	 * @param	str		ベースとなる文字配列
	 */
	public CharArray(char[] str) {
		this(str.length + 16);
		append(str, 0, str.length);
	}

	/**
	 * 初期値を、{@code CharArray} のベースとなる文字列で指定します。
	 *
	 * @param	str		ベースとなる文字列
	 */
	public CharArray(String str) {
		this(str.length() + 16);
		append(str);
	}

	/**
	 * 現在の文字配列の長さを返します。
	 *
	 * @return	文字配列長
	 */
	public int length() {
		return count;
	}

	/**
	 * 内部配列の容量を返します。
	 *
	 * @return	内部配列の容量
	 */
	public int capacity() {
		return value.length;
	}

	/**
	 * 指定位置の文字を返します
	 *
	 * @param	index	位置
	 */
	public char charAt(int index) {
		// Only the upper bound is checked here; a negative index fails on the array access itself.
		if (index >= count) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return value[index];
	}

	/**
	 * 現在の文字配列において、指定配列が最初に出現する索引を返します。<br>
	 * 検索はオーソドックスにブルートフォースを採用しています。
	 *
	 * @param	str			調べたい文字列
	 * @param	fromIndex	検索を開始する位置
	 */
	public int indexOf(String str, int fromIndex) {
		int len = str.length();
		if (fromIndex >= count) {
			if (len == 0) {
				// An empty pattern at or past the end matches at count, as String.indexOf does.
				return count;
			}
			return -1;
		}
		if (fromIndex < 0) {
			fromIndex = 0;
		}
		if (len == 0) {
			return fromIndex;
		}
		// max is the last start where the pattern still fits, e.g. count 10 and len 3 give max 7.
		int max = count - len;
		if (fromIndex > max) {
			return -1;
		}
		char first = str.charAt(0);
		search:
		for (int ix = fromIndex; ; ) {
			// Skip ahead to the next occurrence of the first pattern character.
			while (ix <= max && value[ix] != first) {
				ix++;
			}
			if (ix > max) {
				return -1;
			}
			int i = ix + 1;
			// Compare the remaining characters; on a mismatch, restart the scan one position after
			// the current start.
			for (int j = 1, m = ix + len; i < m; i++, j++) {
				if (value[i] != str.charAt(j)) {
					ix++;
					continue search;
				}
			}
			return ix;
		}
	}

	private void expandCapacity(int capacity) {
		if (value.length >= capacity) {
			return;
		}
		// Grow to (old + 1) * 2, e.g. 16 becomes 34. A negative result means int overflow and is
		// clamped to Integer.MAX_VALUE. If doubling is still too small, the requested size is
		// used.
		int newCapacity = (value.length + 1) << 1;
		if (newCapacity < 0) {
			newCapacity = Integer.MAX_VALUE;
		} else if (newCapacity < capacity) {
			newCapacity = capacity;
		}
		char newValue[] = new char[newCapacity];
		// Only the first count characters are live, so only they are copied.
		System.arraycopy(value, 0, newValue, 0, count);
		value = newValue;
	}

	/**
	 * 文字配列を追加します。
	 * これを文字配列の後端に追加します
	 *
	 * @param	str		追加する文字配列
	 * @param	offset	追加する文字配列のオフセット
	 * @param	len		追加する文字配列の長さ
	 */
	public CharArray append(char[] str, int offset, int len) {
		int newCount = count + len;
		// Capacity must be ensured before the copy, or arraycopy would run past the end of value.
		expandCapacity(newCount);
		System.arraycopy(str, offset, value, count, len);
		count = newCount;
		return this;
	}

	/**
	 * 文字配列を追加します。
	 * 文字列を現在の文字配列の後端に追加します
	 *
	 * @param	str		追加する文字列
	 */
	public CharArray append(StringBuffer str) {
		int len = str.length();
		int newCount = count + len;
		expandCapacity(newCount);
		str.getChars(0, len, value, count);
		count = newCount;
		return this;
	}

	/**
	 * 文字配列を追加します。
	 * 文字列を現在の文字配列の後端に追加します
	 *
	 * @param	str		追加する文字列
	 */
	public CharArray append(String str) {
		int len = str.length();
		int newCount = count + len;
		expandCapacity(newCount);
		str.getChars(0, len, value, count);
		count = newCount;
		return this;
	}

	/**
	 * 文字配列を追加します。
	 * 文字列を現在の文字配列の後端に追加します
	 *
	 * @param	str		追加する文字列
	 * @param	offset	追加する文字列のオフセット
	 * @param	len		追加する文字列の長さ
	 */
	public CharArray append(String str, int offset, int len) {
		int newCount = count + len;
		expandCapacity(newCount);
		str.getChars(offset, offset + len, value, count);
		count = newCount;
		return this;
	}

	/**
	 * 文字配列の一部を置換します。
	 * 文字配列を置換します
	 *
	 * @param	start	置換する位置
	 * @param	end		終了位置
	 * @param	str		置き換える文字配列
	 */
	public CharArray replace(int start, int end, char[] str) {
		if (start > end) {
			// start と end の指定が逆転
			throw new ArrayIndexOutOfBoundsException(start - end);
		}
		int len = str.length;
		int newCount = count - (end - start) + len;
		expandCapacity(newCount);
		// The tail is moved before the new text is written, so the tail is not overwritten;
		// arraycopy handles the overlapping range. Example: "abcdef" with replace(1, 3, "XYZW")
		// gives newCount 6 - 2 + 4 = 8, and "def" moves to index 5.
		System.arraycopy(value, end, value, start + len, count - end);
		System.arraycopy(str, 0, value, start, len);
		count = newCount;
		return this;
	}

	/**
	 * 文字配列の一部を置換します。
	 * 文字列を置換します
	 *
	 * @param	start	置換する位置
	 * @param	end		終了位置
	 * @param	str		置き換える文字列
	 */
	public CharArray replace(int start, int end, String str) {
		if (start > end) {
			// start と end の指定が逆転
			throw new ArrayIndexOutOfBoundsException(start - end);
		}
		int len = str.length();
		int newCount = count - (end - start) + len;
		expandCapacity(newCount);
		System.arraycopy(value, end, value, start + len, count - end);
		str.getChars(0, len, value, start);
		count = newCount;
		return this;
	}

	/**
	 * 文字配列の全データ削除を行います。
	 */
	public CharArray clear() {
		// The array and its capacity are kept; old characters beyond count are simply ignored.
		count = 0;
		return this;
	}

	/**
	 * 文字配列から部分文字配列を取り出します。
	 * start から end-1 の範囲を取り出します。
	 *
	 * @param	start	取り出す位置
	 * @param	end		終了位置
	 */
	public CharSequence subSequence(int start, int end) {
		if (end > count) {
			throw new StringIndexOutOfBoundsException(end);
		}
		// An empty range returns a fresh empty instance with the default capacity.
		if (start == end && start >= 0) {
			return new CharArray();
		}
		CharArray ca = new CharArray(end - start + 16);
		System.arraycopy(value, start, ca.value, 0, end - start);
		ca.count = end - start;
		return ca;
	}

	/**
	 * 文字配列から部分文字列を取り出します。
	 * start から end-1 の範囲を取り出します。
	 *
	 * @param	start	取り出す位置
	 * @param	end		終了位置
	 */
	public String substring(int start, int end) {
		if (end > count) {
			throw new StringIndexOutOfBoundsException(end);
		}
		if (start == end && start >= 0) {
			return "";
		}
		return new String(value, start, end - start);
	}

	/**
	 * 文字配列から部分文字列を取り出します。
	 * start から end-1 の範囲を取り出し、文字が{@code ' '}( 0x20 )以下の文字を前後から除去します。
	 *
	 * @param	start	取り出す位置
	 * @param	end		終了位置
	 */
	public String substringTrim(int start, int end) {
		if (end > count) {
			throw new StringIndexOutOfBoundsException(end);
		}
		int st = start;
		int ed = end;
		// Characters at or below ' ' are dropped from both ends of the range.
		while (st < ed && value[st] <= ' ') {
			st++;
		}
		while (st < ed && value[ed - 1] <= ' ') {
			ed--;
		}
		if (st == ed && st >= 0) {
			return "";
		}
		return new String(value, st, ed - st);
	}

	/**
	 * 二つの配列が等しいかどうかを比較します。
	 *
	 * @param	obj	比較配列
	 */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof CharArray == false) {
			return false;
		}
		CharArray ca = (CharArray)obj;
		if (ca.count != count) {
			return false;
		}
		int i = 0;
		int j = count - 1;
		// The loop compares from both ends toward the middle; for an odd length, the middle
		// character is checked after the loop.
		for (; i < j; i++, j--) {
			if (ca.value[i] != value[i] || ca.value[j] != value[j]) {
				return false;
			}
		}
		if (i == j && ca.value[i] != value[i]) {
			return false;
		}
		return true;
	}

	/**
	 * 現在の文字配列の内容からハッシュコードを返します。
	 */
	@Override
	public int hashCode() {
		int h = 0;
		for (int i = 0; i < count; i++) {
			h = 31 * h + value[i];
		}
		return h;
	}

	/**
	 * 文字列表現を返します。
	 */
	@Override
	public String toString() {
		// An empty array yields "" without allocating a new String.
		if (count == 0) {
			return "";
		}
		return new String(value, 0, count);
	}

}
