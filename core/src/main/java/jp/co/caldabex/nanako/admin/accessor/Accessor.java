package jp.co.caldabex.nanako.admin.accessor;

/**
 * データを取得/編集するアクセサのインターフェース
 */
public interface Accessor{
}
