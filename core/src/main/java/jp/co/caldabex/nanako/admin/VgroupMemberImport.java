/*
 * Runs a servlet controller that imports virtual-group members from an uploaded CSV file,
 * dispatching on the OPERATION parameter to one of four steps. "top" checks access and forwards to
 * the input page, and "entry" imports the file while streaming an HTML progress page. "result"
 * forwards to the result page, and "error" returns the rejected lines as a CSV download. The entry
 * step leaves its outcome in session attributes that the result page and the error download read
 * afterwards, so "error" is only useful after an "entry" run in the same session.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.bean.UserAll;
import jp.co.caldabex.nanako.admin.bean.Vgroup;
import jp.co.caldabex.nanako.admin.bean.VgrpBelong;
import jp.co.caldabex.nanako.admin.model.LoginUserEntity;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CSVTokenizer;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

@SuppressWarnings("rawtypes")
public class VgroupMemberImport extends CommonController {
	static Logger logger = Logger.getLogger(VgroupMemberImport.class.getName());
	private static final String PARAM_OPERATION="OPERATION";
	private static final String PARAM_VGROUP_ID="VGROUP_ID";
	private static final String PARAM_CSV_FILE="CSVFILE";
	private static final String OPERATION_TOP="top";
	private static final String OPERATION_ENTRY="entry";
	private static final String OPERATION_RESULT="result";
	private static final String OPERATION_ERROR="error";
	/**
	 * Inserts one membership row per accepted CSV line; column order is user id, virtual group id,
	 * then the user's resolved group id.
	 */
	private static final String SQL_INSERT="insert into vgrp_belong(USER_ID,VGROUP_ID,GROUP_ID) values(?,?,?)";
	/**
	 * Action and status codes written to the operation log: the same action code is used for a
	 * finished import and for the error download, and the status code tells them apart.
	 */
	private static final String ACTION_ENTRY="OA2510";
	private static final String STATUS_ENTRY="OS0301";
	private static final String ACTION_ERROR="OA2510";
	private static final String STATUS_ERROR="OS0306";
	/**
	 * Fallback limit on how many virtual groups one user may belong to, used when the
	 * vgrpBelongMax user property is missing or blank.
	 */
	private static final String VGROUP_BELONG_MAX="10";
    /**
     * Label bundle for the progress page, loaded once per class with the admin locale.
     */
    static ResourceBundle rbVgrp = ResourceBundle.getBundle("vgroup", Utilities.getAdminLocale());
    /**
     *    constructor
     *
     */
    public VgroupMemberImport() throws Exception{
    	super("VgroupMemberImport");
    }
    /**
     *    process request of VgroupMemberImport
     */
	@Override
    public void processRequest(Hashtable dataArg, HttpServletRequest reqArg, HttpServletResponse resArg, ServletConfig configArg) throws ServletException, IOException,
            SQLException, CommonException, Exception {
    	//setting common parameter
        super.processRequest(dataArg, reqArg, resArg, configArg);
	    logger.debug( getClass().toString()+" :Start!");
	    //check parameter:operation
	    String operation = (String)urlParameters.get(PARAM_OPERATION);
	    // Only the four known operations pass; anything else, including a missing value, is
	    // rejected with SYS004 before any database work.
	    if(isNullOrEmpty(operation)){
    		logger.error(reqArg.getRemoteAddr() + "," + PARAM_OPERATION + " is null");
    		throw new CommonException("SYS004"); 
	    }else if(!(operation.equals(OPERATION_TOP) || operation.equals(OPERATION_ENTRY) || operation.equals(OPERATION_RESULT) || operation.equals(OPERATION_ERROR))){
    		logger.error(reqArg.getRemoteAddr() + "," + PARAM_OPERATION + " is " + operation);
    		throw new CommonException("SYS004"); 
	    }
	    //check parameter:vgroupId
	    String paramVgroupId = (String)urlParameters.get(PARAM_VGROUP_ID);
	    // Integer.parseInt throws NumberFormatException for a null string too, so a missing
	    // VGROUP_ID ends up as SYS004 just like a non-numeric one.
	    int vgroupId = -1;
	    try{
	    	vgroupId = Integer.parseInt(paramVgroupId);
	    }catch(NumberFormatException e){
	    	e.printStackTrace();
	    	throw new CommonException("SYS004"); 
	    }
	    
	    String jspName = null;
	    //switch operation
	    if(operation.equals(OPERATION_TOP) || operation.equals(OPERATION_ENTRY)){
	    	// Clears the outcome of any earlier import so the result page and error download
	    	// cannot show stale data from a previous run.
	    	session.removeAttribute("ERROR_MAP");
	    	session.removeAttribute("SUCCESS_USER");
	    	session.removeAttribute("ERROR_USER");
	    	session.removeAttribute("ERR_DATA");
	    	int groupId = -1;
			//level check
			LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group> mapGroup = null;
			// Group ids below 100 are raised to 100, so the hierarchy walk always starts at group
			// 100 or deeper; for example, a login group of 2 uses 100.
			groupId = mLoginUserEntity.getGroupID()<100?100:mLoginUserEntity.getGroupID();
			Group group = null;
			try{
				//get group hierarchy of loginUserEntity
				group = new Group(groupId);
			}catch (Exception e) {
				e.printStackTrace();
				throw new CommonException("RDB022", e);
			}
			try{
				mapGroup = group.getGroupModelHierarchyMap();
			}catch (SQLException e) {
				logger.error(reqArg.getRemoteAddr() + "," + e.getMessage() + "," + e.getSQLState());
				e.printStackTrace();
				throw new CommonException("RDB022", e);
			}
			//check owner
			Vgroup vgroup = null;
			int ownerGroupId = -1;
			try {
				vgroup = new Vgroup(vgroupId);
			} catch (Exception e) {
				e.printStackTrace();
				throw new CommonException("RDB022", e);
			}
			try {
				ownerGroupId = vgroup.getInt("OWNER_ID");
			} catch (SQLException e) {
				logger.error(reqArg.getRemoteAddr() + "," + e.getMessage() + "," + e.getSQLState());
				e.printStackTrace();
				throw new CommonException("RDB022", e);
			}
			// Admins and sub-admins may manage any virtual group; everyone else needs the group
			// that owns the virtual group to be inside their own group hierarchy.
			if (!(mLoginUserEntity.getPrivilegeAdmin() == 1 || mLoginUserEntity.getPrivilegeSubAdmin() == 1)) {
				//owner group must be within the login user's group hierarchy
				if(mapGroup.get(ownerGroupId) == null){
					logger.error(reqArg.getRemoteAddr() + ",GROUP_ID is Illegal");
					throw new CommonException("SYS004");
				}
			}
	    	//check vgrpBelong members
	    	if(operation.equals(OPERATION_TOP)){
	    		VgrpBelong vgrpBelong = null;
				int vgrpMemberNum = -1;
	    		try {
	    			vgrpBelong = new VgrpBelong(new int[]{vgroupId});
				} catch (Exception e) {
					e.printStackTrace();
					throw new CommonException("RDB022", e);
				}
	    		try {
					vgrpMemberNum = vgrpBelong.getVgroupMemberNum(vgroupId);
				} catch (SQLException e) {
					logger.error(reqArg.getRemoteAddr() + "," + e.getMessage() + "," + e.getSQLState());
					e.printStackTrace();
					throw new CommonException("RDB022", e);
				}
				
				// The level of the login group is read from the full tree under root group 100;
				// rootHmGroup.get(groupId) has to find groupId there, or getHierarchyLevel is
				// called on null.
				int rootGroupId = 100;
	    		Group rootGroup = new Group(rootGroupId);
	    		LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group> rootHmGroup = rootGroup.getGroupModelHierarchyMapLV();
	    		int iCurrentGroupLV = rootHmGroup.get(groupId).getHierarchyLevel();
	    		
				Hashtable<String, Boolean> htBitset = new Hashtable<String, Boolean>();
				// Level 17 or deeper hides the CSV11 option, and GROUP_HIERARCHY_LV is the number
				// of levels left below the login group; for example, level 3 gives "14" and
				// CSV11_VIEW true.
				if (iCurrentGroupLV >= 17) {
					htBitset.put("CSV11_VIEW", false);
				} else {
					htBitset.put("CSV11_VIEW", true);
				}
				String iCurrentGroupMaxLV = String.valueOf(17 - iCurrentGroupLV);
	    		
	    		reqArg.setAttribute("GROUP_MAP", mapGroup);
	    		reqArg.setAttribute("VGROUP", vgroup);
	    		reqArg.setAttribute("VGROUP_MEMBER_NUM", Integer.toString(vgrpMemberNum));
				reqArg.setAttribute("DISPLAY", htBitset);
				reqArg.setAttribute("GROUP_HIERARCHY_LV", iCurrentGroupMaxLV);
	    		jspName = "JSP.VgrpMemberInputTop";
	    	}else{
		    	session.setAttribute("VGROUP", vgroup);
		    	// The entry step writes the whole response itself, so jspName stays null and no
		    	// JSP forward happens after it.
		    	operationEntry(reqArg, resArg, session, login, vgroupId, vgroup.getInt("OWNER_ID"), mapGroup, groupId);
	    	}
	    }else if(operation.equals(OPERATION_RESULT)){
	    	jspName = "JSP.VgrpMemberInputResult";
	    }else if(operation.equals(OPERATION_ERROR)){
	    	// The error step also writes its own response (a file download), so it likewise leaves
	    	// jspName null.
	    	operationError(reqArg, resArg, session, login, vgroupId);
	    }
	    //setting for next screen.
	    if(jspName != null){
	    	reqArg.setAttribute(PARAM_OPERATION, operation);
	    	reqArg.setAttribute(PARAM_VGROUP_ID, Integer.toString(vgroupId));
	    	ServletContext sc = configArg.getServletContext();
			sc.getRequestDispatcher("/" + Utilities.getJSPName(jspName)).forward(reqArg, resArg);
	    }
		logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());
    }
    /**
     *    operation when process request of VgroupMemberImport and operation = "error".
     */
	private void operationError(HttpServletRequest reqArg, HttpServletResponse resArg, HttpSession sessionArg, LoginUser loginArg, int vgroupId) throws CommonException, SQLException, UnsupportedEncodingException, IOException, Exception{
		// Holds the raw CSV lines rejected by the last entry step in this session, joined with
		// CRLF.
		String strMissCsv = (String)sessionArg.getAttribute("VGROUP_IMPORT_MISS");
		Vgroup vgroup = null;
		try {
			vgroup = new Vgroup(vgroupId);
		} catch (SQLException ex) {
			logger.error(reqArg.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022", ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SYS020", ex);
		}
		String strVgrpName = vgroup.getVgrpName(vgroupId);
		if(strVgrpName == null) {
			strVgrpName = "";
		}
		
		// Encoding the name as MS932 and reading the bytes back as ISO-8859-1 lets the Japanese
		// bytes pass unchanged through the header, which is written byte-per-char; the name looks
		// like "<vgroup name>[<id>]importError<timestamp>.csv".
		String strFilename = (new String(strVgrpName.getBytes("MS932"),"8859_1"))+"["+vgroupId+"]"+"importError"+Utilities.getCal()+".csv";
		resArg.setContentType("application/download;name="+strFilename);
		resArg.addHeader("Content-disposition","attachment;filename="+strFilename);
		PrintWriter out = resArg.getWriter();
		// The same MS932-to-ISO-8859-1 round trip sends the stored text as MS932 bytes, matching
		// the encoding the import read the file with.
		out.print(new String(strMissCsv.getBytes("MS932"),"8859_1"));
		out.close();
		LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()), "web", loginArg.getOrgLoginID(), loginArg.getGroupID(), reqArg.getRemoteAddr(),ACTION_ERROR,STATUS_ERROR,"ErrorExport");
	}
	/**
     *    operation when process request of VgroupMemberImport and operation = "entry".
     */
	private void operationEntry(HttpServletRequest reqArg, HttpServletResponse resArg, HttpSession sessionArg, LoginUser loginArg, int vgroupId, int ownerId, LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group> mapGroup, int loginUserGroupId) throws Exception, IOException, UnsupportedEncodingException, SQLException, CommonException{
		//create html
		int iMaxInactiveInterval = sessionArg.getMaxInactiveInterval();
		// A negative interval means the session never times out, so a long import cannot lose the
		// session; the finally block puts the old interval back.
		sessionArg.setMaxInactiveInterval(-1);
		// Index 0 is the success colour and index 1 the failure colour, used by both the legend in
		// the head and each progress mark.
		String[] strColors = {"#3A707C","#D55757"};
		resArg.setContentType("text/html;charset=euc-jp");
		PrintWriter out = null;
		StringBuilder sbLogOther=new StringBuilder();
		sbLogOther.append(vgroupId + ":");
		
		try {
			out = resArg.getWriter();
		    //html head start
		    outPutHtmlHead(out, loginArg, vgroupId, strColors);
		    
		    // Flushing the head at once lets the browser show the progress page before any line is
		    // processed.
		    resArg.flushBuffer();
		    //html head end

	        //start analyse file
			StringTokenizer tknData = null;
	        Hashtable htFile = (Hashtable)urlParameters.get(PARAM_CSV_FILE);
	        byte[] contentBytes = (byte[]) htFile.get("content");
	        // The uploaded bytes are decoded as MS932, the same encoding the error download uses
	        // to send rejected lines back.
	        String strData = new String(contentBytes, 0, contentBytes.length, "MS932");
	        // StringTokenizer treats both CR and LF as separate delimiters and skips empty tokens,
	        // so blank lines are ignored and lineNumber counts only non-empty lines.
	        tknData = new StringTokenizer(strData, "\r\n");
			List<User> lstSuccess = new ArrayList<User>();
			List<User> lstError = new ArrayList<User>();
			HashMap<User, ValidationException> mapException = new HashMap<User, ValidationException>();
			StringBuilder sbErrorString=new StringBuilder();
			PreparedStatement stmtP = null;
	        try {
				//start db access
				createConnection("nanakodb");
				logger.debug("Message--->>>createConnection(\"nanakodb\")");
				int lineNumber=0;
		        while (tknData.hasMoreElements()) {
		        	lineNumber+=1;
			        ValidationException ve = new ValidationException();
		        	User mUser = null;
		            String line = (String)tknData.nextElement();
					CSVTokenizer tknLine = new CSVTokenizer(line);
					String userId = "";
					// A line starts from the login user's group (at least 100); the group path, if
					// present, is resolved downwards from there.
					int groupId = loginUserGroupId;
					boolean ver350Flag=true;
					try{
						userId = tknLine.nextToken();
						// With more tokens than a bare user id, the line is read as a group path
						// of up to 16 names after the user id; otherwise the group comes from the
						// user master.
						if(tknLine.countTokens()>2){
							// line holds the group path: resolve it level by level
							for(int i=0;i<16;i++){
								// Each step looks for a child of the previous group with this
								// name; an empty name stops and keeps the previous group. For
								// example, from 100, names "A" then "B" then "" resolve to A's
								// child B; an unknown name leaves -1.
								int groupIdTmp=groupId;
								groupId=-1;
								String groupName=tknLine.nextToken();
								if(groupName.equals("")){
									groupId=groupIdTmp;
									break;
								}
								for(int id : mapGroup.keySet()){
									jp.co.caldabex.nanako.admin.model.Group group=mapGroup.get(id);
									if(group.getParentGroupID()==groupIdTmp){
										if(group.getGroupName().equals(groupName)){
											groupId=id;
											break;
										}
									}
								}
								// No match at this level: groupId stays -1, the loop stops, and
								// the line later fails with USR024 unless the token count check
								// fires first.
								if(groupId==-1){
						        	break;
						        }
							}
						} else {
							// A bare user id line skips the 17-token check below; its group must
							// come from exactly one non-deleted user master row.
							ver350Flag=false;
							// line holds only the user id: look up the user's group
							String sql = "select USER_ID,GROUP_ID from usermaster where delete_flag!='1' and USER_ID=?";
							PreparedStatement stmtUser = connection.prepareStatement(sql);
							ResultSet rsUser = null;
							try{
								stmtUser.setString(1, userId);
								rsUser = stmtUser.executeQuery();
								int userCount = 0;
								int userGroupId = -1;
								while(rsUser.next()){
									if(userCount == 0){
										userGroupId = rsUser.getInt("GROUP_ID");
									}
									userCount++;
								}
								// Zero rows or more than one row both fail with VGR022, and
								// groupId keeps the login group value for the checks that follow.
								if(userCount!=1){
									ve.setErrorList("VGR022");
								} else {
									groupId=userGroupId;
								}
							}finally{
								if(rsUser != null){
									rsUser.close();
								}
								stmtUser.close();
							}
						}
					}catch(NoSuchElementException e){
						// Running out of tokens is not reported here: the line goes on with
						// whatever userId and groupId had been set, and the checks below catch it.
						e.printStackTrace();
					}
					// For path-format lines the tokenizer must report exactly 17 tokens at this
					// point, otherwise the line fails with CSV201 and its group is discarded.
					if(tknLine.countTokens()!=17 && ver350Flag){
			        	groupId=-1;
			        	ve.setErrorList("CSV201");
					}else if(groupId==-1){
						ve.setErrorList("USR024");
					}
					// Always called, even for lines that already failed, so every line yields a
					// User for the success or error list; with earlier errors it only wraps the
					// ids.
					mUser = chackUserIdForVgroupMember(mLoginUserEntity,mapGroup,vgroupId,ownerId,userId,groupId,ve);
					if(ve.getErrorSize() == 0){
						try{
							// A new statement is prepared for each accepted line and closed in the
							// finally below.
							stmtP = connection.prepareStatement(SQL_INSERT);
							stmtP.setString(1, userId);
							stmtP.setInt(2, vgroupId);
							stmtP.setInt(3, groupId);
							logger.debug("stmtP----"+stmtP.toString());
							int numOfUpdated = stmtP.executeUpdate();
							logger.debug("NumOfUpdated----"+ numOfUpdated);
							// Committing each line separately means a later failure never undoes
							// users already added; the rollback below only affects the current
							// line.
							connection.commit();

							sbLogOther.append(userId + ",");

						}catch(SQLException e){
							e.printStackTrace();
							ve.setErrorList("RDB022");
							// A failed insert, such as a duplicate key, marks just this line with
							// RDB022 and lets the import continue with the next one.
							connection.rollback();
						}finally{
							if (stmtP != null){
								try{
									stmtP.close();
								}catch(SQLException e){
									e.printStackTrace();
									ve.setErrorList("RDB022");
								}
							}
							// Clearing the reference stops the outer finally from closing the same
							// statement a second time.
							stmtP = null;
						}
					}
					if(ve.getErrorSize() != 0){
						//add errorList
						lstError.add(mUser);
						// The original line text is kept as-is, so the error download can be fixed
						// and re-imported in the same format.
						sbErrorString.append(line + "\r\n");
						mapException.put(mUser, ve);
						//html make point
						outPutHtmlDot(out, strColors[1], lineNumber);
					}else{
						//add successList
						lstSuccess.add(mUser);
						//html make point
						outPutHtmlDot(out, strColors[0], lineNumber);
					}
					// Flushing after every line makes each progress mark appear as soon as that
					// line is done.
					resArg.flushBuffer();
		        }
			} catch (OutOfMemoryError om) {
				//TODO Exception here if the memory is not enough
				om.printStackTrace();
		    } catch (SQLException ex){
		    	logger.error(reqArg.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
				ex.printStackTrace();
				// Database, framework and other failures roll back the current uncommitted work
				// and end the import with an error code; lines already committed stay.
				connection.rollback();
				throw new CommonException("RDB023");
			} catch (CommonException ex) {
				logger.error(reqArg.getRemoteAddr() + "," + ex.getMessage());
				connection.rollback();
				throw ex;
			} catch (Exception ex) {
				logger.error(reqArg.getRemoteAddr() + "," + ex.getMessage());
				ex.printStackTrace();
				connection.rollback();
				throw new CommonException("SYS019");
			} finally {
				if (stmtP != null) {
					try {
						stmtP.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				// The connection is closed on every path, before the member count below opens its
				// own access through VgrpBelong.
				closeConnection("nanakodb");
				logger.debug("Message--->>>closeConnection(\"nanakodb\")");
			}
			//end db access
			//member
			VgrpBelong vgrpBelong = new VgrpBelong(new int[]{vgroupId});
			// The member count is read again after the import so the result page shows the new
			// total.
			sessionArg.setAttribute("VGROUP_MEMBER_NUM", Integer.toString(vgrpBelong.getVgroupMemberNum(vgroupId)));
			//add result
			sessionArg.setAttribute("ERROR_MAP", mapException);
			sessionArg.setAttribute("SUCCESS_USER", lstSuccess);
			sessionArg.setAttribute("ERROR_USER", lstError);
			sessionArg.setAttribute("VGROUP_IMPORT_MISS", sbErrorString.toString());
			//html foot
			outPutHtmlFoot(out);
			resArg.flushBuffer();
		} catch (IOException e) {
			e.printStackTrace();
			throw new CommonException("SYS",e);
		} finally {
			if (out != null) {
				out.close();
			}
			// Restores the session timeout even when the import threw.
			sessionArg.setMaxInactiveInterval(iMaxInactiveInterval);
		}
		// The log detail is "<vgroupId>:" followed by each added user id and a comma, for example
		// "7:u1,u2,".
		LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()), "web", login.getOrgLoginID(), loginArg.getGroupID(), reqArg.getRemoteAddr(), ACTION_ENTRY ,STATUS_ENTRY,sbLogOther.toString());
	}
	/**
     *    output "*" when importing CSV file.
     */
	private void outPutHtmlDot(PrintWriter out, String strTDcolor, int line){
		out.print("<font color=\""+strTDcolor+"\">*</font>");
		// Line numbers 100, 200 and so on end a row of marks, matching the 100-wide scale of ten
		// columns printed in the head.
		if(line%100 == 0){
			out.println("<br>");			
		}
	}
	/**
     *    output html head.
     */
	private void outPutHtmlHead(PrintWriter out, LoginUser loginArg, int vgroupId, String[] strColors){
		out.println("<html><head>");
		out.println("<title>"+rbVgrp.getString("lb.titleVgrpImportProgress")+"</title>");
		out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"../admin.css\">");
		out.println("<script src=\"../comment.js\"></script>");
		out.println("<script language=\"JavaScript\">");
		out.println("<!--");
		out.println("var flag = true;");
		out.println("function launch(handler,d1, d2){");
		out.println("if (flag==true){");
		out.println("document.VGROUP.HANDLER.value = handler;");
		out.println("document.VGROUP.VGROUP_ID.value = d1;");
		out.println("document.VGROUP." + PARAM_OPERATION + ".value = d2;");
		out.println("document.VGROUP.submit();");
		out.println("flag = false;");
		out.println("}");
		out.println("}");
		out.println("//-->");
		out.println("</script>");
		out.println("</head>");
		// onLoad fires only once the whole page, footer included, has loaded, so the browser posts
		// to the result step automatically when the import finishes; the flag stops a second
		// submit.
		out.println("<body onLoad=\"Javascript:launch('VgroupMemberImport','" +vgroupId + "','" + OPERATION_RESULT + "');\">");
		out.println("<form method=\"post\" action=\"../servlet/AdminManager\" name=\"VGROUP\" target=\"SECUREMATRIX_MAIN\">");
		out.println("<input type=\"hidden\" name=\"HANDLER\" value=\"\">");
		// The login credential is carried in a hidden field so the automatic follow-up post is
		// made as the same user.
		out.println("<input type=\"hidden\" name=\"CRED\" value=\"" + loginArg.getCredential() + "\">");
		out.println("<input type=\"hidden\" name=\"VGROUP_ID\" value=\"\">");
		out.println("<input type=\"hidden\" name=\"" + PARAM_OPERATION + "\" value=\"\">");
		out.println("<script language=\"JavaScript\">writeCopyright();</script>");
		out.println("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
		out.println("<tr>");
		out.println("<td colspan=\"10\" class=\"text01\"><span class=\"text02\">" + rbVgrp.getString("lb.importActioningWait") + "</span></td>");
		out.println("</tr>");
		out.println("<tr><td colspan=\"10\" class=\"text01\">" + rbVgrp.getString("lb.vgrpMemberAdd"));
		out.println("&nbsp;&nbsp;<font color=\""+strColors[0]+"\">*</font>："+rbVgrp.getString("lb.success"));
		out.println("&nbsp;&nbsp;<font color=\""+strColors[1]+"\">*</font>："+rbVgrp.getString("lb.miss"));
		out.println("</td></tr>");
		out.println("<tr>");
		// Column labels 10 to 100 and the dashed ruler below form the scale that the progress
		// marks line up under, ten lines per column.
		out.println("<td align=\"right\" class=\"text01\">10</td>");
		out.println("<td align=\"right\" class=\"text01\">20</td>");
		out.println("<td align=\"right\" class=\"text01\">30</td>");
		out.println("<td align=\"right\" class=\"text01\">40</td>");
		out.println("<td align=\"right\" class=\"text01\">50</td>");
		out.println("<td align=\"right\" class=\"text01\">60</td>");
		out.println("<td align=\"right\" class=\"text01\">70</td>");
		out.println("<td align=\"right\" class=\"text01\">80</td>");
		out.println("<td align=\"right\" class=\"text01\">90</td>");
		out.println("<td align=\"right\" class=\"text01\">100</td>");
		out.println("</tr>");
		out.println("<tr>");
		out.println("<td nowrap class=\"text01\">---------+</td>");
		out.println("<td nowrap class=\"text01\">---------+</td>");
		out.println("<td nowrap class=\"text01\">---------+</td>");
		out.println("<td nowrap class=\"text01\">---------+</td>");
		out.println("<td nowrap class=\"text01\">---------+</td>");
		out.println("<td nowrap class=\"text01\">---------+</td>");
		out.println("<td nowrap class=\"text01\">---------+</td>");
		out.println("<td nowrap class=\"text01\">---------+</td>");
		out.println("<td nowrap class=\"text01\">---------+</td>");
		out.println("<td nowrap class=\"text01\">---------+</td>");
		out.println("</tr>");
		out.println("</table>");
		out.println("<span class=\"text01\">");
	}
	/**
     *    output html foot.
     */
	private void outPutHtmlFoot(PrintWriter out){
		out.println("</span>");
		out.println("</form>");
		out.println("</body>");
		out.println("</html>");
	}
    /**
     *    check userMaster data. business logics
     */
	protected static User chackUserIdForVgroupMember(LoginUserEntity loginUserEntity, LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group> mapGroup, int vgroupId, int ownerId, String userId, int groupId, ValidationException ve) throws CommonException{
		// Starts with a bare User made from the given ids, so a line rejected before the database
		// lookup still has an entry for the error lists.
		User mUser = new User(userId,groupId);
		// Any error already recorded for the line skips every lookup, and the bare User is
		// returned as is.
		if(ve.getErrorSize() == 0 ){
			try{
				UserAll user =null;
				// For group 100 the user is searched in groups 0, 1, 100 and 2; any other group is
				// searched on its own.
				if (groupId==100) {
					int[] groupIdList = {0,1,100,2};
					user =  new UserAll(userId,groupIdList);
				} else { 
					user = new UserAll(userId,groupId);
				}
				if (user.size()>0) {
					user.first(); //由于userMaster中可能有同userID，由于保证userID的唯一性这里只取第一个
				}
				logger.debug("userSize    : " + user.size());
				// Fails with VGM001 when the user is not found in those groups or has KIND "2".
				if(user.size() < 1 ||  user.getString("KIND").equals(String.valueOf(2))){
					ve.setErrorList("VGM001");
				}else{
					// As with the owner check, non-admins may only add users whose group lies
					// inside their own group hierarchy.
					if(!(loginUserEntity.getPrivilegeAdmin()==1 || loginUserEntity.getPrivilegeSubAdmin()==1)){
						//user's group must be within the login user's group hierarchy
						if(mapGroup.get(groupId) == null){
							ve.setErrorList("VGM001");
						}
					}
					if(ve.getErrorSize() ==0){
						// From here on, the returned User is the loaded record rather than the
						// bare one built at the start.
						mUser = user.get();
						// Admins and sub-admins cannot be members (VGM002); the membership checks
						// below still run, so one line can collect several codes.
						Privilege privilege = new Privilege(userId,Utils.makeWhereString(String.valueOf(mUser.getGroupID())));
						if(privilege.getString("ADMIN").equals(Integer.toString(1)) || privilege.getString("SUB_ADMIN").equals(Integer.toString(1))){
							//if true_admin and sub_admin
							ve.setErrorList("VGM002");
						}
						// The user's current memberships give both the duplicate check (the bit at
						// vgroupId) and the membership count.
						VgrpBelong vgrpBelong = new VgrpBelong(userId,groupId);
						BitSet bs=vgrpBelong.getBitSet(userId,groupId);
						if (bs!=null && bs.get(vgroupId)) {
							ve.setErrorList("VGM011");
						}else{
							// The limit comes from the vgrpBelongMax property or the default of
							// 10; a non-numeric value makes parseInt throw, which ends up as
							// RDB020.
							String strUserBelongMax = Utilities.getUserProperty("vgrpBelongMax");
							if(strUserBelongMax == null || strUserBelongMax.trim().equals("")){
								strUserBelongMax = VGROUP_BELONG_MAX;
							}
							// Existing memberships count, so with a limit of 10 a user already in
							// 10 virtual groups fails with VGM012.
							if(vgrpBelong.size() >= Integer.parseInt(strUserBelongMax)){
								//if user belong vgroup is to much
								ve.setErrorList("VGM012");
							}else{
								// The user's group must lie in the owner group's hierarchy; for
								// example, a user in a sibling branch of the owner fails with
								// VGM004.
								Group group = new Group(ownerId);
					    		LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group> mapOwner = group.getGroupModelHierarchyMap();
								if(mapOwner.get(groupId) == null){
									//if user not in vgroup owner group and sub group.
									ve.setErrorList("VGM004");
								}
							}
						}
					}
				}
			}catch (SQLException ex) {
				// Database errors turn into RDB022 and anything else into RDB020; either one
				// aborts the whole import through the caller's catch blocks, not just this line.
				ex.printStackTrace();
				throw new CommonException("RDB022", ex);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new CommonException("RDB020", ex);
			} 
		}
		return mUser;
	}
}
