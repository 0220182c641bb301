/*
 * Holds offline-resource settings for Windows clients and turns form strings into ints. The two
 * flag setters store 1 for "on" or "1" and 0 for anything else, blank included, and never record
 * an error. The three numeric setters parse and range-check their input. On failure they add a
 * code to the inherited vException and leave the field unchanged: WIN00x for blank input, WIN01x
 * for out of range, WIN02x when parsing fails.
 */
package jp.co.caldabex.nanako.admin.model;

import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.util.ValidationException;

public class WindowsInfo extends Model {
	
	private int offline_enable;
	private int offline_resources_limi;
	private int offline_resources_num;
	private int offline_attack;
	private int offline_attack_count;

	public ValidationException getValidationException() {
		return vException;
	}

	/**
	 * Windowsクライアントのオフラインリソースの有無
	 * @param strOffline_enable
	 */
	public void setOfflineEnable(String strOffline_enable) {
		if (ParameterCheck.isNullOrEmptyTrim(strOffline_enable)) {
			this.offline_enable = 0;
		} else if (strOffline_enable.equals("on") || strOffline_enable.equals("1")) {
			this.offline_enable = 1;
		} else {
			this.offline_enable = 0;
		}
	}
	
	public int getOfflineEnable() {
		return offline_enable;
	}
	
	/**
	 * オフラインリソースの有効期限
	 * @param strOffline_resources_limi
	 */
	public void setOfflineResourcesLimi(String strOffline_resources_limi) {
		if (ParameterCheck.isNullOrEmptyTrim(strOffline_resources_limi)) {
			vException.setErrorList("WIN001");
		} else {
			int offline_resources_limi = 0;
			try {
			// parseInt accepts no surrounding spaces, so a padded number such as " 5" that gets
			// past the blank check lands in the catch with WIN021. A number beyond int range lands
			// there too.
			offline_resources_limi = Integer.parseInt(strOffline_resources_limi);
			// Bounds are inclusive: "99" is stored, while "0" or "100" adds WIN011.
			if (1 <= offline_resources_limi && offline_resources_limi <= 99) {
				this.offline_resources_limi = offline_resources_limi;
			} else {
				vException.setErrorList("WIN011");
			}
			} catch (NumberFormatException ne) {
				vException.setErrorList("WIN021");
			}
		}
	}
	
	public int getOfflineResourcesLimi() {
		return offline_resources_limi;
	}
	
	/**
	 * オフラインリソースの数
	 * @param strOffline_resources_num
	 */
	public void setOfflineResourcesNum(String strOffline_resources_num) {
		if (ParameterCheck.isNullOrEmptyTrim(strOffline_resources_num)) {
			vException.setErrorList("WIN002");
		} else {
			int offline_resources_num = 0;
			try {
			offline_resources_num = Integer.parseInt(strOffline_resources_num);
			// Bounds are inclusive, so "1000" is stored and "1001" adds WIN012.
			if (1 <= offline_resources_num && offline_resources_num <= 1000) {
				this.offline_resources_num = offline_resources_num;
			} else {
				vException.setErrorList("WIN012");
			}
			} catch (NumberFormatException ne) {
				vException.setErrorList("WIN022");
			}
		}
	}
	
	public int getOfflineResourcesNum() {
		return offline_resources_num;
	}
	
	/**
	 * オフライン攻撃の有無
	 * @param strOffline_attack
	 */
	public void setOfflineAttack(String strOffline_attack) {
		if (ParameterCheck.isNullOrEmptyTrim(strOffline_attack)) {
			this.offline_attack = 0;
		} else if (strOffline_attack.equals("on") || strOffline_attack.equals("1")) {
			this.offline_attack = 1;
		} else {
			this.offline_attack = 0;
		}
	}
	
	public int getOfflineAttack() {
		return offline_attack;
	}
	
	/**
	 * オフライン攻撃と判定する閾値(回数)
	 * @param strOffline_attack_count
	 */
	public void setOfflineAttackCount(String strOffline_attack_count) {
		if (ParameterCheck.isNullOrEmptyTrim(strOffline_attack_count)) {
			vException.setErrorList("WIN003");
		} else {
			int offline_attack_count = 0;
			try {
			offline_attack_count = Integer.parseInt(strOffline_attack_count);
			// Unlike the other two numbers, zero is allowed here, so "0" is stored while "-1" adds
			// WIN013.
			if (0 <= offline_attack_count && offline_attack_count <= 99) {
				this.offline_attack_count = offline_attack_count;
			} else {
				vException.setErrorList("WIN013");
			}
			} catch (NumberFormatException ne) {
				vException.setErrorList("WIN023");
			}
		}
	}
	
	public int getOfflineAttackCount() {
		return offline_attack_count;
	}
	


}
