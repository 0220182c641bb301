package jp.co.caldabex.securitybox.gsb.smxbridge;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * XMLメッセージのインタフェース
 */
public interface XmlMsg {

	/**
	 * XMLメッセージをレスポンスに出力する
	 * @param response レスポンス
	 * @throws ServletException サーブレット例外を生成した
	 * @throws IOException 入出力例外を生成した
	 */
	public void writeResponse(HttpServletResponse response) throws ServletException, IOException;

}
