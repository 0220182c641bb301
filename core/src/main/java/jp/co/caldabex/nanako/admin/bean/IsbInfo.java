/*
 * Loads ISB_IP and ISB_SUBNET of every isb_info row from nanakodb through CachedBean, with no
 * filter, so the bean holds the whole table.
 */
package jp.co.caldabex.nanako.admin.bean;

import jp.co.caldabex.framework.entity.CachedBean;

/**
 * isb_infoテーブル（ISBのIPアドレス・サブネットのリスト）を読み込むbeanクラス。<br>
 * IsbInfoEntryが1行だけ書き込みます。
 */
public class IsbInfo extends CachedBean {

    private static final long serialVersionUID = 1L;

    /**
     * コンストラクタ
     */
    public IsbInfo() throws Exception
    {
        super( "nanakodb", "select ISB_IP,ISB_SUBNET from isb_info" );
    }
}
