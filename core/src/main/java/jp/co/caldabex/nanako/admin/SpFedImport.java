/*
 * Handles an admin upload of a CSV file that links users to service providers. It checks each row
 * and inserts new links into sp_federation one row at a time. processRequest decodes the uploaded
 * bytes and resolves each row's group, either from trailing group-name columns walked down the
 * operator's group hierarchy or, for four-column rows, from the user's own record. It then runs
 * the field checks from checkCsvData and the database checks, and inserts the row or queues it as
 * an existing link. While rows are processed it streams one coloured asterisk per row between the
 * head from writeHTMLHead and the footer from writeHTMLFoot. Per-row results, existing links and
 * failed lines are left in the session for the SpFedImportReport handler, which the finished page
 * submits to on load.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.SPFederation;
import jp.co.caldabex.nanako.admin.bean.SPInfo;
import jp.co.caldabex.nanako.admin.bean.SpFedMap;
import jp.co.caldabex.nanako.admin.bean.User;
import jp.co.caldabex.nanako.admin.bean.UserAll;
import jp.co.caldabex.nanako.admin.model.SpFedSearchCondition;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.util.ReportLog;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CSVTokenizer;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

public class SpFedImport extends CommonController{

    static Logger logger = Logger.getLogger(SpFedImport.class.getName());
    /**
     * Status colours by index: 0 for inserted rows, 1 for rows whose link already exists, 2 for
     * failed rows. They are used both in the legend in the page head and for each progress
     * asterisk.
     */
    private String strColors[] = {"#adbdd1","#ffff20","#F16D71"};
    /**
     * Message bundles for the admin locale, loaded once per instance. rbUsr supplies the status
     * and legend labels; rbSF supplies the unexpected-import-error message.
     */
    ResourceBundle rbUsr=ResourceBundle.getBundle("user",Utilities.getAdminLocale());
    ResourceBundle rbSF=ResourceBundle.getBundle("spfed",Utilities.getAdminLocale());
    public SpFedImport() throws Exception{
        super("SpFedImport");
    }

    public void processRequest(Hashtable params, HttpServletRequest req,
            HttpServletResponse res, ServletConfig config) throws javax.servlet.ServletException,
            java.io.IOException,java.sql.SQLException,CommonException,Exception {
        // Runs first, because every later step reads the inherited session, login,
        // mLoginUserEntity and urlParameters members.
        super.processRequest(params,req,res,config);
        logger.debug(this.getClass().toString() + " :Start!");
        // The current timeout is kept so it can be stored in the session at the end. A value of -1
        // stops the session from timing out while a long import runs.
        int iMaxInactiveInterval = session.getMaxInactiveInterval();
        session.setMaxInactiveInterval(-1);
        // Earlier import results are removed here, so no previous run's lists remain in the
        // session if this run stops before its finally block.
        session.removeAttribute("IMPORT_LOG");
        session.removeAttribute("UPDATE_USER");
        session.removeAttribute("ERROR_USER");
        session.removeAttribute("ERR_DATA");
        //add check group permit
        int loginUserGroupID=0;
        if(super.login.getGroupManager().equals("1")){//branch user
            loginUserGroupID = super.mLoginUserEntity.getGroupID();
        }
        else			//All user
        {
            // Operators who are not group managers start from group ID 100. The same ID triggers
            // the administrator/auditor lookup further down.
            loginUserGroupID = 100;
        }
          // hmgroup is keyed by Integer group ID with group models as values, as the casts below
          // require. It resolves group-name paths, limits group managers to the groups it holds,
          // and is saved to the session as GROUP_MAP.
          Group bGroup = new Group(loginUserGroupID);
          LinkedHashMap hmgroup = bGroup.getGroupModelHierarchyMapLV();
          logger.debug("----- LoginUser info -----");
          logger.debug("mLoginUserEntityUserID  : "+super.mLoginUserEntity.getUserID());
          logger.debug("mLoginUserEntityGroupID : "+super.mLoginUserEntity.getGroupID());
          logger.debug("bGroup size  : "+bGroup.size());
          logger.debug("hashMap size : "+hmgroup.size());
          logger.debug("--------------------------");

          SPInfo spInfoPermit = null;
          if(super.login.getGroupManager().equals("1")){
              logger.debug("Operator is GroupManager.");

              // Group managers may only link users to service providers permitted to their group.
              // This list is read once and reused for every row. An empty list stops the whole
              // import with SPC165 before any output is written.
              spInfoPermit = new SPInfo("SELECT si.sp_id,si.sp_name,sg.group_id FROM sp_info si,sp_grp_permit sg "
                      + "WHERE  (si.sp_id=sg.sp_id) AND (sg.group_id="+ loginUserGroupID +")");

              if(spInfoPermit.size() <= 0){
                  logger.debug("spInfoPermit count 0");
                  throw new CommonException("SPC165");
              }
          }
        // The page is declared EUC-JP, while the upload below is decoded as MS932.
        res.setContentType("text/html;charset=euc-jp");
        PrintWriter out = res.getWriter();

        // The head is flushed at once so the browser can show the legend and ruler before any rows
        // are processed.
        writeHTMLHead(out);
        res.flushBuffer();
        List<ReportLog> reportLogList = new ArrayList<ReportLog>();
        List<String> successUserList = new ArrayList<String>();
        List<String> updateUserList = new ArrayList<String>();
        List<String> errUserList = new ArrayList<String>();
        List<String> errCSVList = new ArrayList<String>();
        List<SpFedSearchCondition> updateDataList = new ArrayList<SpFedSearchCondition>();

        // Count of rows handled so far. Once incremented at the end of the loop body, it becomes
        // the current row's 1-based line number; it is also the footer's LINENUM.
        int iNum = 0;//行番号

        String strLine = "";
        String strSpName = "";
        String strUserID = "";
        String strFedType = "";
        String strFedValueName = "";

        int groupID=0;

        PreparedStatement stmtP = null;
        String strQuery;
        // Set when a row carries no group-name columns. It suppresses the too-many-columns check
        // below.
        boolean oldCSVFormatFlg = false;
        int NumOfUpdated = 0;

        try{
            // The upload arrives as a map holding its bytes under "content". A missing CSVFILE
            // entry fails with a NullPointerException and ends in the generic Exception handler.
            Hashtable h = (Hashtable) urlParameters.get("CSVFILE");
            byte[] b = (byte[]) h.get("content");
            String strData = new String(b, 0, b.length, "MS932");//送信CSV文件请注意这里的charset

            // StringTokenizer treats \r and \n each as a delimiter and merges runs of them. CRLF
            // and LF files therefore both split into lines, and blank lines are skipped without
            // being counted.
            StringTokenizer tknData = new StringTokenizer(strData,"\r\n");
        // 获取线程中的数据连接
            createConnection("nanakodb");
            logger.debug("Message--->>>createConnection(\"nanakodb\")");
        //构造SQL查询语句
            strQuery = "insert into sp_federation(SP_FEDERATION_NO,SP_ID,USER_ID,FEDERATION_TYPE,FEDERATION_VALUE,GROUP_ID) values(nextval('SP_FEDERATION_NO'),?,?,?,?,?)";
            //获得PreparedStatement的实例
            stmtP = connection.prepareStatement(strQuery);
            //CSV文件内の1行ずつ処理開始
            while(tknData.hasMoreElements()){
                ArrayList<String> groupNameList = null;
                ReportLog reportLog = new ReportLog();
                ValidationException validex = new ValidationException();
                // Each row starts resolving its group from the operator's own starting group.
                groupID = loginUserGroupID;//ログインNo。
                strLine = (String)tknData.nextElement();
                CSVTokenizer tknLine = new CSVTokenizer(strLine);
                // The four leading columns are required. A short row throws NoSuchElementException
                // here, outside the inner try, so the outer handler records it as CSV001 and ends
                // the import.
                strSpName = tknLine.nextToken().trim();
                strUserID = tknLine.nextToken().trim();
                strFedType = tknLine.nextToken().trim();
                strFedValueName = tknLine.nextToken().trim();
                logger.debug("----- csv info -----");
                logger.debug("strSpName       : "+strSpName);
                logger.debug("strUserID       : "+strUserID);
                logger.debug("strFedType      : "+strFedType);
                logger.debug("strFedValueName : "+strFedValueName);

                groupNameList = new ArrayList<String>();
                
                try {
                    // More than four remaining tokens means the row carries a group-name path
                    // after the four fixed columns.
                    if (tknLine.countTokens() > 4) {
                        // Up to 16 names are walked one level at a time, and each must name a
                        // child of the group found so far. For example, starting at 100 with
                        // "Sales" then "Tokyo": Sales must have parent 100 (say ID 120), and Tokyo
                        // must have parent 120 (say ID 131), giving 131. An empty column ends the
                        // path early.
                        for (int i = 0; i < 16; i++) {
                            int groupIdTmp = groupID;
                            // -1 marks "no match". If nextToken throws on the next line, the catch
                            // below leaves groupID at -1 and the row fails with USR024.
                            groupID = -1;
                            String groupName = tknLine.nextToken();
                            if (groupName.equals("")) {
                                groupID = groupIdTmp; // 元のgroupIDを戻す
                                break;
                            } else {
                                groupNameList.add(groupName);
                                Iterator keys = hmgroup.keySet().iterator();
                                while (keys.hasNext()) {
                                    Integer key = (Integer) keys.next();
                                    jp.co.caldabex.nanako.admin.model.Group model =
                                            (jp.co.caldabex.nanako.admin.model.Group) hmgroup.get(key);
                                    // Matching needs both the parent ID and the name, so equal
                                    // names under different parents stay distinct.
                                    if (model.getParentGroupID() == groupIdTmp
                                            && model.getGroupName().equals(groupName)) {
                                        groupID = key;
                                        break;
                                    }
                                }
                            }
                            if (groupID == -1) {
                                break;
                            }
                        }
                    } else {
                        // 古いフォーマットの場合
                        oldCSVFormatFlg = true;
                        // Four-column rows take the group from the user's own non-deleted record,
                        // which must be the only match.
                        String sql = "select USER_ID,GROUP_ID from usermaster where delete_flag!='1' and USER_ID='"
                                + Utilities.SQLEscape(strUserID) + "'";
                        User user = new User(sql);
                        user.first();
                        if (user.size() != 1) {
                            validex.setErrorList("SPC163");
                        } else {
                            groupID = user.getInt("GROUP_ID");
                        }
                    }
                } catch (NoSuchElementException nsee) {
                    nsee.printStackTrace();
                }
                // In the group-path format, more than 20 remaining tokens rejects the row as
                // CSV201. Otherwise an unresolved path gives USR024.
                if (tknLine.countTokens() > 20 && !oldCSVFormatFlg) {
                    groupID = -1;
                    validex.setErrorList("CSV201");
                } else if (groupID == -1) {
                    validex.setErrorList("USR024");
                }

                String strFedValue = "";
                int sp_id = 0;

                //CSV info validation check
                // CSVエラーがあった場合、後続処理は行わない。
                if (validex.getErrorSize() == 0) {
                	validex = checkCsvData(strSpName,strUserID,strFedType,strFedValueName,groupNameList);
                }

                if(validex.getErrorSize()==0)
                {
                    // A service provider name with no sp_info row gives SPC162. Checking continues
                    // so further errors can be added to the same row.
                    String sqlSpinfo = "select SP_ID from sp_info where SP_NAME ='"+Utilities.SQLEscape(strSpName)+"'";
                    SPInfo spInfo = new SPInfo(sqlSpinfo);
                    if(spInfo.size() == 0)
                        validex.setErrorList("SPC162");
                    else
                    {
                        sp_id = spInfo.getInt("SP_ID");
                        logger.debug("sp_name:"+strSpName+" --> spid:"+sp_id);
                    }

                    // Group managers may only use service providers in the permitted list read
                    // before the loop. The name must match exactly.
                    if(super.login.getGroupManager().equals("1"))
                    {
                        String spName = "";
                        boolean existFlg = false;
                        spInfoPermit.beforeFirst();
                        while(spInfoPermit.next())
                        {
                            spName=spInfoPermit.getString("SP_NAME");
                            if(spName.equals(strSpName))
                            {
                                existFlg = true;
                                break;
                            }
                        }
                        if(!existFlg)
                            validex.setErrorList("SPC165");
                    }

                    if(validex.getErrorSize() == 0)
                    {
                        User userMaster=null;
                        userMaster = new User(strUserID,groupID);
                        int userCount = userMaster.size();
                        logger.debug("userCount : "+userCount);
                        logger.debug("groupID : "+groupID);
                        // When no user is found in group 100, the ID is looked up across groups 0,
                        // 1, 100 and 2. A single match flagged admin or sub_admin gives SPC166,
                        // and one flagged audit or sub_audit gives SPC167. A single match with
                        // neither flag counts as found.
                        if((userMaster.size()==0) && (groupID == 100))
                        {
                        	logger.debug("check admin,audit...");
                        	int groupIdList[] = new int[4];
                        	groupIdList[0] = 0;
                        	groupIdList[1] = 1;
                        	groupIdList[2] = 100;
                        	groupIdList[3] = 2;
                        	UserAll user = new UserAll(strUserID,groupIdList);
                            userCount = user.size();
                            if(userCount == 1)
                            {
                            	user.beforeFirst();
                            	user.next();
                            	if(user.getString("admin").equals("1") || user.getString("sub_admin").equals("1"))
                            	{
                            		logger.error("This User is Administrator!!");
                            		validex.setErrorList("SPC166");
                            	}
                            	else if(user.getString("audit").equals("1") || user.getString("sub_audit").equals("1"))
                            	{
                            		logger.error("This User is Auditor!!");
                            		validex.setErrorList("SPC167");
                            	}
                            }
                  		}

                        // Exactly one matching user is required; zero or several give SPC163.
                        if(userCount != 1)
                            validex.setErrorList("SPC163");
                        if(super.login.getGroupManager().equals("1"))
                        {
                            // A group manager's resolved group must be one of the groups in
                            // hmgroup.
                            if(!hmgroup.containsKey(groupID))
                                validex.setErrorList("SPC165");
                        }

                        // Type 1 values are display names translated to stored values by SpFedMap,
                        // and an unknown name gives SPC183. Type 2 values are stored as given. Any
                        // other type gives SPC173.
                        if(!strFedType.equals("1") && !strFedType.equals("2"))
                            validex.setErrorList("SPC173");
                        else if(strFedType.equals("1"))
                        {
                            SpFedMap bspfedMap = new SpFedMap(Utilities.getAdminLocale());
                            strFedValue=bspfedMap.getStringForDB(strFedValueName);
                            if(strFedValue==null)
                                validex.setErrorList("SPC183");
                        }
                        else if(strFedType.equals("2"))
                            strFedValue=strFedValueName;
                    }
                }

                if(validex.getErrorSize()== 0)
                {
                    // The userID has been registered in the table.
                    SPFederation spFed = new SPFederation(Utilities.SQLEscape(strUserID),sp_id,groupID);

                    if(spFed.size()!=0)
                    {
                        //not insert...update message
                        reportLog.setStatus("1");
                        reportLog.setMessage(rbUsr.getString("lb.updateEnable"));
                        reportLog.setColor(strColors[1]);
                        reportLog.setGourpID(groupID);

                        updateUserList.add(strUserID);//update report
                        SpFedSearchCondition spfedSearchCondition = new SpFedSearchCondition();
                        spfedSearchCondition.setSPId(sp_id);
                        spfedSearchCondition.setUserID(strUserID);
                        spfedSearchCondition.setGroupID(String.valueOf(groupID));
                        spfedSearchCondition.setSPFederationType(strFedType);
                        spfedSearchCondition.setSPFederationValue(strFedValue);
                        // iNum is still the count before this row, so iNum+1 is this row's line
                        // number, the same value setLineNo receives below.
                        spfedSearchCondition.setUpdateLineNo(iNum+1);
                        spfedSearchCondition.setSPName(strSpName);
                        updateDataList.add(spfedSearchCondition);//update list
                    }
                    else //正常
                    {
                        //sp_name is SP_ID
                        stmtP.setInt(1,sp_id);
                        stmtP.setString(2,strUserID);
                        stmtP.setString(3,strFedType);
                        stmtP.setString(4,strFedValue);
                        stmtP.setInt(5, groupID);
                        logger.debug("stmtP----"+stmtP.toString());
                        NumOfUpdated = stmtP.executeUpdate();
                        logger.debug("NumOfUpdated----"+NumOfUpdated);
                        connection.commit();

                        reportLog.setStatus("0");
                        reportLog.setMessage(rbUsr.getString("lb.scsRegist"));
                        reportLog.setColor(strColors[0]);
                        reportLog.setGourpID(groupID);

                        successUserList.add(strUserID);
                        //log
                        String strOher = strSpName + ","+strUserID+Utils.getRealm(String.valueOf(groupID));
                        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                        LogManager.writeOperationLog(2,timestamp,
                                "web" ,
                                super.login.getOrgLoginID(),super.login.getGroupID(),req.getRemoteAddr(),
                                "OA3805",
                                "OS0301",
                                strOher);
                    }
                }
                else //异常
                {
                    // A failed row keeps every error code on its report entry, and its raw line
                    // goes to ERR_DATA.
                    reportLog.setStatus("3");
                    reportLog.setColor(strColors[2]);
                    // groupID is attached only when non-zero.
                    if(groupID !=0){
                        reportLog.setGourpID(groupID);
                    }

                    errUserList.add(strUserID);

                    errCSVList.add(strLine);

                    List<String> errCodeAll = new ArrayList<String>();
                    validex.beforeFirst();

                    while(validex.next())
                    {
                        errCodeAll.add(validex.getErrorCode());
                        reportLog.setErrCode(validex.getErrorCode());
                    }
                }

                // Incremented after processing, so every row the loop handles gets a line number
                // whatever its status.
                iNum++;

                reportLog.setUserID(strUserID);
                reportLog.setLineNo(iNum);
                if(groupID !=0){
                    reportLog.setGourpID(groupID);
                }
                reportLogList.add(reportLog);

                // One asterisk per row, flushed so progress shows while the import runs. A line
                // break every 100 rows matches the ten-column ruler in the head.
                out.print("<font color=\""+reportLog.getColor()+"\">*</font>");
                res.flushBuffer();

                if( (iNum % 100) == 0){
                    out.println("<br>");
                    res.flushBuffer();
                }
            }//close the rows while
            stmtP.close();
            stmtP = null;

            // An empty ERROR_MSG marks a run that reached the end of the file.
            out.println("  <INPUT TYPE=HIDDEN NAME=\"ERROR_MSG\" VALUE=\"\">");
        }catch(OutOfMemoryError om){
            logger.error(req.getRemoteAddr()+","+om.getMessage());
            om.printStackTrace();
            out.println("  <INPUT TYPE=HIDDEN NAME=\"ERROR_MSG\" VALUE=\""+rbUsr.getString("lb.EndImportError")+"\">");
            return;
        }catch(SQLException ex){
            logger.error(req.getRemoteAddr()+","+ex.getMessage()+","+ex.getSQLState());
            ex.printStackTrace();
            ReportLog reportLog = new ReportLog();
            reportLog.setColor(strColors[2]);
            reportLog.setErrCode("RDB023");//un insert error
            reportLog.setUserID(strUserID);
            if(groupID !=0){
                reportLog.setGourpID(groupID);
            }

            iNum++;

            reportLog.setLineNo(iNum);
            reportLogList.add(reportLog);

            errUserList.add(strUserID);
            errCSVList.add(strLine);

            out.println("  <INPUT TYPE=HIDDEN NAME=\"ERROR_MSG\" VALUE=\""+rbSF.getString("lb.unexpectedImportError")+"\">");
            return;
        }catch(NoSuchElementException ex){
            String strUser_ID = "";
            //csv标记不够，记录这一行到session
            try{
                CSVTokenizer tknLine = new CSVTokenizer(strLine);
                tknLine.nextToken();
                strUser_ID = tknLine.nextToken().trim();
            }catch(NoSuchElementException e){
                strUser_ID = "";
            }

            ReportLog reportLog = new ReportLog();
            reportLog.setColor(strColors[2]);

            reportLog.setErrCode("CSV001");
            reportLog.setUserID(strUser_ID);
            if(groupID !=0){
                reportLog.setGourpID(groupID);
            }

            iNum++;

            reportLog.setLineNo(iNum);
            reportLogList.add(reportLog);

            errUserList.add(strUser_ID);
            errCSVList.add(strLine);
            return;
        }catch(Exception ex){
            logger.error(req.getRemoteAddr()+","+ex.getMessage());
            ex.printStackTrace();
            ReportLog reportLog = new ReportLog();
            reportLog.setColor(strColors[2]);
            reportLog.setErrCode("RDB023");//un insert error
            reportLog.setUserID(strUserID);
            if(groupID !=0){
                reportLog.setGourpID(groupID);
            }

            iNum++;

            reportLog.setLineNo(iNum);
            reportLogList.add(reportLog);

            errUserList.add(strUserID);
            errCSVList.add(strLine);

            out.println("  <INPUT TYPE=HIDDEN NAME=\"ERROR_MSG\" VALUE=\""+rbSF.getString("lb.unexpectedImportError")+"\">");
            return;
        }finally{
            // Results are stored under the session keys cleared at the start, together with
            // GROUP_MAP and the original timeout under SESSION_TIMEOUT. The timeout itself remains
            // -1 here.
            if (stmtP !=null)
            {
                stmtP.close();
            }
            closeConnection("nanakodb");
            logger.debug("Message--->>>closeConnection(\"nanakodb\")");
            session.setAttribute("IMPORT_LOG",reportLogList);
            session.setAttribute("UPDATE_USER",updateDataList);
            session.setAttribute("ERROR_USER",errUserList);
            session.setAttribute("ERR_DATA",errCSVList);
            session.setAttribute("GROUP_MAP", hmgroup);
            // Appends the counts to the form and closes the page.
            writeHTMLFoot(iNum,successUserList,updateUserList,errUserList,out);
            session.setAttribute("SESSION_TIMEOUT", iMaxInactiveInterval);
            logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());
        }//finally

    }//end method

    /**
     * Checks the four fixed columns independently and adds at most one code per column. A column
     * fails if it is empty or over its byte limit: 128 for the provider name, 64 for the user ID,
     * 1 for the type and 256 for the value. ServletException or IOException from the helper checks
     * is rethrown as CommonException SYS019.
     */
    private ValidationException checkCsvData(String strSpName,String strUserID,String strFedType,
            String strFedValueName,ArrayList<String> groupNameList)throws CommonException{

        logger.debug("checkCsvData("+strSpName+","+strUserID+","+strFedType+","+strFedValueName+")");

        ValidationException validex = new ValidationException();

        try{
            if(isNullOrEmpty(strSpName))
                validex.setErrorList("SPC101");
            else if(!checkBytesLenString(strSpName, 128))
                validex.setErrorList("SPC102");

            if(isNullOrEmpty(strUserID))
                validex.setErrorList("USR001");
            else if(!checkBytesLenString(strUserID, 64))
                validex.setErrorList("USR011");

            if(isNullOrEmpty(strFedType))
                validex.setErrorList("SPC171");
            else if(!checkBytesLenString(strFedType, 1))
                validex.setErrorList("SPC172");

            if(isNullOrEmpty(strFedValueName))
                validex.setErrorList("SPC181");
            else if(!checkBytesLenString(strFedValueName, 256))
                validex.setErrorList("SPC182");
        }catch(javax.servlet.ServletException e){
            logger.error("checkCsvData"+e.getMessage());
            throw new CommonException("SYS019");
        }catch(java.io.IOException e){
            logger.error("checkCsvData"+e.getMessage());
            throw new CommonException("SYS019");
        }

        return validex;
    }


    /**
     * Emits everything before the progress asterisks. This includes a form posting to
     * AdminManager, whose onLoad submits it with HANDLER set to SpFedImportReport. Because onLoad
     * fires only once the whole response has arrived, the footer's counts are in the form by then.
     * Also written are the colour legend and a ruler of ten columns marked 10 to 100. The span
     * opened last is closed by writeHTMLFoot.
     */
    private void writeHTMLHead(PrintWriter out){
        out.println("<html><head>");
        out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"../admin.css\">");
        out.println("<script src=\"../comment.js\"></script>");
        out.println("<script language=\"JavaScript\">");
        out.println("<!--");
        // flag lets launch submit the form only once.
        out.println("    var flag = true;");
        out.println("    function launch(handler,d1, d2){");
        out.println("        if (flag==true){");
        out.println("            document.SPFED.HANDLER.value = handler;");
        out.println("            document.SPFED.OPERATION.value = d2;");
        out.println("            document.SPFED.submit();");
        out.println("            flag = false;");
        out.println("        }");
        out.println("    }");
        out.println("//-->");
        out.println("</script>");
        out.println("</head>");
        out.println("<body onLoad=\"Javascript:launch('SpFedImportReport','','');\">");
        out.println("<FORM METHOD=POST ACTION=\"../servlet/AdminManager\" NAME=\"SPFED\" TARGET=\"SECUREMATRIX_MAIN\">");
        out.println("  <INPUT TYPE=HIDDEN NAME=\"HANDLER\" VALUE=\"\">");
        // Carries the operator's credential to the next request.
        out.println("  <INPUT TYPE=HIDDEN NAME=\"CRED\" VALUE=\""+login.getCredential()+"\">");
        out.println("  <INPUT TYPE=HIDDEN NAME=\"OPERATION\" VALUE=\"\">");
        out.println("  <Script Language=\"JavaScript\">writeCopyright();</Script>");
        out.println("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
        out.println("    <tr> ");
        out.println("      <td colspan=\"10\" class=\"text01\"><span class=\"text02\">"+rbUsr.getString("lb.betweenImp")+"</span></td>");
        out.println("    </tr>");

        out.println("    <tr><td colspan=\"10\" class=\"text01\">");
        out.println("    <font color=\""+strColors[0]+"\">*</font>"+rbUsr.getString("im.successImp")+"<br>");
        out.println("    <font color=\""+strColors[1]+"\">*</font>"+rbUsr.getString("im.updataList")+"<br>");
        out.println("    <font color=\""+strColors[2]+"\">*</font>"+rbUsr.getString("im.failImp"));
        out.println("    </td></tr>");

        out.println("    <tr> ");
        out.println("      <td align=\"right\" class=\"text01\">10</td>");
        out.println("      <td align=\"right\" class=\"text01\">20</td>");
        out.println("      <td align=\"right\" class=\"text01\">30</td>");
        out.println("      <td align=\"right\" class=\"text01\">40</td>");
        out.println("      <td align=\"right\" class=\"text01\">50</td>");
        out.println("      <td align=\"right\" class=\"text01\">60</td>");
        out.println("      <td align=\"right\" class=\"text01\">70</td>");
        out.println("      <td align=\"right\" class=\"text01\">80</td>");
        out.println("      <td align=\"right\" class=\"text01\">90</td>");
        out.println("      <td align=\"right\" class=\"text01\">100</td>");
        out.println("    </tr>");
        out.println("    <tr> ");
        out.println("      <td nowrap class=\"text01\">---------+</td>");
        out.println("      <td nowrap class=\"text01\">---------+</td>");
        out.println("      <td nowrap class=\"text01\">---------+</td>");
        out.println("      <td nowrap class=\"text01\">---------+</td>");
        out.println("      <td nowrap class=\"text01\">---------+</td>");
        out.println("      <td nowrap class=\"text01\">---------+</td>");
        out.println("      <td nowrap class=\"text01\">---------+</td>");
        out.println("      <td nowrap class=\"text01\">---------+</td>");
        out.println("      <td nowrap class=\"text01\">---------+</td>");
        out.println("      <td nowrap class=\"text01\">---------+</td>");
        out.println("    </tr>");
        out.println("  </table>");
        out.println("  <span class=\"text01\">");
    }

    /**
     * Closes the page opened by writeHTMLHead, adding the line, success, failure and update counts
     * as hidden fields, and then closes the writer. It runs from the finally block, so every run
     * that reaches the try gets a complete page.
     */
    private void writeHTMLFoot(int iNum,List<String> successUserList,
            List<String> updateUserList,
            List<String> errUserList,
            PrintWriter out)
    {
        out.println("  <INPUT TYPE=HIDDEN NAME=\"LINENUM\" VALUE=\""+String.valueOf(iNum)+"\">");
        out.println("  <INPUT TYPE=HIDDEN NAME=\"SUCCESSNUM\" VALUE=\""+String.valueOf(successUserList.size())+"\">");
        // The failure count includes rows recorded by the exception handlers.
        out.println("  <INPUT TYPE=HIDDEN NAME=\"FAILEDNUM\" VALUE=\""+String.valueOf(errUserList.size())+"\">");
        out.println("  <INPUT TYPE=HIDDEN NAME=\"UPDATENUM\" VALUE=\""+String.valueOf(updateUserList.size())+"\">");
        out.println("</span>");
        out.println("</FORM>");
        out.println("</body>");
        out.println("</html>");
        out.close();
    }// writeHTMLFoot

}//end class
