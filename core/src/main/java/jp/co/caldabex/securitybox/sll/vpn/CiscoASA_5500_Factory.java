/*
 * Returns a new parameter object for the TLS VPN link on every call, so each caller gets its own
 * instance holding its own credentials and cookies.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import jp.co.caldabex.securitybox.sll.VariableInputParameter;
import jp.co.caldabex.securitybox.sll.VariableInputParameterFactory;

/**
 * セキュア接続リンク パラメータ情報生成クラス
 *
 * ASA-5500TLSVPN
 *
 */
public final class CiscoASA_5500_Factory implements VariableInputParameterFactory {
  public static final String revision = "$Revision: 1.2 $";

  /**
   * セキュア接続リンク パラメータ生成
   * @return セキュア接続リンク パラメータ情報
   */
  public VariableInputParameter newVariableInputParameter() {
    return new CiscoASA_5500_Parameter();
  }
}
