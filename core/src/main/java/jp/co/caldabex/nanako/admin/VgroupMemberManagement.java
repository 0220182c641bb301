/*
 * Manages which users belong to a virtual group, driven by the OPERATION URL parameter.
 * processRequest either shows the group's member summary, adds or removes one user, builds a list
 * page for bulk adding or removing, or deletes every membership of the group. Each branch fills
 * request attributes and picks a JSP key. The method then makes sure the shared group,
 * virtual-group and access-level beans are cached in the servlet context, and forwards to the
 * chosen JSP. The three write operations share one pattern on the inherited connection: open
 * "nanakodb", run one prepared statement, commit, write an operation log entry, and roll back and
 * close on failure.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.AccessLevel;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.bean.SetupInfo;
import jp.co.caldabex.nanako.admin.bean.User;
import jp.co.caldabex.nanako.admin.bean.UserVgroupList;
import jp.co.caldabex.nanako.admin.bean.Vgroup;
import jp.co.caldabex.nanako.admin.bean.VgrpBelong;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * Class description <br/>
 * - Intranet Virtual Group Management member management component<br/>
 * Used data bean : Vgroup.java ,User.java,vgrp_belong<br/>
 */
public class VgroupMemberManagement extends CommonController {

    /** log4j. */
    static Logger logger = Logger.getLogger(VgroupMemberManagement.class.getName());

    // ========== constructor ===================================================

    /**
     * Default Constructor.
     *
     * @throws Exception from super class.
     */
    public VgroupMemberManagement() throws Exception {
        // Passes this controller's name to CommonController; any exception raised during that
        // setup reaches whoever creates the servlet.
        super("VgroupMemberManagement");
    }

    // ========== main logic ====================================================

    /**
     * process method.
     *
     * @param params     parameters
     * @param req        HttpServletRequest
     * @param res        HttpServletResponse
     * @param config     ServletConfig
     * @throws ServletException ServletException
     * @throws IOException      IOException
     * @throws SQLException     SQLException
     * @throws CommonException  CommonException
     * @throws Exception        Exception
     */
    @Override
    public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
            throws ServletException,IOException,SQLException,CommonException,Exception{
        String strQuery = null;
        // Runs before any read of the inherited urlParameters field below, so every branch sees
        // what the parent step prepared.
        super.processRequest( params, req, res, config);
        logger.debug(getClass().toString() + " :Start!");

        // getSession(false) never creates a session; the LoginUser stored under "LOGIN" supplies
        // the login and group ids for every operation log entry and for the final info log.
        HttpSession session = req.getSession(false);
        LoginUser login=(LoginUser)session.getAttribute("LOGIN");
        // OPERATION selects one of six branches; a value matching none of them leaves strJspName
        // null while the shared bean setup and attribute copying still run.
        String strOperation = (String)urlParameters.get("OPERATION");
        // Kept as a string for the request attribute; each branch that needs the number parses it
        // inside its own try block, so a non-numeric id surfaces as a CommonException from that
        // branch.
        String strVgroupId = (String)urlParameters.get("VGROUP_ID");
        String strJspName = null;
        // Summary view: operationTop loads the group, its member list and the counts the page
        // shows.
        if( strOperation.equals("top") ){
            //****** member management top ******
            operationTop(req, strVgroupId);
            strJspName = "JSP.VgrpMemberManageTop";

            //******* new join ********************
        }else if(strOperation.equals("entry")){
            // A ValidationException thrown by the checks in operationEntry leaves processRequest
            // before any forward, so this JSP is reached only after a successful insert.
            operationEntry(req, strVgroupId, login);
            strJspName = "JSP.VgrpMemberManageEntry";

            //********* expulsion *********************
        }else if(strOperation.equals("expulsion")){
            // Same flow as entry: validation failures propagate out, and the JSP is shown only
            // after the delete has committed.
            operationExpulsion(req, strVgroupId, login);
            strJspName = "JSP.VgrpMemberManageExpulsion";

            //********* new join high speed ************************
        }else if(strOperation.equals("entryList")){
            // Bulk-add list: shows every eligible user, plus a lookup of who is already a member
            // of this virtual group.
            User user = null;
            UserVgroupList userVgrpList = null;
            Hashtable hashUserVgrpList = new Hashtable();
            VgrpBelong vgrpBelong = null;
            try{
                // The same four filters as the count in operationTop (not deleted, KIND 1, neither
                // ADMIN nor SUB_ADMIN) define an eligible user; sorting by group then user keeps
                // each group's users together.
                strQuery = "select USER_ID,NAME,GROUP_ID from usermaster "
                        + "where"
                        + " DELETE_FLAG != 1 and KIND = 1 and ADMIN != 1 and SUB_ADMIN != 1"
                        + " order by GROUP_ID,USER_ID";
                user = new User(strQuery);
                // Current members of this virtual group, read row by row only to build the key set
                // below.
                userVgrpList = new UserVgroupList(Integer.parseInt(strVgroupId));
                userVgrpList.beforeFirst();
                // Each member becomes the key USER_ID followed directly by GROUP_ID, with a null
                // group treated as empty; user "u01" in group "101" gives key "u01101", and user
                // "u01" with no group gives "u01".
                while(userVgrpList.next()){
                    String strUserId = userVgrpList.getString("USER_ID");
                    String strGroupId = "";
                    if(userVgrpList.getString("GROUP_ID") != null)
                        strGroupId = userVgrpList.getString("GROUP_ID");
                    // The value is always an empty string; only the presence of the key carries
                    // meaning.
                    hashUserVgrpList.put(strUserId+strGroupId,"");
                }//end of while()
                // Built with no arguments; its user/group table goes to the JSP as
                // HASH_VGRP_BELONG.
                vgrpBelong = new VgrpBelong();
                logger.debug("vgrpBelong.size():" + vgrpBelong.size());
            }catch(SQLException ex){
                // SQL failures are logged with the client address, message and SQLState, then
                // wrapped as RDB022; any other failure is wrapped as SYS020. operationTop and the
                // other read blocks in this class use the same mapping.
                logger.error(req.getRemoteAddr() + "," + ex.getMessage()
                            + "," + ex.getSQLState());
                ex.printStackTrace();
                throw new CommonException("RDB022",ex);
            }catch(Exception ex){
                ex.printStackTrace();
                throw new CommonException("SYS020",ex);
            }
            // In entry mode the count is the number of eligible users listed. In
            // expulsion mode it is the number of rows returned by the join.
            req.setAttribute("USER_MEN_NUM",String.valueOf(user.size()));
            req.setAttribute("USER",user);
            req.setAttribute("HASH_USER_VGROUP_LIST",hashUserVgrpList);
            req.setAttribute("HASH_VGRP_BELONG",vgrpBelong.getHashtableUserGroup());
            //////////// ASP STA ///////////////
            if( "ON".equals(ServerLicense.isSerialCodeASPMode()) ){
                // Only when the license reports ASP mode as "ON" is REALM_SEPARATOR added, read
                // from the first SetupInfo row.
                SetupInfo setupinfo = new SetupInfo();
                setupinfo.first();
                String strRealmSepa = setupinfo.getString("REALM_SEPARATOR");
                req.setAttribute( "REALM_SEPARATOR", strRealmSepa );
            }
            //////////// ASP END ///////////////
            strOperation = "entry";
            // Both list branches render the same input JSP. OPERATION is rewritten to "entry" so
            // that the OPERATION attribute set near the end tells the JSP which mode it is in.
            strJspName = "JSP.VgrpMemberManageListInput";

            //******** expulsion high speed **********************
        }else if(strOperation.equals("expulsionList")){
            // Bulk-remove list: shows only eligible users who currently belong to this virtual
            // group.
            User user = null;
            VgrpBelong vgrpBelong = null;
            try{
                // the virtual group id is numeric; parse it before it goes into the SQL literal
                int intVgroupId = Integer.parseInt(strVgroupId);
                // The join matches on both USER_ID and GROUP_ID, so a membership row is listed
                // only when its group equals the user's group in usermaster; the eligibility
                // filters are the same as in the entry list.
                strQuery = "select usermaster.USER_ID,usermaster.NAME,usermaster.GROUP_ID "
                        + "from usermaster,vgrp_belong "
                        + "where "
                        + "usermaster.USER_ID = vgrp_belong.USER_ID "
                        + "and usermaster.GROUP_ID = vgrp_belong.GROUP_ID "
                        + "and vgrp_belong.VGROUP_ID = '" + intVgroupId + "' "
                        + "and usermaster.DELETE_FLAG != 1 and usermaster.KIND = 1 and usermaster.ADMIN != 1 and usermaster.SUB_ADMIN != 1"
                        + " order by usermaster.GROUP_ID,usermaster.USER_ID";
                user = new User(strQuery);
                logger.debug("user.size() :" + user.size() );
                vgrpBelong = new VgrpBelong();
                logger.debug("vgrpBelong.size():" + vgrpBelong.size());
            }catch(SQLException ex){
                logger.error(req.getRemoteAddr() + "," + ex.getMessage()
                        + "," + ex.getSQLState());
                ex.printStackTrace();
                throw new CommonException("RDB022",ex);
            }catch(Exception ex){
                ex.printStackTrace();
                throw new CommonException("SYS020",ex);
            }
            req.setAttribute("USER_MEN_NUM",String.valueOf(user.size()));
            req.setAttribute("USER",user);
            // In this mode no member lookup is needed, so an empty table is passed and the
            // attribute is never null for the shared JSP.
            req.setAttribute("HASH_USER_VGROUP_LIST",new Hashtable());
            req.setAttribute("HASH_VGRP_BELONG",vgrpBelong.getHashtableUserGroup());
            //////////// ASP STA ///////////////
            if("ON".equals(ServerLicense.isSerialCodeASPMode())){
                SetupInfo setupinfo = new SetupInfo();
                setupinfo.first();
                String strRealmSepa = setupinfo.getString("REALM_SEPARATOR");
                req.setAttribute( "REALM_SEPARATOR", strRealmSepa );
            }
            //////////// ASP END ///////////////
            strOperation = "expulsion";
            // Rewritten to "expulsion" so the shared JSP receives the removal mode.
            strJspName = "JSP.VgrpMemberManageListInput";

            //******** all expulsion **********************
        }else if(strOperation.equals("pluralExpulsion")){
            // Removes every membership row of this virtual group in one statement.
            operationPluralExpulsion( req, login, strVgroupId );
            strJspName = "JSP.VgrpMemberPluralExpulsion";
        }

        // These beans are shared by all requests through the servlet context; each one is built
        // and stored only the first time it is found missing, and later requests reuse it.
        Group group = (Group)config.getServletContext().getAttribute( "GROUP" );
        Vgroup vgroup = (Vgroup)config.getServletContext().getAttribute( "VGROUP" );
        AccessLevel access_level = (AccessLevel)config.getServletContext().getAttribute( "ACCESS_LEVEL" );
        try{
            if(group == null){
                // Lists non-deleted groups with GROUP_ID of at least 100. SORT_GROUP_NAME is ''
                // for group 100 and the group's name otherwise, so group 100 sorts first. For
                // example, 100 "Root" and 101 "Alpha" order as 100, then 101, because '' sorts
                // before 'Alpha'.
                group = new Group("select GROUP_ID,GROUP_NAME,REALM, CASE WHEN GROUP_ID='100' THEN '' ELSE GROUP_NAME END AS SORT_GROUP_NAME from groupmaster where (DELETE_FLAG!='1') and (GROUP_ID>=100) order by SORT_GROUP_NAME");
                config.getServletContext().setAttribute( "GROUP", group );
            }
            if(vgroup == null){
                // The (byte) cast selects the byte-parameter constructor, not the int one that
                // operationTop calls with a virtual group id.
                vgroup = new Vgroup((byte) 1);
                config.getServletContext().setAttribute( "VGROUP", vgroup );
            }
            if(access_level == null){
                access_level = new AccessLevel();
                config.getServletContext().setAttribute( "ACCESS_LEVEL", access_level );
            }
        }catch(SQLException ex){
            logger.error(req.getRemoteAddr() + "," + ex.getMessage()
                    + "," + ex.getSQLState());
            ex.printStackTrace();
            throw new CommonException("RDB022",ex);
        }catch(Exception ex){
            ex.printStackTrace();
            throw new CommonException("SYS020",ex);
        }

        // Set for every operation so the JSP always receives the raw id string and the operation
        // (possibly rewritten).
        req.setAttribute("VGROUP_ID",strVgroupId);
        req.setAttribute("OPERATION",strOperation);

        ServletContext sc = config.getServletContext();
        // The JSP key is turned into a path by Utilities.getJSPName and forwarded with a leading
        // "/".
        sc.getRequestDispatcher( "/" + Utilities.getJSPName( strJspName ) ).forward( req, res );
        // Logged after the forward returns, recording the client address and the original login
        // id.
        logger.info(req.getRemoteAddr() +  "," + login.getOrgLoginID());
    }

    /**
     * top Operation.
     * @param req        HttpServletRequest
     * @param strVgroupId  virtual group id
     * @throws CommonException CommonException
     * @throws SQLException SQLException
     */
    private void operationTop(HttpServletRequest req, String strVgroupId) throws CommonException, SQLException {
        // Loads the virtual group, its member list, the membership table, the number of eligible
        // users and the page size limit. Request attributes are set only after every load has
        // succeeded.
        Vgroup vgroup = null;
        UserVgroupList userVgrpList = null;
        VgrpBelong vgrpBelong = null;
        String strRegistUserNum;
        String strVgrpUserDispMax;
        try{
            vgroup = new Vgroup(Integer.parseInt(strVgroupId));
            logger.debug("VGROUP_ID:" + strVgroupId);
            logger.debug("VGROUP.size():" + vgroup.size());
            userVgrpList = new UserVgroupList(Integer.parseInt(strVgroupId));
            vgrpBelong = new VgrpBelong();
            logger.debug("vgrpBelong.size():" + vgrpBelong.size());
            // Uses the same eligibility filters as the list views, so REGIST_USER_NUM matches the
            // number of rows the entry list shows.
            String strQuery = "select count(*) from usermaster where"
                + " delete_flag != 1 and kind = 1 and admin != 1 and sub_admin != 1";
            User user = new User( strQuery );
            user.first();
            // number of ordinary users who can be registered
            strRegistUserNum = user.getString(1);
            // A null or empty count is turned into a CommonException rather than passed to the
            // page.
            if( isNullOrEmpty(strRegistUserNum)){
                throw new CommonException( "RDB022" );
            }
            // The vgrpUserListDisplayMaximum property falls back to "200" when it is missing or
            // empty; it is passed on as a string and never parsed here.
            strVgrpUserDispMax = Utilities.getUserProperty("vgrpUserListDisplayMaximum");
            if( isNullOrEmpty(strVgrpUserDispMax)){
                strVgrpUserDispMax = "200";
            }
        }catch(SQLException ex){
            logger.error(req.getRemoteAddr() + "," + ex.getMessage()
                    + "," + ex.getSQLState());
            ex.printStackTrace();
            throw new CommonException("RDB022",ex);
        }catch(Exception ex){
            ex.printStackTrace();
            throw new CommonException("SYS020",ex);
        }

        req.setAttribute("VGROUP",vgroup);
        req.setAttribute("USER_VGROUP_LIST",userVgrpList);
        req.setAttribute("HASH_VGRP_BELONG",vgrpBelong.getHashtableUserGroup());
        req.setAttribute("REGIST_USER_NUM",strRegistUserNum);
        req.setAttribute("VGROUP_USERLIST_DISPLAY_MAX",strVgrpUserDispMax);
    }

    /**
     * removal of all members.
     * @param req        HttpServletRequest
     * @param login        login info
     * @param strVgroupId  virtual group id
     * @throws CommonException exception
     * @throws SQLException exception
     */
    private void operationPluralExpulsion(HttpServletRequest req, LoginUser login, String strVgroupId) throws SQLException,CommonException{
        // createConnection sets the inherited connection field that the statement, commit and
        // rollback below all use; finally releases it on every path.
        try{
            createConnection( "nanakodb" );
            logger.debug( "Message--->>>createConnection(\"nanakodb\")" );
            // Matches on VGROUP_ID alone, so every user of every group is removed from this
            // virtual group.
            String strQuery = "delete from vgrp_belong where VGROUP_ID=?";
            PreparedStatement stmtP = connection.prepareStatement( strQuery );
            stmtP.setInt( 1, Integer.parseInt(strVgroupId) );
            logger.debug( "stmtP----"+stmtP.toString() );
            // A group with no members deletes zero rows and still commits and logs success.
            int NumOfUpdated = stmtP.executeUpdate();
            logger.debug( "NumOfUpdated----"+NumOfUpdated );
            stmtP.close();
            // The commit comes before the log write, so the operation log entry is written only
            // for a committed delete.
            connection.commit();
            LogManager.writeOperationLog( 2
                        , new Timestamp( System.currentTimeMillis())
                        , "web"
                        , login.getOrgLoginID()
                        , login.getGroupID()
                        , req.getRemoteAddr()
                        , "OA2512"
                        , "OS0310"
                        , strVgroupId );
        }catch(SQLException ex){
            // Each failure rolls back first. SQL errors become RDB024 without the cause attached,
            // CommonException is rethrown unchanged, and anything else becomes SYS019.
            logger.error(req.getRemoteAddr() + "," + ex.getMessage()
                        + "," + ex.getSQLState());
            ex.printStackTrace();
            connection.rollback();
            throw new CommonException("RDB024");
        }catch(CommonException ex){
            logger.error(req.getRemoteAddr() + "," + ex.getMessage());
            connection.rollback();
            throw ex;
        }catch(Exception ex){
            logger.error(req.getRemoteAddr() + "," + ex.getMessage());
            ex.printStackTrace();
            connection.rollback();
            throw new CommonException("SYS019");
        }finally{
            closeConnection( "nanakodb" );
            logger.debug( "Message--->>>closeConnection(\"nanakodb\")" );
        }
    }


    /**
     * user expulsion.
     * @param req        HttpServletRequest
     * @param login        login info
     * @param strVgroupId  virtual group id
     * @throws CommonException exception
     * @throws SQLException exception
     * @throws ValidationException exception
     * @throws Exception exception
     */
    private void operationExpulsion(HttpServletRequest req, String strVgroupId, LoginUser login) throws SQLException,CommonException,ValidationException,Exception{
        // intGroupId starts at 0 and is replaced by the GROUP_ID of the matched membership row
        // before the delete runs.
        String strRealmUserId = "";
        String strUserId = "";
        String strRealmSepa = "";
        int intGroupId = 0;

        // In ASP mode USER_ID carries a realm-qualified id, and Utils.convLoginID and
        // Utils.convGroupID2 split it into the login id and a numeric group id using the
        // configured separator. In the other mode the parameter is used as the user id directly.
        if("ON".equals(ServerLicense.isSerialCodeASPMode())){
            strRealmUserId = (String)urlParameters.get("USER_ID");
            strRealmSepa = Utils.getRelmeSeparator();
            strUserId =  Utils.convLoginID( strRealmUserId, strRealmSepa );
            intGroupId = Utils.convGroupID2( strRealmUserId, strRealmSepa );
        }else{
            strUserId = (String)urlParameters.get("USER_ID");
        }

        // Collects error codes; it is thrown only if at least one code was recorded.
        ValidationException validex = new ValidationException();

        // check user
        try{
            VgrpBelong vgrpBelong = null;
            if( "ON".equals(ServerLicense.isSerialCodeASPMode()) ){
                // In ASP mode the lookup is narrowed by a where-string built from the parsed group
                // id; otherwise an empty string is passed in its place.
                vgrpBelong = new VgrpBelong(strUserId, Integer.parseInt(strVgroupId), Utils.makeWhereString( String.valueOf(intGroupId) ));
            }else{
                vgrpBelong = new VgrpBelong(strUserId, Integer.parseInt(strVgroupId), "");
            }
            // Exactly one membership row is required; zero or several rows record VGM003. With one
            // row, its GROUP_ID is used, so a non-ASP user stored under group 101 changes
            // intGroupId from 0 to 101.
            if (vgrpBelong.size() != 1){
                validex.setErrorList("VGM003");
            }else{
                vgrpBelong.first();
                intGroupId = vgrpBelong.getInt("GROUP_ID");
            }
        }catch(SQLException ex){
            logger.error(req.getRemoteAddr() + "," + ex.getMessage()
                    + "," + ex.getSQLState());
            ex.printStackTrace();
            throw new CommonException("RDB022",ex);
        }catch(Exception ex){
            ex.printStackTrace();
            throw new CommonException("SYS020",ex);
        }
        // make exception handle
        if( validex.getErrorSize() > 0 ){
            // The rejected attempt is logged with empty detail, and validex is thrown before any
            // connection is opened.
            LogManager.writeOperationLog(2
                        , new Timestamp(System.currentTimeMillis())
                        , "web"
                        , login.getOrgLoginID()
                        , login.getGroupID()
                        , req.getRemoteAddr()
                        , "OA2507"
                        , "OE0401"
                        , "" );

            throw validex;
        }

        try{
            createConnection( "nanakodb" );
            logger.debug( "Message--->>>createConnection(\"nanakodb\")" );
            // Keyed on all three columns, so only the single row confirmed above is targeted.
            String strQuery = "delete from vgrp_belong where USER_ID=? and VGROUP_ID=? and GROUP_ID=?";
            PreparedStatement stmtP = connection.prepareStatement( strQuery );
            stmtP.setString( 1, strUserId );
            stmtP.setInt( 2, Integer.parseInt(strVgroupId) );
            stmtP.setInt( 3, intGroupId );
            logger.debug( "stmtP----"+stmtP.toString() );
            int NumOfUpdated = stmtP.executeUpdate();
            logger.debug( "NumOfUpdated----"+NumOfUpdated );
            stmtP.close();
            connection.commit();
            // The log detail is the virtual group id, a colon, the user id and the realm of the
            // group; for example, virtual group 5 and user u01 give "5:u01" followed by that realm
            // text.
            LogManager.writeOperationLog( 2
                        , new Timestamp( System.currentTimeMillis())
                        , "web"
                        , login.getOrgLoginID()
                        , login.getGroupID()
                        , req.getRemoteAddr()
                        , "OA2507"
                        , "OS0310"
                        , strVgroupId +":"+strUserId+ Utils.getRealm( String.valueOf(intGroupId) ) );

        }catch(SQLException ex){
            // Uses the same rollback and error mapping as the bulk delete: RDB024 for SQL errors
            // and SYS019 for anything else.
            logger.error(req.getRemoteAddr() + "," + ex.getMessage()
                        + "," + ex.getSQLState());
            ex.printStackTrace();
            connection.rollback();
            throw new CommonException("RDB024");
        }catch(CommonException ex){
            logger.error(req.getRemoteAddr() + "," + ex.getMessage());
            connection.rollback();
            throw ex;
        }catch(Exception ex){
            logger.error(req.getRemoteAddr() + "," + ex.getMessage());
            ex.printStackTrace();
            connection.rollback();
            throw new CommonException("SYS019");
        }finally{
            closeConnection( "nanakodb" );
            logger.debug( "Message--->>>closeConnection(\"nanakodb\")" );
        }
    }


    /**
     * user join.
     * @param req        HttpServletRequest
     * @param login        login info
     * @param strVgroupId  virtual group id
     * @throws CommonException exception
     * @throws SQLException exception
     * @throws ValidationException exception
     * @throws Exception exception
     */
    private void operationEntry(HttpServletRequest req, String strVgroupId, LoginUser login) throws SQLException,CommonException,ValidationException,Exception{
        // The user id and group id are derived from USER_ID exactly as in operationExpulsion; in
        // the other mode the group id comes from the user lookup below.
        String strRealmUserId = "";
        String strUserId = "";
        String strRealmSepa = "";
        int intGroupId = 0;

        if( "ON".equals(ServerLicense.isSerialCodeASPMode()) ){
            strRealmUserId = (String)urlParameters.get("USER_ID");
            strRealmSepa = Utils.getRelmeSeparator();
            strUserId = Utils.convLoginID( strRealmUserId, strRealmSepa );
            intGroupId = Utils.convGroupID2( strRealmUserId, strRealmSepa );
        }else{
            strUserId = (String)urlParameters.get("USER_ID");
        }

        ValidationException validex = new ValidationException();

        // new join of a conditions test
        try{
            // In ASP mode the user lookup is narrowed by the parsed group, so the same login id in
            // another realm is not matched.
            User user = null;
            if( "ON".equals(ServerLicense.isSerialCodeASPMode()) ){
                user = new User(strUserId, Utils.makeWhereString( String.valueOf(intGroupId) ), "dummy");
            }else{
                user = new User(strUserId,"dummy");
            }
            // When any row is found, the first row's GROUP_ID replaces intGroupId and is the group
            // stored in the inserted row.
            if(user.size() > 0){
                user.first();
                intGroupId = user.getInt("GROUP_ID");
            }
            // The || short-circuits, so KIND is read only when exactly one row exists and the
            // cursor sits on it; zero rows, several rows or KIND "2" record VGM001 and skip the
            // remaining checks.
            if (user.size() != 1 || user.getString("KIND").equals("2")){
                validex.setErrorList("VGM001");
            }else{
                Privilege privilege = new Privilege(strUserId,
                        Utils.makeWhereString( String.valueOf(intGroupId) ) );
                // A user flagged "1" in ADMIN or SUB_ADMIN cannot join; this matches the filters
                // the list views apply.
                if (privilege.getString("ADMIN").equals("1")
                        || privilege.getString("SUB_ADMIN").equals("1")){
                    validex.setErrorList("VGM002");
                }
                VgrpBelong vgrpBelong = new VgrpBelong(strUserId,
                                Utils.makeWhereString( String.valueOf(intGroupId) ) );
                // The bit at the virtual group's id marks an existing membership; joining group 5
                // checks bit 5 and records VGM011 if it is set.
                if (vgrpBelong.getBitSet().get(Integer.parseInt(strVgroupId))){
                    validex.setErrorList("VGM011");
                }
                String strUserBelongMax = Utilities.getUserProperty("vgrpBelongMax");
                if( isNullOrEmpty(strUserBelongMax)){
                    strUserBelongMax = "10";
                }
                // The vgrpBelongMax limit falls back to "10"; with that default, a user already in
                // 10 virtual groups is rejected and one in 9 may join. This check and the ones
                // above are independent, so several codes can be recorded together.
                if( vgrpBelong.size() >= Integer.parseInt(strUserBelongMax)){
                    validex.setErrorList("VGM012");
                }
            }
        }catch(SQLException ex){
            logger.error(req.getRemoteAddr() + "," + ex.getMessage()
                    + "," + ex.getSQLState());
            ex.printStackTrace();
            throw new CommonException("RDB022",ex);
        }catch(Exception ex){
            ex.printStackTrace();
            throw new CommonException("SYS020",ex);
        }
        // make exception handle
        if( validex.getErrorSize() > 0 ){

            // The rejection is logged with empty detail before validex is thrown, so no insert is
            // attempted.
            LogManager.writeOperationLog(2
                        , new Timestamp(System.currentTimeMillis())
                        , "web"
                        , login.getOrgLoginID()
                        , login.getGroupID()
                        , req.getRemoteAddr()
                        , "OA2506"
                        , "OE0401"
                        , "" );

            throw validex;
        }
        try{
            createConnection( "nanakodb" );
            logger.debug( "Message--->>>createConnection(\"nanakodb\")" );
            // Stores the group resolved by the user lookup, which later lets the expulsion delete
            // match on GROUP_ID.
            String strQuery = "insert into vgrp_belong(USER_ID,VGROUP_ID,GROUP_ID) "
                + "values(?,?,?)";
            PreparedStatement stmtP = connection.prepareStatement( strQuery );
            stmtP.setString( 1, strUserId );
            stmtP.setInt( 2, Integer.parseInt(strVgroupId) );
            stmtP.setInt( 3, intGroupId );
            logger.debug( "stmtP----"+stmtP.toString() );
            int NumOfUpdated = stmtP.executeUpdate();
            logger.debug( "NumOfUpdated----"+NumOfUpdated );
            stmtP.close();
            connection.commit();
            LogManager.writeOperationLog( 2
                        , new Timestamp( System.currentTimeMillis())
                        , "web"
                        , login.getOrgLoginID()
                        , login.getGroupID()
                        , req.getRemoteAddr()
                        , "OA2506"
                        , "OS0301"
                        , strVgroupId +":"+strUserId+ Utils.getRealm( String.valueOf(intGroupId) ) );
        }catch(SQLException ex){
            // An insert failure maps to RDB023, unlike the RDB024 used for the deletes; the other
            // branches match the delete methods.
            logger.error(req.getRemoteAddr() + "," + ex.getMessage()
                        + "," + ex.getSQLState());
            ex.printStackTrace();
            connection.rollback();
            throw new CommonException("RDB023");
        }catch(CommonException ex){
            logger.error(req.getRemoteAddr() + "," + ex.getMessage());
            connection.rollback();
            throw ex;
        }catch(Exception ex){
            logger.error(req.getRemoteAddr() + "," + ex.getMessage());
            ex.printStackTrace();
            connection.rollback();
            throw new CommonException("SYS019");
        }finally{
            closeConnection( "nanakodb" );
            logger.debug( "Message--->>>closeConnection(\"nanakodb\")" );
        }
    }
}
