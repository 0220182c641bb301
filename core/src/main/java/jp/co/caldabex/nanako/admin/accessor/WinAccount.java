/*
 * Reads and deletes a user's Windows account entries, keyed by alias login ID, group ID and domain
 * name. getList collects what the bean-layer WinAccount finds for each alias into a new User
 * model. clear deletes each listed domain entry for each alias, commits once after all the
 * deletes, and then writes an operation log entry naming what it removed. Both walk the user's
 * alias list in order.
 */
package jp.co.caldabex.nanako.admin.accessor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 *
 * <p>Title: WinAccount</p>
 *
 * <p>Description: WIN ACCOUNT Class</p>
 */
public class WinAccount extends CommonAccessor{

	/**
	 * Static, so the static getList and get can log without an instance.
	 */
	private static Logger logger = Logger.getLogger(WinAccount.class.getName());

	/**
	 * コンストラクタ
	 * @param registedLoginID String
	 * @param registedGroupID int
	 * @param clientIP String
	 * @param infoOrigin String
	 * @throws CommonException
	 */
	public WinAccount(String registedLoginID, int registedGroupID,
			String clientIP, String infoOrigin)
			throws CommonException {
		super(WinAccount.class.getName(),
				registedLoginID, registedGroupID,
				clientIP, infoOrigin);
	}



	/**
	 * WIN ACCOUNTのリスト取得
	 * @param mUser UserModel
	 * @return alias UserModel
	 * @throws CommonException, ValidationException
	 */
	public static jp.co.caldabex.nanako.admin.model.User getList(jp.co.caldabex.nanako.admin.model.User mUser) throws CommonException , ValidationException{
		logger.info("accessor.WinAccount.getList(UserModel):START!");
		//引数のモデルjp.co.caldabex.nanako.admin.model.Userから必要な情報(List alias)を取得
		int group_id = mUser.getGroupID();
		logger.debug("group_id=" + group_id);
		// A null alias list makes size() throw inside the try, which surfaces as CommonException
		// RDB022; an empty list returns null.
		List aliasList = mUser.getAlias();
		Alias mAlias2 = new Alias();
		jp.co.caldabex.nanako.admin.model.User mUser2 = new jp.co.caldabex.nanako.admin.model.User();
		boolean nullFlag = true;	//WIN ACCOUNT情報がUserModelにセットされたか否かの判断を行うためのフラグ

		try {
			//aliasリスト内の各aliasに対して処理をする
			for(int i=0;i<aliasList.size();i++){
				//1つ分のalias情報を取得
				Alias mAlias = (Alias)aliasList.get(i);
				String alias = mAlias.getLoginID();
				//beanを生成
				jp.co.caldabex.nanako.admin.bean.WinAccount win_account =
						new jp.co.caldabex.nanako.admin.bean.WinAccount(alias,group_id);
				// Aliases with no stored entries are skipped and leave nullFlag unchanged.
				if(win_account.size()==0){
					continue;
				}
				logger.debug("win_account.size()=" + win_account.size());
				//リストを取得
				mAlias2 = win_account.getList();
				// A non-null result marks success and is tagged with the alias login ID before
				// being set on the new User.
				if(mAlias2!=null){
					nullFlag = false;	//情報が取得出来たのでdisabled(trueの状態から変わる)
					//取得したaliasの各々にLoginIDをセット(Listの取得時点で必要無)
					mAlias2.setLoginID(alias);

					//UserModelにセット
					mUser2.setAlias(mAlias2);
				}
			}

			// Returns null unless at least one alias yielded a non-null Alias; for example, two
			// aliases that both report size 0 give null.
			if(!nullFlag){
				//取得に成功した場合
				return mUser2;
			}else{
				//取得にまったく成功しなかった場合(aliasList内に存在する情報が0)
				return null;
			}
		} catch (ValidationException ve) {
			ve.printStackTrace();
			throw ve;
		} catch (CommonException ce) {
			ce.printStackTrace();
			throw ce;
		} catch (Exception e) {
			// Any other exception, runtime ones included, is wrapped as CommonException RDB022,
			// while validation and common exceptions pass through unchanged.
			e.printStackTrace();
			throw new CommonException("RDB022");
		}
	}

	/**
	 * XX（検討中）
	 * @param mAlias AliasModel
	 * @return AliasModel
	 */
	public static Alias get(Alias mAlias){
		logger.info("accessor.WinAccount.get(AliasModel):START!");

		//未完成
		return null;
	}


	/**
	 * WIN ACCOUNTの削除
	 * @param mUser UserModel
	 * @throws CommonException, ValidationException
	 */
	public void clear(jp.co.caldabex.nanako.admin.model.User mUser) throws CommonException, ValidationException{
		logger.info("accessor.WinAccount.clear(LoginUserEntity,UserModel):START!");
		int group_id = mUser.getGroupID();
		logger.debug("group_id=" + group_id);
		// Collects the log detail as alias:domain,domain groups separated by spaces. For example,
		// alias a1 with domains d1 and d2, then a2 with none, gives "a1:d1,d2 a2:".
		StringBuffer sbOther = new StringBuffer();

		List aliasList = mUser.getAlias();
		StringBuffer sbPrepareQuery = new StringBuffer();
		int NumOfUpdated = 0;
		try {
			logger.debug("aliasList.size()=" + aliasList.size());
			for(int i=0;i<aliasList.size();i++){
				//1つ分のalias情報を取得
				Alias mAlias = (Alias)aliasList.get(i);
				ArrayList winAccountList = mAlias.getWin_account_model();
				String alias = mAlias.getLoginID();
				logger.debug("-- alias=" + alias + " --------------------");
				sbOther.append(alias + ":");

				// Deleting up to capacity empties the buffer, because delete caps the end at the
				// current length; the same three-key delete is rebuilt for each alias.
				sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
				sbPrepareQuery.append("delete from WIN_ACCOUNT");
				sbPrepareQuery.append(" where (LOGIN_ID=?)");
				sbPrepareQuery.append(" and (GROUP_ID=?)");
				sbPrepareQuery.append(" and (DOMAIN_NAME=?)");

				logger.debug("winAccountList.size()=" + winAccountList.size());
				for(int j=0;j<winAccountList.size();j++){

					jp.co.caldabex.nanako.admin.model.WinAccount mWinAccount =
							(jp.co.caldabex.nanako.admin.model.WinAccount)winAccountList.get(j);
					//1つ分の情報を取得
					String domain_name = mWinAccount.getDomainName();
					logger.debug("-- domain_name=" + domain_name + " --");

					// Each domain gets its own prepared and executed delete, and a count of 0 rows
					// is not treated as an error.
					stmtP = this.connNanakoDB.prepareStatement(sbPrepareQuery.toString());
					stmtP.setString(1, alias);
					stmtP.setInt(2, group_id);
					stmtP.setString(3, domain_name);

					logger.debug("stmtP------" + stmtP.toString());
					NumOfUpdated = stmtP.executeUpdate();
					logger.debug("NumOfUpdated----" + NumOfUpdated);
					stmtP.close();

					//書き込み対象リストにセット
					sbOther.append(domain_name);
					//リストの最後でないとき
					if(j!=winAccountList.size()-1){
					    sbOther.append(",");
					}
				}
				//リストの最後でないとき
				if(i!=aliasList.size()-1){
				    sbOther.append(" ");
				}
			}
			// A single commit follows all the deletes; a failing delete sends control to
			// rollbackNanakoDB4Failed instead.
			autoCommitNanakoDB4Success();

			//logActionをセット
			this.logAction = "OA0107";	//【Winアカウント削除】
			this.logStatus = "OS0309";	//成功
			this.logOther = sbOther.toString();
			// The log entry is written only after the commit above; on failure the catch blocks
			// roll back and no log entry is written here.
			writeLog();
			autoCommitLogDB4Success();

		} catch (ValidationException ve) {
			ve.printStackTrace();
			rollbackNanakoDB4Failed();
			throw ve;
		} catch (SQLException se) {
			// SQL failures become CommonException RDB024 after the rollback.
			se.printStackTrace();
			rollbackNanakoDB4Failed();
			throw new CommonException("RDB024");
		}
		logger.info("accessor.WinAccount.clear(LoginUserEntity,UserModel):END!");
	}
}
