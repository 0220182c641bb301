package jp.co.caldabex.securitybox.gsb.backend;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * バックエンドWEBサーバーへ転送するときの
 * 接続情報 (メソッド、接続先URL、ボディ) を提供するインターフェースです。
 * ACL判定結果、SSO発動時、SAML SP、保持リクエストが実装します。
 */
public interface BackendDecorator {

  /**
   * バックエンドへ送るリクエストメソッドです。
   * @return GET、POSTなど
   */
  public String getMethod();

  /**
   * バックエンドへの接続先URL (クエリ文字列付き) です。
   * @return 接続先URL
   */
  public String getConnectURL();

  /**
   * 実パスからの相対パスです。
   * @return 相対パス
   */
  public String getRelativePath();

  /**
   * バックエンドへ送るクエリ文字列 (URLエンコード済み) です。
   * @return クエリ文字列 無い場合はnull
   */
  public String getQueryString();

  /**
   * バックエンドへ送るContent-Typeです。
   * @return Content-Type 無い場合はnull
   */
  public String getContentType();

  /**
   * バックエンドへ送るContent-Lengthです。
   * @return ボディ長 無い場合は-1
   */
  public int getContentLength();

  /**
   * バックエンドへ送るメッセージボディの入力ストリームです。
   * @return 入力ストリーム 無い場合はnull
   * @throws IOException 入力ストリームが得られない場合
   */
  public ServletInputStream getInputStraem() throws IOException;

}
