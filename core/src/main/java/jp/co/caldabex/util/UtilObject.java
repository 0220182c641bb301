package jp.co.caldabex.util;

/**
 * Common superclass of the utility classes.
 */
public class UtilObject {
}
