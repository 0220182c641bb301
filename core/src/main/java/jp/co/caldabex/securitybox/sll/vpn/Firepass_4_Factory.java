/*
 * Creates a new version 4 parameter instance on every call, so callers never share credentials or
 * cookies through this factory.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import jp.co.caldabex.securitybox.sll.VariableInputParameter;
import jp.co.caldabex.securitybox.sll.VariableInputParameterFactory;

/**
 * セキュア接続リンク パラメータ情報生成クラス
 *
 * Firepass バージョン 4
 *
 */
public final class Firepass_4_Factory implements VariableInputParameterFactory {
  public static final String revision = "$Revision: 1.2 $";

  /**
   * セキュア接続リンク パラメータ生成
   * @return セキュア接続リンク パラメータ情報
   */
  public VariableInputParameter newVariableInputParameter() {
    return new Firepass_4_Parameter();
  }
}
