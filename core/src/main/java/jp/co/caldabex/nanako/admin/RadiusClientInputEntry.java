/*
 * Handles an administrator's insert, update or delete of a RADIUS client record sent from a web
 * form. The one request method reads the operation and form values from inherited fields. It
 * checks the fields one by one, collecting error codes, and if any error is found it logs the
 * failed attempt and throws. It then writes the change to radius_client and related tables on one
 * connection and commits. After that it rebuilds clients.conf and pushes it to the configured
 * authentication servers through named commands, requests NAS information, refreshes the RADIUS
 * client settings and forwards the results to the entry JSP before writing the success log.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.nanako.admin.bean.RadiusClient;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * Request handler created with the name "RadiusClientInputEntry" passed to AbsRadiusClientEntry;
 * all work happens in processRequest, which uses fields not declared in this class, such as
 * strOperation, urlParameters, mLoginUserEntity and connection.
 */
public class RadiusClientInputEntry extends AbsRadiusClientEntry{
	public RadiusClientInputEntry() throws Exception{
		super("RadiusClientInputEntry");
		// Replaces the logger so messages are logged under this class's name.
		logger = Logger.getLogger(RadiusClientInputEntry.class.getName());
	} 	
	/**
	 * Runs the request in a fixed order: parameter checks, loading the stored row, input
	 * validation, database write, clients.conf rebuild, NAS request, settings refresh, forward to
	 * the JSP, then the operation log. The commit happens before the later stages, so a failure in
	 * clients.conf or the refresh does not undo the stored change; those results only reach the
	 * JSP as attributes.
	 */
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config ) throws ServletException, IOException,SQLException, CommonException,Exception{
		// Superclass handling runs first; the operation, URL parameters and login entity read
		// below are never assigned in this class.
		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString()+":Start!");

		// Action codes passed to LogManager.writeOperationLog, one for each operation; they pair
		// with the status codes below.
		String strForLogActionI = "OA2902";		//RADIUS_CLIENT_ENTRYの登録時のアクション
		String strForLogActionU = "OA2903";		//RADIUS_CLIENT_ENTRYの更新時のアクション
		String strForLogActionD = "OA2904";		//RADIUS_CLIENT_ENTRYの削除時のアクション

		// The insert and update statuses stay empty until just before their success log entries
		// near the end; only the delete status is fixed here.
		String strForLogStatusI = "";			//RADIUS_CLIENT_ENTRYの登録時のステータス
		String strForLogStatusU = "";			//RADIUS_CLIENT_ENTRYの更新時のステータス
		String strForLogStatusD = "OS0307";		//RADIUS_CLIENT_ENTRYの削除時のステータス

		// Filled only on insert, from the sequence's currval after the new row is written, and
		// used as the target id of the insert log entry.
		String strCurrval = "";					///RADIUS_CLIENT_ENTRYのinsert時に登録されたレコードのclient_idを保持

		
		boolean	vpnIdFlag = false;				//update時にvpn_idが変更されたか（vpn_infoの該当レコードのdelete_flagを1にするか）の判定フラグ
		
		//loginUserEntryからconnectionUser情報の取得
		req.getSession(false);
		
		
		// The plain login id is written as UPDATE_ID by every statement below; the realm form and
		// the group id go to the operation log.
		String	executor_login_id = mLoginUserEntity.getLoginID();
		int	executor_group_id = mLoginUserEntity.getGroupID();
		mLoginUserEntity.getUserID();
		String	executor_login_id_realm = mLoginUserEntity.getLoginIDWithRealm();
			
		String	operation	= strOperation;            // セッション変数「operation」取出し
		logger.debug("operation=" + operation);
		
		//operationパラメータ存在チェック/////////////////////////////////////
		if(	(   !isNullOrEmpty(operation))
				&& (   operation.equals("insert") //追加時
					|| operation.equals("update") //変更時
					|| operation.equals("delete") //削除時
				    )
		    )
		{
			// set client id
			String	client_id = (String)urlParameters.get("CLIENT_ID");	// セッション変数「client_id」取出し。
			
			// deleteとupdate時の場合、セッション変数「client_id」チェック
			if(	    operation.equals("delete")
				 || operation.equals("update")
			  )
			{
				    logger.debug("client_id=" + client_id);
				
				// Delete and update both act on an existing row, so a missing or empty CLIENT_ID
				// stops the request with SYS019 before any database access.
				if( isNullOrEmpty(client_id) )
				{	
					logger.error("client_idError!!");
					throw new CommonException("SYS019");
				}
			} //end of if(operation.equals("delete")||operation.equals("update"))
			// Stored values of the current row; they stay empty on insert, and the access-path
			// check further down only runs on update.
			String strVpnId = "";
			String strInvalidFlag = "";
			String strAccessPath = "";
			if(	   operation.equals("delete")
				|| operation.equals("update")
			  )
			{
				// radius_clientテーブルからvpn_idを取得（update時はinvalid_flag、access_pathも取得）
				RadiusClient radiusclient = null;
				// Loads the row by numeric id. A non-numeric CLIENT_ID makes parseInt throw
				// NumberFormatException, which the second catch turns into SYS020, while a
				// database error becomes RDB022.
				try{
					radiusclient =
							  new RadiusClient(Integer.parseInt(client_id));
				}
				catch(SQLException se){
					 logger.error(req.getRemoteAddr()+","+se.getMessage()+","+se.getSQLState());
					 se.printStackTrace();
					 throw new CommonException("RDB022",se);
				}
				catch(Exception ex){
					ex.printStackTrace();
					throw new CommonException("SYS020",ex);
				}
				// Reads the first row of the result; the stored VPN_ID is needed on delete and on
				// update to soft-delete the matching vpn_info row.
				radiusclient.first();
				strVpnId = radiusclient.getString("VPN_ID");
				logger.debug("strVpnId=" + strVpnId);
				if( isNullOrEmpty(strVpnId) ){
					logger.error("strVpnId=null!!");
					throw new CommonException("SYS019");
				}
				if( operation.equals("update") ){
					// On update the stored invalid flag and access path are kept so the later
					// check can tell when an invalid client is being made valid again.
					strInvalidFlag = radiusclient.getString("INVALID_FLAG");
					logger.debug("strValidFlag=" + strInvalidFlag);
					if( isNullOrEmpty(strInvalidFlag) ){
						logger.error("strInvalidFlag=null!!");
						throw new CommonException("SYS019");
					}
					strAccessPath = radiusclient.getString("ACCESS_PATH");
					logger.debug("strAccessPath=" + strAccessPath);
				}
			}

			// 入力チェック
			ValidationException	validex = new ValidationException();
			
			//set client name
			String client_name = (String)urlParameters.get("CLIENT_NAME");
			
			//set ip address
			String ip_address = (String)urlParameters.get("IP_ADDRESS");
			
			//set secret key
			String secret_key = (String)urlParameters.get("SECRET_KEY");
			
			//set vpn id from url
			String vpn_id = (String)urlParameters.get("VPN_ID");
			
			//set  invalid flag 
			String invalid_flag = (String)urlParameters.get("INVALID_FLAG");				
			
			// Delete skips input validation entirely; only insert and update check the form
			// fields.
			if(	   operation.equals("update")
				|| operation.equals("insert")
			)
			{
				logger.debug("client_name=" + client_name); 
				logger.debug("ip_address=" + ip_address); 
				// The key itself appears in the log only when it is null or empty; any other value
				// is masked with asterisks.
				logger.debug("secret_key=" + (isNullOrEmpty(secret_key) ? secret_key : "********")); 
				logger.debug("vpn_id=" + vpn_id); 
				logger.debug("invalid_flag=" + invalid_flag); 
				// A ticked checkbox sends "on", which becomes "1" (invalid). A missing parameter
				// or any other value becomes "0", so invalid_flag is always "1" or "0" from here
				// on.
				if((invalid_flag != null) && invalid_flag.equals("on")){
					invalid_flag = "1";
				}
				else{
					invalid_flag = "0";
				}
				// チェック client name				
				if(	    isNullOrEmpty(client_name)
						//全角スペースのみもエラー
					|| client_name.replaceAll("　"," ").trim().length() == 0
				   )
				{
					// Full-width spaces (U+3000) are turned into ASCII spaces before trim, so a
					// name made only of full-width spaces counts as empty and gives RCL002.
					logger.warn("client_name=null!!");
					validex.setErrorList("RCL002");
				}
				else if(!checkBytesLenString(client_name,64)){
					// The name checks form an else-if chain, so each field adds at most one error
					// code: once checkBytesLenString fails for the limit 64, the kana, space and
					// duplicate checks are skipped. All fields are still checked before any error
					// is thrown.
					logger.warn("client_nameLengthError!!");
					validex.setErrorList("RCL011");
				}
				// 半角カナ入力チェック
				else if(!checkKana(client_name)){
					logger.warn("client_nameHankakukanaError!!");
					validex.setErrorList("RCL023");
				}
				else if(client_name.replaceAll("　"," ").indexOf(" ")!=-1){
					// Any space inside the name, half- or full-width, is rejected; a name with one
					// space between two words gives RCL016.
					logger.warn("client_nameSpaceError!!");
					validex.setErrorList("RCL016");
				}
				else if( operation.equals("update") )
				{
					// The duplicate-name lookup on update passes the SQL-escaped name together
					// with the current client id; a non-empty result adds RCL017.
					RadiusClient radiusclient = new RadiusClient( Utilities.SQLEscape(client_name), Integer.parseInt(client_id) );
					logger.debug("radiusclient.size()="+radiusclient.size());
					if(radiusclient.size()>0){
						logger.warn("client_nameDuplicationError!!");
						validex.setErrorList("RCL017");
					}
				}else if( operation.equals("insert") )
				{
					// On insert there is no id yet, so an empty string takes the id's place in the
					// duplicate-name lookup.
					RadiusClient radiusclient = new RadiusClient( Utilities.SQLEscape(client_name), "" );
					logger.debug("radiusclient.size()="+radiusclient.size());
					if(radiusclient.size()>0){
						logger.warn("client_nameDuplicationError!!");
						validex.setErrorList("RCL017");
					}
				}
	
				// チェック ip address
				if(    isNullOrEmpty(ip_address)
					|| ip_address.replaceAll("　"," ").trim().length() == 0
				  )
				{
					logger.warn("ip_address=null!!");
					validex.setErrorList("RCL003");
				}
				else if(!checkBytesLenString(ip_address,15))
				{
					// Fifteen is the length of the longest dotted address, such as
					// 255.255.255.255.
					logger.warn("ip_addressLengthError!!");
					validex.setErrorList("RCL012");
				}
				else if(!checkIpAddress(ip_address)){
					logger.warn("ip_addressKeishikiError!!");
					validex.setErrorList("RCL013");
				}
				else if( "0".equals(invalid_flag) )
				{
				    //新規追加時のClient_idは0でチェック行う
				    if( operation.equals("insert") )client_id="0";
				    //ユニークチェック
					RadiusClient rc = new RadiusClient(RadiusClient.getIpAddressUniqueCheckSQL(ip_address, client_id) );
					if( rc.size() > 0 )
					{
						logger.warn("ipaddress not unique!");
						validex.setErrorList("RCL026");
					}
				}
				// チェック secret key
				if(    isNullOrEmpty(secret_key)
					|| secret_key.replaceAll("　"," ").trim().length() == 0
				  )
				{
					logger.warn("secret_key=null!!");
					validex.setErrorList("RCL004");
				}
				else if(!checkBytesLenString(secret_key,31))
				{
					logger.warn("secret_keyLengthError!!");
					validex.setErrorList("RCL014");
				}
				else if(!checkSecretKey(secret_key)){
					logger.warn("secret_keyKeushikiError!!");
					validex.setErrorList("RCL015");
				}
				
				// チェック vpn id
				if(    isNullOrEmpty(vpn_id)
					|| vpn_id.replaceAll("　"," ").trim().length() == 0
				  )
				{
					// A missing VPN_ID is thrown at once as SYS019 instead of being collected, so
					// any codes gathered above are not reported in that case.
					logger.error("vpn_id=null!!");
					throw new CommonException("SYS019");
				}
				// On update, a VPN_ID different from the stored one sets vpnIdFlag, so that the
				// old vpn_info row is soft-deleted after the radius_client update.
				if( operation.equals("update") && !vpn_id.equals(strVpnId) )
				{
					vpnIdFlag = true;
				}
				// invalid_flagを無効から有効に変更する場合、同じaccess_pathを持つ有効なレコードがあれば不正
				if(    operation.equals("update")	   // 更新時
					&& strInvalidFlag.equals("1")     // DBが無効
					&& invalid_flag.equals("0")       // 画面での指示が有効
					&& !isNullOrEmpty(strAccessPath)
				  )
				{
					// radius_clientテーブルから有効な、access_pathの入っているレコードを検索
					RadiusClient radiusclient2 = null;
					// Fetches every row that is not deleted, not invalid and has an access path.
					// The row being updated is still invalid in the database, so it is not among
					// them and only other clients can match.
					try{
						radiusclient2 =
							new RadiusClient("SELECT CLIENT_ID,CLIENT_NAME,IP_ADDRESS,SECRET_KEY,VPN_ID,ACCESS_PATH,INVALID_FLAG,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG FROM radius_client WHERE (delete_flag!='1') AND (invalid_flag!='1') AND (access_path is not null)");
					}
					catch(SQLException se){
						 logger.error(req.getRemoteAddr()+","+se.getMessage()+","+se.getSQLState());
						 se.printStackTrace();
						 throw new CommonException("RDB022",se);
					}
					catch(Exception ex){
						ex.printStackTrace();
						throw new CommonException("SYS020",ex);
					}
					// beforeFirst places the cursor before the first row so the while loop visits
					// each row; every match adds RCL018, so the code can be added more than once.
					radiusclient2.beforeFirst();
					if( radiusclient2.size() != 0 )
					{
						while( radiusclient2.next() == true )
						{
							if( radiusclient2.getString("ACCESS_PATH").equals(strAccessPath) )
							{
								logger.warn("invalie_flagError!!");
								validex.setErrorList("RCL018");
							}
						}
					}
				} //if( operation.equals("update") && strInvalidFlag.equals("1") && invalid_flag.equals("0") )
				
				logger.debug("validex.getErrorSize()="+validex.getErrorSize());
				// If any code was collected, the failed insert or update is logged with status
				// OE0401 and the ValidationException holding all codes is thrown, so nothing is
				// written to the database.
				if(validex.getErrorSize()>0){
					String strForLogStatus = "OE0401";
					if(operation.equals("update")){
						Timestamp timestamp = new Timestamp(System.currentTimeMillis());
						LogManager.writeOperationLog(2, timestamp, "web",executor_login_id_realm, Integer.toString(executor_group_id),req.getRemoteAddr(),strForLogActionU,strForLogStatus,"");
					}
					else if(operation.equals("insert")){
						Timestamp timestamp = new Timestamp(System.currentTimeMillis());
						LogManager.writeOperationLog(2, timestamp, "web",executor_login_id_realm, Integer.toString(executor_group_id),req.getRemoteAddr(),strForLogActionI,strForLogStatus,"");
					}
					throw validex;
				}
			} //end of if(	   operation.equals("update") || operation.equals("insert") )
			
			// set radius_clientテーブル更新用query
			StringBuffer	sbPrepareQuery  = new StringBuffer();
			int NumOfUpdated;
			PreparedStatement	stmtP;
			// Every statement for the operation runs on the nanakodb connection, followed by one
			// commit; each catch rolls back, and the finally always closes the connection.
			try{
				createConnection("nanakodb");
				logger.debug("Message--->>>createConnection(\"nanakodb\")");
				if( operation.equals("delete") )
				{
					//radius_clientテーブル該当レコード削除（delete_flagを1にする）准備
					sbPrepareQuery.delete(0,sbPrepareQuery.capacity());
					// Delete is soft: DELETE_FLAG is set to "1" with the current time and login
					// id, and the DELETE_FLAG!='1' condition leaves rows that are already deleted
					// unchanged.
					sbPrepareQuery.append("update radius_client set");
					sbPrepareQuery.append(" UPDATE_DATE=?");
					sbPrepareQuery.append(",UPDATE_ID=?");
					sbPrepareQuery.append(",DELETE_FLAG=?");
					sbPrepareQuery.append(" where (CLIENT_ID=?)");
					sbPrepareQuery.append(" and (DELETE_FLAG!='1')");
					stmtP = connection.prepareStatement(sbPrepareQuery.toString());
					stmtP.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
					stmtP.setString(2,executor_login_id);
					stmtP.setString(3,"1");
					stmtP.setInt(4,Integer.parseInt(client_id));
					logger.debug("stmtP------" + stmtP.toString());				
					NumOfUpdated = stmtP.executeUpdate();
					// The row count is only logged; zero affected rows is not treated as an error.
					logger.debug("NumOfUpdated----" + NumOfUpdated);
					stmtP.close();
					
					//client_use_groupテーブル該当レコード削除准備
					sbPrepareQuery.delete(0,sbPrepareQuery.capacity());
					// client_use_group rows for the client are removed outright, unlike the other
					// tables in this branch.
					sbPrepareQuery.append("delete from client_use_group");
					sbPrepareQuery.append(" where (CLIENT_ID=?)");
					stmtP = connection.prepareStatement(sbPrepareQuery.toString());
					stmtP.setInt(1,Integer.parseInt(client_id));
					logger.debug("stmtP------" + stmtP.toString());				
					NumOfUpdated = stmtP.executeUpdate();
					logger.debug("NumOfUpdated----" + NumOfUpdated);
					stmtP.close();
					
					//vpn_infoテーブル該当レコード削除（delete_flagを1にする）准備
					sbPrepareQuery.delete(0,sbPrepareQuery.capacity());
					// Only the vpn_info row that matches both the client id and the stored VPN_ID
					// read earlier is soft-deleted.
					sbPrepareQuery.append("update vpn_info set");
					sbPrepareQuery.append(" UPDATE_DATE=?");
					sbPrepareQuery.append(",UPDATE_ID=?");
					sbPrepareQuery.append(",DELETE_FLAG=?");
					sbPrepareQuery.append(" where (CLIENT_ID=?)");
					sbPrepareQuery.append(" and (VPN_ID=?)");
					sbPrepareQuery.append(" and (DELETE_FLAG!='1')");
					stmtP = connection.prepareStatement(sbPrepareQuery.toString());
					stmtP.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
					stmtP.setString(2,executor_login_id);
					stmtP.setString(3,"1");
					stmtP.setInt(4,Integer.parseInt(client_id));
					stmtP.setInt(5,Integer.parseInt(strVpnId));	// vpn_id
					logger.debug("stmtP------" + stmtP.toString());				
					NumOfUpdated = stmtP.executeUpdate();
					logger.debug("NumOfUpdated----" + NumOfUpdated);
					stmtP.close();
					
					//radius_attributeテーブル該当レコード削除（delete_flagを1にする）准備
					sbPrepareQuery.delete(0,sbPrepareQuery.capacity());
					// The client's radius_attribute rows get the same soft delete.
					sbPrepareQuery.append("update radius_attribute set");
					sbPrepareQuery.append(" UPDATE_DATE=?");
					sbPrepareQuery.append(",UPDATE_ID=?");
					sbPrepareQuery.append(",DELETE_FLAG=?");
					sbPrepareQuery.append(" where (CLIENT_ID=?)");
					sbPrepareQuery.append(" and (DELETE_FLAG!='1')");
					stmtP = connection.prepareStatement(sbPrepareQuery.toString());
					stmtP.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
					stmtP.setString(2,executor_login_id);
					stmtP.setString(3,"1");
					stmtP.setInt(4,Integer.parseInt(client_id));
					logger.debug("stmtP------" + stmtP.toString());				
					NumOfUpdated = stmtP.executeUpdate();
					logger.debug("NumOfUpdated----" + NumOfUpdated);
					stmtP.close();
					
				} // end of if(operation.equals("delete"))
				else if( operation.equals("update") )
				{
					// Capacity is never less than the length, and StringBuffer.delete clamps the
					// end to the length, so this call empties the buffer before the next statement
					// is built.
					sbPrepareQuery.delete(0,sbPrepareQuery.capacity());
					sbPrepareQuery.append("update radius_client set");
					sbPrepareQuery.append(" CLIENT_NAME=?");
					sbPrepareQuery.append(",IP_ADDRESS=?");
					sbPrepareQuery.append(",SECRET_KEY=?");
					sbPrepareQuery.append(",VPN_ID=?");
					sbPrepareQuery.append(",INVALID_FLAG=?");
					sbPrepareQuery.append(",UPDATE_DATE=?");
					sbPrepareQuery.append(",UPDATE_ID=?");
					sbPrepareQuery.append(" where (CLIENT_ID=?)");
					sbPrepareQuery.append(" and (DELETE_FLAG!='1')");
					stmtP = connection.prepareStatement(sbPrepareQuery.toString());
					stmtP.setString(1,client_name);
					stmtP.setString(2,ip_address);
					stmtP.setString(3,secret_key);
					// VPN_ID is parsed with parseInt here; a non-numeric value throws
					// NumberFormatException, which the generic catch turns into SYS020 after a
					// rollback.
					stmtP.setInt(4,Integer.parseInt(vpn_id));
					stmtP.setString(5,invalid_flag);
					stmtP.setTimestamp(6,new Timestamp(System.currentTimeMillis()));
					stmtP.setString(7,executor_login_id);
					stmtP.setInt(8,Integer.parseInt(client_id));
					logger.debug("stmtP------" + stmtP.toString());				
					NumOfUpdated = stmtP.executeUpdate();
					logger.debug("NumOfUpdated----" + NumOfUpdated);
					stmtP.close();
					
					// The old vpn_info row, identified by strVpnId, is soft-deleted only when the
					// VPN was changed.
					if( vpnIdFlag ) 
					{
						//vpn_infoテーブル該当レコード削除（delete_flagを1にする）准備
						sbPrepareQuery.delete(0,sbPrepareQuery.capacity());
						sbPrepareQuery.append("update vpn_info set");
						sbPrepareQuery.append(" UPDATE_DATE=?");
						sbPrepareQuery.append(",UPDATE_ID=?");
						sbPrepareQuery.append(",DELETE_FLAG=?");
						sbPrepareQuery.append(" where (CLIENT_ID=?)");
						sbPrepareQuery.append(" and (VPN_ID=?)");
						sbPrepareQuery.append(" and (DELETE_FLAG!='1')");
						stmtP = connection.prepareStatement(sbPrepareQuery.toString());
						stmtP.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
						stmtP.setString(2,executor_login_id);
						stmtP.setString(3,"1");
						stmtP.setInt(4,Integer.parseInt(client_id));
						stmtP.setInt(5,Integer.parseInt(strVpnId));	// vpn_id
						logger.debug("stmtP------" + stmtP.toString());				
						NumOfUpdated = stmtP.executeUpdate();
						logger.debug("NumOfUpdated----" + NumOfUpdated);
						stmtP.close();
					}

				}
				else if( operation.equals("insert") )
				{
					sbPrepareQuery.delete(0,sbPrepareQuery.capacity());
					// CLIENT_ID comes from nextval on the RADIUS_CLIENT_ID sequence. ACCESS_PATH
					// is left unset, DELETE_FLAG starts at "0", and the registration and update
					// times are both set to now.
					sbPrepareQuery.append("insert into radius_client(CLIENT_ID,CLIENT_NAME,IP_ADDRESS,SECRET_KEY,VPN_ID,INVALID_FLAG,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG) VALUES(nextval('RADIUS_CLIENT_ID'),?,?,?,?,?,?,?,?,?)");
					stmtP = connection.prepareStatement(sbPrepareQuery.toString());
					stmtP.setString(1,client_name);
					stmtP.setString(2,ip_address);
					stmtP.setString(3,secret_key);
					stmtP.setInt(4,Integer.parseInt(vpn_id));
					stmtP.setString(5,invalid_flag);
					stmtP.setTimestamp(6,new Timestamp(System.currentTimeMillis()));
					stmtP.setTimestamp(7,new Timestamp(System.currentTimeMillis()));
					stmtP.setString(8,executor_login_id);
					stmtP.setString(9,"0");
					logger.debug("stmtP------" + stmtP.toString());				
					NumOfUpdated = stmtP.executeUpdate();
					logger.debug("NumOfUpdated----" + NumOfUpdated);
					stmtP.close();
					
					// currval returns the value nextval produced in this same database session, so
					// it reads back the id of the row just inserted; it must run on the same
					// connection, after the insert.
					String strCurrvalQuery = "select currval('RADIUS_CLIENT_ID')";
					Statement stmtCurrval = connection.createStatement();
					ResultSet rsCurrval = stmtCurrval.executeQuery(strCurrvalQuery);
					rsCurrval.next();
					strCurrval = rsCurrval.getString("currval");
					logger.debug("strCurrval="+strCurrval);
					
				}// end of if(operation.equals("update")){... else if(operation.equals("insert")){...
				connection.commit();
			}
			catch(SQLException ex){
				logger.error(req.getRemoteAddr()+","+ex.getMessage()+","+ex.getSQLState());
				ex.printStackTrace();
				connection.rollback();
				// Each operation maps a database error to its own code: RDB024 for delete, RDB025
				// for update and RDB023 for insert.
				if(operation.equals("delete")){
					throw new CommonException("RDB024");
				}
				else if(operation.equals("update")){
					throw new CommonException("RDB025");
				}
				else if(operation.equals("insert")){
					throw new CommonException("RDB023");
				}
			}
			catch(CommonException ex){
				 // A CommonException raised inside the block is rolled back and rethrown
				 // unchanged.
				 logger.error(req.getRemoteAddr()+","+ex.getMessage());
				 connection.rollback();
				 throw ex;
			}
			catch(Exception ex){
				 logger.error(req.getRemoteAddr()+","+ex.getMessage());
				 ex.printStackTrace();
				 connection.rollback();
				 throw new CommonException("SYS020",ex);
			} //end of try{... catch(SQLException ex){... catch(CommonException ex){... catch(Exception ex){...
			finally{
				closeConnection("nanakodb");
				logger.debug("Message--->>>closeConnection(\"nanakodb\")");
			}
			
			//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
			// 新規clients.confを出力し、認証サーバへの出力・上書きコマンドを実行
			//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
			int clientsConfResult = 0;
			// clientsConfResult records the first stage that fails and stops every later stage: 1
			// no base path, 2 no output path, 3 write failure, 7 neither server FQDN set, 6 no
			// output command, 4 no clients.conf path, 5 no write command, 9 any exception. A value
			// of 0 means every stage ran. The code goes to the JSP and is never thrown.
			String strPathBase = "";
			String strPathOut = "";

			String radius_clients_conf = "";
			String auth1_fqdn = "";
			String auth2_fqdn = "";
			String clients_conf_out_ssh_auth1 = "";
			String clients_conf_out_ssh_auth2 = "";
			String clients_conf_write_auth1 = "";
			String clients_conf_write_auth2 = "";
			
			// Reads every row that is neither deleted nor invalid, ordered by CLIENT_ID, as the
			// content of the new clients.conf.
			try{
				//radius_clientテーブル有効レコード読み取り准備
				RadiusClient rc=new RadiusClient("select CLIENT_ID,CLIENT_NAME,IP_ADDRESS,SECRET_KEY,VPN_ID,ACCESS_PATH,INVALID_FLAG,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG from radius_client where DELETE_FLAG!='1' and INVALID_FLAG!='1' order by CLIENT_ID");
				// set ctrl instance
				CommandManager commandManager = CommandManager.getInstance();

				// 1 radius_client用ベースclients.confパスの設定
				strPathBase = Utilities.getUserProperty("RADIUS_CLIENTS_CONF_BASE");
				logger.debug("strPathBase=" + strPathBase);
				if ( isNullOrEmpty(strPathBase) ){
					logger.error("strPathBase=null!!");
					clientsConfResult = 1;
				}
				
				if( clientsConfResult == 0 ){
					// radius_clients,confの出力パスの設定
					strPathOut  = Utilities.getUserProperty("RADIUS_CLIENTS_CONF_OUT");
					logger.debug("strPathOut=" + strPathOut);
					if ( isNullOrEmpty(strPathOut) ){
						logger.error("strPathOut=null!!");
						clientsConfResult = 2;
					}
				}
				
				// getClientsConfText builds the file from the base file and the rows read above; a
				// true result is treated as a write failure and gives code 3.
				if( clientsConfResult == 0 ){
					// radius_client用clients.confを出力
					if ( rc.getClientsConfText(strPathBase, strPathOut) ){
						logger.error("clients.confWritingError!!");
						clientsConfResult = 3;
					}
				}
				
				if( clientsConfResult == 0 ){
					// 2 auth fqdnの取得
					// 2-1  auth1
					auth1_fqdn = Utilities.getUserProperty("AUTH1_FQDN");
					// 2-2  auth2
					auth2_fqdn = Utilities.getUserProperty("AUTH2_FQDN");
					logger.debug("auth1_fqdn="  + auth1_fqdn);
					logger.debug("auth2_fqdn="  + auth2_fqdn);
					// Either server may be left unconfigured; the stage fails with 7 only when
					// both FQDN properties are empty.
					if( isNullOrEmpty(auth1_fqdn) && isNullOrEmpty(auth2_fqdn) ){
						logger.error("auth_fqdn is null!!");
						clientsConfResult = 7;
					}
				} 
				
				// An output command is read only for a server that has an FQDN, and the stage
				// fails with 6 only when neither command was found.
				if( clientsConfResult == 0 ){
					// 3 clients.confの出力コマンドの取得
					// 3-1 auth1
					if( ! isNullOrEmpty( auth1_fqdn ) ){
						clients_conf_out_ssh_auth1 = Utilities.getUserProperty("clients_conf_out_ssh_auth1.command");
						logger.debug("clients_conf_out_ssh_auth1=" + clients_conf_out_ssh_auth1);
					}
					// 3-2 auth2
					if( ! isNullOrEmpty( auth2_fqdn ) ){
						clients_conf_out_ssh_auth2 = Utilities.getUserProperty("clients_conf_out_ssh_auth2.command");
						logger.debug("clients_conf_out_ssh_auth2=" + clients_conf_out_ssh_auth2);
					}
					// 3-3 Null Check
					if (	isNullOrEmpty(clients_conf_out_ssh_auth1)
							&&
							isNullOrEmpty(clients_conf_out_ssh_auth2)
					){
						logger.error("clients_conf_out_ssh=null!!");
						clientsConfResult = 6;
					}
				}
					
				if( clientsConfResult == 0 ){
					// 4 clients.confの出力コマンド実行
					// 4-1 auth1
					if( ! isNullOrEmpty( clients_conf_out_ssh_auth1 ) ){
						// doExecute receives the command name; the property value read above only
						// decides whether the command runs.
						commandManager.doExecute("clients_conf_out_ssh_auth1");
					}
					// 4-2 auth2
					if( ! isNullOrEmpty( clients_conf_out_ssh_auth2 ) ){
						commandManager.doExecute("clients_conf_out_ssh_auth2");
					}
				}
				

				if( clientsConfResult == 0 ){
					// 5 clients.confの上書き
					// 5-1 clients.confのパスの取得
					radius_clients_conf = Utilities.getUserProperty("RADIUS_CLIENTS_CONF");
					logger.debug("radius_clients_conf="  + radius_clients_conf);
					if ( isNullOrEmpty(radius_clients_conf) ){
						logger.error("radius_clients_conf=null!!");
						clientsConfResult = 4;
					} 
				}

				if( clientsConfResult == 0 ){
					// 5-2 上書きコマンドの取得
					// 5-2-1 auth1
					if( ! isNullOrEmpty( clients_conf_out_ssh_auth1 ) ){
						clients_conf_write_auth1 = Utilities.getUserProperty("clients_conf_write_auth1.command");
						logger.debug("clients_conf_write_auth1=" + clients_conf_write_auth1);
					}
					// 5-2-2 auth2
					if( ! isNullOrEmpty( clients_conf_out_ssh_auth2 ) ){
						clients_conf_write_auth2 = Utilities.getUserProperty("clients_conf_write_auth2.command");
						logger.debug("clients_conf_write_auth2=" + clients_conf_write_auth2);
					}
					// 5-2-3 null Check
					if (	isNullOrEmpty(clients_conf_write_auth1)
						 && isNullOrEmpty(clients_conf_write_auth2)
					  )
					{
						logger.error("clients_conf_write=null!!");
						clientsConfResult = 5;
					}
				}

				if( clientsConfResult == 0 ){
					// 5-3 clients.confの上書き コマンド実行
					commandManager.doExecute("clients_conf_write_auth1");
					commandManager.doExecute("clients_conf_write_auth2");
				}

			}
			catch(Exception ex){
				// Any exception from the query, property lookups or commands becomes code 9, and
				// the request goes on.
				ex.printStackTrace();
				clientsConfResult = 9;
			}
			
			logger.debug("clientsConfResult="+clientsConfResult);
			
			// NASへの情報要求
			String[] gsbName = Utilities.getGsbSvrNames("_SVR");
			boolean[] nasInfoResult = null;
			String errMsg = null;
			// Server names come from Utilities.getGsbSvrNames with the suffix "_SVR";
			// requestNasInfo_URL returns a boolean array, and getErrMsg turns it into the message
			// passed to the JSP.
			try {
				nasInfoResult = super.requestNasInfo_URL(gsbName);
				errMsg = super.getErrMsg(nasInfoResult);
			}
			catch(CommonException ex) {
				ex.printStackTrace();
				// A CommonException here does not stop the request; a generic HTML error message
				// is passed on instead.
				errMsg =  STR_ERROR_HTML_HEADER + STR_OTHER_ERROR + "</font><br>";
			}
			
			//////////////////////////////////////////////////
			// RADIUSクライアント設定・VPN設定認証サーバ更新
			//////////////////////////////////////////////////
			String loginIDWithRealm = mLoginUserEntity.getLoginIDWithRealm();
			int groupID = mLoginUserEntity.getGroupID();
			String remoteAddr = req.getRemoteAddr();
			// The accessor class with the same simple name is written out in full because the bean
			// RadiusClient is imported. It is created with the login id with realm, the group id,
			// the client address and the source "web".
			jp.co.caldabex.nanako.admin.accessor.RadiusClient rc = new jp.co.caldabex.nanako.admin.accessor.RadiusClient(loginIDWithRealm, groupID, remoteAddr,"web");
			ArrayList errList = null;
			// refreshRadiusClient returns the error list passed to the JSP as REFRESH_ERR_LIST;
			// the finally block calls destroy even when the refresh throws.
			try{
				errList = rc.refreshRadiusClient();
			}
			finally{
				if( rc != null ){
					rc.destroy();
					rc = null;
				}
			}
			

			//JSPにパラメータを渡す。/////////////////////////////////////////////////////////////////////
			req.setAttribute("REFRESH_ERR_LIST",errList);
			// The JSP receives the operation, a fixed "input" marker, the clients.conf result code
			// as a string and the NAS message.
			req.setAttribute("OPERATION",operation);
			req.setAttribute("INPUT","input");
			req.setAttribute("GET_CLIENTS_CONF_RESULT", Integer.toString(clientsConfResult));
			req.setAttribute("REQ_ERR_MSG",errMsg);
			
			// Forwarding happens before the success log below, so the log entry is written after
			// the response has been handed to the JSP.
			ServletContext sc = config.getServletContext();
			// forward先JSP選択///////////////////////////////////////////////////////////////////////////
			sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.RADIUS_CLIENT_ENTRY")).forward(req,res);
			
			logger.info(req.getRemoteAddr()+","+mLoginUserEntity.getLoginIDWithRealm()+","+mLoginUserEntity.getGroupID());

			// 操作ログ出力
			if(validex.getErrorSize() == 0){
				// The log target is client_id for delete and update, and the id read from currval
				// for insert.
				if(operation.equals("delete")){
					LogManager.writeOperationLog(2,
												 new Timestamp(System.currentTimeMillis()),
												 "web",
												 mLoginUserEntity.getLoginIDWithRealm(),
												 mLoginUserEntity.getGroupID(),
												 req.getRemoteAddr(),
												 strForLogActionD,
												 strForLogStatusD,
												 client_id);
				}
				else if(operation.equals("update")){
					strForLogStatusU = "OS0302";
					LogManager.writeOperationLog(2,
												 new Timestamp(System.currentTimeMillis()),
												 "web",
												 mLoginUserEntity.getLoginIDWithRealm(),
												 mLoginUserEntity.getGroupID(),
												 req.getRemoteAddr(),
												 strForLogActionU,
												 strForLogStatusU,
												 client_id);
				}
				else if(operation.equals("insert")){
					strForLogStatusI = "OS0301";
					LogManager.writeOperationLog(2,
												 new Timestamp(System.currentTimeMillis()),
												 "web",
												 mLoginUserEntity.getLoginIDWithRealm(),
												 mLoginUserEntity.getGroupID(),
												 req.getRemoteAddr(),
												 strForLogActionI,
												 strForLogStatusI,
												 strCurrval);
				}
			}
			
		} // end of if(    (   operation.equals("insert")||operation.equals("update")||operation.equals("delete") ))
		else{                                             
			// A missing or unknown operation value ends the request with SYS019 before anything is
			// read or written.
			logger.error("operationError!!");
			throw new CommonException("SYS019");
		}
	} //end of processRequest

	private boolean checkIpAddress(String str){
		// 1 ipアドレスを構成する文字に「0～9」「.」以外が含まれる場合はfalseとして返す 
		byte[] aryBytes = str.getBytes();
		// With an ASCII-compatible default charset, a non-ASCII character gives at least one byte
		// with the high bit set; that byte is negative as a Java byte, so it fails the range test,
		// and so does a space.
		int i,strLen = aryBytes.length;
		for(i=0;i<strLen;i++){
			if(    ((aryBytes[i] < 0x30) || (aryBytes[i] > 0x39)) 
				&&(aryBytes[i] != 0x2E)
			  )
			{
				return false;
			}
		} // for(i=0;i<strLen;i++)

		// 2 「.」で区切られた部分ごとに分割
		StringTokenizer st = new StringTokenizer(str,".");
		// 2-1 IPアドレスの数は必ず4つであるため4つ以外は不正
		if(st.countTokens() != 4)
		{
			// StringTokenizer skips empty tokens between delimiters, so "1.2..3" gives three
			// tokens and fails here.
			return false;
		}
		
		// 2-2 IPアドレスの各3桁は0-255であること
		String st1 = st.nextToken();
		String st2 = st.nextToken();
		String st3 = st.nextToken();
		String st4 = st.nextToken();

		if(   isNullOrEmpty(st1) || isNullOrEmpty(st2) || isNullOrEmpty(st3) || isNullOrEmpty(st4))
		{
			return false;
		}

		//2-3 各桁は3桁まで
		if(   (st1.length() > 3) 
		   || (st2.length() > 3) 
		   || (st3.length() > 3) 
		   || (st4.length() > 3) 
		  )
		{
			return false;
		}

		//2-4 2桁以上の場合に先頭が0の場合は不正
		if (st1.length() > 1 ){
			if(st1.charAt(0) == '0') return false;
		}
		if (st2.length() > 1 ){
			if(st2.charAt(0) == '0') return false;
		}
		if (st3.length() > 1 ){
			if(st3.charAt(0) == '0') return false;
		}
		if (st4.length() > 1 ){
			if(st4.charAt(0) == '0') return false;
		}
		
		// 2-5 IPアドレスの各々の桁が255をこえる場合は、不正
		int	ist1 = Integer.parseInt(st1);
		int	ist2 = Integer.parseInt(st2);
		int	ist3 = Integer.parseInt(st3);
		int	ist4 = Integer.parseInt(st4);
		if(   ( 0 > ist1) || (255 < ist1)
		   || (( 0 > ist2) | (255 < ist2))
		   || (( 0 > ist3) | (255 < ist3))
		   || (( 0 > ist4) | (255 < ist4))
		  )
		{
			return false;
		}

		// 2-6 IPアドレスが全域なIPアドレス（255.255.255.255）は登録不可。
		if(str.equals("255.255.255.255")){
			return false;
		}
		
		// 3 終了
		return true;
	}
	/**
	 * Returns true only when every byte is an ASCII digit, an upper- or lower-case letter, '-' or
	 * '_'; for example, "ab-C_9" passes and "ab c" fails on the space. An empty string passes
	 * because there is no byte to reject; the caller has already rejected empty keys.
	 */
	private boolean checkSecretKey(String str)
	{
		byte[] aryBytes = str.getBytes();
		int i,strLen = aryBytes.length;
		for(i=0;i<strLen;i++)
		{
			if(	   ((aryBytes[i] < 0x30) || (aryBytes[i] > 0x39))
				&& ((aryBytes[i] < 0x41) || (aryBytes[i] > 0x5A))
				&& ((aryBytes[i] < 0x61) || (aryBytes[i] > 0x7A))
				&& (aryBytes[i] != 0x2D) // check&permit for "-"
				&& (aryBytes[i] != 0x5F) // check&permit for "_"
			  )
			{
				return false;
			}
		} // for(i=0;i<strLen;i++)
		return true;
	}
}
// End of File
