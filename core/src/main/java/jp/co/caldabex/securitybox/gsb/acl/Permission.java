/*
 * Holds an access level plus group and virtual-group bit sets, built either from ACL rows or from
 * a user's RO_ACL. implies decides whether one permission covers another. nullToEmpty maps null or
 * all-clear sets onto the shared EMPTY instance, so emptiness is tested by reference (== EMPTY)
 * throughout. A user with level 0 and no groups becomes NO_USER. An ACL with level 0 and no groups
 * becomes FREE_CONTENTS.
 */
package jp.co.caldabex.securitybox.gsb.acl;

import java.sql.SQLException;
import java.util.BitSet;

import jp.co.caldabex.nanako.admin.bean.AccessControl;
import jp.co.caldabex.nanako.admin.bean.GrpPermit;
import jp.co.caldabex.nanako.admin.bean.VgrpPermit;
import jp.co.caldabex.nanako.common.RO_ACL;

/**
 * <p> ACLの権限データを提供するためのクラスです。 </p>
 */
public final class Permission {
	
	/**
	 * null以外の値を取るための空のBitSetクラス
	 */
	private static final BitSet EMPTY = new BitSet();
	
	/**
	 * ログイン中に「未登録ユーザ」が利用する際の共通目的の権限データです。
	 */
	public static final Permission NO_USER = new Permission(0, true, EMPTY, EMPTY);
	
	/**
	 * ログイン中に「認可除外環境」が利用する際の共通目的の権限データです。
	 */
	public static final Permission FREE_CONTENTS = new Permission(0, true, EMPTY, EMPTY);
	
	//-----------------------------------------------------------------
	
	private final int level;
	/**
	 * For ACL-built instances this is true only when both group sets are empty. User-built
	 * instances always set it true, so against a group-less ACL only the level comparison decides
	 * implies.
	 */
	private final boolean freeGrp;
	private final BitSet group;
	private final BitSet vgroup;
	
	/** コンストラクタ */
	private Permission(int level, boolean freeGrp, BitSet group, BitSet vgroup) {
		this.level = level;
		this.freeGrp = freeGrp;
		this.group = group;
		this.vgroup = vgroup;
	}
	
	/**
	 * インスタンス生成用のファクトリーメソッドです。
	 * @param acl_no ACL番号
	 * @param acl ACLの権限データ
	 * @param grp グループの権限行データ
	 * @param vgrp バーチャルグループの権限行データ
	 */
	static Permission newInstance(Integer acl_no, AccessControl acl, GrpPermit grp, VgrpPermit vgrp)
		throws SQLException {
		
		/********************
		 * [Level]
		 ********************/
		int level = acl.getInt("LEVEL_ID");
		// Only negative levels are rejected; zero is accepted and combines with empty groups into
		// FREE_CONTENTS.
		if (level < 0) {
			throw new SQLException("LEVEL_ID is Out of Range: " + level);
		}
		
		/********************
		 * [Group]
		 ********************/
		BitSet group = grp.getBitSet(acl_no);
		group = nullToEmpty(group);
		
		/********************
		 * [Virtual Group]
		 ********************/
		BitSet vgroup = vgrp.getBitSet(acl_no);
		vgroup = nullToEmpty(vgroup);
		
		/********************
		 * [Free]
		 ********************/
		boolean freeGrp = false;
		// The identity comparison is valid because nullToEmpty has already turned null or bit-less
		// sets into the EMPTY instance.
		if (group == EMPTY && vgroup == EMPTY) {
			freeGrp = true;
			// With a level above 0, freeGrp stays true but a new instance carrying that level is
			// returned instead of the shared constant.
			if (level == 0) {
				return FREE_CONTENTS;
			}
		}
		
		return new Permission(level, freeGrp, group, vgroup);
	}
	
	/**
	 * インスタンス生成用のファクトリーメソッドです。
	 * @param roacl ユーザのレベルと所属グループを保持するデータ
	 */
	public static Permission newInstance(RO_ACL roacl) {
		int level = roacl.userLevel;
		
		/********************
		 * [Group]
		 ********************/
		BitSet group = roacl.userGrpBelong;
		group = nullToEmpty(group);
		
		/********************
		 * [Virtual Group]
		 ********************/
		BitSet vgroup = roacl.userVgrpBelong;
		vgroup = nullToEmpty(vgroup);
		
		/********************
		 * [Free]
		 ********************/
		if (level == 0 && group == EMPTY && vgroup == EMPTY) {
			return NO_USER;
		} else {
			// freeGrp is passed as true even when the user has group bits, so the group overlap
			// checks in implies only matter against ACLs that list groups.
			return new Permission(level, true, group, vgroup);
		}
	}
	
	/**
	 * 対象のBitSetクラスに対してnull値を空のBitSetに変換するユーティリティーメソッドです。<br>
	 * メソッドの実装上、null値を同一のインスタンスに変換してメモリー消費を抑えています。
	 * @param temp 対象のBitSetインスタンス
	 * @return nullでないBitSetクラス
	 */
	private static BitSet nullToEmpty(BitSet temp) {
		// A non-null set with no bits set, such as new BitSet(64), is caught by EMPTY.equals and
		// replaced by the shared instance. Because EMPTY is shared, it must never be modified.
		if (temp == EMPTY) {
			return EMPTY;
		} else if (temp == null) {
			return EMPTY;
		} else if (EMPTY.equals(temp)) {
			return EMPTY;
		}
		return temp;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Permission)) {
			return false;
		} else if (obj == this) {
			return true;
		}
		
		Permission pmt = (Permission)obj;
		if (this.level != pmt.level) { return false; }
		// XOR is true when exactly one side is free, making the two unequal.
		if (this.freeGrp ^ pmt.freeGrp) { return false; }
		if (!this.group.equals(pmt.group)) { return false; }
		if (!this.vgroup.equals(pmt.vgroup)) { return false; }
		
		return true;
	}
	
	public boolean implies(Permission pmt) {
		if (pmt == null) {
			return false;
		} else if (pmt == this) {
			return true;
		}
		
		// Example: this level 3 against pmt level 5 is false whatever the groups. Level 5 against
		// level 3, with both free, is true.
		if (this.level < pmt.level) {
			return false;
		} else if (this.freeGrp && pmt.freeGrp) {
			return true;
		}
		
		// 所属Bitがあれば適用
		if (and(this.group, pmt.group) != EMPTY) {
			return true;
		} else if (and(this.vgroup, pmt.vgroup) != EMPTY) {
			return true;
		}
		return false;
	}
	
	private BitSet and(BitSet dest, BitSet src) {
		dest = nullToEmpty(dest);
		src  = nullToEmpty(src);
		if (dest == EMPTY || src == EMPTY) {
			return EMPTY;
		} else {
			// The clone keeps BitSet.and from changing either operand, which may be a stored
			// field.
			BitSet temp = (BitSet)dest.clone();
			temp.and(src);
			return EMPTY.equals(temp)? EMPTY : temp;
		}
	}
	
	@SuppressWarnings("unused")
	private BitSet or(BitSet dest, BitSet src) {
		dest = nullToEmpty(dest);
		src  = nullToEmpty(src);
		if (dest == EMPTY && src == EMPTY) {
			return EMPTY;
		} else {
			BitSet temp = (BitSet)dest.clone();
			temp.or(src);
			return temp;
		}
	}
	
	@SuppressWarnings("unused")
	private BitSet xor(BitSet dest, BitSet src) {
		dest = nullToEmpty(dest);
		src  = nullToEmpty(src);
		if (dest == EMPTY) {
			return src;
		} else if (src == EMPTY) {
			return dest;
		} else {
			BitSet temp = (BitSet)dest.clone();
			temp.xor(src);
			return EMPTY.equals(temp)? EMPTY : temp;
		}
	}
	
	@Override
	public String toString() {
		// Example output: "2;true;{1, 3};{}" for level 2, free, groups 1 and 3, and no virtual
		// groups.
		return level + ";" + freeGrp + ";" + group + ";" + vgroup;
	}
	
}
