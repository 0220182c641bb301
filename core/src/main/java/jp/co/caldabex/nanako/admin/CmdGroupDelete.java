/*
 * Command-line tool that deletes one group, configured entirely from JVM system properties. main
 * builds the command, and the constructor runs init and then isPrivilege, so a failed privilege
 * check stops the run before anything is deleted. doExecute validates the group ID, loads the
 * group's name, deletes the group through the accessor (released in a finally block) and then
 * calls deleteGroup2MaximumRegister. main turns the outcome into an exit code: 0 on success, 2 for
 * the MNG300 error, and 1 for every other failure.
 */
package jp.co.caldabex.nanako.admin;


import java.io.FileInputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Properties;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.accessor.Group;
import jp.co.caldabex.nanako.admin.accessor.LoginUserEntity;
import jp.co.caldabex.nanako.admin.bean.HandlerPrivilege;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

public class CmdGroupDelete extends CommonController implements CmdAdminInterface {
    private static Logger logger = Logger.getLogger(CmdGroupDelete.class.getName());

    /**
     * init overwrites this default with the ip_address property, so the value becomes null when
     * that property is unset.
     */
    protected String IP_ADDRESS = "127.0.0.1";
    protected String strForLogAction = "OA0905";
    protected String strForLogStatus = "OS0307";

    protected String strGroup_ID;
    /**
     * Only the exact string "1" turns the flag on in doExecute; any other value, such as "0" or
     * "true", means false.
     */
    protected String strUserDeleteFlag = "0";


    public CmdGroupDelete() throws CommonException, Exception {
        try{
            // init must run first because isPrivilege reads mLoginUserEntity, which init sets.
            init();
	    isPrivilege("CmdGroupDelete");
        }
        catch(CommonException ex){
            logger.error("Initialize Error! : CommonException occuerd.");
            throw ex;
        }
        catch(Exception ex){
            logger.error("Initialize Error! : Exception occuerd.");
            throw ex;
        }
    }

    /*****************************************************************************************************************
     * ----------------------------------------------------------------------
     * Checks that the login user's privileges overlap those required by the given handler class.
     * ----------------------------------------------------------------------
     ***************************************************************************************************************  */
    public void isPrivilege(String strClassName)
			throws CommonException, Exception{

		String strWhere = null;
		Privilege privilege = null;
		BitSet privilegeBitset = null;
		BitSet handlerBitset = null;

     	strWhere = Utils.makeWhereString(super.mLoginUserEntity.getGroupID());

		privilege = new Privilege(super.mLoginUserEntity.getUserID(),
						   	strWhere);

		privilegeBitset = privilege.getBitset();

	    HandlerPrivilege handler_privilege = new HandlerPrivilege(strClassName);

		handlerBitset = handler_privilege.getBitset();

		// BitSet.and changes privilegeBitset in place to the intersection: user bits {1,3} with
		// handler bits {3,5} give {3} and pass, while handler bits {5} give an empty set and
		// MNG300 is thrown.
		privilegeBitset.and(handlerBitset);

		//============================================
		// An empty intersection means no permission
		//============================================
		if(privilegeBitset.toString().equals("{}")){
		    throw new CommonException("MNG300");
		}
	}

    protected void init()
    throws Exception {
        logger = Logger.getLogger(CmdGroupDelete.class.getName());

        String strAdministratorLoginID  = System.getProperty("administrator_loginid");
        logger.info("strAdministratorLoginID = " + strAdministratorLoginID);

        strGroup_ID    = System.getProperty("group_id");
        logger.info("strGroup_ID = " + strGroup_ID);

        IP_ADDRESS = System.getProperty("ip_address");
        logger.info("IP_ADDRESS = " + IP_ADDRESS);

        strUserDeleteFlag = System.getProperty("user_delete_flag");
        logger.info("strUserDeleteFlag = " + strUserDeleteFlag);

        // Loads the acting administrator from the administrator_loginid property; every later
        // privilege check and accessor call uses this entity.
        super.mLoginUserEntity = LoginUserEntity.get(strAdministratorLoginID);

        String filename = "";
        try{
            String tempstr = System.getProperty("nanako.param");
            // nanako.param is joined directly to the file name, so it must end with a separator:
            // "conf/" gives "conf/nanakoapi.props".
            filename = tempstr + "nanakoapi.props";

            Properties p = new Properties();
            p.load(new FileInputStream(filename));

            String strKeyStore         = p.getProperty("URL_KEYSTORE");
            String strKeyStorePassword = p.getProperty("KEYSTORE_PSWD");

            // Security.addProvider does nothing and returns -1 when the provider is already
            // installed, so repeated runs in one JVM do not add it twice.
            Security.addProvider(Security.getProvider("SunJSSE"));

            // These standard JSSE properties make later SSL connections in this JVM use the
            // keystore named in the props file.
            System.setProperty("javax.net.ssl.keyStore",         strKeyStore);
            System.setProperty("javax.net.ssl.keyStorePassword", strKeyStorePassword);
        }
        catch(Exception ex){
            ex.printStackTrace();
            logger.error("File open error occuerd!! [ nanakoapi.props ] : " + filename);
            throw ex;
        }

        logger.debug("===== Initialize finish =====");
    }

    protected void destroy() {
        logger.debug("===== Destroy finish =====");
    }

    protected void doExecute() throws CommonException, Exception, ValidationException{
     	logger.info("LoginID = " + super.mLoginUserEntity.getLoginID());

        Boolean bUserDeleteFlag = false;
        if(strUserDeleteFlag.equals("1")){
            bUserDeleteFlag = true;
        }

        logger.debug("GROUP_ID=" + strGroup_ID);
        logger.debug("USER_DELETE_FLAG=" + bUserDeleteFlag);

        Group agroup = new Group(super.mLoginUserEntity.getLoginID(), super.mLoginUserEntity.getGroupID(), IP_ADDRESS, "cmd");

    	// Runs before Integer.parseInt; a non-numeric ID that passes this check still reaches
    	// parseInt, whose NumberFormatException ends in main's generic handler with exit 1.
    	agroup.doGroupIDCheck(strGroup_ID, "delete");

        jp.co.caldabex.nanako.admin.model.Group mgroup = new jp.co.caldabex.nanako.admin.model.Group(Integer.parseInt(strGroup_ID));

        jp.co.caldabex.nanako.admin.bean.Group bGroup = new jp.co.caldabex.nanako.admin.bean.Group(mgroup);
        // Fills the model with the stored group name before the delete call.
        mgroup.setGroupName(bGroup.getGroupName(strGroup_ID));

        ArrayList error_list = null;
        try{
            error_list = agroup.delete(super.mLoginUserEntity, mgroup, bUserDeleteFlag);
        }
        finally{
            if (agroup != null) {
            	agroup.destroy();
            	agroup = null;
            }
        }

        // Reached only when delete returned without throwing.
        deleteGroup2MaximumRegister(logger, strGroup_ID);
    }


    public static void main(String[] args) {

        try{
	    	CmdGroupDelete cud= new CmdGroupDelete();

            cud.doExecute();
            cud.destroy();
          
            System.exit(0);
        }
        catch(ArrayIndexOutOfBoundsException ex){
            logger.error("Parameter error!");
            ex.printStackTrace();
            System.exit(1);
        }
        catch(CommonException ex){
            //============================================
            // Only a permission error exits with 2
            //============================================
            if(ex.getErrorCode().equals("MNG300")){
                System.exit(2);
            }

            logger.error(ex.getErrorCode() + " : " + ex.getErrorMessage());
            ex.printStackTrace();
            System.exit(1);
        }
        catch(ValidationException validex){
			// Moves to the first validation error and reports only that one, unlike CmdGroupEntry,
			// which loops over all of them.
			validex.first();
            logger.error(validex.getErrorCode() + " : " + validex.getErrorMessage());
            System.out.println(validex.getErrorMessage());
            System.exit(1);
        }
        catch(Exception ex){
            logger.error("Unexpected error!");
            ex.printStackTrace();
            System.exit(1);
        }
    }
}
