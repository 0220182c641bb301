/*
 * Bean information for SLLApplet that adds nothing to the SimpleBeanInfo defaults.
 */
package jp.co.caldabex.nanako.client;

import java.beans.SimpleBeanInfo;

public final class SLLAppletBeanInfo extends SimpleBeanInfo {
}
