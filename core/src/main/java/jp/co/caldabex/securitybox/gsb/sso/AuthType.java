package jp.co.caldabex.securitybox.gsb.sso;

/**
 * SSO設定の認証種別 (SSO_CTL.SSO_AUTH) です。
 */
public enum AuthType {

  /** 基本認証 */
  BASIC(1),

  /** フォームGET */
  FORM_GET(2),

  /** フォームPOST */
  FORM_POST(3);

  private final int code;

  private AuthType(int code) {
    this.code = code;
  }

  /**
   * SSO_AUTHの値を返します。
   * @return SSO_AUTHの値
   */
  public int getCode() {
    return code;
  }

  /**
   * SSO_AUTHの値から認証種別を得ます。
   * @param code SSO_AUTHの値
   * @return 認証種別 範囲外の場合はnull
   */
  public static AuthType get(int code) {
    // Linear scan over the constants. An unknown code such as 0 returns null, so callers must
    // check before calling getCode.
    AuthType[] types = values();
    for (int i = 0; i < types.length; i++) {
      if (types[i].code == code) {
        return types[i];
      }
    }
    return null;
  }

}
