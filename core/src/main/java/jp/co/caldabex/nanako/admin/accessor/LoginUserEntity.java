/*
 * Looks up a login user through the bean-layer LoginUserEntity and returns its model. The two
 * static get methods differ only in how the bean is keyed (login ID alone, or group ID plus login
 * ID), and neither needs an accessor instance.
 */
package jp.co.caldabex.nanako.admin.accessor;

import jp.co.caldabex.util.CommonException;

public class LoginUserEntity extends CommonAccessor {
    public LoginUserEntity() throws CommonException{

    }

    public LoginUserEntity(String registedLoginID, int registGroupID, String clientIP,
						  String infoOrigin) throws CommonException{
		super(Template.class.getName(),registedLoginID,registGroupID, clientIP, infoOrigin);

    }

	/**
	 * Builds a bean keyed by the login ID and returns whatever its get() yields; exceptions from
	 * the bean pass through unchanged.
	 */
	public static jp.co.caldabex.nanako.admin.model.LoginUserEntity get(
					String loginID) throws Exception{

		jp.co.caldabex.nanako.admin.bean.LoginUserEntity bLoginUserEntity
							= new jp.co.caldabex.nanako.admin.bean.LoginUserEntity(loginID);

		jp.co.caldabex.nanako.admin.model.LoginUserEntity mLoginUserEntity
							= bLoginUserEntity.get();

		return mLoginUserEntity;

	}

	/**
	 * Static lookup by group ID and login ID (without realm), as the command line tools know them.
	 */
	public static jp.co.caldabex.nanako.admin.model.LoginUserEntity get(
					int groupID, String loginID) throws Exception{

		jp.co.caldabex.nanako.admin.bean.LoginUserEntity bLoginUserEntity
							= new jp.co.caldabex.nanako.admin.bean.LoginUserEntity(groupID, loginID);

		return bLoginUserEntity.get();
	}

}
