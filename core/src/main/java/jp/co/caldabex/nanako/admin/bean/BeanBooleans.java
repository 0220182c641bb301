/*
 * Wraps a Boolean array in a bean. The no-argument constructor leaves an empty array and prints a
 * fixed error message to standard output.
 */
package jp.co.caldabex.nanako.admin.bean;

/**
 * Booleanの配列をBeanにするためのクラスです。
 */
public class BeanBooleans {

    /**Boolean配列 */
    public Boolean[] booleans = null;

    /**
     * コンストラクタ
     */
    public BeanBooleans() {
        booleans = new Boolean[0];
        System.out.println("アトリビュート設定エラー");
    }
    /**
     * コンストラクタ
     * @param blns Boolean配列
     */
    public BeanBooleans(Boolean[] blns) {
        booleans = blns;
    }
}
