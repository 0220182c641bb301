/*
 * Keeps an in-memory map from group id to prohibited-image and prohibited-operation policy
 * (PwpAuth). The map is filled when the class loads and rebuilt on demand by refreshPwp. Lookups
 * treat every group id of 100 or less as key 0. refreshPwp builds a complete new map and then
 * swaps the shared reference, so readers see either the old map or the new one.
 */
package jp.co.caldabex.nanako.server.manager;

import java.util.HashMap;

import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.ProhibitionImage;
import jp.co.caldabex.nanako.admin.model.PwpAuth;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

public class Pwp
{

	/**
	 * ロガー
	 */
	private static Logger logger = Logger.getLogger(Pwp.class.getName());

	/**
	 * 禁止画像/禁止操作
	 */
	private static HashMap pwpHash = null;


	static
	{
		// Load failures are caught inside init, so class loading still succeeds, but pwpHash stays
		// null until a later refreshPwp succeeds.
		init();
	}

	/**
	 * CCMS::nanako初期化処理
	 */
	public static void init()
	{

		logger.debug("manager.Pwp.init():START!");

		try
		{
			//禁止画像/禁止操作情報の初期化
			refreshPwp();
		}
		catch (Exception e)
		{
			logger.fatal("");
			e.printStackTrace();
		}

		logger.debug("manager.Pwp.init():END!");
	}

	/**
	 * 指定されたプロセス名が禁止かどうかを、特定グループIDに基づいて判定します。
	 *
	 * @param password 判定対象パスワード
	 * @param group_id 特定グループ
	 * @return 判定結果
	 */
	public static boolean getProhibitionImage(String password, int group_id)
	{

		logger.debug("manager.Pwp.getProhibitionImage(str,int):START!");

		//グループID 100以下は既定(0)の情報を使用する
		if (group_id <= 100)
		{
			group_id = 0;
		}
		ProhibitionImage prohibition_image = null;
		// If the group has no map entry, the cast gives null and the getGroup_id call throws. The
		// catch blocks swallow that, so the method returns false.
		try
		{
			//グループIDにあわせて、イメージデータをロードします
			prohibition_image = new ProhibitionImage(password, ((PwpAuth) pwpHash.get(group_id))
					.getGroup_id());
		}
		catch (CommonException ce)
		{
			ce.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Only exactly one matching row counts as prohibited; zero rows or several rows give
		// false.
		if (prohibition_image != null && prohibition_image.size() == 1)
		{
			logger.debug("ProhibitionImage hit!!");
			return true;
		}
		return false;
	}

	/**
	 * 禁止画像／禁止操作情報を取得
	 *
	 * @param group_id グループID
	 * @return 禁止画像／禁止操作情報
	 */
	public static jp.co.caldabex.nanako.admin.model.Pwp getPwp(int group_id)
	{

		logger.debug("manager.Pwp.getPwp(int):START!");

		//グループID 100以下は既定(0)の情報を使用する
		if (group_id <= 100)
		{
			group_id = 0;
		}

		return (PwpAuth) pwpHash.get(group_id);
	}

	/**
	 * 禁止画像/禁止操作再読み込み
	 */
	public static void refreshPwp() throws Exception
	{

		logger.debug("manager.Pwp.refreshPwp():START!");

		try
		{
			//---------------------------
			//禁止操作ハッシュの作成
			//---------------------------
			//PWPをロードします
			jp.co.caldabex.nanako.admin.bean.Pwp pwp = new jp.co.caldabex.nanako.admin.bean.Pwp();
			HashMap<Integer, PwpAuth> hash = pwp.getList();
			hash.put(100, hash.get(0));
			Group group = new Group(100, "");
			group.beforeFirst();
			while (group.next())
			{
				// A group with no policy of its own takes its policy_parent's entry. That parent
				// is found only if it came from the loaded list or was filled earlier in this
				// loop; otherwise the child maps to null.
				if (hash.get(group.getInt("group_id")) == null)
				{
					hash.put(group.getInt("group_id"), hash.get(group.getInt("policy_parent")));
				}
			}
			hash.put(1, hash.get(0));
			hash.put(2, hash.get(0));

			synchronized (Pwp.class)
			{
				pwpHash = hash;
			}
		}
		catch (Exception e)
		{
			logger.error("*****refreshPwp()ERROR!!*****");
			e.printStackTrace();
			throw e;
		}

		logger.debug("manager.Pwp.refreshPwp():END!");
	}

}
