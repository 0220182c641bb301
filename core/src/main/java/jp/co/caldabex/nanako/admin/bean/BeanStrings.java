/*
 * Wraps a String array in a bean. The no-argument constructor leaves an empty array and prints a
 * fixed error message to standard output.
 */
package jp.co.caldabex.nanako.admin.bean;

/**
 * 文字列の配列をBeanにするためのクラスです。
 */
public class BeanStrings {

    /**String配列 */
    public String[] strings = null;

    /**
     * コンストラクタ
     */
    public BeanStrings() {
        strings = new String[0];
        System.out.println("アトリビュート設定エラー");
    }

    /**
     * コンストラクタ
     * @param str String配列
     */
    public BeanStrings( String[] str ) {
        strings = str;
    }

}
