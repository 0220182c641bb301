/*
 * Walks every row of the DIRECTORY object kept in the session and writes the OPERATION value into
 * position 14 of each row. It then forwards to the JSP named by JSP.DirectoryEntry with OPERATION
 * UP and a STATUS of OK or NG. The object is stored back under DIRECTORY, so the screen and later
 * requests see the updated rows. The values 1, 2, 3, 9 and 0 are also echoed to the request as
 * CODE.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.Directory;
import jp.co.caldabex.nanako.admin.bean.DirectorySearch;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * このクラスは、条件指定したCANDIDATE更新を実行する為の画面制御に特化したものです。
 * 
 */
public class DirectoryAllUpdate extends CommonController {
	
	/**
	 * ログを出力する為のインスタンス
	 */
	static Logger logger  = Logger.getLogger(DirectoryAllUpdate.class.getName());
	
	/**
	 * コンストラクタ
	 */
	public DirectoryAllUpdate() throws Exception {
		super();
	}
	
	/**
	 * 条件指定したCANDIDATE更新を実行する為の画面制御に特化したメソッド
	 * @param params リクエストパラメータ
	 * @param req HttpServletRequestオブジェクト
	 * @param res HttpServletResponseオブジェクト
	 * @param config ServletConfigオブジェクト
	 * @throws ServletException Servlet例外
	 * @throws IOException 入出力例外
	 * @throws SQLException SQLException
	 * @throws CommonException 共通例外
	 * @throws Exception 一般例外
	 */
 	@Override
 	public void processRequest(Hashtable params
									,HttpServletRequest req
   								,HttpServletResponse res
   								,ServletConfig config)
   					throws ServletException
   												,IOException
   												,SQLException
   												,CommonException
   												,Exception {

 		super.processRequest(params, req, res, config);
	    
	    logger.debug(this.getClass().toString() + " :Start!");
			
 		HttpSession session = req.getSession(false);	
 		LoginUser login = (LoginUser) session.getAttribute("LOGIN");
 		 
 		// DIRECTORY must already be in the session, as stored by DirectoryAccountSearch or
 		// DirectoryAccountInput. A missing one fails at beforeFirst.
 		Directory dir = (Directory) session.getAttribute("DIRECTORY");
 		
 		// Rewinds before the loop so that next() starts at the first row rather than at the row
 		// the entry screen left current.
 		dir.beforeFirst();
 		
 		DirectorySearch dsearch = new DirectorySearch();
 		 
 		int NumOfUpdated = 0;
 		 		
 		try {
 			
 			String strOperation = (String) urlParameters.get("OPERATION");
 					
 			logger.debug("strOperation -->" + strOperation);
 			
 			// Only 1, 2, 3, 9 and 0 set CODE, each to the same value. Any other OPERATION leaves
 			// CODE unset but is still written to every row.
 			if(strOperation.equals("1")){
 				req.setAttribute("CODE","1");
 			} else if(strOperation.equals("2")){
 				req.setAttribute("CODE","2");
 			} else if(strOperation.equals("3")){
 				req.setAttribute("CODE","3");	 				
 			} else if(strOperation.equals("9")){
 				req.setAttribute("CODE","9");	
 			} else if(strOperation.equals("0")){
 				req.setAttribute("CODE","0");	
 			}
 			
 			String strUp = "";
 			// For each row, the 13 named columns are read and written back to positions 1 to 13,
 			// CONFIG_NAME through REG_LOGIN_ID. Each index pairs with the name on the same line,
 			// and position 14 receives OPERATION.
 			while (  dir.next() ) {
 				
 				dir.updateString(1,dir.getStringForInput("CONFIG_NAME"));
 				dir.updateString(2,dir.getStringForInput("DN"));
 				dir.updateString(3,dir.getStringForInput("USER_ID"));
 				dir.updateString(4,dir.getStringForInput("NAME"));
 				dir.updateString(5,dir.getStringForInput("MAIL"));
 				dir.updateString(6,dir.getStringForInput("POST"));
 				dir.updateString(7,dir.getStringForInput("BELONG"));
 				dir.updateString(8,dir.getStringForInput("POST_CD"));
 				dir.updateString(9,dir.getStringForInput("BIRTHDAY"));
 				dir.updateString(10,dir.getStringForInput("BLOOD"));
 				dir.updateString(11,dir.getStringForInput("LOGIN_ID"));
 				dir.updateString(12,dir.getStringForInput("REG_USER_ID"));
 				dir.updateString(13,dir.getStringForInput("REG_LOGIN_ID"));
 				dir.updateString(14,strOperation);

 				logger.debug("CONFIG_NAME--->"+dir.getStringForHtml("CONFIG_NAME"));
 				logger.debug("DN         --->"+dir.getStringForHtml("DN"));
 				logger.debug("REG_OPTION --->"+dir.getStringForHtml("REG_OPTION"));
 				
 				// The counter equals the number of rows visited. Three rows give 3 and STATUS OK;
 				// an empty DIRECTORY gives 0 and NG.
 				NumOfUpdated++;
 			} 
  		}catch (Exception ex) {
			// Any failure inside the try is logged with the client address and rethrown as SYS019.
			logger.error(req.getRemoteAddr()
														+ "," + ex.getMessage());
			ex.printStackTrace();
			connection.rollback();
			throw new CommonException("SYS019");
		}
 		
 		String sarf = "";
 		if(NumOfUpdated>0){
 			sarf = "OK";
 		} else {
 			sarf = "NG";
 		}
 		
 		// Stored back under the same key so the JSP and later requests read the updated object.
 		session.setAttribute("DIRECTORY",dir);	
 		
		session.setAttribute("LOGIN",login); 
		
		req.setAttribute("OPERATION","UP");
		
		req.setAttribute("STATUS",sarf);	
	
		ServletContext sc=config.getServletContext();
        sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.DirectoryEntry")).forward(req,res);

		logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());
	}

}
