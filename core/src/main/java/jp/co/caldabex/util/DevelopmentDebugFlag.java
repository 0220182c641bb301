/*
 * Holds one static, writable debug switch that starts off.
 */
package jp.co.caldabex.util;

public class DevelopmentDebugFlag {

    static public boolean DEBUG = false ;

    /**
     * Package-private; reading the flag needs no instance.
     */
    DevelopmentDebugFlag(){

    }

}
