/*
 * Reads the login form's group settings from properties and answers the page's questions about
 * them. initCustom parses the group type, count and default index, then loads group entries 0 to
 * count-1 into groupList. The other methods decide whether a group choice is shown, which input
 * type applies and which entry is preselected. Group names are returned HTML-escaped, and
 * out-of-range indexes give an empty string rather than throwing.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import java.util.ArrayList;

import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.nanako.util.MessageBundle;
import jp.co.caldabex.securitybox.sll.SLLInfo;

import org.apache.log4j.Logger;

/**
 * 【Neoteris_3_2_LSLLInfoクラスの説明】
 *
 * 共通のSLL画面を使用するNeoteris_3_2_L系に固有の文言や設定を管理する。
 *
 */
public final class Neoteris_3_2_L_SLLInfo extends SLLInfo {
	/** ロガー */
	private static Logger logger = Logger.getLogger(Neoteris_3_2_L_SLLInfo.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	private String groupType;
	/**
	 * Number of configured groups; -1 when missing or not a number, in which case the loop in
	 * initCustom loads no entries.
	 */
	private int groupLength;
	/**
	 * Index into groupList of the preselected group; -1 when unset or unreadable, meaning no
	 * preselection.
	 */
	private int groupDefault;
	private String[] groupList;

	protected void initCustom() {
		groupType = getProperty("sll.form.group.type");
		try {
			String temp = getProperty("sll.form.group.length");
			// A missing or empty property gives -1 without an exception; only a non-numeric value
			// reaches the catch.
			groupLength = (temp == null || temp.length() <= 0) ? -1 : Integer.parseInt(temp);
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			groupLength = -1;
		}
		try {
			String temp = getProperty("sll.form.group.default");
			groupDefault = (temp == null || temp.length() <= 0) ? -1 : Integer.parseInt(temp);
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			groupDefault = -1;
		}
		ArrayList list = new ArrayList();
		for (int i = 0; i < groupLength; i++) {
			// Keys are numbered from 0. A key not present in the configuration is stored as
			// whatever getProperty returns for it.
			list.add(getProperty("sll.form.group." + i));
		}
		this.groupList = (String[]) list.toArray(new String[list.size()]);
		logDebug();
	}

	/**
	 * ログ用
	 */
	private void logDebug() {
		if( !LOGGER_DEBUG ) return;
		logger.debug("==== Neoteris_3_2_L_SLLInfo Instance Information ====");
		logger.debug("<groupType   >: " + groupType);
		logger.debug("<groupLength >: " + groupLength);
		logger.debug("<groupDefault>: " + groupDefault);
		for (int i = 0; i < groupList.length; i++) {
			logger.debug("<groupList[" + i + "]>: " + groupList[i]);
		}
	}

	/**
	 * このVPNベンダからの文字コードを返す。
	 *
	 * @param messageBundle
	 * @return 文字コード
	 */
	public String getVPNCharset(MessageBundle messageBundle) {
		// Fixed for this type; the message bundle argument is not consulted.
		return "UTF-8";
	}

	public boolean isDisplayOfGroup() {
		// グループが1つしかない場合は、グループ選択は表示しない。
		return (this.groupLength >= 2);
	}

	public boolean isGroupTypeOfText() {
		return "text".equals(groupType);
	}

	public boolean isGroupTypeOfSelectOne() {
		return "select-one".equals(groupType);
	}

	/**
	 * Example: with 3 groups and default 1 this returns the escaped name at index 1; with default
	 * 3 or -1 it returns "".
	 */
	public String getGroupDefaultValue() {
		if (!isGroupDefaultEnable()) {
			return "";
		}
		return Escape.HTML.convert(this.groupList[this.groupDefault]);
	}

	public int getGroupLength() {
		return this.groupLength;
	}

	public String getGroupList(int idx) {
		if (!isGroupListEnable(idx)) {
			return "";
		}
		return Escape.HTML.convert(this.groupList[idx]);
	}

	/**
	 * Marks only the entry whose index equals the default, so a select list gets at most one
	 * "selected" option.
	 */
	public String getGroupDefaultSelected(int idx) {
		if (isGroupDefaultEnable() && isGroupListEnable(idx)) {
			return (this.groupDefault == idx) ? "selected" : "";
		}
		return "";
	}

	private boolean isGroupDefaultEnable() {
		// Checked against groupLength, which matches groupList.length whenever the configured
		// count is non-negative.
		return this.groupDefault >= 0 && this.groupDefault < this.groupLength;
	}

	private boolean isGroupListEnable(int idx) {
		return idx >= 0 && idx < this.groupList.length;
	}
}
