/*
 * Manages rows of the prohibition_image table, which hold encoded picture passwords built from
 * fixed characters and image coordinates, and keeps matching alias rows in step. add runs check,
 * encodes the input with passwordConstruction, takes a new ID from add_image_id and inserts the
 * row. When the new row is active (INVALID_FLAG "0"), it sets pw_change to '3' on alias rows that
 * use the same password. delete soft-deletes one row, update switches the invalid flag for the
 * rows posted by a form, and the static get methods read rows scoped by group and license. Writers
 * use connNanakoDB and the log fields from the base class, commit the main database before writing
 * the log, and roll back on any failure.
 */
package jp.co.caldabex.nanako.admin.accessor;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletException;

import jp.co.caldabex.nanako.server.ComServ;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * パスワード詳細設定(prohibition_image)を操作するClass
 */
public class ProhibitionImage extends CommonAccessor{
	private static Logger logger = Logger.getLogger(ProhibitionImage.class.getName());
	/**
	 * Collects error codes for check, which appends to this shared object and returns it. add
	 * assigns the result back here, so one instance keeps adding to the same list.
	 */
	ValidationException validex = new ValidationException();

	/**
	 * パスワード詳細設定操作用のコンストラクタ
	 * @param String このクライアントから入力されたユーザー名
	 * @param int このクライアントから入力されたユーザーのグループID
	 * @param String このクライアントのIPアドレス
	 * @param String 操作元プログラムを指定する。
	 * オブジェクト内であなたのプログラムをuniqueに識別できる名前で構わない。
	 * @throw CommonException 生成時に例外があった場合に投げられる
	 */
	public ProhibitionImage(String registedLoginID, int registedGroupID, String clientIP, String infoOrigin) throws CommonException{
		super(ProhibitionImage.class.getName(), registedLoginID, registedGroupID, clientIP, infoOrigin);
	}
	/**
	 * パスワード詳細設定操作用のコンストラクタ
	 * 既存のデータベースコネクションを使用する。
	 * @param Connection データベースコネクション
	 * @param Connection ログ用データベースコネクション
	 * @param String このクライアントから入力されたユーザー名
	 * @param int このクライアントから入力されたユーザーのグループID
	 * @param String このクライアントのIPアドレス
	 * @param String 操作元プログラムを指定する。
	 * オブジェクト内であなたのプログラムをuniqueに識別できる名前で構わない。
	 * @throw CommonException 生成時に例外があった場合に投げられる
	 */
	public ProhibitionImage(Connection connNanakoDB, Connection connLogDB, String registedLoginID, int registedGroupID, String clientIP, String infoOrigin) throws CommonException{
		super(
			connNanakoDB,
			connLogDB,
			Pwp.class.getName(),
			registedLoginID,
			registedGroupID,
			clientIP,
			infoOrigin);
	}
	/**
	 * 禁止パスワードをDBに追加する。
	 * @param LoginUserEntity LoginUserEntityオブジェクト
	 * @param ProhibitionImage ProhibitionImageオブジェクト
	 * @param String パスワード
	 * @param String 座標
	 * @throw ValidationException バリデーションチェックで異常があった場合に投げられる
	 * @throw CommonException ロジック自体での処理に例外があった場合に投げられる
	 * @return int 自動昇番のID
	 */
	public int add(jp.co.caldabex.nanako.admin.model.LoginUserEntity login_user_entity, jp.co.caldabex.nanako.admin.model.ProhibitionImage m_prohibition_image ,String image_text ,String image_point) 
	                                               throws CommonException, ValidationException{
		// add validates, builds the encoded password and an ID, then inserts and commits,
		// returning the new IMAGE_ID; on failure it rolls back and throws a CommonException or
		// ValidationException.
		logger.debug("accessor.Pwp.add(LoginUserEntity,ProhibitionImage,String,String):START!!");
		String executor_login_id = login_user_entity.getLoginID();
		int executor_group_id = login_user_entity.getGroupID();
		//グループIDが101未満であれば、機器全体を操作対象とする。->group_id=0
		if(executor_group_id < 101){executor_group_id = 0;}
		logger.debug("executor_login_id="+executor_login_id);
		logger.debug("executor_group_id="+executor_group_id);
		//バリデーションチェック
		validex = check(m_prohibition_image, executor_group_id, image_text, image_point, executor_group_id);
		logger.debug("validex.getErrorSize()="+validex.getErrorSize());
		// Any collected error stops the add before an ID is taken or anything is written.
		if(validex.getErrorSize() != 0){throw validex;}
		//パスワード構築
		String imgPw = passwordConstruction(image_text, image_point);
		Timestamp toDay = new Timestamp(System.currentTimeMillis());
		
		StringBuffer sbPrepareQuery = new StringBuffer();
		//ProhibitionImageID
		int add_image_id = add_image_id(executor_group_id);
		try {
			//プリペアドステートメントで実施
			sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
			sbPrepareQuery.append("insert into prohibition_image (");
			sbPrepareQuery.append("IMAGE_ID,IMAGE_NAME,IMAGE,INVALID_FLAG,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG,GROUP_ID");
			sbPrepareQuery.append(") values (");
			// DELETE_FLAG is written as the literal 0, so every new row starts as not deleted.
			sbPrepareQuery.append("?,?,?,?,?,?,?,0,?");
			sbPrepareQuery.append(")");
			PreparedStatement stmtP = connNanakoDB.prepareStatement(sbPrepareQuery.toString());
			stmtP.setInt(1, add_image_id);
			stmtP.setString(2, m_prohibition_image.getImage_name());
			stmtP.setString(3, imgPw);
			stmtP.setString(4, m_prohibition_image.getInvalid_flag());
			stmtP.setTimestamp(5, toDay);
			stmtP.setTimestamp(6, toDay);
			stmtP.setString(7, executor_login_id);
			stmtP.setInt(8, executor_group_id);
			logger.debug("stmtP------"+stmtP.toString());
			int NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated----"+NumOfUpdated);
			stmtP.close();
			// Anything other than exactly one inserted row counts as a failure; the
			// CommonException thrown here is caught below, which rolls back and rethrows it.
			if(NumOfUpdated != 1){
				logger.error("ProhibitionImageNumOfInsert!=1!!");
				throw new CommonException("RDB024");
			}
			//INVALID_FLAG＝0の場合AliasのPW Change Flag＝3とする。
			if(m_prohibition_image.getInvalid_flag().equals("0")){
				sbPrepareQuery = new StringBuffer();
				sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
				sbPrepareQuery.append("update alias set");
				sbPrepareQuery.append(" pw_change='3',");
				sbPrepareQuery.append(" UPDATE_DATE=?,");
				sbPrepareQuery.append(" UPDATE_ID=?");
				sbPrepareQuery.append(" where (image=?)");
				//APEならばグループIDを足す。
				if(ServerLicense.isAPE()){
					if(executor_group_id <= 100){
						sbPrepareQuery.append(" and ((GROUP_ID is null) or (GROUP_ID<=100))");
					} else {
						sbPrepareQuery.append(" and (GROUP_ID="+executor_group_id+")");
					}
				}
				sbPrepareQuery.append(" and (DELETE_FLAG!='1')");
				stmtP = connNanakoDB.prepareStatement(sbPrepareQuery.toString());
				stmtP.setTimestamp(1, toDay);
				stmtP.setString(2, executor_login_id);
				stmtP.setString(3, imgPw);
				logger.debug("stmtP------"+stmtP.toString());
				NumOfUpdated = stmtP.executeUpdate();
				logger.debug("NumOfUpdated----"+NumOfUpdated);
				stmtP.close();
			}
			// The main database is committed before the log row is written and committed, so a log
			// failure after this point leaves the insert in place.
			autoCommitNanakoDB4Success();
			
			logAction = "OA2705";
			logStatus = "OS0301";
			// The new ID is recorded with the log entry under the fixed action and status codes.
			logOther = Integer.toString(add_image_id);
			writeLog();
			autoCommitLogDB4Success();
			return add_image_id;
		} catch (SQLException se){
			se.printStackTrace();
			//ロールバックを行う。
			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw new CommonException("RDB024");
		} catch (CommonException ce){
			ce.printStackTrace();
			//ロールバックを行う。
			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw ce;
		} catch (Exception e){
			e.printStackTrace();
			//ロールバックを行う。
			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw new CommonException("SYS019");
		}
	}
	//ProhibitionImageに対するIDを自動取得する
	//保持されているIDの最大値を取得しそれに＋１する
	private int add_image_id(int group_id) throws CommonException{

		// Scans every IMAGE_ID returned by the bean for this group and keeps the largest one; the
		// two zero arguments are passed through to the bean unchanged.
		logger.info("accessor.Pwp.add_image_id(int):START!!");
		int add_image_id = 0; 
		int i =0;
		int j = 0;
		try{
			jp.co.caldabex.nanako.admin.bean.ProhibitionImage prohibition_image = new jp.co.caldabex.nanako.admin.bean.ProhibitionImage(group_id,i ,j);
			prohibition_image.beforeFirst();
			int add_image_id2 = 0;
			while(prohibition_image.next()){
				add_image_id2 = prohibition_image.getInt("IMAGE_ID");
				if (add_image_id < add_image_id2){
					add_image_id = add_image_id2;
				}
			}			
		} catch(CommonException ce){
			ce.printStackTrace();
			throw ce;
		} catch(SQLException se){
			se.printStackTrace();
			throw new CommonException("RDB022", se);
		} catch (Exception e){
			e.printStackTrace();
			throw new CommonException("SYS019", e);
		}
		// With IDs 3, 7 and 5 this returns 8; with no rows it returns 1.
		return add_image_id + 1;
	}
	/**
	 * 禁止パスワードにかかるバリデーションチェック
	 * @param ProhibitionImage ProhibitionImageオブジェクト
	 * @param int group_id
	 * @param String パスワード
	 * @param String 座標
	 * @param int PWPにかかるグループID
	 * @return ValidationException チェック結果のエラーを保持する
	 * @throw CommonException ロジック自体での処理に例外があった場合に投げられる
	 */
	public ValidationException check(jp.co.caldabex.nanako.admin.model.ProhibitionImage proi, int group_id, 
	                 String image_text, String image_point, int executor_group_id) throws CommonException{
		// Error codes accumulate in validex instead of being thrown, so one call can report
		// several problems. Only lookup failures throw, mapped to RDB022, SYS019 or SYS020.
		logger.debug("accessor.Pwp.check(ProhibitionImage,int,String,String):START!!");
		//引数の存在チェック
		/*==================================== ProhibitionImageName =====================================*/
		if (ParameterCheck.isNullOrEmpty(proi.getImage_name())) {
			validex.setErrorList("IPP001");
		} else if (!ParameterCheck.checkKana(proi.getImage_name())) {
			validex.setErrorList("IPP021");
		} else if (!ParameterCheck.checkBytesLenString(proi.getImage_name(),32)) {
			validex.setErrorList("IPP031");
		}
		
		if (ParameterCheck.isNullOrEmpty(image_text)){
			validex.setErrorList("IPP002");
		}

		if (!ParameterCheck.isNullOrEmpty(image_text)) {
			// The length is measured in bytes of the platform default charset, not in characters;
			// it must lie between 8 and 64 inclusive.
			int iMiniPw = image_text.getBytes().length;
			if(iMiniPw < 8 || iMiniPw > 64) {
				validex.setErrorList("IPP032");
			}

			//使用を許可しないパターンの判定
			StringTokenizer tknImag = new StringTokenizer(image_point, "C");

			// 「*」の数と座標の数が一致するか確認
			String strFixPass = Utilities.substitute(image_text, "*", "");
			// Each '*' needs exactly one coordinate token from image_point, split on 'C'. For
			// example, "ab**cdef" is 8 characters, becomes "abcdef" (6) with the '*' removed, and
			// with "3C12" (2 tokens) gives 6 + 2 = 8, so it passes.
			if(image_text.length() != strFixPass.length() + tknImag.countTokens()) {
				validex.setErrorList("IPP012");
			} else if(tknImag.countTokens() == 0) {
				validex.setErrorList("IPP012");
			} else {
				//禁止パスワードかどうかの判定
				jp.co.caldabex.nanako.admin.bean.ProhibitionImage impPassObj = null;
				try{
					// Looks up rows whose image column equals the encoded value in this group; any
					// hit means the same password is already registered.
					impPassObj = new jp.co.caldabex.nanako.admin.bean.ProhibitionImage("image", passwordConstruction(image_text, image_point) , group_id);
				} catch(CommonException ce){
					ce.printStackTrace();
					throw ce;
				} catch (Exception e){
					e.printStackTrace();
					throw new CommonException("SYS019", e);
				}
				if(impPassObj.size() != 0) {
					validex.setErrorList("IPP042");
				}
			}
		}
		
		
		// The default-password comparison runs only when every earlier check passed.
		if(validex.getErrorSize() == 0) {
			jp.co.caldabex.nanako.admin.bean.Pwp pwp = null;
			try{
				//Pwpオブジェクトの生成
				pwp = new jp.co.caldabex.nanako.admin.bean.Pwp(executor_group_id);
				pwp.first();
			} catch(CommonException ce){
				ce.printStackTrace();
				throw ce;
			} catch(SQLException se){
				se.printStackTrace();
				throw new CommonException("RDB022", se);
			} catch(Exception e){
				e.printStackTrace();
				throw new CommonException("SYS019", e);
			}
			try {
				String imgPw = passwordConstruction(image_text, image_point);
				// When PASSWORD_TYPE is "3", an entry equal to the group's DEFAULT_IMAGE_PASSWORD
				// is rejected, and any error while reading these columns becomes SYS020.
				if(pwp.getString("PASSWORD_TYPE").equals("3")
					 && pwp.getString("DEFAULT_IMAGE_PASSWORD").equals(imgPw)){
					validex.setErrorList("IPP041");
				} 
			} catch(Exception e){
				e.printStackTrace();
				throw new CommonException("SYS020", e);
			}
		}
		return validex;
	}
	/**
	 * パスワード変換メソッド
	 * @param String パスワード
	 * @param String 座標
	 */
	public static String passwordConstruction(String image_text, String strImage_point) {
		// Encodes each '*' as "P" plus a two-digit coordinate taken in order from image_point, and
		// every other character as "F" plus that character, then encrypts the result. For example,
		// "ab*c" with "5" becomes "FaFbP05Fc" before encryption. If there are more '*' than
		// tokens, nextToken throws NoSuchElementException, which check prevents by comparing the
		// counts first.
		logger.info("accessor.Pwp.passwordConstruction(String,String):START!!");
		String imposPwd = "";
		StringTokenizer tknImag = new StringTokenizer(strImage_point, "C");
		char[] param = image_text.toCharArray();
		for(int i = 0; image_text.length() > i; i++) {
			if("*".indexOf(param[i]) != -1) {
				String strIndent = "";
				String strPos = tknImag.nextToken();
				// A one-digit coordinate is padded to two digits; longer tokens are kept as they
				// are.
				if(strPos.length() == 1) {
					strIndent = "0";
				}
				imposPwd = imposPwd + "P" + strIndent + strPos;
			} else {
				imposPwd = imposPwd + "F" + param[i];
			}
		}
		return ComServ.enCrypt(imposPwd);

	}

	/**
	 * 禁止パスワード内容をDBから取得
	 * @param int group_id
	 * @return ArrayList 禁止パスワードリスト
	 * @throw ServletException ServletExceptionが発生した場合に投げられる
	 * @throw IOException 入出力異常が発生した場合に投げられる
	 */
	public static ArrayList get(int group_id) throws CommonException, ServletException, IOException{
		// Returns the group's prohibition_image models with each one's password type and default
		// image password copied from the group's Pwp settings.
		logger.info("accessor.Pwp.get(int):START!!");
		ArrayList list = null;
		ArrayList list2 = new ArrayList();
		jp.co.caldabex.nanako.admin.model.Pwp m_pwp;

		try {
			//APEであればgroup_idが100以下なら0とする
			//APEでなければ機器全体(group_id=0)を取得する
			jp.co.caldabex.nanako.admin.bean.ProhibitionImage prohibition_image;
			// With APE, groups up to 100 read the shared group 0 rows. Without APE the rows always
			// come from group 0, while Pwp.get still receives the caller's group_id.
			if(ServerLicense.isAPE()){
				if(group_id <= 100){group_id=0;}
				prohibition_image = new jp.co.caldabex.nanako.admin.bean.ProhibitionImage(group_id);
				list = prohibition_image.get(group_id);
				m_pwp = Pwp.get(group_id);
			}else{
				prohibition_image = new jp.co.caldabex.nanako.admin.bean.ProhibitionImage(0);
				list = prohibition_image.get(0);
				m_pwp = Pwp.get(group_id);				
			}
		} catch(CommonException ce){
			ce.printStackTrace();
			throw ce;
		} catch(SQLException se){
			se.printStackTrace();
			throw new CommonException("RDB022", se);
		} catch (ServletException see){
			see.printStackTrace();
			throw see;
		} catch (IOException ie){
			ie.printStackTrace();
			throw ie;
		} catch (Exception e){
			e.printStackTrace();
			throw new CommonException("SYS019", e);
		}
		//パスワード種別と初期画像パスワードを設定
		int  n = list.size();
		for (int i=0; i<n; i++){
			jp.co.caldabex.nanako.admin.model.ProhibitionImage m_prohibition_image = (jp.co.caldabex.nanako.admin.model.ProhibitionImage)list.get(i);
			m_prohibition_image.setPassType(m_pwp.getPassword_type());
			m_prohibition_image.setDefoImg(m_pwp.getDefault_image_password());
			list2.add(i, m_prohibition_image);
		}
		
		return list;
	}
	/**
	 * 禁止パスワードをDBから一件取得
	 * @param int group_id
	 * @param int image_id
	 * @return ProhibitionImage ProhibitionImageオブジェクト
	 * @throw CommonException ロジック自体での処理に例外があった場合に投げられる
	 * @throw ValidationException        バリデーションチェック時に異常があった場合に投げられる
	 * @throw ServletException ServletExceptionが発生した場合に投げられる
	 * @throw IOException 入出力異常が発生した場合に投げられる
	 */
	public static jp.co.caldabex.nanako.admin.model.ProhibitionImage get(int group_id, int image_id) throws CommonException, ValidationException, ServletException, IOException{
		// Loads one row by image_id and returns it as a model, scoped to the group the same way as
		// get(int).
		logger.info("accessor.Pwp.get(int,int):START!!");
		try {
			//ProhibitionImageオブジェクトの生成
			jp.co.caldabex.nanako.admin.bean.ProhibitionImage prohibition_image;
			if(ServerLicense.isAPE()){
				if(group_id <= 100){group_id=0;}
				prohibition_image = new jp.co.caldabex.nanako.admin.bean.ProhibitionImage(image_id, group_id);
			}else{
				prohibition_image = new jp.co.caldabex.nanako.admin.bean.ProhibitionImage(image_id, 0);
			}
			prohibition_image.first();
			// Under APE, getModel receives the adjusted group; without APE it receives the
			// caller's original group_id even though the lookup used group 0.
			return prohibition_image.getModel(group_id, image_id);
		} catch(CommonException ce){
			ce.printStackTrace();
			throw ce;
		} catch(SQLException se){
			se.printStackTrace();
			throw new CommonException("RDB022", se);
		} catch (ServletException see){
			see.printStackTrace();
			throw see;
		} catch (IOException ie){
			ie.printStackTrace();
			throw ie;
		} catch (ValidationException ve){
			ve.printStackTrace();
			throw ve;
		} catch (Exception e){
			e.printStackTrace();
			throw new CommonException("SYS019", e);
		}
	}
	/**
	 * 禁止パスワードの削除
	 * @param LoginUserEntity LoginUserEntityオブジェクト
	 * @param int target_id
	 * @throw ValidationException        バリデーションチェック時に異常があった場合に投げられる
	 * @throw CommonException ロジック自体での処理に例外があった場合に投げられる
	 */
	public void delete(jp.co.caldabex.nanako.admin.model.LoginUserEntity login_user_entity, int target_id) throws CommonException, ValidationException{
		// Soft-deletes one entry by setting DELETE_FLAG to '1'; the row stays in the table.
		logger.debug("accessor.Pwp.delete(LoginUserEntity,int):START!!");
		String executor_login_id = login_user_entity.getLoginID();
		int executor_group_id = login_user_entity.getGroupID();
		//グループIDが101未満であれば、機器全体を操作対象とする。->group_id=0
		if(executor_group_id < 101){executor_group_id = 0;}
		logger.debug("executor_login_id="+executor_login_id);
		logger.debug("executor_group_id="+executor_group_id);
		//プリペアドステートメントを用意。
		StringBuffer sbPrepareQuery = new StringBuffer();
		try {
			sbPrepareQuery.append("update prohibition_image set");
			sbPrepareQuery.append(" DELETE_FLAG=?,");
			sbPrepareQuery.append(" UPDATE_ID=?,");
			sbPrepareQuery.append(" UPDATE_DATE=?");
			// The row must match the ID, must not already be deleted and must belong to the
			// caller's adjusted group.
			sbPrepareQuery.append(" where (image_id=?)");
			sbPrepareQuery.append(" and (DELETE_FLAG!='1')");
			sbPrepareQuery.append(" and (GROUP_ID=?)");
			//プリペアドステートメントで実施
			PreparedStatement stmtP = connNanakoDB.prepareStatement(sbPrepareQuery.toString());
			stmtP.setString(1, "1");
			stmtP.setString(2, executor_login_id);
			stmtP.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmtP.setInt(4, target_id);
			stmtP.setInt(5, executor_group_id);
			logger.debug("stmtP------"+stmtP.toString());
			int NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated----"+NumOfUpdated);
			stmtP.close();
			// Deleting an already deleted or foreign row matches zero rows, which throws RDB025
			// and rolls back.
			if(NumOfUpdated != 1){
				logger.error("ProhibitionImageNumOfUpdate!=1!!");
				throw new CommonException("RDB025");
			}
			autoCommitNanakoDB4Success();
			//ログの設定と書き込み
			logAction = "OA2703";
			logStatus = "OS0307";
			logOther = Integer.toString(target_id);
			writeLog();
			autoCommitLogDB4Success();
		} catch (SQLException se){
			se.printStackTrace();
			//ロールバックを行う。
			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw new CommonException("RDB025");
		} catch (CommonException ce){
			ce.printStackTrace();
			//ロールバックを行う。
			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw ce;
		} catch (Exception e){
			e.printStackTrace();
			//ロールバックを行う。
			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw new CommonException("SYS019");
		}
		logger.debug("accessor.Pwp.delete(LoginUserEntity,int):END!!");
	}
	/**
	 * 禁止パスワードの有効無効を更新する。
	 * @param LoginUserEntity LoginUserEntityオブジェクト
	 * @param Hashtable HTTPリクエストのアトリビュートでフォーム値をKeyとする
	 * @throw ValidationException        バリデーションチェック時に異常があった場合に投げられる
	 * @throw CommonException ロジック自体での処理に例外があった場合に投げられる
	 */
	public void update(jp.co.caldabex.nanako.admin.model.LoginUserEntity login_user_entity, Hashtable url_parameters) throws CommonException, ValidationException{
		// Sets INVALID_FLAG for each row posted in url_parameters and refreshes alias rows for
		// entries that become active. It rejects the whole request if an entry equal to the
		// default image password would be activated.
		logger.debug("accessor.Pwp.update(LoginUserEntity,Hashtable):START!!");
		String executor_login_id = login_user_entity.getLoginID();
		int executor_group_id = login_user_entity.getGroupID();
		//グループIDが101未満であれば、機器全体を操作対象とする。->group_id=0
		if(executor_group_id < 101){executor_group_id = 0;}
		logger.debug("executor_login_id="+executor_login_id);
		logger.debug("executor_group_id="+executor_group_id);
		
		//PWP参照
		String dpwtype,dpswd;
		try{
			// The group's PASSWORD_TYPE and DEFAULT_IMAGE_PASSWORD are read once, before any row
			// is checked.
			jp.co.caldabex.nanako.admin.bean.Pwp pwp = new jp.co.caldabex.nanako.admin.bean.Pwp(executor_group_id);
			pwp.first(); 
			dpwtype = pwp.getString("PASSWORD_TYPE");
			logger.debug("dpwtype=" + dpwtype);
			dpswd = pwp.getString("DEFAULT_IMAGE_PASSWORD");
			logger.debug("dpswd=" + dpswd);
		} catch (SQLException se) {
			se.printStackTrace();
			throw new CommonException("RDB022", se);
		} catch (CommonException ce) {
			ce.printStackTrace();
			throw ce;
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommonException("SYS019", e);
		}
		//禁止パスワードにかかるバリデーションチェックを行う
		//禁止パスワードのIdのループを行う。
		String strImpoSize = (String)url_parameters.get("IMPOSSBLE_SIZE");
		// The key is used with the spelling shown. A missing or non-numeric count makes parseInt
		// throw NumberFormatException here, before any write.
		int impo_size = Integer.parseInt(strImpoSize);

		// This local object shadows the field, so update's errors start empty on each call.
		ValidationException validex = new ValidationException();
		jp.co.caldabex.nanako.admin.bean.ProhibitionImage prohibition_image = null;
		String impoId = "";
		String ipswd = "";
		String invalidflg;
		invalidflg = "";
		
		// The default-password rule applies only to password type "3"; indices run from 0 to the
		// posted count minus one.
		if(dpwtype.equals("3")){
			try {
				for(int i=0; i<impo_size; i++ ){
					//禁止パスワードの取得を行う
					impoId = (String)url_parameters.get("IMPOSSIBLE_ID"+i);
					prohibition_image = new jp.co.caldabex.nanako.admin.bean.ProhibitionImage(Integer.parseInt(impoId), executor_group_id);
					prohibition_image.first();
					ipswd = prohibition_image.getString("IMAGE");
					logger.debug("ipswd="+ipswd);
					// A non-empty INVALID_CHEK value means the box is ticked, that is, the entry
					// is being activated; activating an entry equal to the default image password
					// adds IPP041.
					if(ipswd.equals(dpswd)){
						//初期画像パスワードと同じものは有効にできない
						invalidflg =(String)url_parameters.get("INVALID_CHEK" + i);
						logger.debug("invalidflg="+invalidflg);
						if(invalidflg != null && invalidflg.length() > 0){
							validex.setErrorList("IPP041");
						}
					}
				}
			} catch(CommonException ce){
				ce.printStackTrace();
				throw ce;
			} catch(SQLException se){
				se.printStackTrace();
				throw new CommonException("RDB022", se);
			} catch (Exception e){
				e.printStackTrace();
				throw new CommonException("SYS019", e);
			}			
		}
		logger.debug("validex.getErrorSize()="+validex.getErrorSize());
		// Any error is thrown here, so no row is updated unless every posted entry passed.
		if(validex.getErrorSize() != 0){throw validex;}
		
		//prohibition_imageとaliasの更新を行う。
		//プリペアドステートメントを用意。
		StringBuffer sbPrepareQuery = new StringBuffer();
		StringBuffer sbPrepareQueryAl = new StringBuffer();

		try {
			sbPrepareQuery.append("update prohibition_image set");
			sbPrepareQuery.append(" INVALID_FLAG=?,");
			sbPrepareQuery.append(" UPDATE_DATE=?,");
			sbPrepareQuery.append(" UPDATE_ID=?");
			sbPrepareQuery.append(" where (IMAGE_ID=?)");
			sbPrepareQuery.append(" and (DELETE_FLAG!='1')");
			// The prohibition_image update is limited to the caller's adjusted group and skips
			// deleted rows.
			sbPrepareQuery.append(" and (GROUP_ID=" + executor_group_id + ")");

			sbPrepareQueryAl.append("update alias set");
			sbPrepareQueryAl.append(" pw_change='3',");
			sbPrepareQueryAl.append(" UPDATE_DATE=?,");
			sbPrepareQueryAl.append(" UPDATE_ID=?");
			sbPrepareQueryAl.append(" where (image=?)");
			sbPrepareQueryAl.append(" and (DELETE_FLAG!='1')");
				//APEならばグループIDを足す。
			if(ServerLicense.isAPE()){
				if(executor_group_id <= 100){
					sbPrepareQueryAl.append(" and ((GROUP_ID is null) or (GROUP_ID<=100))");
				} else {
					sbPrepareQueryAl.append(" and (GROUP_ID="+executor_group_id+")");
				}
			}		
			Timestamp toDay = new Timestamp(System.currentTimeMillis());
			// Every changed row and alias update runs on the same connection and is committed once
			// after the loop, so one failure rolls back the whole batch.
			for(int i=0; i<impo_size ; i++ ){
				String strImpoId = (String)url_parameters.get("IMPOSSIBLE_ID"+i);
				String strInvalChk = (String)url_parameters.get("INVALID_CHEK"+i);
				String strInvalFlagOld = (String)url_parameters.get("INVALID_FLAG_OLD"+i);
				String strInvalFlag;
				
				// A ticked box maps to "0" (active) and an empty or missing one to "1".
				if(strInvalChk != null && strInvalChk.length() > 0) {
					strInvalFlag = "0";
				} else {
					strInvalFlag = "1";
				}

				// Rows whose new flag equals INVALID_FLAG_OLD are skipped. For example, a ticked
				// box with old flag "1" gives "0", which differs, so the row is updated.
				if(strInvalFlag.equals(strInvalFlagOld)){
					//変更がなければ次のレコードへ
					continue;
				}
				//プリペアドステートメントで実施
				PreparedStatement stmtP = connNanakoDB.prepareStatement(sbPrepareQuery.toString());

				stmtP.setString(1, strInvalFlag);
				stmtP.setTimestamp(2, toDay);
				stmtP.setString(3, executor_login_id);
				stmtP.setString(4, strImpoId);

				logger.debug("stmtP------"+stmtP.toString());
				int NumOfUpdated = stmtP.executeUpdate();
				logger.debug("NumOfUpdated----"+NumOfUpdated);
				stmtP.close();
				// The row is read again so that its stored IMAGE value can be matched against
				// alias.image; the number of prohibition_image rows updated is not checked.
				if (strInvalFlag.equals("0")) {
					jp.co.caldabex.nanako.admin.bean.ProhibitionImage imposObj = new jp.co.caldabex.nanako.admin.bean.ProhibitionImage(Integer.parseInt(strImpoId), executor_group_id);

					// If no row is found for this ID and group, no alias is touched.
					if(imposObj.size() != 0) {
						
						// 該当パスワードを使用しているAliasのパスワード変更フラグを更新
						imposObj.next();
						PreparedStatement stmtP_Al = connNanakoDB.prepareStatement(sbPrepareQueryAl.toString());

						stmtP_Al.setTimestamp(1, toDay);
						stmtP_Al.setString(2, executor_login_id);
						stmtP_Al.setString(3, imposObj.getString("IMAGE"));
						logger.debug("stmtP_Al------"+stmtP_Al.toString());
						NumOfUpdated = stmtP_Al.executeUpdate();

						logger.debug("NumOfUpdated----"+NumOfUpdated);
						stmtP_Al.close();
						imposObj = null;
					}
				}
			}
			// As in add, the main database is committed before the log is written; logOther is not
			// set here.
			autoCommitNanakoDB4Success();
			//ログの設定と書き込み
			logAction = "OA2704";
			logStatus = "OS0304";
			writeLog();
			autoCommitLogDB4Success();
		} catch (SQLException se){
			se.printStackTrace();
			//ロールバックを行う。
			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw new CommonException("RDB025");
		} catch (CommonException ce){
			ce.printStackTrace();
			//ロールバックを行う。
			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw ce;
		} catch (Exception e){
			e.printStackTrace();
			//ロールバックを行う。
			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw new CommonException("SYS019");
		}
		logger.debug("accessor.Pwp.update(LoginUserEntity,Hashtable):END!!");
	}

	/**
	 * 構築済みパスワードから固定文字部分を取り出す(座標部分は「*」とする)
	 * @param String 構築済みパスワード
	 */
	public static String getFixInfo(String strPw) {
		// Parses the encoded form: a 'P' and its two digits become one '*', and any other
		// character is taken as a prefix whose following character is copied. For example,
		// "FaFbP05Fc" gives "ab*c".
		StringBuffer sbFixInfo = new StringBuffer("");

		for(int i = 0; i < strPw.length(); i++) {
			if(strPw.charAt(i) == 'P') {
				sbFixInfo.append("*");
				i = i + 2;
			} else {
				sbFixInfo.append(strPw.charAt(i + 1));
				i = i + 1;
			}
		}
		return sbFixInfo.toString();
	}

	/**
	 * 構築済みパスワードから座標の並びを表示用文字列にする
	 * @param String 構築済みパスワード
	 */
	public static String getImageInfo(String strPw) {
		// Marks each coordinate with its order of appearance on a 64-cell board whose empty cells
		// show "--". For example, "FaP05P12" puts "01" in cell 5 and "02" in cell 12. A coordinate
		// outside 0 to 63 throws ArrayIndexOutOfBoundsException.
		String[] strPos = new String[64];
		for(int i = 0; i < strPos.length; i++) {
			strPos[i] = "--";
		}
		int iCnt = 1;
		for(int i = 0; i < strPw.length(); i++) {
			if(strPw.charAt(i) == 'P') {
				strPos[Integer.parseInt(strPw.substring(i + 1, i + 3))] = iCnt < 10 ? "0" + iCnt : String.valueOf(iCnt);
				iCnt = iCnt + 1;
				i = i + 2;
			}else {
				// 次の文字(Pw)を飛ばす
				i = i + 1;
			}
		}

		StringBuffer[] sbImageInfo = new StringBuffer[4];
		for(int i = 0; i < sbImageInfo.length; i++) {
			sbImageInfo[i] = new StringBuffer("");
		}
		// The cells are taken in four blocks of 16. Within a block, cell y goes to row y/4, so
		// each row gets four cells from each block: cell s lands in row (s%16)/4 and in column
		// group s/16.
		for(int i = 0; i < strPos.length; i = i + 16) {
			for(int y = 0; y < 16; y++) {
				sbImageInfo[y / 4].append(strPos[i + y] + " ");
			}
				for(int y = 0; y < sbImageInfo.length; y++) {
					// Two spaces separate the four groups in each row, and the fourth block (i =
					// 48) ends each row with a newline.
					sbImageInfo[y].append((i < 48) ? "  " : "\n");
				}
		}
		// Each of the four rows is indented by eleven spaces, and each cell takes three characters
		// including its trailing space.
		String strSP = "           ";
		return strSP + sbImageInfo[0].toString() 
		     + strSP + sbImageInfo[1].toString()
		     + strSP + sbImageInfo[2].toString()
		     + strSP + sbImageInfo[3].toString();
	}
}
