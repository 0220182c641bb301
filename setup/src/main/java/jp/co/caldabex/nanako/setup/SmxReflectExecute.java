/*
 * Applies an SMX install or reconfiguration to the primary authentication server and to any
 * secondary, GSB and ISB servers, streaming a progress page while it works. processRequest picks
 * install or configure from the OPERATION parameter and writes the page head. It then runs a fixed
 * sequence of CommandManager keys through commandExec and commandExecParam, calling progressHtml
 * after each step. sshServerConnectionCheck copies the local public key to each configured server
 * and registers it there; it also sets secAuthFlag, gsbFlag and isbFlag, which decide which
 * server-specific steps run later. On success propsFileUpload promotes the *_input.props files to
 * *_setup.props, and the final page carries hidden fields with the outcome, while errFlg, shared
 * by all steps, makes each later guarded step skip once it is true.
 */
package jp.co.caldabex.nanako.setup;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.nanako.setup.accessor.FileAccess;
import jp.co.caldabex.nanako.setup.accessor.ProgressBarDisplay;
import jp.co.caldabex.nanako.setup.accessor.WriteLog;
import jp.co.caldabex.nanako.setup.model.CertModel;
import jp.co.caldabex.nanako.setup.model.GsbModel;
import jp.co.caldabex.nanako.setup.model.IsbModel;
import jp.co.caldabex.nanako.setup.model.LicenseModel;
import jp.co.caldabex.nanako.setup.model.LogHistoryModel;
import jp.co.caldabex.nanako.setup.model.PrimaryAuthModel;
import jp.co.caldabex.nanako.setup.model.SecondaryAuthModel;
import jp.co.caldabex.nanako.setup.model.ServerPwdModel;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * SmxReflectExecute
 *
 * <p>SMXのインストール／構成変更を各サーバーへ反映する。</p>
 */
public class SmxReflectExecute extends CommonController {

	// LOGGER
	private Logger logger = Logger.getLogger(this.getClass().getName());
	
	// ERROR
	private String strErrKey;
	/**
	 * Set by any failing step in processRequest; every later step checks it first, and its value
	 * ends up in the ERROR_FLAG hidden field and in the history log result.
	 */
	private boolean errFlg = false;
	/**
	 * secAuthFlag, gsbFlag and isbFlag are set to true only inside sshServerConnectionCheck, when
	 * the input props show a secondary, GSB or ISB server; processRequest reads them after that
	 * check to choose between running server steps and emitting filler progress updates.
	 */
	private boolean secAuthFlag = false;
	private boolean gsbFlag = false;
	private boolean isbFlag = false;

	// FINAL
	private final String SSH = "ssh";
	/**
	 * Command keys handed to CommandManager by sshServerConnectionCheck: SCP copies the public key
	 * using a password, then SSH runs REGIST_CMD on the remote host.
	 */
	private final String SCP = "scpto";
	// Settings of setup.properties, the appliance's paths as defaults: SMX_REGIST_CMD and
	// REMOTE_CERT_DIR name the script and folder on the other servers, SMXD_SSH_DIR the local key folder.
	private final String REGIST_CMD;
	private final String FROMCERTDIR;
	private final String TOCERTDIR;
	/**
	 * Public key file name, appended both to FROMCERTDIR for the local source and to TOCERTDIR for
	 * the remote target.
	 */
	private final String PUB = "id_rsa.pub";
	private final String SMXD_ID = "smxd";

	// OPERATION
	private final String CONFIGURE = "configure";
	/**
	 * True when the OPERATION URL parameter equals CONFIGURE; it selects the configure path, skips
	 * the license check and keeps updateInstallEnd from running.
	 */
	private boolean configure = false;

	// PROGRESS
	private int INSTALLTIME = 15;
	/**
	 * INSTALLTIME and CONFIGURETIME are passed to the ProgressBarDisplay constructor for the
	 * install and configure paths respectively.
	 */
	private int CONFIGURETIME = 16;
	/**
	 * Number of certificate slots read by propsFileUpload: index 0 is the primary, 1 the
	 * secondary, 2 to 9 are GSB1 to GSB8, and 10 and 11 are ISB1 and ISB2.
	 */
	private int SERVERMAX = 12;
	
	/**
	 * Created in processRequest before any step; progressHtml reads its report lines, so it must
	 * be set before the first progressHtml call.
	 */
	private ProgressBarDisplay prog = null;

	// LOG
	private WriteLog cWrtLog = null;

	/**
	 * コンストラクタ。
	 *
	 * @throws Exception	例外が発生した場合
	 *
	 */
	public SmxReflectExecute() throws Exception{

		super( "SmxReflectExecute" );
		REGIST_CMD = Utilities.getApplProperty( "SMX_REGIST_CMD", "/opt/cse/smx/setup/bin/regist_authorized_keys2.sh" );
		FROMCERTDIR = Utilities.getApplProperty( "SMXD_SSH_DIR", "/home/smxd/.ssh/" );
		TOCERTDIR = Utilities.getApplProperty( "REMOTE_CERT_DIR", "/home/smxd/installer/cert/" );

	}

	/**
	 *
	 * デストラクタ。
	 *
	 */
	public void finalize() throws Throwable
	{

		super.finalize();

	}
	
	/**
	 *
	 * processRequest
	 *
	 * リクエストされた処理を実行する<br>
	 *
	 * @param		urlParameters URLパラメータ
	 * @param		req HttpServletRequest
	 * @param		res HttpServletResponse
	 * @param		sc ServletConfig
	 * @exception	CommonException
	 * @exception	Exception　予期せぬエラーが発生した場合
	 *
	 */
	public void processRequest( Hashtable urlParameters, HttpServletRequest req, HttpServletResponse res, ServletConfig sc )
		throws ServletException, java.io.IOException, jp.co.caldabex.util.CommonException, Exception
	{

		super.processRequest( urlParameters, req, res, sc );

		// Cleared at the start of each request, so ERROR_CODE shows only keys set during this run.
		strErrKey = "";

		// 変数
		PrimaryAuthModel pmodel = null;

		logger.info( "SmxReflectExecute START" );
		
	    // セッションオブジェクトを取得する
	    HttpSession session = req.getSession( false );

	    // 本サーブレットを動かしている間はセッションタイムアウトにならない
	    int iMaxInactiveInterval = session.getMaxInactiveInterval();
	    // A negative interval means the session never times out; the saved value is put back just
	    // before the method returns.
	    session.setMaxInactiveInterval( -1 );

	    // OPERATION判定
	    String strOperation = (String) urlParameters.get( "OPERATION" );
	    // Any other value, including a missing parameter, leaves configure unchanged, and the
	    // install path runs.
	    if( strOperation != null && strOperation.equals( CONFIGURE ) ) {
	    	configure = true;
	    }
	    logger.debug( "OPERATION=" + strOperation );

	    // サーバー情報の取得
		ServletContext ctx = sc.getServletContext();
		// The server name stored in the servlet context is shown on the progress page; without it
		// the request stops with SYS005 before any output is written.
		String strServer = (String) ctx.getAttribute( "SERVER" );
		if( strServer == null ) {
			throw new CommonException( "SYS005" );
		}

		// PROGRESS BAR
		if( configure == false ) {
			// The title key SMXINSTALL or SMXCONFIGURE is passed with the server name to set up
			// the page.
			prog = new ProgressBarDisplay( INSTALLTIME, req.getLocale() );
			prog.setDataHTML( "SMXINSTALL", strServer );
		} else {
			prog = new ProgressBarDisplay( CONFIGURETIME, req.getLocale() );
			prog.setDataHTML( "SMXCONFIGURE", strServer );
		}

	    // LISTを出力する
		res.setContentType( "text/html;charset=euc-jp" );

		List htmlHead = prog.getlistHTMLHead();

	    PrintWriter out = res.getWriter();

	    int cnt;

	    // HTMLヘッダーの生成
	    for( cnt = 0; cnt < htmlHead.size(); cnt ++ ) {
	    	out.println( htmlHead.get( cnt ) );
	    }
	    // Flushing here sends the page head to the browser before the long-running commands start,
	    // so later progress lines can render as they arrive.
	    res.flushBuffer();

	    // LOGの準備
	    cWrtLog = new WriteLog();
		// A failed log-number allocation marks the run as failed, but the history record below is
		// still built and written at the end.
		if( cWrtLog.setLogNumber() == false ) {
			errFlg = true;
			strErrKey = "em.setlognumber";
		}

		// The history record takes its number and timestamp from cWrtLog and is tagged with the
		// SMX menu and reflect process kinds; its result is set near the end.
		LogHistoryModel logmodel = new LogHistoryModel( cWrtLog.getLogNumber() );
		logmodel.setLogDateTime( cWrtLog.getDateForLogHistory() );
		logmodel.setMenuKind( WriteLog.INT_MENU_SMX );
		logmodel.setProcessKind( WriteLog.INT_PRO_SMXREFLECT );

		logger.debug( "[common]setLogNumber end :errFlg=" + errFlg );

		// LICENSE MODEL
		LicenseModel lmodel = (LicenseModel)session.getAttribute( "LICENSE_MODEL" );
		// The license model is needed only by primary_auth_license, so its absence fails only the
		// install path.
		if( configure == false ) {
			if( lmodel == null ) {
				errFlg = true;
				strErrKey = "em.licensedatanone";
			}
			logger.debug( "[install]license get end :errFlg=" + errFlg );
		}
		
// [install]
if( configure == false ) {

		// First progress update of the install path, emitted before any command runs.
		progressHtml( res, out );

		if( errFlg == false ) {

			// Install sequence on the primary server is install, certify, then license, each run
			// only if errFlg is still false.
			if( commandExec( "primary_auth_install" ) ) {
				progressHtml( res, out );
			} else {
				errFlg = true;
				strErrKey = "em.primaryauthinstall";
			}
			logger.debug( "[install]primary_auth_install end :errFlg=" + errFlg );
		}
		
		if( errFlg == false ) {
			if( commandExec( "primary_auth_certify" ) ) {
				progressHtml( res, out );
			} else {
				errFlg = true;
				strErrKey = "em.primaryauthcertify";
			}
			logger.debug( "[install]primary_auth_certify end :errFlg=" + errFlg );
		}

		if( errFlg == false ) {
			// ライセンスパラメータ
			String strParam = lmodel.getAdminId() + " " + lmodel.getAuditId() + " " + lmodel.getAdminPwd() + " " + lmodel.getAuditPwd() + " " + lmodel.getActiCode() + " " + lmodel.getAuthCode() + " " + lmodel.getSerialCode();
			if( commandExecParam( "primary_auth_license", strParam ) ) {
				progressHtml( res, out );
			} else {
				errFlg = true;
				strErrKey = "em.primaryauthlicense";
			}
			logger.debug( "[install]primary_auth_certify end :errFlg=" + errFlg );
		}
		
}

// HOSTSファイルへの追記
if( configure == true && errFlg == false ) {
		// Configure path only: the hosts append runs before the key distribution below.
		if( commandExec( "primary_auth_append_hosts" ) ) {
			progressHtml( res, out );
		} else {
			errFlg = true;
			strErrKey = "em.primaryauthappendhosts";
		}
		logger.debug( "[configure]primary_auth_append_hosts end :errFlg=" + errFlg );
}

		if( errFlg == false ) {
			// Both paths distribute the key here. This call also sets the secondary, GSB and ISB
			// flags that every later branch depends on, so it must run before them.
			if( sshServerConnectionCheck( session ) ) {
				progressHtml( res, out );
			} else {
				errFlg = true;
				strErrKey = "em.serverscp";
			}
			logger.debug( "[common]sshServerConnectionCheck end :errFlg=" + errFlg );
		}

		if( configure == true ) {

			if( errFlg == false ) {
				// On the configure path services are stopped before the primary server is
				// reconfigured, and they are started again by the service_start step near the end.
				if( commandExec( "service_stop" ) ) {
					progressHtml( res, out );
				} else {
					errFlg = true;
					strErrKey = "em.servicestop";
				}
				logger.debug( "[configure]service_stop end :errFlg=" + errFlg );
			}

			if( errFlg == false ) {
				if( commandExec( "primary_auth_configure" ) ) {
					progressHtml( res, out );
				} else {
					errFlg = true;
					strErrKey = "em.primaryauthconfigure";
				}
				logger.debug( "[configure]primary_auth_configure end :errFlg=" + errFlg );
			}

			if( errFlg == false ) {
				if( commandExec( "primary_auth_certify" ) ) {
					progressHtml( res, out );
				} else {
					errFlg = true;
					strErrKey = "em.primaryauthcertify";
				}
				logger.debug( "[configure]primary_auth_certify end :errFlg=" + errFlg );
			}

			// When the first check found any extra server, the key distribution is repeated after
			// the primary reconfiguration; otherwise a single progress update takes its place, so
			// the step counts as one either way.
			if( gsbFlag | isbFlag | secAuthFlag ) {
				if( errFlg == false ) {
					if( sshServerConnectionCheck( session ) ) {
						progressHtml( res, out );
					} else {
						errFlg = true;
						strErrKey = "em.serverscp";
					}
					logger.debug( "[configure]sshServerConnectionCheck end :errFlg=" + errFlg );
				}
			} else {
				if( errFlg == false ) {
					progressHtml( res, out );
				}
			}
		}

		// other_server_process runs only when at least one secondary, GSB or ISB server exists.
		// The non-short-circuit | reads three plain fields, so the result is the same as with ||.
		if( gsbFlag | isbFlag | secAuthFlag ) {
			if( errFlg == false ) {
				if( commandExec( "other_server_process" ) ) {
					progressHtml( res, out );
				} else {
					errFlg = true;
					strErrKey = "em.otherserverprocess";
				}
				logger.debug( "[common]other_server_process end :errFlg=" + errFlg );
			}
		} else {
			if( errFlg == false ) {
				progressHtml( res, out );
			}
		}

		// !!!!!****** GSB *********
		if( gsbFlag ) {

			logger.debug( "[common]GSB ROOT START" );

			// The GSB stage is two progress steps: install or configure, then certify. When no GSB
			// exists, the else branch emits two updates instead, so the bar advances by the same
			// amount.
			if( configure == false ) {
				// INSTALL
				if( errFlg == false ) {
					if( commandExec( "gsb_install" ) ) {
						progressHtml( res, out );
					} else {
						errFlg = true;
						strErrKey = "em.gsbinstall";
					}
					logger.debug( "[install]gsb_install end :errFlg=" + errFlg );
				}
			} else {
				// CONFIGURE
				if( errFlg == false ) {
					if( commandExec( "gsb_configure" ) ) {
						progressHtml( res, out );
					} else {
						errFlg = true;
						strErrKey = "em.gsbconfigure";
					}
					logger.debug( "[configure]gsb_configure end :errFlg=" + errFlg );
				}
			}

			// CERTIFY (共通)
			if( errFlg == false ) {
				if( commandExec( "gsb_certify" ) ) {
					progressHtml( res, out );
				} else {
					errFlg = true;
					strErrKey = "em.gsbcertify";
				}
				logger.debug( "[common]gsb_certify end :errFlg=" + errFlg );
			}

			logger.debug( "[common]GSB ROOT END" );

		} else {
			// Two filler updates stand for the two skipped GSB steps; they are skipped as well
			// once errFlg is set.
			if( errFlg == false ) {

				logger.debug( "[common]GSB NO ROOT" );

				progressHtml( res, out );
				progressHtml( res, out );
			}
		}

		// !!!!!****** ISB ********
		if( isbFlag ) {

			// ISB follows the same pattern as GSB: install or configure, then certify.
			if( configure == false ) {
				// INSTALL
				if( errFlg == false ) {
					if( commandExec( "isb_install" ) ) {
						progressHtml( res, out );
					} else {
						errFlg = true;
						strErrKey = "em.isbinstall";
					}
					logger.debug( "[install]isb_install end :errFlg=" + errFlg );
				}
			} else {
				// CONFIGURE
				if( errFlg == false ) {
					if( commandExec( "isb_configure" ) ) {
						progressHtml( res, out );
					} else {
						errFlg = true;
						strErrKey = "em.isbconfigure";
					}
					logger.debug( "[configure]isb_configure end :errFlg=" + errFlg );
				}
			}

			// CERTIFY (共通)
			if( errFlg == false ) {
				if( commandExec( "isb_certify" ) ) {
					progressHtml( res, out );
				} else {
					errFlg = true;
					strErrKey = "em.isbcertify";
				}
				logger.debug( "[common]isb_certify end :errFlg=" + errFlg );
			}

		} else {
			// Two filler updates stand for the two skipped ISB steps.
			if( errFlg == false ) {
				progressHtml( res, out );
				progressHtml( res, out );
			}
		}

		// !!!!!***** SEC_AUTH ****
		if( secAuthFlag ) {

			// The secondary stage has three steps: install or configure, certify, then license.
			// Its license step takes no parameter, unlike the primary one.
			if( configure == false ) {
				// INSTALL
				if( errFlg == false ) {
					if( commandExec( "secondary_auth_install" ) ) {
						progressHtml( res, out );
					} else {
						errFlg = true;
						strErrKey = "em.secondaryauthinstall";
					}
					logger.debug( "[install]secondary_auth_install end :errFlg=" + errFlg );
				}
			} else {
				// CONFIGURE
				if( errFlg == false ) {
					if( commandExec( "secondary_auth_configure" ) ) {
						progressHtml( res, out );
					} else {
						errFlg = true;
						strErrKey = "em.secondaryauthconfigure";
					}
					logger.debug( "[configure]secondary_auth_configure end :errFlg=" + errFlg );
				}
			}

			// CERTIFY (共通)
			if( errFlg == false ) {
				if( commandExec( "secondary_auth_certify" ) ) {
					progressHtml( res, out );
				} else {
					errFlg = true;
					strErrKey = "em.secondaryauthcertify";
				}
				logger.debug( "[common]secondary_auth_certify end :errFlg=" + errFlg );
			}

			// LICENSE (共通)
			if( errFlg == false ) {
				if( commandExec( "secondary_auth_license" ) ) {
					progressHtml( res, out );
				} else {
					errFlg = true;
					strErrKey = "em.secondaryauthlicense";
				}
				logger.debug( "[common]secondary_auth_license end :errFlg=" + errFlg );
			}

		} else {
			// Three filler updates stand for the three skipped secondary steps.
			if( errFlg == false ) {
				progressHtml( res, out );
				progressHtml( res, out );
				progressHtml( res, out );
			}
		}

		/** POST_PROCESS **/
		if( errFlg == false ) {
			// post_process and service_start run on both paths; on the install path no
			// service_stop ran before them.
			if( commandExec( "post_process" ) ) {
				progressHtml( res, out );
			} else {
				errFlg = true;
				strErrKey = "em.postprocess";
			}
			logger.debug( "[common]post_process end :errFlg=" + errFlg );
		}

		/** SERVICE_START **/
		if( errFlg == false ) {
			if( commandExec( "service_start" ) ) {
				progressHtml( res, out );
			} else {
				errFlg = true;
				strErrKey = "em.servicestart";
			}
			logger.debug( "[common]service_start end :errFlg=" + errFlg );
		}

		/** propsファイルの更新 **/
		if( errFlg == false ) {
			try {
				// On success pmodel holds the primary model from the input props, used below for
				// the IP, HOST and DOMAIN fields; on failure it stays null and errFlg guards those
				// reads. The progress update below is emitted even when the props update fails.
				pmodel = propsFileUpload();
			} catch( CommonException comex ) {
				errFlg = true;
				strErrKey = "em.propsfileupdate";
			}
			progressHtml( res, out );
		}

		/** 処理完了の記録 **/
		if( errFlg == false & configure == false ) {
			// Only a successful install records CONFIGURE=true through
			// writeSetupPropertiesKeyChange; a configure run leaves that key as it is.
			if( updateInstallEnd() == false ) {
				errFlg = true;
				strErrKey = "em.updateinstallend";
			}
		}
		
		// LOG
		if( errFlg == false ) {
			// Success is recorded only if every step that ran left errFlg false.
			logmodel.setResult( WriteLog.INT_RET_SUCCEED );
		} else {
			logmodel.setResult( WriteLog.INT_RET_FAIL );
		}
		
		// WRITE LOG
		cWrtLog.writeHistoryLog( logmodel.getDataForCsv() );
			
		// ERRORFLAG
		logger.debug( "[DATA]ERRORFLAG=" + Boolean.toString( errFlg ) );
		// These hidden fields pass the outcome to the page: ERROR_FLAG and CONFIGURE as true or
		// false, and ERROR_CODE as the message key of the failure, which stays empty on success.
		out.print( "<INPUT TYPE=HIDDEN NAME=\"ERROR_FLAG\" VALUE=\"" );
		out.print( Boolean.toString( errFlg ) );
		out.println( "\">" );

		// CONFIGURE
		out.print( "<INPUT TYPE=HIDDEN NAME=\"CONFIGURE\" VALUE=\"" );
		out.print( Boolean.toString( configure ) );
		out.println( "\">" );
		
		// ERRCODE
		out.print( "<INPUT TYPE=HIDDEN NAME=\"ERROR_CODE\" VALUE=\"" );
		out.print( strErrKey );
		out.println( "\">" );

		// IP
		out.print( "<INPUT TYPE=HIDDEN NAME=\"IP\" VALUE=\"" );
		// IP, HOST and DOMAIN are filled only on success, because pmodel is assigned only when
		// propsFileUpload completes.
		if( errFlg == false ) {
			out.print( pmodel.getIp() );
		}
		out.println( "\">" );

		// HOST
		out.print( "<INPUT TYPE=HIDDEN NAME=\"HOST\" VALUE=\"" );
		if( errFlg == false ) {
			out.print( pmodel.getHostname() );
		}
		out.println( "\">" );

		// DOMAIN
		out.print( "<INPUT TYPE=HIDDEN NAME=\"DOMAIN\" VALUE=\"" );
		if( errFlg == false ) {
			out.print( pmodel.getDomainName() );
		}
		out.println( "\">" );

		// HTMLフッターの生成
		List htmlFoot = prog.getlistHTMLFoot();

		// The footer is also written to the debug log, line by line.
		for( cnt = 0; cnt < htmlFoot.size(); cnt ++ ) {
			logger.debug( htmlFoot.get( cnt ) );
			out.println( htmlFoot.get( cnt ) );
		}
		res.flushBuffer();

		// クローズ
	    out.close();
		
	    // もとにもどす
	    session.setMaxInactiveInterval( iMaxInactiveInterval );

		logger.info( "SmxReflectExecute END" );

	}
/************
 * 
 * private method
 * 
 ************/


	/**
	 *
	 * sshServerConnectionCheck
	 *
	 * SCPを利用してPWDなしでの実行が可能にする<br>
	 *
	 * @param		session HttpSession
	 * @return		true(成功)/false(失敗)
	 * @exception	なし
	 *
	 */
	private boolean sshServerConnectionCheck( HttpSession session ) {

		// For each server in the input props, copies FROMCERTDIR/id_rsa.pub with scp using the
		// password the user entered, then runs REGIST_CMD over ssh with the same password, in the
		// order primary, secondary, GSB, ISB. Each group is checked before the next starts, so a
		// failure stops the later groups, while all slots of the current group are still tried.
		// Returns true only if every attempted copy and registration succeeded.
		FileAccess cFileAcc = new FileAccess();

		// 変数
		String strParamScp = "";
		String strParamSsh = "";
		String param1 = "";
		String param2 = "";
		String parampass = "";

		List<String> logList = new ArrayList<String>();
		List<String> logErrList = new ArrayList<String>();

		boolean errflg = false;

		// MODEL
		ServerPwdModel pwdModel = (ServerPwdModel)session.getAttribute( "PWDMODEL" );
		if( pwdModel == null ) pwdModel = new ServerPwdModel();	// no password entered (import only): PASSWORD_NO_EXIST
		// Host and domain come from the input props rather than the setup props, so a configure
		// run targets the newly entered names.
		PrimaryAuthModel p_model = cFileAcc.getPrimaryAuthPropsModel( "input" );

		// 鍵ファイル
		String strPubFile = PUB;
		// Local key path; with the default SMXD_SSH_DIR this is /home/smxd/.ssh/id_rsa.pub.
		param1 = FROMCERTDIR + strPubFile;

		// LOG
		logList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "SSH_SERVER_CONNECTION_START" ) );

		/** Primary Auth サーバー（必ずある）
		 *  入力されたPWDを利用して、公開鍵をコピーする
		 **/
		param2 = SMXD_ID + "@" + p_model.getHostname() + "." + p_model.getDomainName() + ":" + TOCERTDIR + strPubFile;
		// Passwords are looked up by server key: auth1, auth2, gsbN and isbN, where N is the
		// slot's number. An empty string fails that server without running any command.
		parampass = pwdModel.getServerPwd( "auth1" );
		if( parampass.equals( "" ) == false ) {
			strParamScp = param1 + " " + param2 + " " + parampass;
			if( commandExecParam( SCP, strParamScp ) ) {
				// 正常出力
				logList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "SCPTO_COMMAND_OK" ) + ":SERVER=Auth1" );
				/** 公開鍵のコピー後、PWDなしでの実行が可能
                 **/
				strParamSsh = p_model.getHostname() + "." + p_model.getDomainName() + " " + SMXD_ID + " " + parampass + " " + REGIST_CMD;
				// The ssh parameter is host.domain, user, password and command path, separated by
				// spaces.
				if( commandExecParam( SSH, strParamSsh ) ) {
					// 正常出力
					logList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "SSH_COMMAND_OK" ) + ":SERVER=Auth1" );
				} else {
					// ERROR出力
					logErrList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "SSH_COMMAND_NG" ) + ":SERVER=Auth1" );
					errflg = true;
				}
			} else {
				// ERROR出力
				logErrList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "SCPTO_COMMAND_NG" ) + ":SERVER=Auth1" );
				errflg = true;
			}
		} else {
			// NO PASSWORD出力
			logErrList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "PASSWORD_NO_EXIST" ) + ":SERVER=Auth1" );
			errflg = true;
		}

		// LOGFILE
		if( errflg == true ) {
			logErrList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "SSH_SERVER_CONNECTION_END" ) );
			cWrtLog.writeLog( "SMX_LOGFILE", logList );
			cWrtLog.writeLog( "SETUP_LOGFILE", logList );
			cWrtLog.writeLog( "SMX_LOGFILE", logErrList );
			cWrtLog.writeLog( "SETUP_ERR_LOGFILE", logErrList );
			
			return false;
		}

		// Secondary Auth
		if( cFileAcc.existSecondaryAuth( "input" ) )
		{
			// The flag is set before any command runs for this server, so it stays true even if
			// the copy fails.
			secAuthFlag = true;
			SecondaryAuthModel s_model = cFileAcc.getSecondaryAuthPropsModel( "input" );
			param2 = SMXD_ID + "@" + s_model.getHostname() + "." + s_model.getDomainName() + ":" + TOCERTDIR + strPubFile;
			parampass = pwdModel.getServerPwd( "auth2" );
			if( parampass.equals( "" ) == false ) {
				strParamScp = param1 + " " + param2 + " " + parampass;
				if( commandExecParam( SCP, strParamScp ) ) {
					// 正常出力
					logList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "SCPTO_COMMAND_OK" ) + ":SERVER=Auth2" );
					strParamSsh = s_model.getHostname() + "." + s_model.getDomainName() + " " + SMXD_ID + " " + parampass + " " + REGIST_CMD;
					if( commandExecParam( SSH, strParamSsh ) ) {
						// 正常出力
						logList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "SSH_COMMAND_OK" ) + ":SERVER=Auth2" );
					} else {
						// ERROR出力
						logErrList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "SSH_COMMAND_NG" ) + ":SERVER=Auth2" );
						errflg = true;
					}
				} else {
					// ERROR出力
					logErrList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "SCPTO_COMMAND_NG" ) + ":SERVER=Auth2" );
					errflg = true;
				}
			} else {
				// NO PASSWORD出力
				logErrList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "PASSWORD_NO_EXIST" ) + ":SERVER=Auth2" );
				errflg = true;
			}
		}

		// LOGFILE
		if( errflg == true ) {
			logErrList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "SSH_SERVER_CONNECTION_END" ) );
			cWrtLog.writeLog( "SMX_LOGFILE", logList );
			cWrtLog.writeLog( "SETUP_LOGFILE", logList );
			cWrtLog.writeLog( "SMX_LOGFILE", logErrList );
			cWrtLog.writeLog( "SETUP_ERR_LOGFILE", logErrList );
			
			return false;
		}

		// GSB SERVER
		if( cFileAcc.existGsbServer( "input" ) )
		{
			gsbFlag = true;
			List<GsbModel> glist = cFileAcc.getGsbPropsModel( "input" );
			GsbModel gmodel = null;

			int cnt;

			// Exactly eight GSB slots are read, so the list from getGsbPropsModel must hold at
			// least eight entries; a slot whose GSB number is 0 is unused and skipped.
			for( cnt = 0; cnt < 8; cnt++ )
			{
				gmodel = glist.get( cnt );
				if( gmodel.getGsbNum() != 0 )
				{
					param2 = SMXD_ID + "@" + gmodel.getHostname() + "." + gmodel.getDomainName() + ":" + TOCERTDIR + strPubFile;
					parampass = pwdModel.getServerPwd( "gsb" + gmodel.getGsbNum() );
					if( parampass.equals( "" ) == false ) {
						strParamScp = param1 + " " + param2 + " " + parampass;
						if( commandExecParam( SCP, strParamScp ) ) {
							// 正常出力
							logList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "SCPTO_COMMAND_OK" ) + ":SERVER=GSB" + gmodel.getGsbNum() );
							strParamSsh = gmodel.getHostname() + "." + gmodel.getDomainName() + " " + SMXD_ID + " " + parampass + " " + REGIST_CMD;
							if( commandExecParam( SSH, strParamSsh ) ) {
								// 正常出力
								logList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "SSH_COMMAND_OK" ) + ":SERVER=GSB" + gmodel.getGsbNum() );
							} else {
								// ERROR出力
								logErrList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "SSH_COMMAND_NG" ) + ":SERVER=GSB" + gmodel.getGsbNum() );
								errflg = true;
							}
						} else {
							// ERROR出力
							logErrList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "SCPTO_COMMAND_NG" ) + ":SERVER=GSB" + gmodel.getGsbNum() );
							errflg = true;
						}
					} else {
						// NO PASSWORD出力
						logErrList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "PASSWORD_NO_EXIST" ) + ":SERVER=GSB" + gmodel.getGsbNum() );
						errflg = true;
					}
				}
			}
		}

		// LOGFILE
		if( errflg == true ) {
			logErrList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "SSH_SERVER_CONNECTION_END" ) );
			cWrtLog.writeLog( "SMX_LOGFILE", logList );
			cWrtLog.writeLog( "SETUP_LOGFILE", logList );
			cWrtLog.writeLog( "SMX_LOGFILE", logErrList );
			cWrtLog.writeLog( "SETUP_ERR_LOGFILE", logErrList );
			
			return false;
		}

		// ISB SERVER
		if( cFileAcc.existIsbServer( "input" ) )
		{
			isbFlag = true;
			List<IsbModel> ilist = cFileAcc.getIsbPropsModel( "input" );
			IsbModel imodel  = null;

			int cnt;

			// Two ISB slots are read; as with GSB, number 0 marks an unused slot.
			for( cnt = 0; cnt < 2; cnt ++ )
			{
				imodel = ilist.get( cnt );
				if( imodel.getIsbNum() != 0 )
				{
					param2 = SMXD_ID + "@" + imodel.getHostname() + "." + imodel.getDomainName() + ":" + TOCERTDIR + strPubFile;
					parampass = pwdModel.getServerPwd( "isb" + imodel.getIsbNum() );
					if( parampass.equals( "" ) == false ) {
						strParamScp = param1 + " " + param2 + " " + parampass;
						if( commandExecParam( SCP, strParamScp ) ) {
							// 正常出力
							logList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "SCPTO_COMMAND_OK" ) + ":SERVER=ISB" + imodel.getIsbNum() );
							strParamSsh = imodel.getHostname() + "." + imodel.getDomainName() + " " + SMXD_ID + " " + parampass + " " + REGIST_CMD;
							if( commandExecParam( SSH, strParamSsh ) ) {
								// 正常出力
								logList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "SSH_COMMAND_OK" ) + ":SERVER=ISB" + imodel.getIsbNum() );
							} else {
								// ERROR出力
								logErrList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "SSH_COMMAND_NG" ) + ":SERVER=ISB" + imodel.getIsbNum() );
								errflg = true;
							}
						} else {
							// ERROR出力
							logErrList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "SCPTO_COMMAND_NG" ) + ":SERVER=ISB" + imodel.getIsbNum() );
							errflg = true;
						}
					} else {
						// NO PASSWORD出力
						logErrList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "PASSWORD_NO_EXIST" ) + ":SERVER=ISB" + imodel.getIsbNum() );
						errflg = true;
					}
				}
			}
		}

		// LOGFILE
		if( errflg == true ) {
			logErrList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "SSH_SERVER_CONNECTION_END" ) );
			cWrtLog.writeLog( "SMX_LOGFILE", logList );
			cWrtLog.writeLog( "SETUP_LOGFILE", logList );
			cWrtLog.writeLog( "SMX_LOGFILE", logErrList );
			cWrtLog.writeLog( "SETUP_ERR_LOGFILE", logErrList );
			
			return false;
		}

		// On success only the normal log list is written, ending with the connection-end marker.
		logList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "SSH_SERVER_CONNECTION_END" ) );
		cWrtLog.writeLog( "SMX_LOGFILE", logList );
		cWrtLog.writeLog( "SETUP_LOGFILE", logList );

		return true;
	}
	/**
	 *
	 * commandExec
	 *
	 * コマンドの実行を実現する<br>
	 *
	 * @param		commandKey コマンドキー
	 * @return		true(成功)/false(失敗)
	 * @exception	なし
	 *
	 */
	private boolean commandExec( String commandKey ) {

		// Runs the command registered under commandKey through the CommandManager singleton. Exit
		// code 0 means success; any other code gives false, and a CommonException is printed and
		// also gives false.
		try {
			CommandManager commandManager = CommandManager.getInstance();
			int iRet = commandManager.doExecute( commandKey );
			logger.debug( commandKey + ":--->" + iRet );
			if( iRet == 0 ) {
				return true;
			} else {
				return false;
			}
		} catch( CommonException comex ) {
			comex.printStackTrace();
			return false;
		}

	}
	/**
	 *
	 * commandExecParam
	 *
	 * コマンドの実行を実現する<br>
	 *
	 * @param		commandKey コマンドキー
	 * @param		param コマンドパラメータ
	 * @return		true(成功)/false(失敗)
	 * @exception	なし
	 *
	 */
	private boolean commandExecParam( String commandKey, String param ) {

		// Same contract as commandExec, with param passed as the argument string; for the scpto
		// and ssh keys it carries a password.
		try {
			CommandManager commandManager = CommandManager.getInstance();
			int iRet = commandManager.doExecute( commandKey, param );
			// パラメータにはパスワードが含まれるためログに出力しない
			logger.debug( commandKey + ":--->" + iRet );
			if( iRet == 0 ) {
				return true;
			} else {
				return false;
			}
		} catch( CommonException comex ) {
			comex.printStackTrace();
			return false;
		}

	}
	/**
	 *
	 * progressHtml
	 *
	 * HTML部分のProgressBarの更新を行う<br>
	 *
	 * @param		res HttpServletResponse
	 * @param		out PrintWriter
	 * @exception	IOException
	 *
	 */
	private void progressHtml( HttpServletResponse res, PrintWriter out )
		throws java.io.IOException {

		// Each call writes the next report lines from prog and flushes them, so each call is one
		// visible step of the bar; processRequest calls it once per completed or skipped step.
		int cnt;

		// プログレスバー更新
		List htmlProgress = prog.getstrReportLine();
		for( cnt = 0; cnt < htmlProgress.size(); cnt ++ ) {
			out.println( htmlProgress.get( cnt ) );
		}
		res.flushBuffer();
	}
	/**
	 *
	 * updateInstallEnd
	 *
	 * 処理完了を記録する<br>
	 *
	 * @param		なし
	 * @return		true(成功)/false(失敗)
	 * @exception	なし
	 *
	 */
	private boolean updateInstallEnd() {

		// Marks setup as configured by setting the CONFIGURE key to true; the boolean from
		// FileAccess is returned as is.
		FileAccess cFileAcc = new FileAccess();

		boolean flg = cFileAcc.writeSetupPropertiesKeyChange( "CONFIGURE", "true" );

		return flg;
	}
	/**
	 *
	 * propsFileUpload
	 *
	 * 入力値からpropsファイルを作成し、setup用propsファイルを更新する<br>
	 *
	 * @param		なし
	 * @return		入力値のPrimaryAuthModel
	 * @exception	CommonException 失敗した場合
	 *
	 */
	private PrimaryAuthModel propsFileUpload() throws CommonException {

		// Rebuilds the input props from the current input models, logs the old setup values and
		// the new input values, then promotes each server's input props to setup props. Any read
		// or file failure ends in a CommonException, which processRequest turns into
		// em.propsfileupdate.
		FileAccess cFileAcc = new FileAccess();

		// 設定値取得用パラメータ
		String strDir = "";

		String fileBefore = "";
		String fileAfter = "";

		List<String> logErrList = new ArrayList<String>();

		try {
			// SETUP_HOME is used as a plain prefix, so it must end with a path separator; with /x/
			// the GSB3 input file is /x/gsb3_input.props.
			strDir = Utilities.getApplProperty( "SETUP_HOME" );
		} catch( CommonException comex ) {
			// ERROR出力
			logErrList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "PROPERTY_FILE_READ_NG" ) + ":Cause=" + comex.toString() );
			cWrtLog.writeLog( "SMX_LOGFILE", logErrList );
			cWrtLog.writeLog( "SETUP_ERR_LOGFILE", logErrList );
			
			// エラー
			throw new CommonException( "" );
		}

		// PROPERTIES
		String strSetProps = "_" + "setup" + ".props";
		String strInpProps = "_" + "input" + ".props";

		// MODEL
		SecondaryAuthModel inp_smodel = cFileAcc.getSecondaryAuthPropsModel( "input" );
		List<GsbModel> inp_gmodelList = cFileAcc.getGsbPropsModel( "input" );
		List<IsbModel> inp_imodelList = cFileAcc.getIsbPropsModel( "input" );
		PrimaryAuthModel inp_pmodel = cFileAcc.getPrimaryAuthPropsModel( "input" );
		List<CertModel> inp_before_cert = cFileAcc.getCertPropsModelList( "input" );
		List<CertModel> inp_certList = new ArrayList<CertModel>();
		List<CertModel> gsb_certList = new ArrayList<CertModel>();
		List<CertModel> isb_certList = new ArrayList<CertModel>();
		CertModel c_test;

		int c_cnt;
		// Walks all twelve cert slots. Entries with a common name are flagged for cert view, and
		// every entry goes into inp_certList. Slots 2 to 9 also go into gsb_certList and slots 10
		// and 11 into isb_certList; for example slot 5 is GSB4. The list from
		// getCertPropsModelList must hold SERVERMAX entries.
		for( c_cnt = 0; c_cnt < SERVERMAX; c_cnt++ ) {
			c_test = inp_before_cert.get( c_cnt );
			logger.debug( "[set]cert_view check. c_cnt=" + c_cnt );

			if( c_test.getCommonName() != null ) {
				logger.debug( "[set]cert_view is true. c_cnt=" + c_cnt );
				c_test.setMakeCertView( true );
			}
			inp_certList.add( c_test );
			if( 1 < c_cnt && c_cnt < 10 ) {
				gsb_certList.add( c_test );
			} else if( 9 < c_cnt && c_cnt < SERVERMAX ) {
				isb_certList.add( c_test );
			}
		}

		// DELETE INPUT PROPS
		cFileAcc.fileDelete( strDir + "auth1" + strInpProps );
		cFileAcc.fileDelete( strDir + "auth2" + strInpProps );
		int gCnt;
		// Eight GSB files and two ISB files, matching the slot counts used elsewhere.
		for( gCnt = 1; gCnt <= 8; gCnt++ ) {
			cFileAcc.fileDelete( strDir + "gsb" + gCnt + strInpProps );
		}
		int iCnt;
		for( iCnt = 1; iCnt <= 2; iCnt++ ) {
			cFileAcc.fileDelete( strDir + "isb" + iCnt + strInpProps );
		}

		// CREATE INPUT PROPS STEP 1
		CertModel model = inp_certList.get( 0 );

		// The two writeAuthModel calls differ in the leading flag and the cert slot: true with
		// slot 0, then false with slot 1.
		cFileAcc.writeAuthModel( true, inp_pmodel, inp_smodel, inp_gmodelList, inp_imodelList, model, "input.props" );

		// CREATE INPUT PROPS STEP 2
		model = inp_certList.get( 1 );
		cFileAcc.writeAuthModel( false, inp_pmodel, inp_smodel, inp_gmodelList, inp_imodelList, model, "input.props" );

		// CREATE INPUT PROPS STEP 3
		cFileAcc.writeGsbModel( inp_pmodel, inp_smodel, inp_gmodelList, gsb_certList, "input.props" );

		// CREATE INPUT PROPS STEP 4
		cFileAcc.writeIsbModel( inp_pmodel, inp_smodel, inp_imodelList, isb_certList, "input.props" );

		// GET SETUP PROPS
		PrimaryAuthModel set_pmodel = cFileAcc.getPrimaryAuthPropsModel( "setup" );
		SecondaryAuthModel set_smodel = cFileAcc.getSecondaryAuthPropsModel( "setup" );
		List<GsbModel> set_gmodelList = cFileAcc.getGsbPropsModel( "setup" );
		List<IsbModel> set_imodelList = cFileAcc.getIsbPropsModel( "setup" );
		List<CertModel> set_certList = cFileAcc.getCertPropsModelList( "setup" );

		List<String> logList = null;

		// SETUP PROPS LOGFILE
		logList = writeModelLog( set_pmodel, set_smodel, set_gmodelList, set_imodelList, set_certList );
		// The start marker is inserted at the head and the end marker appended.
		logList.add( 0, cWrtLog.getLogKeyData( "SMX_LOGKEY", "SETUP_PROPS_PRINT_START" ) );
		logList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "SETUP_PROPS_PRINT_END" ) );
		cWrtLog.writeLog( "SMX_LOGFILE", logList );
		cWrtLog.writeLog( "SETUP_LOGFILE", logList );
		logList = null;

		// INPUT PROPS LOGFILE
		logList = writeModelLog( inp_pmodel, inp_smodel, inp_gmodelList, inp_imodelList, inp_certList );
		logList.add( 0, cWrtLog.getLogKeyData( "SMX_LOGKEY", "INPUT_PROPS_PRINT_START" ) );
		logList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "INPUT_PROPS_PRINT_END" ) );
		cWrtLog.writeLog( "SMX_LOGFILE", logList );
		cWrtLog.writeLog( "SETUP_LOGFILE", logList );
		logList = null;

		// input.props -> setup.props
		logList = new ArrayList<String>();
		try {
			// For each server, an input file replaces the setup file and is then deleted. With no
			// input file, an existing setup file is deleted. With neither, nothing is logged for
			// that server.
			fileBefore = strDir + "auth1" + strInpProps;
			fileAfter = strDir + "auth1" + strSetProps;
			logger.debug( "[DATA]primary propsFile fileBefore=" + fileBefore + ", fileAfter=" + fileAfter );

			if( cFileAcc.fileExists( fileBefore ) == true ) {
				logger.debug( "[DATA]primary propsFile setup and input.props exists." );
				cFileAcc.fileOverwrite( fileBefore, fileAfter );
				cFileAcc.fileDelete( fileBefore );
				// SUCCESS
				logList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "PROPS_OVERWRITE_OK" ) + ":Server=Auth1" );
			} else if( cFileAcc.fileExists( fileAfter ) == true ) {
				logger.debug( "[DATA]primary propsFile no input.props." );
				// SUCCESS
				cFileAcc.fileDelete( fileAfter );
				logList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "PROPS_DELETE_OK" ) + ":Server=Auth1" );
			}
	
			fileBefore = strDir + "auth2" + strInpProps;
			fileAfter = strDir + "auth2" + strSetProps;
			logger.debug( "[DATA]secondary propsFile fileBefore=" + fileBefore + ", fileAfter=" + fileAfter );
	
			if( cFileAcc.fileExists( fileBefore ) == true ) {
				cFileAcc.fileOverwrite( fileBefore, fileAfter );
				cFileAcc.fileDelete( fileBefore );
				// SUCCESS
				logger.debug( "[DATA]secondary propsFile setup and input.props exists." );
				logList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "PROPS_OVERWRITE_OK" ) + ":Server=Auth2" );
			} else if( cFileAcc.fileExists( fileAfter ) == true ) {
				logger.debug( "[DATA]secondary propsFile no input.props." );
				cFileAcc.fileDelete( fileAfter );
				// SUCCESS
				logList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "PROPS_DELETE_OK" ) + ":Server=Auth2" );
			}
	
			for( gCnt = 1; gCnt <= 8; gCnt++ ) {
				fileBefore = strDir + "gsb" + gCnt + strInpProps;
				fileAfter = strDir + "gsb" + gCnt + strSetProps;
				logger.debug( "[DATA]gsb propsFile fileBefore=" + fileBefore + ", fileAfter=" + fileAfter );
	
				if( cFileAcc.fileExists( fileBefore ) == true ) {
					cFileAcc.fileOverwrite( fileBefore, fileAfter );
					cFileAcc.fileDelete( fileBefore );
					// SUCCESS
					logger.debug( "[DATA]gsb propsFile setup and input.props exists." );
					logList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "PROPS_OVERWRITE_OK" ) + ":Server=GSB" + gCnt );
				} else if( cFileAcc.fileExists( fileAfter ) == true ) {
					cFileAcc.fileDelete( fileAfter );
					logger.debug( "[DATA]gsb propsFile no input.props." );
					// SUCCESS
					logList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "PROPS_DELETE_OK" ) + ":Server=GSB" + gCnt );
				}
			}
	
			for( iCnt = 1; iCnt <= 2; iCnt++ ) {
				fileBefore = strDir + "isb" + iCnt + strInpProps;
				fileAfter = strDir + "isb" + iCnt + strSetProps;
				logger.debug( "[DATA]isb propsFile fileBefore=" + fileBefore + ", fileAfter=" + fileAfter );
	
				if( cFileAcc.fileExists( fileBefore ) == true ) {
					cFileAcc.fileOverwrite( fileBefore, fileAfter );
					cFileAcc.fileDelete( fileBefore );
					// SUCCESS
					logger.debug( "[DATA]isb propsFile setup and input.props exists." );
					logList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "PROPS_OVERWRITE_OK" ) + ":Server=ISB" + iCnt );
				} else if( cFileAcc.fileExists( fileAfter ) == true ) {
					cFileAcc.fileDelete( fileAfter );
					logger.debug( "[DATA]isb propsFile no input.props." );
					// SUCCESS
					logList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "PROPS_DELETE_OK" ) + ":Server=ISB" + iCnt );
				}
			}
		} catch( IOException ioex ) {
			// Either failure writes the lists collected so far plus the error and is rethrown as
			// CMD003; fileBefore and fileAfter name the server being processed when it failed.
			logger.error( "fileOverwrite Error: fileBefore=" + fileBefore + ",fileAfter=" + fileAfter );
			// ERROR出力
			logErrList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "FILE_OVERWRITE_NG" ) + ":Cause=" + ioex.toString() + ":fromFile=" + fileBefore + ":toFile" + fileAfter );
			cWrtLog.writeLog( "SMX_LOGFILE", logList );
			cWrtLog.writeLog( "SETUP_LOGFILE", logList );
			cWrtLog.writeLog( "SMX_LOGFILE", logErrList );
			cWrtLog.writeLog( "SETUP_ERR_LOGFILE", logErrList );
			throw new CommonException( "CMD003" );
		} catch( CommonException comex ) {
			logger.error( "fileDelete Error: fileBefore=" + fileBefore + ",fileAfter=" + fileAfter );
			// ERROR出力
			logErrList.add( cWrtLog.getLogKeyData( "SMX_LOGKEY", "PROPERTY_FILE_READ_NG" ) + ":Cause=" + comex.toString() + ":fromFile=" + fileBefore + ":toFile" + fileAfter );
			cWrtLog.writeLog( "SMX_LOGFILE", logList );
			cWrtLog.writeLog( "SETUP_LOGFILE", logList );
			cWrtLog.writeLog( "SMX_LOGFILE", logErrList );
			cWrtLog.writeLog( "SETUP_ERR_LOGFILE", logErrList );
			throw new CommonException( "CMD003" );
		}

		// On success only the normal log list is written.
		cWrtLog.writeLog( "SMX_LOGFILE", logList );
		cWrtLog.writeLog( "SETUP_LOGFILE", logList );

		// Returns the primary model read from the input props before promotion; processRequest
		// prints its IP, hostname and domain.
		return inp_pmodel;
	}
	/**
	 * Builds [DATA] log lines for a set of models: primary and secondary are skipped when null,
	 * and GSB and ISB entries numbered 0 are skipped. Cert slots are found by number, GSBn at
	 * cList index n+1 and ISBn at n+9, so GSB1 reads slot 2 and ISB2 slot 11, matching the split
	 * in propsFileUpload.
	 */
	private List<String> writeModelLog( PrimaryAuthModel pmodel, SecondaryAuthModel smodel, List<GsbModel> gList, List<IsbModel> iList, List<CertModel> cList ) {

		GsbModel gmodel = null;
		IsbModel imodel = null;
		CertModel cmodel = null;

		List<String> list = new ArrayList<String>();

		// ログ処理
		if( pmodel != null ) {
			list.add( "[DATA]PrimaryAuth:" + pmodel.getIpForProps() );
			list.add( "[DATA]PrimaryAuth:" + pmodel.getHostnameForProps() );
			list.add( "[DATA]PrimaryAuth:" + pmodel.getDomainNameForProps() );
			list.add( "[DATA]PrimaryAuth:" + pmodel.getSslUseForProps() );
			list.add( "[DATA]PrimaryAuth:" + pmodel.getRadiusUseForProps() );
			list.add( "[DATA]PrimaryAuth:" + pmodel.getWinUseForProps() );
			list.add( "[DATA]PrimaryAuth:" + pmodel.getSmtpIpForProps() );
			list.add( "[DATA]PrimaryAuth:" + pmodel.getNtpIpForProps() );
			// The primary uses cert slot 0 and the secondary slot 1; a null slot only drops the
			// cert lines.
			cmodel = cList.get( 0 );
			if( cmodel != null ) {
				list.add( "[DATA]PrimaryAuth:" + cmodel.getCommonNameForProps() );
				list.add( "[DATA]PrimaryAuth:" + cmodel.getPostNameForProps() );
				list.add( "[DATA]PrimaryAuth:" + cmodel.getCompanyNameForProps() );
				list.add( "[DATA]PrimaryAuth:" + cmodel.getMunicipalNameForProps() );
				list.add( "[DATA]PrimaryAuth:" + cmodel.getCityNameForProps() );
				list.add( "[DATA]PrimaryAuth:" + cmodel.getCountryNameForProps() );
			}
		}

		if( smodel != null ) {
			list.add( "[DATA]SecondaryAuth:" + smodel.getIpForProps() );
			list.add( "[DATA]SecondaryAuth:" + smodel.getHostnameForProps() );
			list.add( "[DATA]SecondaryAuth:" + smodel.getDomainNameForProps() );
			list.add( "[DATA]SecondaryAuth:" + smodel.getSmtpIpForProps() );
			list.add( "[DATA]SecondaryAuth:" + smodel.getNtpIpForProps() );
			cmodel = cList.get( 1 );
			if( cmodel != null ) {
				list.add( "[DATA]SecondaryAuth:" + cmodel.getCommonNameForProps() );
				list.add( "[DATA]SecondaryAuth:" + cmodel.getPostNameForProps() );
				list.add( "[DATA]SecondaryAuth:" + cmodel.getCompanyNameForProps() );
				list.add( "[DATA]SecondaryAuth:" + cmodel.getMunicipalNameForProps() );
				list.add( "[DATA]SecondaryAuth:" + cmodel.getCityNameForProps() );
				list.add( "[DATA]SecondaryAuth:" + cmodel.getCountryNameForProps() );
			}
		}

		int cnt;
		for( cnt = 0; cnt < gList.size(); cnt ++ ) {
			gmodel = gList.get( cnt );
			if( gmodel.getGsbNum() != 0 ) {
				list.add( "[DATA]GSB" + gmodel.getGsbNum() + ":" + gmodel.getIpForProps() );
				list.add( "[DATA]GSB" + gmodel.getGsbNum() + ":" + gmodel.getHostnameForProps() );
				list.add( "[DATA]GSB" + gmodel.getGsbNum() + ":" + gmodel.getDomainNameForProps() );
				list.add( "[DATA]GSB" + gmodel.getGsbNum() + ":" + gmodel.getFqdnForProps() );
				list.add( "[DATA]GSB" + gmodel.getGsbNum() + ":" + gmodel.getTokenUseForProps() );
				list.add( "[DATA]GSB" + gmodel.getGsbNum() + ":" + gmodel.getTokenUrlForProps() );
				list.add( "[DATA]GSB" + gmodel.getGsbNum() + ":" + gmodel.getSmtpIpForProps() );
				list.add( "[DATA]GSB" + gmodel.getGsbNum() + ":" + gmodel.getNtpIpForProps() );
				cmodel = cList.get( gmodel.getGsbNum() + 1 );
				if( cmodel != null ) {
					list.add( "[DATA]GSB" + gmodel.getGsbNum() + ":" + cmodel.getCommonNameForProps() );
					list.add( "[DATA]GSB" + gmodel.getGsbNum() + ":" + cmodel.getPostNameForProps() );
					list.add( "[DATA]GSB" + gmodel.getGsbNum() + ":" + cmodel.getCompanyNameForProps() );
					list.add( "[DATA]GSB" + gmodel.getGsbNum() + ":" + cmodel.getMunicipalNameForProps() );
					list.add( "[DATA]GSB" + gmodel.getGsbNum() + ":" + cmodel.getCityNameForProps() );
					list.add( "[DATA]GSB" + gmodel.getGsbNum() + ":" + cmodel.getCountryNameForProps() );
				}
			}
		}

		for( cnt = 0; cnt < iList.size(); cnt ++ ) {
			imodel = iList.get( cnt );
			if( imodel.getIsbNum() != 0 ) {
				list.add( "[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getNicAuthSideForProps() );
				list.add( "[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getIpAuthSideForProps() );
				list.add( "[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getHostnameForProps() );
				list.add( "[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getDomainNameForProps() );
				list.add( "[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getRouterAuthSideForProps() );
				list.add( "[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getNicClientSideForProps() );
				list.add( "[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getRouterClientSideForProps() );
				// These two values are converted with toString, so they must not be null.
				list.add( "[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getUserSubnetForProps().toString() );
				list.add( "[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getUseFormForProps().toString() );
				list.add( "[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getMaxConnectForProps() );
				list.add( "[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getSmtpIpForProps() );
				list.add( "[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getNtpIpForProps() );
				cmodel = cList.get( imodel.getIsbNum() + 9 );
				if( cmodel != null ) {
					list.add( "[DATA]ISB" + imodel.getIsbNum() + ":" + cmodel.getCommonNameForProps() );
					list.add( "[DATA]ISB" + imodel.getIsbNum() + ":" + cmodel.getPostNameForProps() );
					list.add( "[DATA]ISB" + imodel.getIsbNum() + ":" + cmodel.getCompanyNameForProps() );
					list.add( "[DATA]ISB" + imodel.getIsbNum() + ":" + cmodel.getMunicipalNameForProps() );
					list.add( "[DATA]ISB" + imodel.getIsbNum() + ":" + cmodel.getCityNameForProps() );
					list.add( "[DATA]ISB" + imodel.getIsbNum() + ":" + cmodel.getCountryNameForProps() );
				}
			}
		}

		return list;
	}

}
