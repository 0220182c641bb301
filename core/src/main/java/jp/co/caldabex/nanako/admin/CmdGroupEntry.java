/*
 * Command-line tool that creates or updates one group, chosen by the operation system property
 * ("insert" or "update"). The group ID, name and realm come from three command-line arguments; the
 * max count, admin flag, administrator login and IP address come from system properties. The
 * constructor runs init and then the privilege check. doExecute builds a model Group, calls the
 * accessor's add or update, and releases the accessor in a finally block. After an insert it
 * registers the new group ID through addGroup2MaximumRegister and turns a non-empty server error
 * list into SYS047. main maps the outcome to an exit code: 0 on success, 2 for MNG300 during
 * construction, 3 for a CommonException from doExecute, and 1 for validation, argument and other
 * errors.
 */
package jp.co.caldabex.nanako.admin;


import java.io.FileInputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Properties;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.accessor.LoginUserEntity;
import jp.co.caldabex.nanako.admin.bean.HandlerPrivilege;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.model.Group;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

public class CmdGroupEntry extends CommonController implements CmdAdminInterface {
    private static Logger logger = Logger.getLogger(CmdGroupEntry.class.getName());

    protected String IP_ADDRESS = "127.0.0.1";
    /**
     * Set by init for "insert" or "update"; both stay null for any other operation.
     */
    protected String strForLogAction;
    protected String strForLogStatus;

    protected LoginUser    login;
    protected String strGroup_ID;


    protected String strGroup_Name;
    /**
     * init replaces this default and the admin flag default with the max_count and admin_flag
     * properties, which doExecute then parses with Integer.parseInt.
     */
    protected String strMax_Count = "0";
    protected String strAdminFlag = "0";
    protected String strRealm = null;
    protected String strOperation;

    /**
     * Arguments are ID, name and realm; for insert, doExecute never reads the ID argument, and
     * strGroup_ID is overwritten with the generated ID.
     */
    public CmdGroupEntry(String strInputID, String strInputName, String strRealm)
			  throws CommonException, Exception {

        try{
            init(strInputID, strInputName, strRealm);
	    	isPrivilege("CmdGroupEntry");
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

		// Keeps only the bits present in both sets; for example, user {2,4} with handler {4}
		// leaves {4} and passes, while an empty result throws MNG300.
		privilegeBitset.and(handlerBitset);

		//============================================
		// An empty intersection means no permission
		//============================================
		if(privilegeBitset.toString().equals("{}")){
		    throw new CommonException("MNG300");
		}

	}

     protected void init(String strInputID, String strInputName, String strRealm)
    throws Exception {

        logger = Logger.getLogger(CmdGroupEntry.class.getName());

        String strAdministratorLoginID  = System.getProperty("administrator_loginid");
        logger.info("strAdministratorLoginID = " + strAdministratorLoginID);

        IP_ADDRESS = System.getProperty("ip_address");
        logger.info("IP_ADDRESS = " + IP_ADDRESS);

        strGroup_ID    = strInputID;
        logger.info("strGroup_ID = " + strGroup_ID);

        strGroup_Name  = strInputName;
        logger.info("strGroup_Name = " + strGroup_Name);

        strMax_Count     = System.getProperty("max_count");
        logger.info("strMax_Count = " + strMax_Count);

        strAdminFlag     = System.getProperty("admin_flag");
        logger.info("strAdminFlag = " + strAdminFlag);

        // this. is needed because the parameter hides the field of the same name.
        this.strRealm    = strRealm;
        logger.info("strRealm = " + strRealm);

        strOperation   = System.getProperty("operation");

        super.mLoginUserEntity = LoginUserEntity.get(strAdministratorLoginID);

        // Any other operation value leaves both log codes null, and doExecute then runs neither
        // branch and returns normally.
        if(strOperation.equals("insert")){
	        strForLogAction  = "OA0902";
	        strForLogStatus  = "OS0301";
	    }
	    else if(strOperation.equals("update")){
	        strForLogAction  = "OA0904";
	        strForLogStatus  = "OS0302";
	    }

        String filename = "";

        try{
            String tempstr = System.getProperty("nanako.param");
            // The nanako.param value must end with a path separator because the file name is
            // appended to it directly.
            filename = tempstr + "nanakoapi.props";

            Properties p = new Properties();
            p.load(new FileInputStream(filename));

            String strKeyStore         = p.getProperty("URL_KEYSTORE");
            String strKeyStorePassword = p.getProperty("KEYSTORE_PSWD");

            // Re-adding an installed provider is a no-op that returns -1.
            Security.addProvider(Security.getProvider("SunJSSE"));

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

    protected void doExecute() throws CommonException, ValidationException, Exception{
        Group mgroup = null;
        ArrayList error_list = null;
        if(strOperation.equals("insert")){
            // For insert the model is built from the name only; its ID is read back from the model
            // after add returns.
            mgroup = new Group(strGroup_Name);
            // For example, admin_flag "1" becomes 1; a non-numeric value throws
            // NumberFormatException, which main's inner catches do not cover, so the run exits
            // with 1.
            mgroup.setAdminNews(Integer.parseInt(strAdminFlag));
            mgroup.setMaxUser(Integer.parseInt(strMax_Count));
            mgroup.setRealm(strRealm);

            logger.debug("GROUP_NAME=" + strGroup_Name);
            logger.debug("ADMIN_NEWS=" + strAdminFlag);
            logger.debug("MAX_USER=" + strMax_Count);
            logger.debug("REALM=" + strRealm);

            jp.co.caldabex.nanako.admin.accessor.Group agroup = new jp.co.caldabex.nanako.admin.accessor.Group(super.mLoginUserEntity.getLoginID(), super.mLoginUserEntity.getGroupID(), IP_ADDRESS, "cmd");
            try{
                // add returns the list of auth servers that failed to refresh; the list is checked
                // after the insert branch.
                error_list = agroup.add(mLoginUserEntity, mgroup);
            }
            finally{
	            if (agroup != null) {
	            	agroup.destroy();
	            	agroup = null;
	            }
	        }
	    }
        else if (strOperation.equals("update")){
        	jp.co.caldabex.nanako.admin.accessor.Group agroup = new jp.co.caldabex.nanako.admin.accessor.Group(super.mLoginUserEntity.getLoginID(), super.mLoginUserEntity.getGroupID(), IP_ADDRESS, "cmd");
        	// Checks the ID before Integer.parseInt and before the model is built, as the delete
        	// command also does.
        	agroup.doGroupIDCheck(strGroup_ID, "update");
            mgroup = new Group(Integer.parseInt(strGroup_ID));
            mgroup.setGroupName(strGroup_Name);
            mgroup.setAdminNews(Integer.parseInt(strAdminFlag));
            mgroup.setMaxUser(Integer.parseInt(strMax_Count));
            mgroup.setRealm(strRealm);

            logger.debug("GROUP_ID=" + strGroup_ID);
            logger.debug("GROUP_NAME=" + strGroup_Name);
            logger.debug("ADMIN_NEWS=" + strAdminFlag);
            logger.debug("MAX_USER=" + strMax_Count);
            logger.debug("REALM=" + strRealm);

            try{
                // update's return value is not kept, so error_list stays null on this path, and
                // the size check below runs only for insert.
                agroup.update(mLoginUserEntity, mgroup);
            }
            finally{
                if (agroup != null) {
                	agroup.destroy();
                	agroup = null;
                }
            }
        }
        
        if(strOperation.equals("insert")){
            int iGroup_ID = mgroup.getGroupID();
            // The generated ID replaces the command-line ID so that registration uses the new
            // group's ID.
            strGroup_ID = String.valueOf(iGroup_ID);

            // Registration happens before the error list is examined, so it is done even when
            // SYS047 follows.
            addGroup2MaximumRegister(logger, strGroup_ID);

            //----------------------------------------------
            // Report auth servers that failed to refresh
            //----------------------------------------------
            if(error_list.size() != 0){
                logger.warn("Error occuerd!! : refreshPwp(Group.add)");
                for(int svr=0; svr < error_list.size(); svr++){
                    logger.warn("...Auth server : " + (String)error_list.get(svr));
                }
                throw new CommonException("SYS047");
            }
        }
    }


     private void outputValidationExceptionMessages(ValidationException validex)
     throws CommonException {

		// beforeFirst resets the cursor so that next() visits every collected error, and each one
		// is logged and printed to stdout.
		validex.beforeFirst();
		while (validex.next()) {
            logger.error(validex.getErrorCode() + " : " + validex.getErrorMessage());
            System.out.println(validex.getErrorMessage());
        }
    }

    public static void main(String[] args) {

        try{
            // Fewer than three arguments throw ArrayIndexOutOfBoundsException, which is handled
            // below with exit 1.
            CmdGroupEntry cge= new CmdGroupEntry(args[0], args[1], args[2]);

            try{
                cge.doExecute();
            }
            catch(CommonException comex){
	            logger.warn("CommonException error occuerd!");
	            System.out.println(comex.getErrorMessage());
	            System.exit(3);
            }
            catch(ValidationException validex){
	            logger.error("ValidationException error occuerd!");
	            cge.outputValidationExceptionMessages(validex);
	            System.exit(1);
            }

            // destroy runs only on the success path, just before exit 0.
            cge.destroy();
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
            System.out.println(ex.getErrorMessage());
            ex.printStackTrace();
            System.exit(1);
        }
        catch(Exception ex){
            logger.error("Unexpected error!");
            ex.printStackTrace();
            System.exit(1);
        }
    }
}
