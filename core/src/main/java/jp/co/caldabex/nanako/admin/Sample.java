/*
 * Shows how to raise an error without catching it. The method logs a line of remote address, code
 * and message, then throws CommonException("ERR-SAMPLE"), so nothing is forwarded and the caller
 * of processRequest handles the error.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

/*****
 Class Sample <br>
明示的にエラーを発生させたり、stacktrace をログに出力させる場合のサンプル
*****/

public class Sample extends CommonController

{
  static Logger logger=Logger.getLogger(Sample.class.getName());
  public void processRequest(Hashtable params,HttpServletRequest req, HttpServletResponse res,ServletConfig config)

  throws ServletException, IOException, SQLException, CommonException, Exception{

    super.processRequest(params,req,res,config);
    logger.debug(this.getClass().toString()+":Start!");

    HttpSession session = req.getSession(false);
    LoginUser login=(LoginUser)session.getAttribute("LOGIN");

/* 例外キャッチを行わない場合 */
      String strErr = "ERR-MESSAGE";		/* 出力するエラーメッセージ */
      String strSampleCode = "SAMPLE-CODE";	/* エラーコード */

      // Uses the same comma-separated "address,code,message" layout as the error lines in the
      // other controllers.
      logger.error(req.getRemoteAddr()+","+strSampleCode+","+strErr);
      //例外クラスをnewして、スローする
      throw new CommonException("ERR-SAMPLE");
  }
}
