/*
 * Streams the users matching the search condition stored in the session as a downloadable CSV, one
 * CRLF-terminated line per user. The column set depends on two things: whether the operator is an
 * administrator or sub-administrator (adds a group-name column) and whether lockInfoExport was
 * sent (adds ten lock columns). Group names come from a group list cached in the servlet context.
 * After the stream is closed, the export is written to the info log and the operation log.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.accessor.User;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.model.UserSearchCondition;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CSVFormatter;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
   ユーザ情報CSVエクスポートの実行<br>
*/

public class UserExport extends CommonController{
    static Logger logger =Logger.getLogger(UserSearchExecute.class.getName());

    public UserExport() throws Exception{
        super("UserExport");
    }

    /**
     * The resource bundle is loaded once per class using the admin locale; it supplies the text
     * written for set lock flags.
     */
    static ResourceBundle rbUsr = ResourceBundle.getBundle("user", Utilities.getAdminLocale());

    public void processRequest(Hashtable params,HttpServletRequest req,HttpServletResponse res,ServletConfig config)
        throws ServletException, IOException,SQLException,CommonException,Exception {

        super.processRequest(params,req,res,config);
        logger.debug(this.getClass().toString()+" :Start!");

        HttpSession session = req.getSession(false);

        // Only the presence of lockInfoExport matters; any value turns on the lock columns.
        String lockInfoExport = (String)urlParameters.get("lockInfoExport");

        int item_count=0;
        int executor_group_id= mLoginUserEntity.getGroupID();
        String executor_user_id = mLoginUserEntity.getUserID();

        UserSearchCondition user_search_condition = (UserSearchCondition)session.getAttribute("USER_SEARCH_CONDITION");
        // The export uses the last search condition saved in the session, so it reflects whatever
        // the operator searched for before.
        List list = User.getList(mLoginUserEntity,user_search_condition);

        String strWhere =Utils.makeWhereString(executor_group_id);
        Privilege login_Privilege = new Privilege(executor_user_id, strWhere);

        // The base row has 13 user fields, 4 OTHER fields and 2 blanks (19 in total), plus 1 group
        // name for administrators (20). The lock columns add 1 forced, 2 time, 2 date, 1 weekday,
        // 1 attack, 1 alert, 1 access and 1 invalid flag, giving 29 or 30.
        if (lockInfoExport != null) {
            if(login_Privilege.isAdmin()||login_Privilege.isSubAdmin()){item_count=30;}
            else{item_count=29;}
        } else {
            if (login_Privilege.isAdmin()||login_Privilege.isSubAdmin()){item_count=20;}
            else{item_count=19;}
        }

        // The group list is read from the servlet context and, when absent, loaded once and stored
        // there for later requests. It holds undeleted groups with IDs above 100, sorted by name.
        Group group = (Group)config.getServletContext().getAttribute("GROUP");
        try{
        	if(group == null){
	            group = new Group("select GROUP_ID,GROUP_NAME,REALM from groupmaster where (DELETE_FLAG!='1') and (GROUP_ID>100) order by GROUP_NAME");
	            config.getServletContext().setAttribute("GROUP",group);
	        }
        }catch(SQLException ex){
            logger.error(req.getRemoteAddr()+","+ex.getMessage()+","+ex.getSQLState());
            ex.printStackTrace();
            throw new CommonException("RDB022",ex);
        }catch(Exception ex){
            ex.printStackTrace();
            throw new CommonException("SYS020",ex);
        }

        // The same file name is used in both the content type and the attachment header, so the
        // browser saves the output as a file.
        String strFilename = "user_csv_"+Utilities.getCal()+".csv";
        res.setContentType("application/download;name="+strFilename);
        res.addHeader("Content-disposition","attachment;filename="+strFilename);
        PrintWriter out= res.getWriter();

        for(int j=0;j<list.size();j++){
            CSVFormatter csvf = new CSVFormatter();
            String[] strParam = new String[item_count];
            int n=0;

            strParam[n++] = ((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getUserID();
            strParam[n++] = ((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getName();
            strParam[n++] = ((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getRuby();
            strParam[n++] = ((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getMail();
            strParam[n++] = ((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getBirthday();
            strParam[n++] = ((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getBlood();
            strParam[n++] = ((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getEmployeeNum();
            strParam[n++] = ((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getPost();
            strParam[n++] = ((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getBelong();
            strParam[n++] = ((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getExtNum();
            strParam[n++] = ((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getInputDate();
            strParam[n++] = Integer.toString(((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getGsbLevel());
            strParam[n++] = Integer.toString(((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getIsbGroup());
            
            // 管理者・サブ管理者の場合はグループ名を出力
            if(login_Privilege.isAdmin()||login_Privilege.isSubAdmin()){
                // This column exists only for administrators and sub-administrators, matching the
                // extra count added to item_count.
                strParam[n++] = group.getGroupNamePlain(Integer.toString(((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getGroupID())) ;
            }
            strParam[n++] = ((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getOther1();
            strParam[n++] = ((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getOther2();
            strParam[n++] = ((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getOther3();
            strParam[n++] = ((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getOther4();
            // Two empty columns are always written after the OTHER fields.
            strParam[n++] = "";
            strParam[n++] = "";
            // The ten lock columns follow in a fixed order, and each unset flag is written as an
            // empty string so positions stay aligned.
            if (lockInfoExport != null) {
                if(((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getForced() == 1) {
                    strParam[n++] = rbUsr.getString("lb.lockForceExp");
                } else {
                    strParam[n++] = "";
                }
                if((((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getTimeLockStart() != null) &&
                        (((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getTimeLockEnd() != null)) {
                    // Only the first five characters of each time-lock bound are kept, and only
                    // when both bounds are set.
                    strParam[n++] = ((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getTimeLockStart().substring(0,5);
                    strParam[n++] = ((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getTimeLockEnd().substring(0,5);
                } else {
                    strParam[n++] = "";
                    strParam[n++] = "";
                }
                strParam[n++] = ((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getDateLockStart();
                strParam[n++] = ((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getDateLockEnd();
                // Spaces in the weekday lock value become slashes.
                strParam[n++] = ((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getWdayLock().replace(' ', '/');
                if(((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getAttackFlag() == 1) {
                    strParam[n++] = Integer.toString(((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getAttackNum());
                } else {
                    strParam[n++] = "";
                }
                if(((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getAlert() == 1) {
                    strParam[n++] = rbUsr.getString("lb.alertExp");
                } else {
                    strParam[n++] = "";
                }
                if(((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getAccessFlag() == 1) {
                    strParam[n++] = Integer.toString(((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getAccessNum());
                } else {
                    strParam[n++] = "";
                }
                if(((jp.co.caldabex.nanako.admin.model.User)list.get(j)).getInvalidFlag() == 1) {
                    strParam[n++] = rbUsr.getString("lb.lockUserStatusExp");
                } else {
                    strParam[n++] = "";
                }
            }

            // Exactly item_count entries are written, and null fields become empty items.
            for (int i=0;i<item_count;i++){
                if (strParam[i] != null){
                    // Each value's Shift_JIS bytes are mapped one byte per char as ISO-8859-1. A
                    // writer that encodes in ISO-8859-1 therefore emits the Shift_JIS bytes
                    // unchanged.
                    String temp=new String(strParam[i].getBytes("SJIS"),"8859_1");
                    csvf.addItem(temp);
                } else{
                    csvf.addItem("");
                }
            }
            out.print(csvf.getLine());
            // Each row ends with CRLF.
            out.print("\r\n");
        }

        out.close();
        // After the stream is closed, an info line and an operation log entry record the client
        // address and the operator's original login ID.
        logger.info(req.getRemoteAddr()+","+login.getOrgLoginID());

        // オペレーションログ
        LogManager.writeOperationLog(2, new Timestamp( System.currentTimeMillis() ), "web", login.getOrgLoginID(),
                login.getGroupID(), req.getRemoteAddr(), "OA0501", "OS0306", "");
   }
}
