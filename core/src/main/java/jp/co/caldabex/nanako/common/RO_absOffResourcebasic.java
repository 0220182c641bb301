/*
 * Lets a subclass feed received lines to an RO_winOffline it owns and use that object's text as
 * its output, or an empty string when no such object exists.
 */
package jp.co.caldabex.nanako.common;

import java.io.IOException;

/**
 * RO電光AccessMode＿オフラインリソースを扱う。
 */
abstract class RO_absOffResourcebasic extends RO_basic {
	/* RO_winOffline格納オブジェクト */
	private RO_winOffline objOffline = null;

	/**
	 * オフライン情報の行であればRO_winOfflineに渡す。
	 */
	protected void setReceiveMessage(String line) throws IOException {
		// Only a line that checkReceiveMessage accepts creates the object, with an empty ID and
		// zero group and receipt. Lines before it are dropped, and every later line is forwarded
		// without the check.
		if ((objOffline == null) && RO_winOffline.checkReceiveMessage(line)) {
			createRO_WinOffline("", 0, 0);
		}

		if (objOffline != null) {
			objOffline.setReceiveMessage(line);
		}
	}

	/***
	 * 出力する。
	 * @return 出力した文字
	 */
	protected String getMessage() {
		if (getObjOffline() != null) {
			return getObjOffline().getMessage();
		} else {
			return "";
		}
	}

	public RO_winOffline createRO_WinOffline(String SMXLoginID, int groupID, int receipt) {
		objOffline = new RO_winOffline(this, SMXLoginID, groupID, receipt);
		return objOffline;
	}

	public RO_winOffline getObjOffline() {
		return this.objOffline;
	}

	public void clearObjOffline() {
		objOffline = null;
	}
}
