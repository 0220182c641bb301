/*
 * Finds which server this setup tool runs on and the installed version, then shows the top page.
 * It first reads SVR_FULL and SVR_MINI from the common information file, uses the short name to
 * pick that server's nanakoutil.jar, and reads smx-version from it through Version. If that step
 * throws, all three values are cleared and smx_info.props is read instead. When any value is still
 * empty the request fails; otherwise the server names go into the servlet context, a log number is
 * created through WriteLog, and the request is forwarded to the top JSP with the version and
 * configuration flag.
 */
package jp.co.caldabex.nanako.setup;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.setup.accessor.FileAccess;
import jp.co.caldabex.nanako.setup.accessor.WriteLog;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.Version;

import org.apache.log4j.Logger;

/**
 * サーバ情報とnanakoutil.jarのバージョン情報の読み取りを行う.<br>
 * 初期画面(EasySetupTop.do)を表示
 * 
 */
public class EasySetupTop extends CommonController{

	/** Logger */
	private Logger logger = Logger.getLogger(this.getClass().getName());
	
	/**
	 * Install root from the SMX_DIR property, set in the constructor; the paths below are appended
	 * to it directly, so it must end with a slash.
	 */
	private final String SMXDIR;		//スミクスソフトウェアの導入先ディレクトリ"/opt/cse/smx/" (setting SMX_DIR)
	private final String NANAKOUTIL = "/WEB-INF/lib/nanakoutil.jar";		//NanakoUtilのjarファイル名
	private final String COMSMXINFO;	//securematrix_infomartion.txt
	private final String EZSSMXINFO;	//smx_info.props
	private final String WEBAPPS = "/servlet/webapps/";		//webapps
	private final String AUTH = "auth";						//"auth"
	private final String GSB = "gsb";						//"gsb"
	private final String ROOT = "ROOT";						//"ROOT"
	private final String ISB = "isb";						//"isb"
	private final String SVR_FULL = "SVR_FULL";				//SVR_FULL
	private final String SVR_MINI = "SVR_MINI";				//SVR_MINI
	
	private final String COMVERSION = "smx-version";		//securematrix情報のバージョン項目
	private final String EZSVERSION = "SMX_VERSION";		//設定情報ファイル用バージョン項目
	
	
	/** 
	 * コンストラクタ.
	 */
	public EasySetupTop() throws Exception
	{
		super("EasySetupTop");
		SMXDIR = Utilities.getApplProperty("SMX_DIR", "/opt/cse/smx/");
		COMSMXINFO = SMXDIR + "common/bin/securematrix_infomartion.txt";
		EZSSMXINFO = SMXDIR + "setup/servlet/webapps/ROOT/WEB-INF/classes/smx_info.props";
	}

	/** 
	 * デストラクタ.
	 */	
	public void finalize() throws Throwable
	{
		super.finalize();
	}
	
	/**
	 * リクエストを解析し、version情報を読み取る
	 * @param    params	HashTable型 パラメータ名と値
	 * @param    req	HttpServletRequest オブジェクト
	 * @param    res	HttpServletResponse オブジェクト
	 * @param    config	ServletConfig オブジェクト
	 * @exception  ServletException
	 * @exception  IOException
	 * @exception  CommonException
	 * @exception  Exception
	 * @return	なし
	 */
	public void processRequest(Hashtable params,HttpServletRequest req,HttpServletResponse res,ServletConfig config) 
													throws ServletException,IOException,CommonException,Exception
	{
		super.processRequest(params,req,res,config);
		String strVersion = "";				//バージョン情報
		String strServer = "";
		String strServerFull = "";
		String strLicense = "";
		String login = "login";
	    HttpSession session = req.getSession(false);
	    // The history and export controllers refuse requests whose session lacks this LOGIN
	    // attribute.
	    session.setAttribute("LOGIN", login);
	    
		FileReader fr = null;
		BufferedReader buff = null;
		try{
			String dataFile;
			dataFile = COMSMXINFO;
			logger.debug("[DATA]COMSMXINFO="+dataFile);
			
			fr = new FileReader(dataFile);
			buff = new BufferedReader(fr);
			String line = "";
			while((line = buff.readLine()) != null){
				// Blank lines and lines starting with # are skipped; the empty test runs first so
				// substring never sees an empty line.
				if(line.equals("") || (line.substring(0,1).equals("#"))){
				} else {
					StringTokenizer token = new StringTokenizer(line,"=");
					// Keys match by prefix, and the value is the text after the first '=', trimmed
					// and unquoted, so SVR_MINI="GSB" gives GSB; a key with no value makes
					// nextToken throw into the catch below.
					if(line.startsWith(SVR_FULL)){
						token.nextToken();
						strServerFull = token.nextToken().trim().replaceAll("\"","");
					}else if(line.startsWith(SVR_MINI)){
						token.nextToken();
						strServer = token.nextToken().trim().replaceAll("\"","");
					}
				}
			}
			String nanakoFile = "";
			// Only Auth, GSB and ISB pick a jar; for example, Auth with the default root gives
			// /opt/cse/smx/auth/servlet/webapps/auth/WEB-INF/lib/nanakoutil.jar, and GSB uses the
			// ROOT webapp.
			if(strServer.equals("Auth")){
				nanakoFile = SMXDIR + AUTH + WEBAPPS + AUTH + NANAKOUTIL;
			} else if(strServer.equals("GSB")){
				nanakoFile = SMXDIR + GSB + WEBAPPS + ROOT + NANAKOUTIL;
			} else if(strServer.equals("ISB")){
				nanakoFile = SMXDIR + ISB + WEBAPPS + ISB + NANAKOUTIL;
			} 
			
			logger.debug("[DATA]nanakoFile="+nanakoFile);
			
			HashMap map = new HashMap(1);
			map.put("jarfile", nanakoFile);
			Version ver = new Version(map);
			
			Properties properties = ver.getProperties();
			strVersion = properties.getProperty(COMVERSION);
			
			// Keeps the text after the first '-' and turns underscores into dots, so x-1_2_3
			// becomes 1.2.3; a missing smx-version makes split throw into the catch.
			String[] strVerTmp = strVersion.split("-");
			if(strVerTmp.length >= 2){strVersion = strVerTmp[1];}
			strVersion = strVersion.replaceAll("_",".");
			
			ver.close();
			
			FileAccess fileAcc = new FileAccess();
			// CONFIGFLAG comes only from here, so it stays empty if an earlier step threw.
			strLicense  = fileAcc.getPropertiesKey("CONFIGURE");
			
			
			logger.debug("[DATA]license="+strLicense);

		}catch(Exception e){
			logger.debug("nanakoutil.jar version read error.");
			// Clearing all three forces the fallback below after any failure above.
			strServerFull = "";
			strServer = "";
			strVersion = "";
		}
		// The fallback runs only when all three are empty; a partial first result goes straight to
		// the final check.
		if(strVersion.equals("") && strServer.equals("") && strServerFull.equals("")){
			try{
				String dataFile;
				dataFile = EZSSMXINFO;
				
				fr = new FileReader(dataFile);
				buff = new BufferedReader(fr);
				String line = "";
				while((line = buff.readLine()) != null){
					line = line.trim();
					if(line.equals("") || (line.substring(0,1).equals("#"))){
					} else {
						StringTokenizer token = new StringTokenizer(line,"=");
						// Version and full name take the first line that yields a value, while
						// SVR_MINI takes the last matching line.
						if(strVersion.equals("") && line.startsWith(EZSVERSION)){
							token.nextToken();
							strVersion = token.nextToken().trim().replaceAll("\"","");
						} 
						if(strServerFull.equals("") && line.startsWith(SVR_FULL)){
							token.nextToken();
							strServerFull = token.nextToken().trim().replaceAll("\"","");
						}
						if(line.startsWith(SVR_MINI)){
							token.nextToken();
							strServer = token.nextToken().trim().replaceAll("\"","");
						}
					}
				}
				fr.close();
				buff.close();
	
			} catch(FileNotFoundException fex){
				logger.error("smx_info.props not found,"+fex.getMessage());
			} catch(IOException ioex){
				logger.error("smx_info.props IO Error,"+ioex.getMessage());
			}
		}
		// The page is shown only when version, server and full name are all non-empty.
		if( strVersion.equals("") || strServer.equals("") || strServerFull.equals("")){
			logger.error("smx_info.props data error,strVersion="+strVersion+":strServer="+strServer);
			throw new CommonException("SYS042");
		} else {
			ServletContext scx = config.getServletContext();
			// Kept in the servlet context, so every session sees the server names.
			scx.setAttribute("SERVER",strServer);
			scx.setAttribute("SERVERFULL",strServerFull);
			WriteLog wrtLog = new WriteLog();
			// A log number must be created before the page is forwarded.
			if(!wrtLog.createLogNumber()){
				logger.error("createLogNumber Error");
				throw new CommonException("CMD004");
			}else{
				logger.debug("SERVER="+strServer);
				logger.debug("SERVERFULL="+strServerFull);
				logger.debug("VERSION="+strVersion);
				logger.debug("CONFIGFLAG="+strLicense);
				req.setAttribute("VERSION", strVersion);
				req.setAttribute("CONFIGFLAG", strLicense);
				ServletContext sc = config.getServletContext();
				sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.EASY_SETUP_TOP")).forward(req, res);
				return;
			}
		}
	}//end processRequest

}
