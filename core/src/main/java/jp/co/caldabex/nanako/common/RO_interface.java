package jp.co.caldabex.nanako.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Contract for reply objects: parse key=value lines from a reader, then write them back out in the
 * same line format for the app.
 */
public interface RO_interface {
    /**
     * 内容をPrintWriterに書き出す
     * @param writer 書き出し先のPrintWriter
     * @return 書き出した内容
     * */
    String doResponseWrite(PrintWriter writer);
    /**
     * 変数にメッセージを設定する
     * @param reader 読み込み元のBufferedReader
     * @throws IOException
     * */
    void setReceiveMessage(BufferedReader reader) throws IOException;
    /**
     * @return アプリに渡す文字列
     * */
    String getMessage();
    /**
     * @return ステータスコード
     * */
    int getStatus();
    /**
     * @return エラーメッセージ
     * */
    String getEmsg();
	/**
	 * ステータスコード設定
	 * @param status ステータスコード
	 */
	void setStatus(int status);
	/**
	 * エラーメッセージ設定
	 * @param emsg エラーメッセージ
	 */
	void setEmsg(String emsg);
}
