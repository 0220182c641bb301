package jp.co.caldabex.nanako.saml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 *
 *  SAMLアサーションに追加する属性(オプション属性)の保持クラス.<br>
 *  連携の概要 ("Attribute:key=value,...") から取り出した属性名と値を、指定された順に保持します.<br>
 *
 */
public class SPSAMLAttribute {

	/** 属性名と値 (登録順). */
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	/**
	 * 属性を設定.<br>
	 * 同じ属性名が既にある場合は値を置き換えます.<br>
	 * @param name 属性名
	 * @param value 属性値
	 */
	public void setAttribute(String name, String value) {
		// Replacing an existing name keeps its original position in the order.
		attributes.put(name, value);
	}

	/**
	 * 属性値を取得.<br>
	 * @param name 属性名
	 * @return 属性値 (無い場合はnull)
	 */
	public String getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * 属性名の一覧を登録順で取得.<br>
	 * @return 属性名
	 */
	public Set<String> getAttributeNames() {
		// The set is a live view of the map, not a copy.
		return attributes.keySet();
	}

	/**
	 * 属性の数を取得.<br>
	 * @return 属性の数
	 */
	public int getSize() {
		return attributes.size();
	}
}
