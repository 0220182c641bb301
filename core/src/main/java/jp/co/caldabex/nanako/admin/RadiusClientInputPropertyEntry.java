/*
 * Handles the submit of the RADIUS client detail form. It checks the requested operation and
 * client, validates the access path and client info, and maps the group checkboxes. It then writes
 * everything to the database in one transaction and asks the GSB servers for NAS information.
 * Request values are read from the inherited urlParameters field and the acting user from
 * mLoginUserEntity. Input errors are gathered in one ValidationException and thrown together after
 * an OE0401 log, while request-level problems throw CommonException at once. After the commit the
 * entry page is forwarded with any NAS error message, and only then is the success operation log
 * written.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.RadiusClient;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * RADIUSクライアント設定詳細画面（入力値取得）
 */
public class RadiusClientInputPropertyEntry extends AbsRadiusClientEntry{
   /**
    * Passes the screen name to the parent and replaces the inherited logger with one named after
    * this class.
    */
   public RadiusClientInputPropertyEntry() throws Exception{
      super("RadiusClientInputPropertyEntry");
      logger = Logger.getLogger(RadiusClientInputPropertyEntry.class.getName());
   }
   /**
    * Runs the save flow in a fixed order: request checks, input validation, database writes, NAS
    * request, page forward, then the operation log. Any exception thrown along the way skips every
    * later stage, so a failure never reaches the forward or the success log.
    */
   public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception{
      super.processRequest(params,req,res,config);
      logger.debug(this.getClass().toString()+":Start!");
      String strForLogAction = "OA2905";		// ログアクション（RadiusClient設定詳細表示）
      String strForLogStatus = "";			// ログステータス
      String client_id;              		//クライアントIDを格納する変数
      String vpn_id;                 		//VPNIDを格納する変数
      HashMap acOkGroup = null;           	//所属グループを格納する変数

      req.getSession(false);
      // The group master list comes from the servlet context, not the database; an empty list
      // stops the request with SYS019 before any input is read.
      Group groupmaster = (Group)config.getServletContext().getAttribute("GROUP");//所属グループ一覧
      logger.debug("groupmaster.size()="+groupmaster.size());

      if(groupmaster.size() == 0){
         //ｸﾞﾙｰﾌﾟが存在しない
         throw new CommonException("SYS019");
      }

      String operation = (String)urlParameters.get("OPERATION");
      logger.debug("operation="+operation);
      // Only the exact strings insert and update are accepted; the vpn_info statement choice and
      // the rollback error code below branch on these two values.
      if(isNullOrEmpty(operation) || (!(operation.equals("insert") || operation.equals("update")))){
         logger.error("operationError!!");
         throw new CommonException("SYS019");
      }


      client_id = (String)urlParameters.get("CLIENT_ID");
      logger.debug("client_id="+client_id);
      // Only presence is checked here; a non-numeric CLIENT_ID fails in Integer.parseInt just
      // below and is reported as SYS020.
      if(isNullOrEmpty(client_id)){
         logger.error("client_idError!!");
         throw new CommonException("SYS019");
      }
      RadiusClient radiusclient = null;
      // Loads the stored client by ID; SQL failures map to RDB022 and any other failure, including
      // a non-numeric ID, maps to SYS020.
      try{
         radiusclient = new RadiusClient(Integer.parseInt(client_id));
      }catch(SQLException se){
         logger.error(req.getRemoteAddr() + "," + se.getMessage() + "," + se.getSQLState());
         se.printStackTrace();
         throw new CommonException("RDB022",se);
      }catch(Exception ex){
         ex.printStackTrace();
         throw new CommonException("SYS020",ex);
      }
      radiusclient.first();

      // The VPN ID is taken from the stored client, not from the request, and it keys both the
      // vpn_info write and the log supplement.
      vpn_id = radiusclient.getString("VPN_ID");
      logger.debug("vpn_id="+vpn_id);
      if(isNullOrEmpty(vpn_id)){
         logger.error("vpn_id=null!!");
         throw new CommonException("SYS019");
      }


      // Collects input errors so that access path and client info problems are reported together
      // in a single throw.
      ValidationException validex = new ValidationException();

      String access_path = (String)urlParameters.get("ACCESS_PATH");
      logger.debug("access_path="+access_path);
      // Full-width spaces become half-width before trimming, so a value of only full-width spaces
      // counts as empty and gets RCL005. The else-if chain records at most one access path error,
      // the first that fails, in this order: length limit 32, half-width kana, spaces, allowed
      // characters, slash format.
      if(isNullOrEmpty(access_path) || access_path.replaceAll("　"," ").trim().length()==0){
         logger.warn("access_path=null!!");
         validex.setErrorList("RCL005");
      }else if(!checkBytesLenString(access_path,32)){
         logger.warn("access_pathLengthError!!");
         validex.setErrorList("RCL019");
      }else if(!checkKana(access_path)){
         logger.warn("access_pathHankakukanaError!!");
         validex.setErrorList("RCL024");
      }else if(access_path.replaceAll("　"," ").indexOf(" ")!=-1){
         logger.warn("access_pathSpaceError!!");
         validex.setErrorList("RCL020");
      }else if(!checkChar(access_path)){
         logger.warn("access_pathHankakueisuuError!!");
         validex.setErrorList("RCL025");
      }else if(!chkAccessPath(access_path)){
         logger.warn("access_pathKeisikiError!!");
         validex.setErrorList("RCL022");
      }else if(!radiusclient.getString("INVALID_FLAG").equals("1")){
         RadiusClient radiusclient2 = null;
         try{
            // Fetches every other client that is neither deleted nor invalid and has an access
            // path; excluding this client_id keeps the client from colliding with its own stored
            // path.
            radiusclient2 = new RadiusClient("SELECT "+
                  "CLIENT_ID,"+
                  "CLIENT_NAME,"+
                  "IP_ADDRESS,"+
                  "SECRET_KEY,"+
                  "VPN_ID,"+
                  "ACCESS_PATH,"+
                  "INVALID_FLAG,"+
                  "REGIST_DATE,"+
                  "UPDATE_DATE,"+
                  "UPDATE_ID,"+
                  "DELETE_FLAG"+
                  " FROM radius_client WHERE (delete_flag!='1') AND (invalid_flag!='1') AND (access_path is not null)and (client_id!='"+client_id+"')");
         }catch(SQLException se){
            logger.error(req.getRemoteAddr() + "," + se.getMessage() + "," + se.getSQLState());
            se.printStackTrace();
            throw new CommonException("RDB022",se);
         }catch(Exception ex){
            ex.printStackTrace();
            throw new CommonException("SYS020",ex);
         }
         radiusclient2.beforeFirst();
         logger.debug("radiusclient2.size()="+radiusclient2.size());

         if(radiusclient2.size()!=0){
            // Compares by exact string equality; the first match adds RCL021 and ends the scan, so
            // a path used by several clients yields a single error.
            while(radiusclient2.next()){
            	if(radiusclient2.getString("ACCESS_PATH").equals(access_path)){
            		logger.warn("access_pathError!!");
                    validex.setErrorList("RCL021");
                    break;
            	}
            }
         }
      }
      //アクセスパス　END


      //所属グループチェックボックス 始
      if(groupmaster.size()!=0){
         //グループIDと入力値のマッピングを生成
         acOkGroup = new HashMap();
         String group_id="";
         // Rewinds the shared group list so every group is visited. Each GROUP_ID is mapped to the
         // request parameter named GROUP_ID plus that ID, e.g. group 3 reads GROUP_ID3, and an
         // unchecked box leaves null for that key.
         groupmaster.beforeFirst();
         while(groupmaster.next()){
            group_id = groupmaster.getString("GROUP_ID");
            acOkGroup.put(group_id,(String)urlParameters.get("GROUP_ID"+group_id));
         }
         logger.debug("acOkGroup.size()="+acOkGroup.size());
      }
      //所属グループチェックボックス 終


      String client_info = (String)urlParameters.get("CLIENT_INFO");
      // Client info is required under the same full-width-space rule as the access path; no other
      // check applies to it.
      if(isNullOrEmpty(client_info) || client_info.replaceAll("　"," ").trim().length()==0){
         logger.warn("client_info=null!!");
         validex.setErrorList("RCL001");
      }


//エラーがあるかないかチェックします。
      logger.debug("validex.getErrorSize()="+validex.getErrorSize());
      // Any collected error writes an OE0401 operation log with an empty supplement and throws
      // before the connection is opened, so nothing is written to the database.
      if(validex.getErrorSize()>0){
        strForLogStatus = "OE0401";									// ログステータス（入力チェックエラー）
        LogManager.writeOperationLog(
           2,				// プログラム種別
           new Timestamp(System.currentTimeMillis()),	// 動作日時
           "web",						// 動作コンピュータ
           mLoginUserEntity.getLoginIDWithRealm(),			// 動作ログインID
           mLoginUserEntity.getGroupID(),					// 動作グループID
           req.getRemoteAddr(),							// 動作クライアントIPアドレス
           strForLogAction,								// ログアクション
           strForLogStatus,								// ログステータス
           "");											// 補足情報
         throw validex;
      }


      StringBuffer sbPrepareQuery = new StringBuffer();
      try{
         // All statements below share this connection and are committed together at the end, so
         // the vpn_info, radius_client and group writes succeed or roll back as one.
         createConnection("nanakodb");
         logger.debug("Message--->>>"+"createConnection(\"nanakodb\")");
         // Update rewrites client info on the non-deleted vpn_info row for this client and VPN;
         // the row count is only logged, so zero matching rows is not treated as an error.
         if(operation.equals("update")){
            // Deleting up to the capacity clears the buffer because StringBuffer.delete caps the
            // end at the current length; the same reset precedes every statement.
            sbPrepareQuery.delete(0,sbPrepareQuery.capacity());
            sbPrepareQuery.append("update vpn_info set");
            sbPrepareQuery.append(" CLIENT_INFO=?");
            sbPrepareQuery.append(",UPDATE_DATE=?");
            sbPrepareQuery.append(",UPDATE_ID=?");
            sbPrepareQuery.append(" where (CLIENT_ID=?)");
            sbPrepareQuery.append(" and (VPN_ID=?)");
            sbPrepareQuery.append(" and (DELETE_FLAG!='1')");
            PreparedStatement stmtP = connection.prepareStatement(sbPrepareQuery.toString());
            stmtP.setString(1,client_info);
            stmtP.setTimestamp(2,new Timestamp(System.currentTimeMillis()));
            stmtP.setString(3,mLoginUserEntity.getLoginIDWithRealm());
            stmtP.setInt(4,Integer.parseInt(client_id));
            stmtP.setInt(5,Integer.parseInt(vpn_id));
            logger.debug("stmtP------" + stmtP.toString());
            int NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated----" + NumOfUpdated);
            stmtP.close();
         }else if(operation.equals("insert")){
            // Insert adds a new vpn_info row with registration and update times set to now and
            // DELETE_FLAG 0.
            sbPrepareQuery.delete(0,sbPrepareQuery.capacity());
            sbPrepareQuery.append("insert into vpn_info");
            sbPrepareQuery.append("(");
            sbPrepareQuery.append("CLIENT_ID");
            sbPrepareQuery.append(",VPN_ID");
            sbPrepareQuery.append(",CLIENT_INFO");
            sbPrepareQuery.append(",REGIST_DATE");
            sbPrepareQuery.append(",UPDATE_DATE");
            sbPrepareQuery.append(",UPDATE_ID");
            sbPrepareQuery.append(",DELETE_FLAG");
            sbPrepareQuery.append(") VALUES(");
            sbPrepareQuery.append("?,?,?,?,?,?,?");
            sbPrepareQuery.append(")");
            PreparedStatement stmtP = connection.prepareStatement(sbPrepareQuery.toString());
            stmtP.setInt(1,Integer.parseInt(client_id));
            stmtP.setInt(2,Integer.parseInt(vpn_id));
            stmtP.setString(3,client_info);
            stmtP.setTimestamp(4,new Timestamp(System.currentTimeMillis()));
            stmtP.setTimestamp(5,new Timestamp(System.currentTimeMillis()));
            stmtP.setString(6,mLoginUserEntity.getLoginIDWithRealm());
            stmtP.setString(7,"0");
            logger.debug("stmtP------" + stmtP.toString());
            int NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated----" + NumOfUpdated);
            stmtP.close();
         }

         sbPrepareQuery.delete(0,sbPrepareQuery.capacity());
         // The access path is saved on the radius_client row for both operations.
         sbPrepareQuery.append("update radius_client set");
         sbPrepareQuery.append(" ACCESS_PATH=?");
         sbPrepareQuery.append(",UPDATE_DATE=?");
         sbPrepareQuery.append(",UPDATE_ID=?");
         sbPrepareQuery.append(" where (CLIENT_ID=?)");
         sbPrepareQuery.append(" and (DELETE_FLAG!='1')");
         PreparedStatement stmtP = connection.prepareStatement(sbPrepareQuery.toString());
         stmtP.setString(1,access_path);
         stmtP.setTimestamp(2,new Timestamp(System.currentTimeMillis()));
         stmtP.setString(3,mLoginUserEntity.getLoginIDWithRealm());
         stmtP.setInt(4,Integer.parseInt(client_id));
         logger.debug("stmtP------" + stmtP.toString());
         int NumOfUpdated = stmtP.executeUpdate();
         logger.debug("NumOfUpdated----" + NumOfUpdated);
         stmtP.close();

         //所属グループ 始
         sbPrepareQuery.delete(0,sbPrepareQuery.capacity());
         // Group membership is replaced wholesale: all rows for the client are deleted, then one
         // row is inserted for each checked box.
         sbPrepareQuery.append("delete from client_use_group");
         sbPrepareQuery.append(" where (CLIENT_ID=?)");
         stmtP = connection.prepareStatement(sbPrepareQuery.toString());
         stmtP.setInt(1,Integer.parseInt(client_id));
         logger.debug("stmtP------" + stmtP.toString());
         NumOfUpdated = stmtP.executeUpdate();
         logger.debug("NumOfUpdated----" + NumOfUpdated);
         stmtP.close();

         groupmaster.beforeFirst();
         while(groupmaster.next()){
            // A group is saved only when its checkbox value is non-empty. The inserted GROUP_ID is
            // the parsed checkbox value rather than the master key, and a non-numeric value throws
            // NumberFormatException, which rolls back and becomes SYS020.
            if(!isNullOrEmpty((String)acOkGroup.get(groupmaster.getString("GROUP_ID")))){
               sbPrepareQuery.delete(0,sbPrepareQuery.capacity());
               sbPrepareQuery.append("insert into client_use_group");
               sbPrepareQuery.append("(");
               sbPrepareQuery.append("CLIENT_ID");
               sbPrepareQuery.append(",GROUP_ID");
               sbPrepareQuery.append(") VALUES(");
               sbPrepareQuery.append("?,?");
               sbPrepareQuery.append(")");
               stmtP = connection.prepareStatement(sbPrepareQuery.toString());
               stmtP.setInt(1,Integer.parseInt(client_id));
               stmtP.setInt(2,Integer.parseInt((String)acOkGroup.get(groupmaster.getString("GROUP_ID"))));
               logger.debug("stmtP------" + stmtP.toString());
               NumOfUpdated = stmtP.executeUpdate();
               logger.debug("NumOfUpdated----" + NumOfUpdated);
               stmtP.close();
            }
         }
         // Runs only after every statement has succeeded; any exception skips it and rolls back
         // instead.
         connection.commit();
      }catch(SQLException ex){
         logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
         ex.printStackTrace();
         connection.rollback();
         if(operation.equals("update")){
            throw new CommonException("RDB025");
         }else if(operation.equals("insert")){
            throw new CommonException("RDB023");
         }
      }catch(CommonException ex){
      	 logger.error(req.getRemoteAddr() + "," + ex.getMessage());
      	 connection.rollback();
         throw ex;
      }catch(Exception ex){
         logger.error(req.getRemoteAddr() + "," + ex.getMessage());
         ex.printStackTrace();
         connection.rollback();
         throw new CommonException("SYS020",ex);
      }finally{
         // Runs on every path, after either commit or rollback.
         closeConnection("nanakodb");
         logger.debug("Message--->>>"+"closeConnection(\"nanakodb\")");
      }


//GSBサーバのURLリスト
      String[] gsbName = Utilities.getGsbSvrNames("_SVR");


//Submit処理実行
      boolean [] nasInfoResult = null;		// NASサーバコマンド送信結果格納配列
      String	errMsg = null;				// エラーメッセージ

     // The request goes out only after the data is committed, and getErrMsg builds the page
     // message from the per-server results. A CommonException here does not undo the save; it only
     // replaces the message with a generic error.
     try{
        nasInfoResult = super.requestNasInfo_URL(gsbName);
         errMsg = super.getErrMsg(nasInfoResult);
      } catch(CommonException ex) {
         errMsg = STR_ERROR_HTML_HEADER+STR_OTHER_ERROR+"</font>"+"<br>";
      }

//リストをＪＳＰに渡す
      ArrayList errList = new ArrayList();
      // REFRESH_ERR_LIST is always an empty list on this screen, and INPUT is set to inputproperty
      // for the shared entry page.
      req.setAttribute("REFRESH_ERR_LIST", errList);
      req.setAttribute("INPUT","inputproperty");
      req.setAttribute("REQ_ERR_MSG", errMsg);
      ServletContext sc = config.getServletContext();
      // The JSP path is looked up under the key JSP.RADIUS_CLIENT_ENTRY, and the page is forwarded
      // before the success log is written.
      sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP."+"RADIUS_CLIENT_ENTRY")).forward(req, res);
      logger.info(req.getRemoteAddr() + "," + mLoginUserEntity.getLoginIDWithRealm() + "," + mLoginUserEntity.getGroupID());


      // OS0303 is logged even when the NAS request failed. The supplement is client_id:vpn_id,
      // with :NEW added for insert, e.g. 12:5:NEW.
      if(validex.getErrorSize()==0){
        strForLogStatus = "OS0303";					// ログステータス（RadiusClient設定更新・成功）
        if(operation.equals("insert")){
           LogManager.writeOperationLog(
              2,				// プログラム種別
              new Timestamp(System.currentTimeMillis()),	// 動作日時
              "web",							// 動作コンピュータ
              mLoginUserEntity.getLoginIDWithRealm(),			// 動作ログインID
              mLoginUserEntity.getGroupID(),					// 動作グループID
              req.getRemoteAddr(),							// 動作クライアントIPアドレス
              strForLogAction,								// ログアクション
              strForLogStatus,								// ログステータス
              (client_id+":"+vpn_id+":NEW"));			// 補足情報
        }else{
           LogManager.writeOperationLog(
              2,					// プログラム種別
              new Timestamp(System.currentTimeMillis()),	// 動作日時
              "web",							// 動作コンピュータ
              mLoginUserEntity.getLoginIDWithRealm(),			// 動作ログインID
              mLoginUserEntity.getGroupID(),					// 動作グループID
              req.getRemoteAddr(),							// 動作クライアントIPアドレス
              strForLogAction,								// ログアクション
              strForLogStatus,								// ログステータス
              (client_id+":"+vpn_id));					// 補足情報
        }
     }
   }
   /**
    * Accepts a lone slash; otherwise the path must start and end with a slash and have no empty
    * segment. Each slash after the first closes one token, so the token count plus one must equal
    * the slash count. For example, /a/b/ has three slashes and two tokens and passes, /a//b/ has
    * four and two and fails, and // has two and none and fails.
    */
   static boolean chkAccessPath(String strAccessPath){

      if(strAccessPath.equals("/"))return true;

      // An empty string fails here because indexOf returns -1.
      if(strAccessPath.indexOf('/')!=0 || strAccessPath.lastIndexOf('/')!=(strAccessPath.length()-1))return false;

      // 連続した"/"を含まないこと
      StringTokenizer st = new StringTokenizer(strAccessPath,"/");
      if(st.countTokens()+1!=strAccessPath.length()-strAccessPath.replaceAll("/","").length())return false;

      return true;
   }
}
