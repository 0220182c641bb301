/*
 * Turns a percent-encoded request URI into a normalized form and returns null whenever the input
 * looks malformed or deceptive. decode(uri) tries UTF-8, then EUC-JP, then Shift_JIS. Each attempt
 * repeatedly decodes escapes of printable ASCII until nothing changes, keeps multi-byte escapes
 * encoded, and rejects control characters and a raw '#'. optimize separately collapses repeated
 * slashes, drops '.' segments and resolves '..' segments, refusing any that would climb above the
 * start. getSkip and the getUTF8, getEUC and getSJIS helpers validate the byte sequence starting
 * at a '%' and report how many characters it spans.
 */
package jp.co.caldabex.securitybox.gsb.util;

import java.util.ArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * URLデコード
 * <p>
 * URLデコードを行う。<br>
 * UTF-8, EUC-JP, Shift_JISに対応している。<br>
 * 不正なエンコードの可能性があるURIは拒否の対象となる。
 * 
 */
public class GsbURLDecoder {
	// logger ----------
	private static Logger logger = Logger.getLogger(GsbURLDecoder.class
			.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	private static boolean LOGGER_ERROR = logger.isEnabledFor(Level.ERROR);

	/**
	 * logger出力を停止する。
	 */
	public static void loggerOff() {
		// The flags are static, so this silences logging for every caller from now on.
		LOGGER_DEBUG = false;
		LOGGER_ERROR = false;
	}

	/**
	 * getSkip compares enc by reference, so only these constants, or identical interned literals,
	 * are recognized; with any other string a '%' in the URI makes getSkip return -1 and decode
	 * return null.
	 */
	public static final String UTF_8 = "UTF-8";
	public static final String EUC_JP = "EUC-JP";
	public static final String Shift_JIS = "Shift_JIS";

	// decode ----------

	/**
	 * デコード
	 * <p>
	 * UTF-8, EUC-JP, Shift_JISの順にデコードを試みる。
	 * 
	 * @param uri
	 *            URI
	 * @return デコードされたURI / null:デコードエラー又はセキュリティの問題
	 */
	public static String decode(String uri) {
		String newuri;
		// encode=UTF-8 ----------
		if (LOGGER_DEBUG) {
			logger.debug("???? URI : " + UTF_8);
		}
		// The first encoding under which the whole URI passes wins; EUC-JP and Shift_JIS are tried
		// only after UTF-8 rejects it, for example because a byte after a lead byte is not a valid
		// continuation.
		newuri = decode(uri, UTF_8);
		if (newuri != null) {
			return newuri;
		}
		// encode=EUC-JP ----------
		if (LOGGER_DEBUG) {
			logger.debug("???? URI : " + EUC_JP);
		}
		newuri = decode(uri, EUC_JP);
		if (newuri != null) {
			return newuri;
		}
		// encode=SJIS ----------
		if (LOGGER_DEBUG) {
			logger.debug("???? URI : " + Shift_JIS);
		}
		newuri = decode(uri, Shift_JIS);
		if (newuri != null) {
			return newuri;
		}
		// セキュリティの問題又はデコードエラー ----------
		if (LOGGER_ERROR) {
			logger.error("======== Deceived Possibility URI ========");
		}

		// Null means all three encodings rejected the URI.
		return null;
	}

	// decode ----------

	/**
	 * デコードの実装処理
	 * <p>
	 * デコードを行う実装。
	 * 
	 * @param uri
	 *            URI
	 * @param enc
	 *            エンコード方式(UTF-8, EUC-JP, Shift_JIS)
	 * @return デコードされたURI / null:デコードエラー又はセキュリティの問題
	 */
	public static String decode(String uri, String enc) {
		// Escape文字をデコード ----------
		String newuri = uri;
		// One buffer is reused across passes and emptied after each one.
		StringBuffer sb = new StringBuffer(uri.length());
		// Repeats until a pass changes nothing, so layered escapes unwind: %2541 becomes %41 on
		// the first pass and A on the second.
		for (;;) {
			boolean chgflg = false;
			// decode処理 ----------
			int len = newuri.length();
			for (int idx = 0; idx < len; idx++) {
				char c = newuri.charAt(idx);
				// エスケープ文字判定 ----------
				if (c == '%') {
					// エスケープ文字コード ----------
					int skip = getSkip(newuri, idx, enc);
					if (skip == -1) {
						if (LOGGER_DEBUG) {
							logger.debug("Escape Character Code: Unknown");
						}
						return null;
					}
					// Multi-byte characters are copied still escaped and do not count as a change.
					if (skip != 3) {
						// エスケープ文字のまま出力 ----------
						sb.append(c);
						for (int i = 1; i < skip; i++) {
							sb.append(newuri.charAt(idx + i));
						}
					} else {
						// デコード文字コード ----------
						c = (char) getHex(newuri, idx);
						// Space, '+' and '#' stay escaped and do not mark a change, so their raw
						// forms never appear in the output.
						if (c == ' ' || c == '+' || c == '#') {
							// エスケープ文字のまま出力 ----------
							sb.append(newuri.charAt(idx));
							sb.append(newuri.charAt(idx + 1));
							sb.append(newuri.charAt(idx + 2));
						} else if (c >= '!' && c <= '~') {
							// Printable ASCII is decoded and marks the pass as changed, which
							// forces another pass over the result.
							sb.append(c);
							chgflg = true;
						} else if (enc == Shift_JIS && c >= '\241'
								&& c <= '\337') {
							// Under Shift_JIS the single bytes 0xA1 to 0xDF, tested above in
							// octal, are complete characters and stay escaped.
							sb.append(newuri.charAt(idx));
							sb.append(newuri.charAt(idx + 1));
							sb.append(newuri.charAt(idx + 2));
						} else {
							if (LOGGER_DEBUG) {
								logger.debug("Escape Character Code: CTL");
							}
							// Any other single byte, such as a control code, DEL or an unpaired
							// high byte, rejects the URI under this encoding.
							return null;
						}
					}
					// Skip the rest of the sequence; the loop increment covers its last character.
					idx += skip - 1;
				} else if (c == '\\') {
					// Backslashes become '/' and count as a change.
					sb.append('/');
					chgflg = true;
				} else if (c == '#') {
					if (LOGGER_DEBUG) {
						logger.debug("Character Code: " + c);
					}
					// A literal '#', like any character outside printable ASCII (space included),
					// rejects the URI.
					return null;
				} else if (c < '!' || c > '~') {
					if (LOGGER_DEBUG) {
						logger.debug("Character Code: CTL");
					}
					return null;
				} else {
					sb.append(c);
				}
			}
			// 変換されなかった ----------
			if (!chgflg) {
				// Returns the result of the last pass, which may already be decoded by earlier
				// passes.
				return newuri;
			}
			newuri = sb.toString();
			sb.delete(0, sb.length());
		}
	}

	// optimize ----------

	/**
	 * optimize処理
	 * <p>
	 * /./ 及び /.. を処理する。<br>
	 * また先頭の/../のような不正なアクセスとして認識されるURIは拒否の対象とする。
	 * 
	 * @param uri
	 *            URI
	 * @return optimize URI / nullセキュリティの問題
	 */
	public static String optimize(String uri) {
		// token list ----------
		ArrayList list = new ArrayList(32);
		// chgflg records whether the output will differ from the input; sepflg is true right after
		// a '/' token.
		boolean chgflg = false;
		boolean sepflg = false;
		int len = uri.length();
		int start = 0;
		while (start < len) {
			// token分解 ----------
			int end = uri.indexOf('/', start);
			if (end == -1) {
				end = len;
			}
			String str;
			if (start < end) {
				// token ----------
				str = uri.substring(start, end);
				start = end;
			} else {
				// token=/ ----------
				str = "/";
				start = end + 1;
			}
			if (LOGGER_DEBUG) {
				logger.debug("Token: " + str);
			}
			// セキュリティ ----------
			// check .. ----------
			if (str.startsWith("..", 0)) {
				// ..で始まる.. 以外のtokenの場合 ----------
				if (str.length() != 2) {
					if (LOGGER_ERROR) {
						logger.error("======== Deceived Possibility URI ========");
					}
					// A longer token starting with '..', such as '...' or '..x', rejects the URI.
					return null;
				}
				try {
					// 直前の/token2つを削除 ----------
					int size = list.size();
					// '..' drops the separator before it and the segment before that. For /a/../b
					// only '/' remains, and the '/' after '..' is merged because sepflg is still
					// set, giving /b.
					list.remove(--size);
					list.remove(--size);
					chgflg = true;
					continue;
				} catch (IndexOutOfBoundsException ex) {
					// 削除するtokenがない場合 ----------
					if (LOGGER_ERROR) {
						// With fewer than two tokens to drop, as in /../x, the path climbs above
						// its start and is rejected.
						logger.error("======== Can't Optimization URI ========");
					}
					return null;
				}
			}
			// check /token/token/ ----------
			if (str.equals("/")) {
				// 前のtokenが/ ----------
				if (sepflg) {
					// 連続した/をまとめる ----------
					chgflg = true;
				} else {
					// Only the first '/' of a run is kept; the others just mark a change, so a//b
					// becomes a/b.
					list.add(str);
				}
				sepflg = true;
				continue;
			}
			// check /./ ----------
			if (str.equals(".")) {
				// '.' segments are dropped, and the following '/' merges with the one before, so
				// /./a becomes /a.
				chgflg = true;
				continue;
			}
			// 通常token ----------
			list.add(str);
			sepflg = false;
		}
		// 変換されなかった ----------
		if (!chgflg) {
			// Input that needed no change is returned as the same string.
			return uri;
		}
		// 変換された ----------
		StringBuffer newuri = new StringBuffer(len);
		int size = list.size();
		for (int i = 0; i < size; i++) {
			newuri.append((String) list.get(i));
		}
		return newuri.toString();
	}

	// エスケープ文字の長さを返す (-1:不正) ----------
	private static int getSkip(String escape, int idx, String enc) {
		try {
			// Each branch validates through its helper, and any IllegalArgumentException,
			// including a NumberFormatException from getHex, becomes -1.
			if (enc == UTF_8) {
				int unicode = getUTF8(escape, idx);
				// The UTF-8 length follows the code point: below 0x80 one escape (3 characters),
				// below 0x800 two (6), below 0x10000 three (9), otherwise four (12).
				if (unicode < 0x80) {
					return 3;
				} else if (unicode < 0x800) {
					return 6;
				} else if (unicode < 0x10000) {
					return 9;
				}
				return 12;
			} else if (enc == EUC_JP) {
				int euc = getEUC(escape, idx);
				// An EUC-JP value below 0x100 is a single byte and takes 3 characters; longer
				// values take 6 or 9.
				if (euc < 0x100) {
					return 3;
				} else if ((euc & 0xff00) == 0x8f00) {
					return 9;
				}
				return 6;
			} else if (enc == Shift_JIS) {
				int sjis = getSJIS(escape, idx);
				// A Shift_JIS two-byte character takes 6 characters when its second byte is
				// escaped and 4 when that byte is a literal character, as in %83A.
				if (sjis < 0x100) {
					return 3;
				} else if (escape.charAt(idx + 3) == '%') {
					return 6;
				}
				return 4;
			}
		} catch (IllegalArgumentException ex) {
		}

		return -1;
	}

	// Escape文字を解釈 ----------
	public static int getHex(String escape, int idx) {
		// formatエラー ----------
		if (escape.length() < idx + 3) {
			// '%' plus two characters must fit from idx.
			throw new IllegalArgumentException("not escape length pattern");
		}
		char c = escape.charAt(idx);
		int hi = Character.digit(escape.charAt(idx + 1), 16);
		int low = Character.digit(escape.charAt(idx + 2), 16);
		// 16進数エラー ----------
		if (c != '%' || hi == -1 || low == -1) {
			throw new NumberFormatException("not escape hex pattern");
		}

		// Joins two hex digits: %4A gives 4 << 4 | 10 = 74.
		return hi << 4 | low;
	}

	// pos位置からutf8を判定 ----------
	public static int getUTF8(String utf8, int idx) {
		int code = getHex(utf8, idx); // 1文字目
		// A byte below 0x80 is a complete ASCII character.
		if ((code & 0x80) == 0) {
			return code;
		}
		// UTF8マルチバイトのコードチェック
		if ((code & 0xe0) == 0xc0) {
			// 2バイト文字 (code & 0x1f == 000x xxxx) ----------
			int utf8code = code & 0x1f;
			// Lead byte 110xxxxx starts a two-byte sequence; every continuation byte must match
			// 10xxxxxx.
			code = getHex(utf8, idx + 3); // 2文字目
			if ((code & 0xc0) != 0x80) {
				throw new IllegalArgumentException("not utf8 pattern");
			}
			utf8code = utf8code << 6 | (code & 0x3f); // utf8コード
			// Overlong forms are refused: %C1%81 yields 1 << 6 | 1 = 0x41, below 0x80, so it
			// throws, while %C3%A9 yields 0xE9.
			if (utf8code < 0x80) {
				// utf8範囲外 ----------
				throw new IllegalArgumentException("not utf8 range");
			}
			return utf8code;
		} else if ((code & 0xf0) == 0xe0) {
			// 3バイト文字 (code & 0x0f == 0000 xxxx) ----------
			int utf8code = code & 0x0f;
			code = getHex(utf8, idx + 3); // 2文字目
			if ((code & 0xc0) != 0x80) {
				throw new IllegalArgumentException("not utf8 pattern");
			}
			utf8code = utf8code << 6 | (code & 0x3f);
			code = getHex(utf8, idx + 6); // 3文字目
			if ((code & 0xc0) != 0x80) {
				throw new IllegalArgumentException("not utf8 pattern");
			}
			utf8code = utf8code << 6 | (code & 0x3f);
			if (utf8code < 0x800) {
				// utf8範囲外 ----------
				throw new IllegalArgumentException("not utf8 range");
			}
			return utf8code;
		} else if ((code & 0xf8) == 0xf0) {
			// 4バイト文字 (code & 0x07 == 0000 0xxx) ----------
			int utf8code = code & 0x07;
			code = getHex(utf8, idx + 3); // 2文字目
			if ((code & 0xc0) != 0x80) {
				throw new IllegalArgumentException("not utf8 pattern");
			}
			utf8code = utf8code << 6 | (code & 0x3f);
			code = getHex(utf8, idx + 6); // 3文字目
			if ((code & 0xc0) != 0x80) {
				throw new IllegalArgumentException("not utf8 pattern");
			}
			utf8code = utf8code << 6 | (code & 0x3f);
			code = getHex(utf8, idx + 9); // 4文字目
			if ((code & 0xc0) != 0x80) {
				throw new IllegalArgumentException("not utf8 pattern");
			}
			utf8code = utf8code << 6 | (code & 0x3f);
			// Four-byte values must lie between 0x10000 and 0x10FFFF.
			if (utf8code < 0x10000 || utf8code > 0x10ffff) {
				// utf8範囲外 ----------
				throw new IllegalArgumentException("not utf8 range");
			}
			return utf8code;
		}
		// Continuation bytes and bytes 0xF8 and above cannot start a sequence.
		throw new IllegalArgumentException("not utf8 pattern");
	}

	// pos位置からeucを判定 ----------
	public static int getEUC(String euc, int idx) {
		int code = getHex(euc, idx); // 1文字目
		// A lead byte from 0xA1 to 0xFE needs a second byte in the same range; %B0%A1 returns
		// 0xB0A1.
		if (code >= 0xa1 && code <= 0xfe) {
			int euccode = code;
			code = getHex(euc, idx + 3); // 2文字目
			if (code < 0xa1 || code > 0xfe) {
				throw new IllegalArgumentException("not euc pattern");
			}
			euccode = euccode << 8 | code;
			return euccode;
		} else if (code == 0x8e) {
			int euccode = code;
			code = getHex(euc, idx + 3); // 2文字目
			// After 0x8E the second byte must be 0xA1 to 0xDF.
			if (code < 0xa1 || code > 0xdf) {
				throw new IllegalArgumentException("not euc pattern");
			}
			euccode = euccode << 8 | code;
			return euccode;
		} else if (code == 0x8f) {
			// 0x8F starts a three-byte sequence, and the result packs all three bytes, e.g.
			// 0x8FA1A1.
			int euccode = code;
			code = getHex(euc, idx + 3); // 2文字目
			if (code < 0xa1 || code > 0xfe) {
				throw new IllegalArgumentException("not euc pattern");
			}
			euccode = euccode << 8 | code;
			code = getHex(euc, idx + 6); // 3文字目
			if (code < 0xa1 || code > 0xfe) {
				throw new IllegalArgumentException("not euc pattern");
			}
			euccode = euccode << 8 | code;
			return euccode;
		}
		// Any other first byte is returned alone as a single-byte value.
		return code;
	}

	// pos位置からsjisを判定 ----------
	public static int getSJIS(String sjis, int idx) {
		int code = getHex(sjis, idx); // 1文字目
		// SJIS 2バイト文字の1バイト目 ----------
		if ((code >= 0x81 && code <= 0x9f) || (code >= 0xe0 && code <= 0xef)) {
			// Lead bytes 0x81 to 0x9F and 0xE0 to 0xEF start a two-byte character.
			int sjiscode = code;
			if (sjis.length() < idx + 4) {
				throw new IllegalArgumentException("not sjis pattern");
			}
			// The second byte may be a literal character or another escape; only an escaped one is
			// hex-decoded.
			code = sjis.charAt(idx + 3); // 2文字目
			if (code == '%') {
				code = getHex(sjis, idx + 3);
			}
			// Valid second bytes run from 0x40 to 0xFC, except 0x7F.
			if (code < 0x40 || code == 0x7f || code > 0xfc) {
				throw new IllegalArgumentException("not sjis pattern");
			}
			sjiscode = sjiscode << 8 | code;
			return sjiscode;
		}
		// Any other first byte is returned alone as a single-byte value.
		return code;
	}
}
