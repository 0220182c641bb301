/*
 * Replaces characters with fixed escape sequences, either returning a new String or rewriting a
 * CharArray in place. Each instance holds a table indexed by character minus start, covering one
 * contiguous range; characters outside the range or with a null entry are copied unchanged. Two
 * instances are built once: HTML for double quote, ampersand, apostrophe, less-than and
 * greater-than, and JavaScript for tab, newline, carriage return, both quotes and backslash.
 */
package jp.co.caldabex.nanako.util;

/**
 * エスケープ文字列変換を定義したクラスです。
 * {@code HTML}、{@code JavaScript}をあらかじめ定義し、各インスタンスを<br>
 * {@link #HTML}、{@link #JavaScript}で固定しています。
 */
public class Escape {

	public static final String revision = "$Revision: 1.1 $";

	public static final Escape HTML = HTMLEscape.instance;
	public static final Escape JavaScript = JavaScriptEscape.instance;

	private final char start;
	private final char end;
	private final char[][] tbl;

	Escape(char start, char[][] tbl) {
		this.start = start;
		// The last covered character follows from the table size: for HTML, 0x22 + 29 - 1 = 0x3e.
		this.end = (char)(start + tbl.length - 1);
		this.tbl = tbl;
	}

	private char[] getEscapeCharacter(char c) {
		// Characters outside start..end return null, meaning no escape, so callers copy them as
		// they are.
		if (c > end || c < start) {
			return null;
		}
		return tbl[c - start];
	}

	/**
	 * 文字列をエスケープ変換します。<br>
	 * エスケープ変換が{@code null}の場合は入力をそのまま返し、変換指定がない文字は変換せずコピーします。
	 *
	 * @param	input	対象文字列
	 * @param	esc		エスケープ変換
	 */
	public static final String convert(String input, Escape esc) {
		if (esc == null) {
			return input;
		}
		return esc.convert(input);
	}

	/**
	 * 文字列をエスケープ変換します。<br>
	 * 変換指定がない文字は変換せずコピーします。
	 *
	 * @param	input	変換対象の文字列
	 */
	public String convert(String input) {
		if (input == null) {
			return null;
		}
		int len_in = input.length();
		char[] c = null;
		int ix = 0;
		// This first scan finds the first escapable character; if there is none, the input object
		// itself is returned and no buffer is allocated.
		for (; ix < len_in; ix++) {
			if ((c = getEscapeCharacter(input.charAt(ix))) != null) {
				break;
			}
		} 
		if (ix == len_in) {
			// エスケープ文字なし
			return input;
		}
		// Sized with 16 chars of slack; CharArray grows by itself when replacements add more.
		CharArray buf = new CharArray(len_in + 16);
		int pt = 0;
		for (;;) {
			// Each pass copies the unchanged run from pt up to ix and then the replacement; for
			// example "a<b" gives "a", then "&lt;", and the tail "b" is added after the loop.
			buf.append(input, pt, ix - pt);
			buf.append(c, 0, c.length);
			ix++;
			pt = ix;
			for (; ix < len_in; ix++) {
				if ((c = getEscapeCharacter(input.charAt(ix))) != null) {
					break;
				}
			}
			if (ix == len_in) {
				break;
			}
		}
		// Copies whatever follows the last escaped character, which may be nothing.
		buf.append(input, pt, len_in - pt);
		return buf.toString();
	}

	/**
	 * 文字追加バッファをエスケープ変換します。<br>
	 * エスケープ変換が{@code null}の場合はバッファをそのまま返し、変換指定がない文字は変換せずコピーします。
	 *
	 * @param	buf		対象文字列
	 * @param	esc		エスケープ変換
	 */
	public static final CharArray convert(CharArray buf, Escape esc) {
		if (esc == null) {
			return buf;
		}
		return esc.convert(buf);
	}

	/**
	 * 文字追加バッファをその場でエスケープ変換します。<br>
	 * 変換指定がない文字は変換せずコピーします。
	 *
	 * @param	buf		変換対象の文字列
	 */
	public CharArray convert(CharArray buf) {
		if (buf == null) {
			return null;
		}
		int len_in = buf.length();
		char[] c = null;
		int ix = 0;
		for (; ix < len_in; ix++) {
			if ((c = getEscapeCharacter(buf.charAt(ix))) != null) {
				break;
			}
		} 
		if (ix == len_in) {
			// エスケープ文字なし
			return buf;
		}
		for (;;) {
			// The buffer is changed in place. ix skips past the inserted text so it is not scanned
			// again, and len_in grows by c.length - 1; for example, '<' to "&lt;" adds 3.
			buf.replace(ix, ix + 1, c);
			ix += c.length;
			len_in += c.length - 1;
			for (; ix < len_in; ix++) {
				if ((c = getEscapeCharacter(buf.charAt(ix))) != null) {
					break;
				}
			}
			if (ix == len_in) {
				break;
			}
		}
		return buf;
	}

	private static final class HTMLEscape extends Escape {

		public static final String revision = "$Revision: 1.1 $";

		private static final HTMLEscape instance;

		static {
			// 配列は文字コード順になっています
			char[][] tbl = new char[0x3e - 0x22 + 1][];
			// Slots are the character code minus 0x22; for example, '<' (0x3c) goes to slot 0x1a.
			// Slots left unset stay null, so those characters are not escaped.
			tbl[0x22 - 0x22]	= "&quot;".toCharArray();
			tbl[0x26 - 0x22]	= "&amp;".toCharArray();
			tbl[0x27 - 0x22]	= "&#39;".toCharArray();
			tbl[0x3c - 0x22]	= "&lt;".toCharArray();
			tbl[0x3e - 0x22]	= "&gt;".toCharArray();

			instance = new HTMLEscape((char)0x22, tbl);
		}

		private HTMLEscape(char start, char[][] tbl) {
			super(start, tbl);
		}
	}

	private static final class JavaScriptEscape extends Escape {

		public static final String revision = "$Revision: 1.1 $";

		private static final JavaScriptEscape instance;

		static {
			// 配列は文字コード順になっています
			char[][] tbl = new char[0x5c - 0x9 + 1][];
			// \t = 0x009
			tbl[0x009 - 0x009]	= "\\t".toCharArray();
			// This table spans 0x09 to 0x5c, 84 slots, of which only six are set.
			tbl[0x00a - 0x009]	= "\\n".toCharArray();
			tbl[0x00d - 0x009]	= "\\r".toCharArray();
			tbl[0x022 - 0x009]	= "\\\"".toCharArray();
			tbl[0x027 - 0x009]	= "\\'".toCharArray();
			tbl[0x05c - 0x009]	= "\\\\".toCharArray();

			instance = new JavaScriptEscape((char)0x009, tbl);
		}

		private JavaScriptEscape(char start, char[][] tbl) {
			super(start, tbl);
		}
	}

}
