/*
 * Converts each server reply object into a client Message. Every reply overload maps status 0 to a
 * true result and anything else to false. Each one copies emsg plus whatever fields that reply
 * carries: conftype, chance, challenge or pswdinf. The last overload builds a Message directly
 * from a flag and a message ID.
 */
package jp.co.caldabex.securitybox.login;

import jp.co.caldabex.nanako.client.Message;
import jp.co.caldabex.nanako.common.RO_confirm;
import jp.co.caldabex.nanako.common.RO_fixPassword;
import jp.co.caldabex.nanako.common.RO_getChallenge;
import jp.co.caldabex.nanako.common.RO_getPatternChallenge;
import jp.co.caldabex.nanako.common.RO_putPassword;

public class RO_toMsg {
	public static Message getMessage(RO_getChallenge msg) {
		Message m = new Message();
		// Only status exactly 0 counts as success. Any other value, negative or positive, gives a
		// false result, and emsg is copied either way.
		boolean boolStat = msg.status == 0;
		m.setResult(boolStat);
		m.setConftype(msg.conftype);
		m.setChallenge(msg.challenge);
		m.setEmsg(msg.emsg);

		return m;
	}

	public static Message getMessage(RO_confirm msg) {
		Message m = new Message();
		boolean boolStat = msg.status == 0;
		m.setResult(boolStat);
		m.setChance(msg.chance);
		m.setChallenge(msg.challenge);
		m.setEmsg(msg.emsg);

		return m;
	}

	public static Message getMessage(RO_getPatternChallenge msg) {
		Message m = new Message();
		boolean boolStat = msg.status == 0;
		m.setResult(boolStat);
		m.setChallenge(msg.challenge);
		m.setEmsg(msg.emsg);

		return m;
	}

	public static Message getMessage(RO_putPassword msg) {
		Message m = new Message();
		boolean boolStat = msg.status == 0;
		m.setResult(boolStat);
		m.setChallenge(msg.challenge);
		m.setPswdinf(msg.pswdinf);
		m.setEmsg(msg.emsg);

		return m;
	}

	/**
	 * This reply carries no challenge, so the returned Message gets only the result and emsg.
	 */
	public static Message getMessage(RO_fixPassword msg) {
		Message m = new Message();
		boolean boolStat = msg.status == 0;
		m.setResult(boolStat);
		m.setEmsg(msg.emsg);

		return m;
	}

	/**
	 * Used where no server reply exists. The supplied messageID goes straight into the emsg slot.
	 */
	public static Message getMessage(boolean bFlag, String messageID) {
		Message m = new Message();
		m.setResult(bFlag);
		m.setEmsg(messageID);

		return m;
	}
}
