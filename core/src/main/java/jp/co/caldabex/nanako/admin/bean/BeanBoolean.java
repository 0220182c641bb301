package jp.co.caldabex.nanako.admin.bean;

/**
 * 単体のBooleanをBeanにするためのクラスです。
 */
public class BeanBoolean {

    /**Boolean変数 */
    public Boolean bln = null;

    /**
     * コンストラクタ
     */
    public BeanBoolean() {
        bln = null;
    }

    /**
     * コンストラクタ
     * @param bln Boolean型
     */
    public BeanBoolean( Boolean bln ) {
        this.bln = bln;
    }

    /**
     * コンストラクタ
     * @param bln boolean型
     */
    public BeanBoolean( boolean bln ) {
        // Wraps the primitive so the bean always holds a non-null Boolean.
        this.bln = new Boolean(bln);
    }

}
