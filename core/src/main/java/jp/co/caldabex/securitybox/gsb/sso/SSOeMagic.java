package jp.co.caldabex.securitybox.gsb.sso;

/**
 * SSO
 * 
 */
final class SSOeMagic {

}
