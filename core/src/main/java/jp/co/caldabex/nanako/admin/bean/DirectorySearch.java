/*
 * Holds one directory entry's attributes, set through the setters, and turns them into SQL text
 * for the candidate spool, registered spool, exception list, USERMASTER, USER_INFO, ALIAS and
 * LOCK_INFO tables. Each query method reads the fields directly and quotes non-empty text through
 * Utilities.SQLEscape. It collects the pieces in a Vector and joins them in order, so the order of
 * addElement calls must match the column list written before them. Several statements leave '?'
 * placeholders that the caller has to bind in the order they appear. Most getters serve page
 * output and return HTML-escaped text, and post_code and blood use "NO" rather than empty text to
 * mean no choice.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.util.Enumeration;
import java.util.Vector;

import jp.co.caldabex.util.Utilities;

/**
 * ディレクトリ検索・登録用クエリ作成クラス
 * 
 */
public class DirectorySearch {

	/** コンフィグ名 */
	private String config_name = "";
	/** 識別名 */
	private String dn = "";
	/** ユーザＩＤ */
	private String user_id = "";
	/** 氏名 */
	private String name = "";
	/** メールアドレス */
	private String mail = "";
	/** 職位 */
	private String post = "";
	/** 所属 */
	private String belong = "";
	/** 所属コード */
	private String post_code = "NO";		// "NO": none chosen (no search condition)
	/** 誕生日 */
	private String birth_day = "";
	/** 血液型 */
	private String blood = "NO";		// "NO": none chosen
	/** ログインＩＤ */
	private String login_id = "";
	/** 登録者ユーザID*/
	private String reg_user_id = "";
	/** 登録者ログインID*/
	private String reg_login_id = "";
	/** 登録ログイン可否*/
	private String reg_option = "";
	/** リスト名*/
	private String list_name = "";
	/** 有効期限*/
	private String limit_date = "";
	/** ログインＩＤ追加配置方法 */
	private int method = 0;

	/** 
	 * コンフィグ名
	 * @return コンフィグ名
	 */
	public String getConfig_name() {
		// Null becomes empty text, and the config name is returned raw, without the HTML escaping
		// the user-facing getters below apply.
		if (config_name == null) {
			return("");
		}
		return config_name;
	};

	/** 
	 * 識別名
	 * @return 識別名
	 */
	public String getDn() {
		if (dn == null) {
			return("");
		}
		return dn;
	};

	/**
	 * 生年月日取得
	 * @return 生年月日
	 */
	public String getBirth_day() {
		// Returns the raw birthday, or empty text for null, so this getter never yields null; the
		// ALIAS insert relies on that when it walks the characters to derive a default password.
		if (birth_day == null) {
			return("");
		}
		return birth_day;
	};

	/**
	 * ユーザＩＤ
	 * @return ユーザＩＤ
	 */
	public String getUser_ID() {
		// Null and empty both give empty text, and any other value goes through
		// Utilities.HTMLEscape for display. The query builders read user_id itself and escape it
		// for SQL instead.
		if (user_id == null || user_id.equals("")) {
			return("");
		}
		return (Utilities.HTMLEscape(user_id));
	};

	/**
	 * 名前
	 * @return 名前
	 */
	public String getName() {
		if (name == null || name.equals("")) {
			return("");
		}
		return (Utilities.HTMLEscape(name));
	};

	/**
	 * メール
	 * @return メール
	 */
	public String getMail() {
		if (mail == null || mail.equals("")) {
			return("");
		}
		return (Utilities.HTMLEscape(mail));
	};

	/**
	 * 職位
	 * @return 職位
	 */
	public String getPost() {
		if (post == null || post.equals("")) {
			return("");
		}
		return (Utilities.HTMLEscape(post));
	};

	/**
	 * 所属
	 * @return 所属
	 */
	public String getBelong() {
		if (belong == null || belong.equals("")) {
			return("");
		}
		return (Utilities.HTMLEscape(belong));
	};

	/**
	 * 所属コード
	 * @return 所属コード
	 */
	public String getPost_code() {
		// Returns the raw code, including the sentinel "NO" when no group is chosen; unlike most
		// getters it is neither escaped nor turned from null into empty text.
		return post_code;
	};

	/**
	 * 血液型の選択状態取得（セレクトボックス選択）
	 * @param sel 比較する血液型の値
	 * @return 選択時は「selected」
	 */
	public String getBlood(String sel) {
		// Called once per option of a blood-type select box, it returns "selected" only when sel
		// equals the stored value. With the initial value "NO", the option whose value is "NO" is
		// the one marked.
		if (blood != null && blood.equals(sel)) {
			return "selected";
		}
		return "";
	}

	/**
	 * 血液型取得
	 * @return 血液型
	 */
	public String getBlood() {
		if (blood != null && blood.equals("")) {
			return(blood);
		}
		return("");
	}

	/**
	 * ログインＩＤ
	 * @return ログインＩＤ
	 */
	public String getLogin_ID() {
		if (login_id == null || login_id.equals("")) {
			return("");
		}
		return (Utilities.HTMLEscape(login_id));
	};

	/**
	 * 登録者ユーザＩＤ
	 * @return 登録者ユーザＩＤ
	 */
	public String getReg_user_ID() {
		if (reg_user_id == null || reg_user_id.equals("")) {
			return("");
		}
		return (Utilities.HTMLEscape(reg_user_id));
	};

	/**
	 * 登録者ログインＩＤ
	 * @return 登録者ログインＩＤ
	 */
	public String getReg_login_ID() {
		if (reg_login_id == null || reg_login_id.equals("")) {
			return("");
		}
		return (Utilities.HTMLEscape(reg_login_id));
	};

	/**
	 * 登録ログイン可否
	 * @return 登録ログイン可否
	 */
	public String getReg_option() {
		if (reg_option == null || reg_option.equals("")) {
			return("");
		}
		return Utilities.HTMLEscape(reg_option);
	};

	/**
	 * リスト名
	 * @return リスト名
	 */
	public String getList_name() {
		if (list_name == null || list_name.equals("")) {
			return("");
		}
		return (Utilities.HTMLEscape(list_name));
	};
	
	/**
	 * 有効期限（有効日数）
	 * @return 有効日数
	 */
	public String getLimit_date() {
		if (limit_date == null || limit_date.equals("")) {
			return("");
		}
		return (Utilities.HTMLEscape(limit_date));		
	};
	
	/**
	 * ログインＩＤ追加配置方法
	 * @return 配置方法
	 */
	public int getMethod() {
		// Both branches yield the stored value, so an unset method reads back as 0; the ALIAS
		// insert later writes 0 as 4.
		if (method != 0) {
			return method;
		}
		return 0;
	};

	/**
	 * ラベルクエリを取得(ユーザマスター関連)
	 * @param table_name テーブルコード
	 * @param templ テンプレートパラメータ
	 * @return クエリーストリング
	 */
	public String getExecuteQuery(String table_name, Template templ) throws Exception {
		//init
		int table_flag = 0;
		// Attestation1 builds an INSERT into USERMASTER, and any other code builds an UPDATE of
		// it. The template argument supplies the level, group and privilege columns, while the
		// user fields come from this object.
		StringBuffer sbQuery = new StringBuffer();
		StringBuffer sbWhere = new StringBuffer();
		Vector vecOutline = new Vector();
		Vector vecWhere = new Vector();
		//define
		if (table_name.equals("Attestation1")) {
			//USERMASTER(認証対象管理・ユーザーマスター)
			sbQuery.append("INSERT INTO USERMASTER(USER_ID,NAME,MAIL,POST,BELONG,GROUP_ID,");
			sbQuery.append("KIND,GSB_LEVEL,ISB_GROUP,ADMIN,SUB_ADMIN,FILE_EXCHANGE,GROUP_MANAGER,");
			sbQuery.append("ATTACK_LOCK,DATE_LOCK,TEMPLATE,SHOW_INFO,SHOW_LOG,AUDIT,SUB_AUDIT,");
			sbQuery.append("REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG");
			sbQuery.append(") VALUES (");
			//ユーザーＩＤ
			if (user_id != null && !user_id.equals("")) {
				// Each of the five text columns becomes a quoted, SQL-escaped literal with a
				// trailing comma, or '' when the field is null or empty. This keeps one entry per
				// column in the VALUES list.
				vecOutline.addElement("'" + Utilities.SQLEscape(user_id) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//名前
			if (name != null && !name.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(name) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//ＩＤ通知先メールアドレス
			if (mail != null && !mail.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(mail) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//群職位
			if (post != null && !post.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(post) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//所属
			if (belong != null && !belong.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(belong) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//所属グループ
			if (!post_code.equals("NO")) {
				// GROUP_ID is written unquoted, so post_code must be a number string: "12" becomes
				// 12. A non-numeric code makes parseInt throw NumberFormatException, which leaves
				// the method through its throws clause.
				vecOutline.addElement(Integer.parseInt(post_code)+ ",");
			} else {
				vecOutline.addElement(",");
			}
			
			//種別
			vecOutline.addElement("?,");
			// Both arms must add exactly 13 values, GSB_LEVEL through SUB_AUDIT, to stay aligned
			// with the column list; the KIND placeholder was added just before them.
			if (templ.size() == 0) {
			// the login has no user template: the values of a new one (model.Template: level 1, group 1, no rights)
			vecOutline.addElement("1,1,'0','0','0','0','0','0','0','0','0','0','0',");
			} else {
			//Ｇシェ保安レベル
			if (templ.getStringForInput("GSB_LEVEL") ==null && !templ.getStringForInput("GSB_LEVEL").equals("")) {
				vecOutline.addElement(",");
			} else {
				// GSB_LEVEL and ISB_GROUP go in as unquoted integers parsed from the template's
				// input strings, so a non-numeric template value ends the call with
				// NumberFormatException.
				vecOutline.addElement(Integer.parseInt(templ.getStringForInput("GSB_LEVEL"))+ ",");
			}
			//保安グループ
			if (templ.getStringForInput("ISB_GROUP") ==null && !templ.getStringForInput("ISB_GROUP").equals("")) {
				vecOutline.addElement(",");
			} else {
				vecOutline.addElement(Integer.parseInt(templ.getStringForInput("ISB_GROUP"))+ ",");
			}
			//管理者
			vecOutline.addElement("'0',");
			//サブ管理者
			if (templ.getStringForInput("SUB_ADMIN") ==null && !templ.getStringForInput("SUB_ADMIN").equals("")) {
				vecOutline.addElement("'',");
			} else {
				// The template's privilege flags are copied as quoted, escaped text in column
				// order. ADMIN and AUDIT, between them, are fixed to '0' rather than taken from
				// the template.
				vecOutline.addElement("'"+Utilities.SQLEscape(templ.getStringForInput("SUB_ADMIN"))+"',");
			}			
			//暗号化メール授受権限
			if (templ.getStringForInput("FILE_EXCHANGE") ==null && !templ.getStringForInput("FILE_EXCHANGE").equals("")) {
				vecOutline.addElement("'',");
			} else {
				vecOutline.addElement("'"+Utilities.SQLEscape(templ.getStringForInput("FILE_EXCHANGE"))+"',");
			}			
			//グループ管理者
			if (templ.getStringForInput("GROUP_MANAGER") ==null && !templ.getStringForInput("GROUP_MANAGER").equals("")) {
				vecOutline.addElement("'',");
			} else {
				vecOutline.addElement("'"+Utilities.SQLEscape(templ.getStringForInput("GROUP_MANAGER"))+"',");
			}
			//攻撃ロック操作権限
			if (templ.getStringForInput("ATTACK_LOCK_PRIVILEGE") ==null && !templ.getStringForInput("ATTACK_LOCK_PRIVILEGE").equals("")) {
				vecOutline.addElement("'',");
			} else {
				// The template key ATTACK_LOCK_PRIVILEGE fills the column named ATTACK_LOCK in
				// this INSERT.
				vecOutline.addElement("'"+Utilities.SQLEscape(templ.getStringForInput("ATTACK_LOCK_PRIVILEGE"))+"',");
			}
			//時間ロック操作権限
			if (templ.getStringForInput("DATE_LOCK") ==null && !templ.getStringForInput("DATE_LOCK").equals("")) {
				vecOutline.addElement("'',");
			} else {
				vecOutline.addElement("'"+Utilities.SQLEscape(templ.getStringForInput("DATE_LOCK"))+"',");
			}
			//テンプレート動的作成権限
			if (templ.getStringForInput("TEMPLATE") ==null && !templ.getStringForInput("TEMPLATE").equals("")) {
				vecOutline.addElement("'',");
			} else {
				vecOutline.addElement("'"+Utilities.SQLEscape(templ.getStringForInput("TEMPLATE"))+"',");
			}
			//ユーザー情報参照権限
			if (templ.getStringForInput("SHOW_INFO") ==null && !templ.getStringForInput("SHOW_INFO").equals("")) {
				vecOutline.addElement("'',");
			} else {
				vecOutline.addElement("'"+Utilities.SQLEscape(templ.getStringForInput("SHOW_INFO"))+"',");
			}
			//ログ参照権限
			if (templ.getStringForInput("SHOW_LOG") ==null && !templ.getStringForInput("SHOW_LOG").equals("")) {
				vecOutline.addElement("'',");
			} else {
				vecOutline.addElement("'"+Utilities.SQLEscape(templ.getStringForInput("SHOW_LOG"))+"',");
			}
			//監査人
			vecOutline.addElement("'0',");
			//サブ監査人
			if (templ.getStringForInput("SUB_AUDIT") ==null && !templ.getStringForInput("SUB_AUDIT").equals("")) {
				vecOutline.addElement("'',");
			} else {
				vecOutline.addElement("'"+Utilities.SQLEscape(templ.getStringForInput("SUB_AUDIT"))+"',");
			}
			}
			//登録日、更新日、更新者、削除フラグ
			vecOutline.addElement("?,?,?,0");
			// With KIND at the front and REGIST_DATE, UPDATE_DATE and UPDATE_ID here, the INSERT
			// carries four placeholders for the caller to bind in that order. DELETE_FLAG is fixed
			// to 0.
			vecOutline.addElement(")");

		} else {

			//USERMASTER
			sbQuery.append("UPDATE USERMASTER SET ");
			//ユーザーＩＤ
			if (user_id != null && !user_id.equals("")) {
				// In the UPDATE, a user field joins the SET list only when it is non-empty, so
				// blank fields leave their columns unchanged. Each piece ends in a comma because
				// the fixed UPDATE_DATE piece always closes the list.
				vecOutline.addElement("USER_ID='" + Utilities.SQLEscape(user_id) + "',");
			}
			//名前
			if (name != null && !name.equals("")) {
				vecOutline.addElement("NAME='" + Utilities.SQLEscape(name) + "',");
			}
			//ＩＤ通知先メールアドレス
			if (mail != null && !mail.equals("")) {
				vecOutline.addElement("MAIL='" + Utilities.SQLEscape(mail) + "',");
			}
			//群職位
			if (post != null && !post.equals("")) {
				vecOutline.addElement("POST='" + Utilities.SQLEscape(post) + "',");
			}
			//所属
			if (belong != null && !belong.equals("")) {
				vecOutline.addElement("BELONG='" + Utilities.SQLEscape(belong) + "',");
			}
			//所属グループ			
			if (!post_code.equals("NO")) {
				// GROUP_ID is set only when post_code is not "NO", and it is parsed as an integer
				// as in the INSERT.
				vecOutline.addElement("GROUP_ID=" + Integer.parseInt(post_code) + ",");
			}
			//種別
			vecOutline.addElement("KIND=?,");
			//Ｇシェ保安レベル
			if (templ.getStringForInput("GSB_LEVEL") != null || templ.getStringForInput("GSB_LEVEL").equals("")) {
				vecOutline.addElement("GSB_LEVEL=" + Integer.parseInt(templ.getStringForInput("GSB_LEVEL"))
						+ ",");
			}
			//保安グループ
			if (templ.getStringForInput("ISB_GROUP") != null || templ.getStringForInput("ISB_GROUP").equals("")) {
				vecOutline.addElement("ISB_GROUP=" + Integer.parseInt(templ.getStringForInput("ISB_GROUP"))
						+ ",");
			}
			//サブ管理者
			if (templ.getStringForInput("SUB_ADMIN") != null || templ.getStringForInput("SUB_ADMIN").equals("")) {
				vecOutline.addElement("SUB_ADMIN='" + Utilities.SQLEscape(templ.getStringForInput("SUB_ADMIN")) + "',");
			}
			//暗号化メール授受権限
			if (templ.getStringForInput("FILE_EXCHANGE") != null || templ.getStringForInput("FILE_EXCHANGE").equals("")) {
				vecOutline.addElement("FILE_EXCHANGE='" + Utilities.SQLEscape(templ.getStringForInput("FILE_EXCHANGE")) + "',");
			}			
			//グループ管理者
			if (templ.getStringForInput("GROUP_MANAGER") != null || templ.getStringForInput("GROUP_MANAGER").equals("")) {
				vecOutline.addElement("GROUP_MANAGER='" + Utilities.SQLEscape(templ.getStringForInput("GROUP_MANAGER")) + "',");
			}
			//攻撃ロック操作権限
			if (templ.getStringForInput("ATTACK_LOCK_PRIVILEGE") != null || templ.getStringForInput("ATTACK_LOCK_PRIVILEGE").equals("")) {
				vecOutline.addElement("ATTACK_LOCK_PRIVILEGE='" + Utilities.SQLEscape(templ.getStringForInput("ATTACK_LOCK_PRIVILEGE")) + "',");
			}
			//時間ロック操作権限
			if (templ.getStringForInput("DATE_LOCK") != null || templ.getStringForInput("DATE_LOCK").equals("")) {
				vecOutline.addElement("DATE_LOCK='" + Utilities.SQLEscape(templ.getStringForInput("DATE_LOCK")) + "',");
			}
			//テンプレート動的作成権限
			if (templ.getStringForInput("TEMPLATE") != null || templ.getStringForInput("TEMPLATE").equals("")) {
				vecOutline.addElement("TEMPLATE='" + Utilities.SQLEscape(templ.getStringForInput("TEMPLATE")) + "',");
			}
			//ユーザー参照権限
			if (templ.getStringForInput("SHOW_INFO") != null || templ.getStringForInput("SHOW_INFO").equals("")) {
				vecOutline.addElement("SHOW_INFO='" + Utilities.SQLEscape(templ.getStringForInput("SHOW_INFO")) + "',");
			}
			//ログ参照権限
			if (templ.getStringForInput("SHOW_LOG") != null || templ.getStringForInput("SHOW_LOG").equals("")) {
				vecOutline.addElement("SHOW_LOG='" + Utilities.SQLEscape(templ.getStringForInput("SHOW_LOG")) + "',");
			}
			//サブ監査人
			if (templ.getStringForInput("SUB_AUDIT") != null || templ.getStringForInput("SUB_AUDIT").equals("")) {
				vecOutline.addElement("SUB_AUDIT='" + Utilities.SQLEscape(templ.getStringForInput("SUB_AUDIT")) + "',");
			}
			//更新日
			vecOutline.addElement("UPDATE_DATE=?,UPDATE_ID=?");
			//ユーザーＩＤ
			if (user_id != null && !user_id.equals("")) {
				vecWhere.addElement("USER_ID='" + Utilities.SQLEscape(user_id) + "',");
			}

		}

		//クエリ作成
		Enumeration enuOutline = vecOutline.elements();
		// Pieces are concatenated without separators, because every comma and parenthesis the
		// statement needs is already inside them.
		StringBuffer sbOutline = new StringBuffer();
		while (enuOutline.hasMoreElements()) {
			sbOutline.append((String) enuOutline.nextElement());
		}
		sbQuery.append(sbOutline.toString());
		// Only the code Updating1 attaches the conditions gathered in vecWhere. When vecWhere is
		// empty, nothing is appended, not even the keyword.
		if (table_name.equals("Updating1")) {
			Enumeration enuWhere = vecWhere.elements();
			//Where句
			//条件有り
			if (enuWhere.hasMoreElements()) {
				sbQuery.append(" where ");
				sbWhere.append("(" + (String) enuWhere.nextElement() + ")");
			}
			//条件複数
			while (enuWhere.hasMoreElements()) {
				sbWhere.append(" and ");
				sbWhere.append("(" + (String) enuWhere.nextElement() + ")");
			}
			//条件設定後、クエリに追加
			if (sbWhere.length() != 0) {
				sbQuery.append(sbWhere.toString());
			}
		}

		return sbQuery.toString();

	}

	/**
	 * ラベルクエリを取得(ユーザー情報関連)
	 * @param table_name テーブルコード
	 * @param uinfo USER_INFO表
	 * @return クエリーストリング
	 */
	public String getExecuteQuery(String table_name, UserInfo uinfo) throws Exception {
		//init
		int table_flag = 0;
		// Attestation2 gives an INSERT into USER_INFO, and any other code gives an UPDATE of it;
		// neither statement contains a '?' placeholder.
		StringBuffer sbQuery = new StringBuffer();
		StringBuffer sbWhere = new StringBuffer();
		Vector vecOutline = new Vector();
		Vector vecWhere = new Vector();
		//define
		if (table_name.equals("Attestation2")) {

			//USER_INFO
			sbQuery.append("INSERT INTO USER_INFO(USER_ID,BIRTHDAY,BLOOD,INFORMATION,DELETE_FLAG");
			sbQuery.append(") VALUES (");
			//ユーザーＩＤ
			if (user_id != null && !user_id.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(user_id) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//生年月日
			if (birth_day != null && !birth_day.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(birth_day) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//血液型
			if (blood != null && !blood.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(blood) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//情報
			if (uinfo.getStringForInput("INFORMATION") ==null && !uinfo.getStringForInput("INFORMATION").equals("")) {
				vecOutline.addElement("'',");
			} else {
				// INFORMATION is the only column taken from the UserInfo argument; USER_ID,
				// BIRTHDAY and BLOOD come from this object's fields.
				vecOutline.addElement("'"+Utilities.SQLEscape(uinfo.getStringForInput("INFORMATION"))+"',");
			}
			//有効・無効フラグ
			vecOutline.addElement("0");
			// DELETE_FLAG is fixed to 0, and the closing parenthesis is its own piece, so the join
			// below adds nothing more.
			vecOutline.addElement(")");			

		} else {

			//USER_INFO
			sbQuery.append("UPDATE USER_INFO SET ");
			//ユーザーＩＤ
			if (user_id != null && !user_id.equals("")) {
				vecOutline.addElement("USER_ID='" + Utilities.SQLEscape(user_id) + "',");
			} else {
				// Unlike the USERMASTER update, empty or null fields are written here as '' rather
				// than left out, so each update overwrites all four columns.
				vecOutline.addElement("USER_ID='',");
			}
			//生年月日
			if (birth_day != null && !birth_day.equals("")) {
				vecOutline.addElement("BIRTHDAY='" + Utilities.SQLEscape(birth_day) + "',");
			} else {
				vecOutline.addElement("BIRTHDAY='',");
			}
			//血液型
			if (blood != null && !blood.equals("")) {
				vecOutline.addElement("BLOOD='" + Utilities.SQLEscape(blood) + "',");
			} else {
				vecOutline.addElement("BLOOD='',");
			}
			//情報
			if (uinfo.getStringForInput("INFORMATION") ==null && !uinfo.getStringForInput("INFORMATION").equals("")) {
				vecOutline.addElement("INFORMATION='',");
			} else {
				vecOutline.addElement("INFORMATION='"+Utilities.SQLEscape(uinfo.getStringForInput("INFORMATION"))+"',");
			}
			//ユーザーＩＤ
			if (user_id != null && !user_id.equals("")) {
				vecWhere.addElement("USER_ID='" + Utilities.SQLEscape(user_id) + "',");
			}

		}

		//クエリ作成
		Enumeration enuOutline = vecOutline.elements();
		StringBuffer sbOutline = new StringBuffer();
		while (enuOutline.hasMoreElements()) {
			sbOutline.append((String) enuOutline.nextElement());
		}
		sbQuery.append(sbOutline.toString());
		// As in the USERMASTER variant, conditions are attached only for the code Updating2.
		if (table_name.equals("Updating2")) {
			Enumeration enuWhere = vecWhere.elements();
			//Where句
			//条件有り
			if (enuWhere.hasMoreElements()) {
				sbQuery.append(" where ");
				sbWhere.append("(" + (String) enuWhere.nextElement() + ")");
			}
			//条件複数
			while (enuWhere.hasMoreElements()) {
				sbWhere.append(" and ");
				sbWhere.append("(" + (String) enuWhere.nextElement() + ")");
			}
			//条件設定後、クエリに追加
			if (sbWhere.length() != 0) {
				sbQuery.append(sbWhere.toString());
			}
		}

		return sbQuery.toString();

	}
	
	/**
	 * ラベルクエリを取得(アカウント関連)
	 * @param table_name テーブルコード
	 * @param setup_info SETUP_INFO表
	 * @return クエリーストリング
	 */
	public String getExecuteQuery(String table_name, PasswordInfo setup_info) throws Exception {
		//init
		int table_flag = 0;
		// table_name is not examined: each call builds the same INSERT into ALIAS.
		// LAST_LOGIN_DATE, SETUP_DATE, VALID_TERM, REGIST_DATE, UPDATE_DATE and UPDATE_ID are left
		// as six placeholders in that order.
		StringBuffer sbQuery = new StringBuffer();
		StringBuffer sbWhere = new StringBuffer();
		Vector vecOutline = new Vector();
		Vector vecWhere = new Vector();
		//define

			//ALIAS
			sbQuery.append("INSERT INTO ALIAS(LOGIN_ID,USER_ID,LAST_LOGIN_DATE,METHOD,IMAGE,SETUP_DATE,");
			sbQuery.append("VALID_TERM,ATTACK_COUNT,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG");
			sbQuery.append(") VALUES (");
			//ログインＩＤ
			if (login_id != null && !login_id.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(login_id) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//ユーザーＩＤ
			if (user_id != null && !user_id.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(user_id) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//最終ログイン日時
			vecOutline.addElement("?,");
			//追加配置方法
			if (method != 0) {
				// A method of 0, the value before setMethod is called, is written as 4; any other
				// number is written as given, unquoted.
				vecOutline.addElement(method+",");
			} else {
				vecOutline.addElement("4,");//未設定時のデフォルト
			}
			//デフォルトログインパスワード
			String strDefault_password = setup_info.getString("DEFAULT_PASSWORD");
			// The configured default password goes into the IMAGE column unless PASSWORD_TYPE is
			// "1". In that case it is replaced by a value derived from the birthday and blood-type
			// getters.
			String strPW_type = setup_info.getString("PASSWORD_TYPE");
			if (strPW_type != null && strPW_type.equals("1")) {
				StringBuffer sbPW = new StringBuffer();
				// Each birthday character except '-' is appended with an 'F' in front, so
				// 1990-01-02 gives F1F9F9F0F0F1F0F2. A null birthday reads as empty text and adds
				// nothing.
				for (int i=0; i<getBirth_day().length(); i++) {
					char c = getBirth_day().charAt(i);
					if (c != '-') {
						sbPW.append('F');
						sbPW.append(c);
					}
				}
				// The characters returned by getBlood() follow the birthday part, in the same
				// F-prefixed form.
				for (int i=0; i<getBlood().length(); i++) {
					char c = getBlood().charAt(i);
					sbPW.append('F');
					sbPW.append(c);
				}
				strDefault_password = sbPW.toString();
			}
			// The chosen password is SQL-escaped and quoted as the IMAGE value.
			vecOutline.addElement("'" + (strDefault_password != null ? Utilities.SQLEscape(strDefault_password) : strDefault_password) + "',");
			//設定日
			vecOutline.addElement("?,");
			//有効期間
			vecOutline.addElement("?,");
			//攻撃回数
			vecOutline.addElement("0,");
			//登録日
			vecOutline.addElement("?,");
			//更新日
			vecOutline.addElement("?,");
			//更新者
			vecOutline.addElement("?,");
			//有効・無効フラグ
			vecOutline.addElement("0");
			// ATTACK_COUNT starts at 0 and DELETE_FLAG at 0, and the closing parenthesis is a
			// separate piece appended after them.
			vecOutline.addElement(")");			

		//クエリ作成
		Enumeration enuOutline = vecOutline.elements();
		StringBuffer sbOutline = new StringBuffer();
		while (enuOutline.hasMoreElements()) {
			sbOutline.append((String) enuOutline.nextElement());
		}
		sbQuery.append(sbOutline.toString());

		return sbQuery.toString();
		
	}
	
	/**
	 * ラベルクエリを取得(ロック情報関連)
	 * @param table_name テーブルコード
	 * @param linfo LOCK_INFO表
	 * @return クエリーストリング
	 */
	public String getExecuteQuery(String table_name, LockInfo linfo) throws Exception {
		//init
		int table_flag = 0;
		// table_name is ignored, and the INSERT into LOCK_INFO takes 25 values in column order.
		// TIME_LOCK_START, TIME_LOCK_END, DATE_LOCK_START, DATE_LOCK_END, ATTACK_NUM, ACCESS_NUM,
		// CONFIRMATION_TIMES, REGIST_DATE, UPDATE_DATE and UPDATE_ID are ten placeholders for the
		// caller to bind in that order.
		StringBuffer sbQuery = new StringBuffer();
		StringBuffer sbWhere = new StringBuffer();
		Vector vecOutline = new Vector();
		Vector vecWhere = new Vector();
		//define

			//LOCK_INFO
			sbQuery.append("INSERT INTO LOCK_INFO(USER_ID,FORCED,TIME_LOCK_START,TIME_LOCK_END,");
			sbQuery.append("DATE_LOCK_START,DATE_LOCK_END,WDAY_LOCK_SUN,WDAY_LOCK_MON,WDAY_LOCK_TUE,");
			sbQuery.append("WDAY_LOCK_WED,WDAY_LOCK_THU,WDAY_LOCK_FRI,WDAY_LOCK_SAT,ATTACK_FLAG,ATTACK_NUM,");
			sbQuery.append("ATTACK_LOCK,ALERT,ACCESS_FLAG,ACCESS_NUM,CONFIRMATION_TIMES,INVALID_FLAG,");
			sbQuery.append("REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG");
			sbQuery.append(") VALUES (");
			//ユーザーＩＤ
			if (user_id != null && !user_id.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(user_id) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//強制ログイン不可処理
			if (linfo.getStringForInput("FORCED") ==null && !linfo.getStringForInput("FORCED").equals("")) {
				vecOutline.addElement("'',");
			} else {
				// FORCED, the seven weekday flags, ATTACK_FLAG, ATTACK_LOCK, ALERT, ACCESS_FLAG
				// and INVALID_FLAG come from the LockInfo argument as quoted, escaped text; only
				// USER_ID comes from this object.
				vecOutline.addElement("'"+Utilities.SQLEscape(linfo.getStringForInput("FORCED"))+"',");
			}
			//時間ロック開始時刻
			vecOutline.addElement("?,");
			//時間ロック終了時刻
			vecOutline.addElement("?,");
			//時間ロック開始日付
			vecOutline.addElement("?,");
			//時間ロック終了日付
			vecOutline.addElement("?,");
			//日ロック日曜
			if (linfo.getStringForInput("WDAY_LOCK_SUN") ==null && !linfo.getStringForInput("WDAY_LOCK_SUN").equals("")) {
				vecOutline.addElement("'',");
			} else {
				// Weekday flags run from Sunday to Saturday, matching WDAY_LOCK_SUN through
				// WDAY_LOCK_SAT in the column list. Moving one piece would shift every later value
				// into the wrong column.
				vecOutline.addElement("'"+Utilities.SQLEscape(linfo.getStringForInput("WDAY_LOCK_SUN"))+"',");
			}
			//日ロック月曜
			if (linfo.getStringForInput("WDAY_LOCK_MON") ==null && !linfo.getStringForInput("WDAY_LOCK_MON").equals("")) {
				vecOutline.addElement("'',");
			} else {
				vecOutline.addElement("'"+Utilities.SQLEscape(linfo.getStringForInput("WDAY_LOCK_MON"))+"',");
			}
			//日ロック火曜
			if (linfo.getStringForInput("WDAY_LOCK_TUE") ==null && !linfo.getStringForInput("WDAY_LOCK_TUE").equals("")) {
				vecOutline.addElement("'',");
			} else {
				vecOutline.addElement("'"+Utilities.SQLEscape(linfo.getStringForInput("WDAY_LOCK_TUE"))+"',");
			}
			//日ロック水曜
			if (linfo.getStringForInput("WDAY_LOCK_WED") ==null && !linfo.getStringForInput("WDAY_LOCK_WED").equals("")) {
				vecOutline.addElement("'',");
			} else {
				vecOutline.addElement("'"+Utilities.SQLEscape(linfo.getStringForInput("WDAY_LOCK_WED"))+"',");
			}
			//日ロック木曜
			if (linfo.getStringForInput("WDAY_LOCK_THU") ==null && !linfo.getStringForInput("WDAY_LOCK_THU").equals("")) {
				vecOutline.addElement("'',");
			} else {
				vecOutline.addElement("'"+Utilities.SQLEscape(linfo.getStringForInput("WDAY_LOCK_THU"))+"',");
			}
			//日ロック金曜
			if (linfo.getStringForInput("WDAY_LOCK_FRI") ==null && !linfo.getStringForInput("WDAY_LOCK_FRI").equals("")) {
				vecOutline.addElement("'',");
			} else {
				vecOutline.addElement("'"+Utilities.SQLEscape(linfo.getStringForInput("WDAY_LOCK_FRI"))+"',");
			}
			//日ロック土曜
			if (linfo.getStringForInput("WDAY_LOCK_SAT") ==null && !linfo.getStringForInput("WDAY_LOCK_SAT").equals("")) {
				vecOutline.addElement("'',");
			} else {
				vecOutline.addElement("'"+Utilities.SQLEscape(linfo.getStringForInput("WDAY_LOCK_SAT"))+"',");
			}
			//攻撃ロックフラグ
			if (linfo.getStringForInput("ATTACK_FLAG") ==null && !linfo.getStringForInput("ATTACK_FLAG").equals("")) {
				vecOutline.addElement("'',");
			} else {
				vecOutline.addElement("'"+Utilities.SQLEscape(linfo.getStringForInput("ATTACK_FLAG"))+"',");
			}
			//攻撃ロック回数
			vecOutline.addElement("?,");
			//攻撃ロック時間
			if (linfo.getStringForInput("ATTACK_LOCK") ==null && !linfo.getStringForInput("ATTACK_LOCK").equals("")) {
				vecOutline.addElement("'',");
			} else {
				vecOutline.addElement("'"+Utilities.SQLEscape(linfo.getStringForInput("ATTACK_LOCK"))+"',");
			}
			//アラート設定
			if (linfo.getStringForInput("ALERT") ==null && !linfo.getStringForInput("ALERT").equals("")) {
				vecOutline.addElement("'',");
			} else {
				vecOutline.addElement("'"+Utilities.SQLEscape(linfo.getStringForInput("ALERT"))+"',");
			}		
			//連続アクセス制限フラグ
			if (linfo.getStringForInput("ACCESS_FLAG") ==null && !linfo.getStringForInput("ACCESS_FLAG").equals("")) {
				vecOutline.addElement("'',");
			} else {
				vecOutline.addElement("'"+Utilities.SQLEscape(linfo.getStringForInput("ACCESS_FLAG"))+"',");
			}						
			//連続アクセス制限回数
			vecOutline.addElement("?,");
			//確認回数
			vecOutline.addElement("?,");
			//無効フラグ
			if (linfo.getStringForInput("INVALID_FLAG") ==null && !linfo.getStringForInput("INVALID_FLAG").equals("")) {
				vecOutline.addElement("'',");
			} else {
				vecOutline.addElement("'"+Utilities.SQLEscape(linfo.getStringForInput("INVALID_FLAG"))+"',");
			}						
			//登録日
			vecOutline.addElement("?,");
			//更新日
			vecOutline.addElement("?,");
			//更新者
			vecOutline.addElement("?,");
			//有効・無効フラグ
			vecOutline.addElement("0");
			// DELETE_FLAG is fixed to 0, and the VALUES list is closed by its own piece.
			vecOutline.addElement(")");			

		//クエリ作成
		Enumeration enuOutline = vecOutline.elements();
		StringBuffer sbOutline = new StringBuffer();
		while (enuOutline.hasMoreElements()) {
			sbOutline.append((String) enuOutline.nextElement());
		}
		sbQuery.append(sbOutline.toString());

		return sbQuery.toString();
		
	}
	
	/**
	 * ラベルクエリを取得(登録・更新・削除系)
	 * @param table_name テーブルコード
	 * @return クエリーストリング
	 */
	public String getExecuteQuery(String table_name) {

		//init
		int table_flag = 0;
		// The table code picks the statement. reg_spool1, Exclusion1 and Exclusion0 start an
		// INSERT whose values follow, reg_spool2 starts an UPDATE, del2 produces a complete DELETE
		// at once, and an unknown code yields empty text.
		StringBuffer sbQuery = new StringBuffer();
		StringBuffer sbWhere = new StringBuffer();
		Vector vecOutline = new Vector();
		Vector vecWhere = new Vector();
		//define
		//表を判断
		if (table_name.equals("reg_spool1")) {
			//INSERT_TABLE
			sbQuery.append("INSERT INTO REGISTERED_SPOOL(CONFIG_NAME,DN,USER_ID,NAME,MAIL,POST,BELONG,POST_CD,BIRTHDAY,BLOOD,LOGIN_ID,REG_USER_ID,REG_LOGIN_ID) VALUES (");
			// table_flag carries the chosen statement to the value-building branches below; 13,
			// 21, 22 and 33 serve only as labels.
			table_flag = 13;
		} else if (table_name.equals("Exclusion1")) {
			sbQuery.append("INSERT INTO EXCEPTION_LIST(LIST_NAME,CONFIG_NAME,DN,LIMIT_DATE) VALUES(");
			table_flag = 21;
		} else if (table_name.equals("Exclusion0")) {
			sbQuery.append("INSERT INTO EXCEPTION_LIST(LIST_NAME,CONFIG_NAME,DN) VALUES(");
			table_flag = 22;
		} else if (table_name.equals("reg_spool2")) {
			sbQuery.append("UPDATE REGISTERED_SPOOL SET ");
			table_flag = 33;
		} else if (table_name.equals("del2")) {
			// The DELETE is complete here. table_flag stays 0 and no values are collected, so the
			// empty-outline check below keeps a ')' from being appended to it.
			sbQuery.append("DELETE FROM CANDIDATE_SPOOL WHERE CONFIG_NAME = '"
					+ Utilities.SQLEscape(config_name)
					+ "' and DN = '"
					+ Utilities.SQLEscape(dn)
					+ "'");
		}
		//Insert系
		if (table_flag == 13) {
			//登録情報
			//config_name
			if (config_name != null && !config_name.equals("")) {
				// Thirteen values follow in column order. The last has no trailing comma because
				// the closing parenthesis is appended after the join.
				vecOutline.addElement("'" + Utilities.SQLEscape(config_name) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//dn
			if (dn != null && !dn.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(dn) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//user_id
			if (user_id != null && !user_id.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(user_id) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//name
			if (name != null && !name.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(name) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//mail
			if (mail != null && !mail.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(mail) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//post
			if (post != null && !post.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(post) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//belong
			if (belong != null && !belong.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(belong) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//post_code
			if (!post_code.equals("NO")) {
				// POST_CD is stored as quoted text here, not as the integer the USERMASTER queries
				// write. The sentinel "NO" becomes ''.
				vecOutline.addElement("'" + Utilities.SQLEscape(post_code) + "',");
			} else {
				vecOutline.addElement("'',");
			}				
			//birth_day
			if (birth_day != null && !birth_day.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(birth_day) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//blood
			if (!blood.equals("NO")) {
				// Blood uses the same "NO" sentinel, and any other value is stored quoted and
				// escaped.
				vecOutline.addElement("'" + Utilities.SQLEscape(blood) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//login_id
			if (login_id != null && !login_id.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(login_id) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//reg_user_id
			if (reg_user_id != null && !reg_user_id.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(reg_user_id) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//reg_login_id
			if (reg_login_id != null && !reg_login_id.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(reg_login_id) + "'");
			} else {
				vecOutline.addElement("''");
			}

		} else if (table_flag == 21) {
			//Insert系(例外)
			//list_name
			if (list_name != null && !list_name.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(list_name) + "',");
			} else {
				// A missing list name is replaced by a fixed default text rather than ''.
				// Exclusion1 and Exclusion0 differ only in whether LIMIT_DATE is written.
				vecOutline.addElement("'事由なし',");
			}
			//config_name
			if (config_name != null && !config_name.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(config_name) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//dn
			if (dn != null && !dn.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(dn) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//limit_date
			if (limit_date != null && !limit_date.equals("")) {
				// LIMIT_DATE is the last value, so it carries no comma.
				vecOutline.addElement("'" + Utilities.SQLEscape(limit_date) + "'");
			} else {
				vecOutline.addElement("''");
			}
			
		} else if (table_flag == 22) {
			//Insert系(例外)
			//list_name
			if (list_name != null && !list_name.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(list_name) + "',");
			} else {
				vecOutline.addElement("'事由なし',");
			}
			//config_name
			if (config_name != null && !config_name.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(config_name) + "',");
			} else {
				vecOutline.addElement("'',");
			}
			//dn
			if (dn != null && !dn.equals("")) {
				vecOutline.addElement("'" + Utilities.SQLEscape(dn) + "'");
			} else {
				vecOutline.addElement("''");
			}

		} else if (table_flag == 33) {
			//履歴情報
			//config_name
			if (config_name != null && !config_name.equals("")) {
				// Every spool column is rewritten: empty fields become '', and the "NO" sentinels
				// for POST_CD and BLOOD also become ''.
				vecOutline.addElement("CONFIG_NAME ='" + Utilities.SQLEscape(config_name) + "',");
			} else {
				vecOutline.addElement("CONFIG_NAME ='',");
			}
			//dn
			if (dn != null && !dn.equals("")) {
				vecOutline.addElement("DN ='" + Utilities.SQLEscape(dn) + "',");
			} else {
				vecOutline.addElement("DN ='',");
			}
			//user_id				
			if (user_id != null && !user_id.equals("")) {
				vecOutline.addElement("USER_ID ='" + Utilities.SQLEscape(user_id) + "',");
			} else {
				vecOutline.addElement("USER_ID ='',");
			}
			//name
			if (name != null && !name.equals("")) {
				vecOutline.addElement("NAME ='" + Utilities.SQLEscape(name) + "',");
			} else {
				vecOutline.addElement("NAME ='',");
			}
			//mail				
			if (mail != null && !mail.equals("")) {
				vecOutline.addElement("MAIL ='" + Utilities.SQLEscape(mail) + "',");
			} else {
				vecOutline.addElement("MAIL ='',");
			}
			//post				
			if (post != null && !post.equals("")) {
				vecOutline.addElement("POST ='" + Utilities.SQLEscape(post) + "',");
			} else {
				vecOutline.addElement("POST ='',");
			}
			//belong				
			if (belong != null && !belong.equals("")) {
				vecOutline.addElement("BELONG ='" + Utilities.SQLEscape(belong) + "',");
			} else {
				vecOutline.addElement("BELONG ='',");
			}
			//post_code				
			if (!post_code.equals("NO")) {
				vecOutline.addElement("POST_CD ='" + Utilities.SQLEscape(post_code) + "',");
			} else {
				vecOutline.addElement("POST_CD ='',");
			}			
			//birth_day				
			if (birth_day != null && !birth_day.equals("")) {
				vecOutline.addElement("BIRTHDAY ='" + Utilities.SQLEscape(birth_day) + "',");
			} else {
				vecOutline.addElement("BIRTHDAY ='',");
			}
			//blood				
			if (!blood.equals("NO")) {
				vecOutline.addElement("BLOOD ='" + Utilities.SQLEscape(blood) + "',");
			} else {
				vecOutline.addElement("BLOOD ='',");
			}
			//login_id				
			if (login_id != null && !login_id.equals("")) {
				vecOutline.addElement("LOGIN_ID ='" + Utilities.SQLEscape(login_id) + "',");
			} else {
				vecOutline.addElement("LOGIN_ID ='',");
			}
			//reg_user_id				
			if (reg_user_id != null && !reg_user_id.equals("")) {
				vecOutline.addElement("REG_USER_ID ='" + Utilities.SQLEscape(reg_user_id) + "',");
			} else {
				vecOutline.addElement("REG_USER_ID ='',");
			}
			//reg_login_id				
			if (reg_login_id != null && !reg_login_id.equals("")) {
				vecOutline.addElement("REG_LOGIN_ID ='" + Utilities.SQLEscape(reg_login_id) + "'");
			} else {
				vecOutline.addElement("REG_LOGIN_ID =''");
			}

			//where句
			//config_name
			//条件有り
			if (config_name != null && !config_name.equals("")) {
				// The WHERE keys are the same config name and DN that the SET list writes, and
				// each non-empty one becomes one parenthesized condition.
				vecWhere.addElement("(CONFIG_NAME = '" + Utilities.SQLEscape(config_name) + "')");
			}
			//dn
			//条件有り
			if (dn != null && !dn.equals("")) {
				vecWhere.addElement("(DN = '" + Utilities.SQLEscape(dn) + "')");
			}

		}

		//クエリ作成
		Enumeration enuOutline = vecOutline.elements();
		StringBuffer sbOutline = new StringBuffer();
		while (enuOutline.hasMoreElements()) {
			sbOutline.append((String) enuOutline.nextElement());
		}
		//アウトラインが空の場合、処理しない
		if (table_flag != 33 && !sbOutline.toString().equals("")) {
			sbQuery.append(sbOutline.toString());
			sbQuery.append(")");
		} else if (table_flag == 33 && !sbOutline.toString().equals("")) {
			sbQuery.append(sbOutline.toString());
			Enumeration enuWhere = vecWhere.elements();
			//Where句
			//条件有り
			if (enuWhere.hasMoreElements()) {
				sbQuery.append(" where ");
				// Conditions are wrapped once more and joined with " and ". For example, config c
				// and DN d give where ((CONFIG_NAME = 'c')) and ((DN = 'd')).
				sbWhere.append("(" + (String) enuWhere.nextElement() + ")");
			}
			//条件複数
			while (enuWhere.hasMoreElements()) {
				sbWhere.append(" and ");
				sbWhere.append("(" + (String) enuWhere.nextElement() + ")");
			}
			//条件設定後、クエリに追加
			if (sbWhere.length() != 0) {
				sbQuery.append(sbWhere.toString());
			}
		}

		// For del2 this returns the DELETE built at the top, and for an unknown code it returns
		// empty text.
		return sbQuery.toString();

	}

	/**
	 * 検索用SQL取得
	 * @param table_name テーブルコード
	 * @return クエリーストリング
	 */
	public String getSearchQuery(String table_name) {
		//init
		int table_flag = 0;
		StringBuffer sbQuery = new StringBuffer();
		StringBuffer sbWhere = new StringBuffer();
		// The ORDER BY text is prepared up front but appended only for CANDIDATE; the two COUNT(*)
		// queries return a single row.
		StringBuffer sbOrderby = new StringBuffer();
		Vector vecOutline = new Vector();
		Vector vecWhere = new Vector();
		//order by
		sbOrderby.append(" order by USER_ID");
		//define
		if (table_name.equals("CANDIDATE")) {
			//CANDIDATE
			table_flag = 0;
			// CANDIDATE selects candidate spool rows plus constant LIST_NAME, LIMIT_DATE, METHOD 4
			// and ERR_FLAG '0' columns. Exclusion and AttesUp only count rows in EXCEPTION_LIST or
			// USERMASTER.
			sbQuery.append("SELECT CONFIG_NAME,DN,USER_ID,NAME,MAIL,POST,BELONG,POST_CD,BIRTHDAY,BLOOD,LOGIN_ID,REG_USER_ID,REG_LOGIN_ID,REG_OPTION,'' AS LIST_NAME,'' AS LIMIT_DATE,4 AS METHOD,'0' AS ERR_FLAG FROM CANDIDATE_SPOOL");
		} else if (table_name.equals("Exclusion")) {
			table_flag = 1;
			//Exclusion
			sbQuery.append("SELECT COUNT(*) FROM EXCEPTION_LIST");
		} else if (table_name.equals("AttesUp")) {
			//AttesUp(userID重複検査)
			table_flag = 2;
			sbQuery.append("SELECT COUNT(*) FROM USERMASTER");
		}
		//Where句の設定
		if (table_flag == 1) {
			//EXCEPTION_LIST
			//config_name
			//条件有り
			if (config_name != null && !config_name.equals("")) {
				// The exception count matches CONFIG_NAME and DN exactly, each only when its field
				// is non-empty.
				vecOutline.addElement("(CONFIG_NAME = '" + Utilities.SQLEscape(config_name) + "')");
			}
			//dn
			//条件有り
			if (dn != null && !dn.equals("")) {
				vecOutline.addElement("(DN = '" + Utilities.SQLEscape(dn) + "')");
			}
		} else if (table_flag == 2) {
			//AttesUp(userID重複検査)
			//user_id
			//条件有り
			if (user_id != null && !user_id.equals("")) {
				// The duplicate check counts USERMASTER rows with exactly this USER_ID. An empty
				// user_id adds no condition, so every row is counted.
				vecOutline.addElement("(USER_ID = '" + Utilities.SQLEscape(user_id) + "')");
			}
		} else {
			//user_id
			//条件有り
			if (user_id != null && !user_id.equals("")) {
				// Text fields become substring matches with % on both sides, so user_id ab matches
				// xaby. POST_CD and BLOOD use equality instead and are skipped while set to "NO".
				vecOutline.addElement("(USER_ID like '%" + Utilities.SQLEscape(user_id) + "%')");
			}
			//name
			//条件有り
			if (name != null && !name.equals("")) {
				vecOutline.addElement("(NAME like '%" + Utilities.SQLEscape(name) + "%')");
			}
			//mail
			//条件有り
			if (mail != null && !mail.equals("")) {
				vecOutline.addElement("(MAIL like '%" + Utilities.SQLEscape(mail) + "%')");
			}
			//post
			//条件有り
			if (post != null && !post.equals("")) {
				vecOutline.addElement("(POST like '%" + Utilities.SQLEscape(post) + "%')");
			}
			//belong
			//条件有り
			if (belong != null && !belong.equals("")) {
				vecOutline.addElement("(BELONG like '%" + Utilities.SQLEscape(belong) + "%')");
			}
			//post_code
			//条件有り
			if (!post_code.equals("NO")) {
				vecOutline.addElement("(POST_CD = '" + Utilities.SQLEscape(post_code) + "')");
			}
			//birth_day
			//条件有り
			if (birth_day != null && !birth_day.equals("")) {
				vecOutline.addElement("(BIRTHDAY like '%" + Utilities.SQLEscape(birth_day) + "%')");
			}
			//blood
			//条件有り
			if (!blood.equals("NO")) {
				vecOutline.addElement("(BLOOD = '" + Utilities.SQLEscape(blood) + "')");
			}
			//login_id
			//条件有り
			if (login_id != null && !login_id.equals("")) {
				vecOutline.addElement("(login_id like '%" + Utilities.SQLEscape(login_id) + "%')");
			}
		}

		//クエリ作成
		Enumeration enuOutline = vecOutline.elements();
		StringBuffer sbOutline = new StringBuffer();
		//最初の設定
		if (enuOutline.hasMoreElements()) {
			// All conditions are joined with " and " into one string, which becomes the only
			// element of vecWhere. For example, user_id ab and name c end as where ((USER_ID like
			// '%ab%') and (NAME like '%c%')).
			sbOutline.append((String) enuOutline.nextElement());
		}
		//条件複数
		while (enuOutline.hasMoreElements()) {
			sbOutline.append(" and ");
			sbOutline.append((String) enuOutline.nextElement());
		}
		//アウトラインが空の場合、処理しない
		if (!sbOutline.toString().equals("")) {
			// Only a non-empty joined string is added, so with no conditions no WHERE keyword is
			// written and the query covers the whole table.
			vecWhere.addElement(sbOutline.toString());
		}

		Enumeration enuWhere = vecWhere.elements();
		//Where句
		//条件有り
		if (enuWhere.hasMoreElements()) {
			sbQuery.append(" where ");
			sbWhere.append("(" + (String) enuWhere.nextElement() + ")");
		}
		//条件複数
		while (enuWhere.hasMoreElements()) {
			sbWhere.append(" and ");
			sbWhere.append("(" + (String) enuWhere.nextElement() + ")");
		}
		//条件設定後、クエリに追加
		if (sbWhere.length() != 0) {
			sbQuery.append(sbWhere.toString());
		}
		//ソート
		if (table_name.equals("CANDIDATE")) {
			sbQuery.append(sbOrderby.toString());
		}

		return sbQuery.toString();
	}// end of getSearchQuery()

	/**
	 * コンフィグ名設定
	 * @param cname コンフィグ名
	 */
	public void setConfig_name(String cname) {
		// config_name also keys the DELETE, the spool UPDATE and the exception count, so it has to
		// be set before those queries are built.
		this.config_name = cname;
	}

	/**
	 * 識別名を設定
	 * @param dndn 識別名
	 */
	public void setDn(String dndn) {
		// dn is paired with config_name in the DELETE, the spool UPDATE's WHERE and the exception
		// count.
		this.dn = dndn;
	}

	/**
	 * 生年月日設定
	 * @param date 生年月日
	 */
	public void setBirth_day(String date) {
		this.birth_day = date;
	}

	/**
	 * ユーザＩＤ
	 * @param userid ユーザＩＤ
	 */
	public void setUser_id(String userid) {
		// Setters store values as given, without trimming or escaping; escaping happens only when
		// getters or query builders read the fields.
		this.user_id = userid;
	}

	/**
	 * 氏名
	 * @param nam 氏名
	 */
	public void setName(String nam) {
		this.name = nam;
	}

	/**
	 * メール
	 * @param ml メールアドレス
	 */
	public void setMail(String ml) {
		this.mail = ml;
	}

	/**
	 * 職位
	 * @param pos 職位
	 */
	public void setPost(String pos) {
		this.post = pos;
	}

	/**
	 * 所属
	 * @param be 所属
	 */
	public void setBelong(String be) {
		this.belong = be;
	}

	/**
	 * 所属コード
	 * @param pc 所属コード
	 */
	public void setPost_code(String pc) {
		// Callers pass "NO" for no group, and the query builders test for exactly that text. A
		// numeric string is needed for the USERMASTER queries, which parse it.
		this.post_code = pc;
	}

	/**
	 * 血液型
	 * @param bl 血液型
	 */
	public void setBlood(String bl) {
		// "NO" means no blood type chosen, for both the spool and search queries and the
		// select-box marker.
		this.blood = bl;
	}

	/**
	 * ログインＩＤ
	 * @param lid ログインＩＤ
	 */
	public void setLogin_id(String lid) {
		this.login_id = lid;
	}

	/**
	 * 登録UID
	 * @param ruid 登録者ユーザＩＤ
	 */
	public void setReg_user_id(String ruid) {
		this.reg_user_id = ruid;
	}

	/**
	 * 登録LID
	 * @param rlid 登録者ログインＩＤ
	 */
	public void setReg_login_id(String rlid) {
		// Written as the last value of the reg_spool1 insert and the last SET item of reg_spool2.
		this.reg_login_id = rlid;
	}

	/**
	 * 登録ログイン可否
	 * @param option 登録ログイン可否
	 */
	public void setReg_option(String option) {
		this.reg_option = option;
	}

	/**
	 * リスト名
	 * @param lname List_name
	 */
	public void setList_name(String lname) {
		// An empty list name is replaced by a fixed default text when inserted into
		// EXCEPTION_LIST.
		this.list_name = lname;
	}
	
	/**
	 * 有効期限（有効日数）
	 * @param ldate 有効期限
	 */
	public void setLimit_date(String ldate) {
		// Stored as text and written quoted into LIMIT_DATE, but only by the Exclusion1 insert.
		this.limit_date = ldate;
	}
	
	/**
	 * ログインＩＤ追加配置方法
	 * @param methods 配置方法（数値文字列）
	 */
	public void setMethod(String methods) {
		// The text is parsed at once, so a non-numeric or null argument throws
		// NumberFormatException and leaves method unchanged. A value of "0" counts as unset and is
		// later written as 4.
		this.method = Integer.parseInt(methods);
	}

}
