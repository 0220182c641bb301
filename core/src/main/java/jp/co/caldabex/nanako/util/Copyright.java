/*
 * Writes two fixed HTML fragments to a Writer: a style block defining the smx_copyright class, and
 * a right-aligned table whose text joins a fixed head, a message looked up in a MessageBundle and
 * a fixed foot.
 */
package jp.co.caldabex.nanako.util;

import java.io.IOException;
import java.io.Writer;

/**
 * Copyright発行クラス
 */
public final class Copyright {

	public static final String revision = "$Revision: 1.6.4.1 $";

	/**
	 * Converted to a char array once, when the class loads, so setCSSTag writes it without
	 * building a string on each call.
	 */
	private static final char[] cssTag = (
			"<style type=\"text/css\"><!--\r\n" +
			".smx_copyright { color:#000066; font-size:12px; }\r\n" +
			"--></style>"
		).toCharArray();
	private static final String copyrightTagHead = 
			"<table border=\"0\" cellspacing=\"1\" cellpadding=\"4\" width=\"100%\">\r\n" +
			"<tr><td valign=\"middle\" align=\"right\" class=\"smx_copyright\">\r\n" +
			"Copyright&copy; ";
	private static final String copyrightTagFoot = 
			" Acme Works\r\n" +
			"</td></tr>\r\n" +
			"</table>";

	private Copyright() {
	}

	/**
	 * Copyright用スタイルのタグを{@link Writer}に出力します。
	 *
	 * @param	out	表示する出力
	 * @throws IOException
	 */
	public static void setCSSTag(Writer out) throws IOException {
		out.write(cssTag, 0, cssTag.length);
	}

	/**
	 * Copyrightの年度文字列を{@link Writer}に出力します。
	 *
	 * @param	out		表示する出力
	 * @param	bundle	メッセージが保持されているメッセージバンドル
	 * @throws IOException
	 */
	public static void setCopyrightTag(Writer out, MessageBundle bundle) throws IOException {
		char[] c = (copyrightTagHead + bundle.getMessage("page.copyright") + copyrightTagFoot).toCharArray();
		out.write(c, 0, c.length);
	}

}
