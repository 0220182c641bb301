/*
 * Chooses and builds the ReportMsg that renders a login screen, using the client edition held in
 * ClientEnv_keep and an integer phase code. getReportMsg dispatches by edition: FullApplet goes to
 * the applet factory, Hybrid goes to the HTML factory or to McopFindMsg when its flag is set, and
 * every other edition goes to the mobile factory. The mobile factory splits again into iPhone and
 * other handsets by terminal. Each factory maps the phase constants to a message class and falls
 * back to a base message for codes it does not list. Once the message is built, getReportMsg
 * records the phase on clEnv.
 */
package jp.co.caldabex.securitybox.login;

import jp.co.caldabex.securitybox.login.applet.AppletMsg;
import jp.co.caldabex.securitybox.login.applet.LoginIDIOAppletMsg;
import jp.co.caldabex.securitybox.login.html.FinishPostMobileMsg;
import jp.co.caldabex.securitybox.login.html.FinishPostiPhoneMsg;
import jp.co.caldabex.securitybox.login.html.IPhoneMsg;
import jp.co.caldabex.securitybox.login.html.LoginIDIOMobileMsg;
import jp.co.caldabex.securitybox.login.html.LoginIDIOiPhoneMsg;
import jp.co.caldabex.securitybox.login.html.MobileMsg;
import jp.co.caldabex.securitybox.login.html.PasswordCheckIOMobileMsg;
import jp.co.caldabex.securitybox.login.html.PasswordCheckIOiPhoneMsg;
import jp.co.caldabex.securitybox.login.html.TokenDisplayMobileMsg;
import jp.co.caldabex.securitybox.login.html.TokenDisplayiPhoneMsg;
import jp.co.caldabex.securitybox.login.hybrid.ChangePswdFixIOHtmlMsg;
import jp.co.caldabex.securitybox.login.hybrid.ChangePswdPatternIOHtmlMsg;
import jp.co.caldabex.securitybox.login.hybrid.ChangePswdRequestIOHtmlMsg;
import jp.co.caldabex.securitybox.login.hybrid.FinishPostHtmlMsg;
import jp.co.caldabex.securitybox.login.hybrid.HtmlMsg;
import jp.co.caldabex.securitybox.login.hybrid.LoginIDIOHtmlMsg;
import jp.co.caldabex.securitybox.login.hybrid.NewChangePswdPatternIOHtmlMsg;
import jp.co.caldabex.securitybox.login.hybrid.NewPasswordCheckIOHtmlMsg;
import jp.co.caldabex.securitybox.login.hybrid.NewTokenDisplayHtmlMsg;
import jp.co.caldabex.securitybox.login.hybrid.PasswordCheckIOHtmlMsg;
import jp.co.caldabex.securitybox.login.hybrid.TokenDisplayHtmlMsg;

import org.apache.log4j.Logger;

/**
 * Find MsgKeep for Client Edition.
 */
public class FindMsg
{

	private static Logger logger = 
		Logger.getLogger(jp.co.caldabex.securitybox.login.FindMsg.class.getName());
	/**
	 * Read once when the class loads, so turning on debug for this category later does not enable
	 * the log line in getReportMsg.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();


	/**
	 * The private constructor means the class is used only through its static members.
	 */
	private FindMsg(){}

	/** ToLoginIDIO */
	public static final int LoginID = 11;
	/** ToPasswordCheck */
	public static final int PasswordCheck = 12;
	/** ToChangePswdRequest */
	public static final int ChangePswdRequest = 21;
	/** ToChangePswdPattern */
	public static final int ChangePswdPattern = 22;
	/** ToChangePswdFix */
	public static final int ChangePswdFix = 23;
	/** ToTokenDisplay */
	public static final int TokenDisplay = 31;
	/** ToFinishPost */
	public static final int FinishPost = 99;

	/** ToRestart */
	public static final int Restart = 101;
	/** ToTimeOut */
	public static final int TimeOut = 102;
	/** ToError */
	public static final int Error = 103;


	/** ToAppletIO */
	public static final int AppletMsg = 201;
	/** ToHtmlIO */
	public static final int HtmlMsg = 202;
	/** ToMobileIO */
	public static final int MobileMsg = 203;

	/**
	 * Decides whether Hybrid clients get their messages from McopFindMsg; it is set once in the
	 * static block below.
	 */
	private static boolean mcop_flag = false;
	static {
		// Touching McopFindMsg here loads that class. If the class is absent, the
		// NoClassDefFoundError is caught and printed to stdout, so mcop_flag stays false and
		// Hybrid clients use getHtmlMsg instead of failing.
		try {
			mcop_flag = McopFindMsg.mcop_flag;

		} catch (java.lang.NoClassDefFoundError ex) {
			System.out.println(ex.toString());
		}
	}


	/**
	 * A null list matches every phase; otherwise the method scans the list, so isPhase(12, {11,
	 * 12}) is true and isPhase(21, {11, 12}) is false.
	 */
	public static boolean isPhase(int statPhase, int [] passPhase){
		if (passPhase == null) return true;
		for (int i = 0, len = passPhase.length; i < len; i++)
			if (statPhase == passPhase[i]) return true;
		return false;
	}

	/**
	 * Find MsgKeep for Client Edition
	 * 
	 * 
	 * @param	ClientEnv_keep clEnv
	 * @param	int phase
	 * @return	ReportMsg
	 */
	public static ReportMsg getReportMsg(ClientEnv_keep clEnv, int phase)
	{
		ReportMsg rm = null;

		// FullHTML and any edition that matches none of the three names both take the mobile path.
		if(clEnv.isClientEdition("FullApplet"))			
				rm = getAppletMsg(clEnv, phase);
		else if(clEnv.isClientEdition("Hybrid"))		
				// mcop設定時は設定されたクラスでメッセージを生成する
				rm = mcop_flag ? McopFindMsg.getMcopMsg(clEnv, phase) : getHtmlMsg(clEnv, phase);
		else if(clEnv.isClientEdition("FullHTML"))		
				rm = getMobileMsg(clEnv, phase);
		else		
				rm = getMobileMsg(clEnv, phase);

		// The phase is stored only after the message is built, so a constructor that reads the
		// phase from clEnv still sees the one stored by the previous call.
		clEnv.setPhase(phase);


		// rm is never null here because every branch of each factory has a final else that builds
		// a default message; only the mcop route gives null when its class cannot be built.
		if (LOGGER_DEBUG)
			logger.debug("<getReportMsg>: " + clEnv.getClientEdition() + ","
			 + phase + "," + rm.getClass());


		return rm;
	}


	/**
	 * Find MsgKeep for Applet
	 * 
	 * 
	 * @param	ClientEnv_keep clEnv
	 * @param	int phase
	 * @return	ReportMsg
	 */
	private static AppletMsg getAppletMsg(ClientEnv_keep clEnv, int phase)
	{
		AppletMsg rm = null;

		// Only LoginID gets a dedicated applet class; every other code, including Restart, Error
		// and TimeOut, yields a plain AppletMsg.
		if (phase == AppletMsg) 
                     rm = new AppletMsg();
		else if (phase == LoginID) 
                     rm = new LoginIDIOAppletMsg(clEnv);
		else if (phase == PasswordCheck) 
                     rm = new AppletMsg();
		else if (phase == ChangePswdRequest) 
                     rm = new AppletMsg();
		else if (phase == ChangePswdPattern) 
                     rm = new AppletMsg();
		else if (phase == ChangePswdFix) 
                     rm = new AppletMsg();
		else if (phase == TokenDisplay) 
                     rm = new AppletMsg();
		else if (phase == FinishPost) 
                     rm = new AppletMsg();
		else if (phase == Restart) 
                     rm = new AppletMsg();
		else if (phase == Error) 
                     rm = new AppletMsg();
		else                         
                     rm = new AppletMsg();

		return rm;
	}

	/**
	 * Find MsgKeep for Html
	 * 
	 * 
	 * @param	ClientEnv_keep clEnv
	 * @param	int phase
	 * @return	ReportMsg
	 */
	private static HtmlMsg getHtmlMsg(ClientEnv_keep clEnv, int phase)
	{
		HtmlMsg rm = null;

		// The inner if/else under PasswordCheck, ChangePswdPattern and TokenDisplay is one
		// complete statement, so each following else binds to the outer chain. Restart returns to
		// the login-ID page class, and TimeOut has no branch, so it falls to the last else.
		if (phase == HtmlMsg) 
                     rm = new HtmlMsg( clEnv );
		else if (phase == LoginID) 
                     rm = new LoginIDIOHtmlMsg(clEnv);
		else if (phase == PasswordCheck) 
                         if (LoginServlet.authMethod.equals("original")) {
                            // When LoginServlet.authMethod equals "original", the New* classes are
                            // used for PasswordCheck, ChangePswdPattern and TokenDisplay; any
                            // other value gives the classes without that prefix.
                            rm = new NewPasswordCheckIOHtmlMsg(clEnv);        
                         } else {
                            rm = new PasswordCheckIOHtmlMsg(clEnv);
                         }
		else if (phase == ChangePswdRequest) 
                      rm = new ChangePswdRequestIOHtmlMsg(clEnv);
		else if (phase == ChangePswdPattern) 
                      if (LoginServlet.authMethod.equals("original")) {
                           rm = new NewChangePswdPatternIOHtmlMsg(clEnv);
                      } else {
                           rm = new ChangePswdPatternIOHtmlMsg(clEnv);
                      }
		else if (phase == ChangePswdFix) 
                      rm = new ChangePswdFixIOHtmlMsg(clEnv);
		else if (phase == TokenDisplay) 
                      if (LoginServlet.authMethod.equals("original")) {
                           rm = new NewTokenDisplayHtmlMsg(clEnv);
                      } else {
                           rm = new TokenDisplayHtmlMsg(clEnv);
                      }
		else if (phase == FinishPost) 
                      rm = new FinishPostHtmlMsg( clEnv );
		else if (phase == Restart) 
                     rm = new LoginIDIOHtmlMsg(clEnv);
		else if (phase == Error) 
                     rm = new HtmlMsg(clEnv);
		else                         
                     rm = new HtmlMsg(clEnv);

		return rm;
	}

	/**
	 * Find MsgKeep for Mobile
	 * 
	 * 
	 * @param	ClientEnv_keep clEnv
	 * @param	int phase
	 * @return	ReportMsg
	 */
	private static MobileMsg getMobileMsg(ClientEnv_keep clEnv, int phase)
	{
		MobileMsg rm = null;

		// Detection runs on the terminal value from clEnv; every handset not reported as an iPhone
		// goes to the generic mobile factory.
		if (SpecifyBrowser.isIPhone(clEnv.getTerminal())) {
			rm = getIOIPhoneMsg(clEnv, phase);
		} else {
			rm = getIOMobileMsg(clEnv, phase);
		}

		return rm;
	}

	/**
	 * Find MsgKeep for IOMobile(docomo/SoftBank/AU)
	 * 
	 * 
	 * @param	ClientEnv_keep clEnv
	 * @param	int phase
	 * @return	ReportMsg
	 */
	private static MobileMsg getIOMobileMsg(ClientEnv_keep clEnv, int phase)
	{
		MobileMsg rm = null;


		// No change-password phases are listed, so ChangePswdRequest, ChangePswdPattern and
		// ChangePswdFix get a base MobileMsg on these handsets, as do Error, TimeOut and unknown
		// codes; Restart goes back to the login-ID class.
		if (phase == MobileMsg) 
                     rm = new MobileMsg( clEnv );
		else if (phase == LoginID) 
                     rm = new LoginIDIOMobileMsg(clEnv);
		else if (phase == PasswordCheck) 
                     rm = new PasswordCheckIOMobileMsg(clEnv);
		else if (phase == TokenDisplay) 
                     rm = new TokenDisplayMobileMsg( clEnv );
		else if (phase == FinishPost) 
                     rm = new FinishPostMobileMsg( clEnv );
		else if (phase == Restart) 
                     rm = new LoginIDIOMobileMsg(clEnv);
		else if (phase == Error) 
                     rm = new MobileMsg(clEnv);
		else                         
                     rm = new MobileMsg(clEnv);

		return rm;
	}

	/**
	 * Find MsgKeep for IOiPhone
	 * 
	 * 
	 * @param	ClientEnv_keep clEnv
	 * @param	int phase
	 * @return	ReportMsg
	 */
	private static MobileMsg getIOIPhoneMsg(ClientEnv_keep clEnv, int phase)
	{
		MobileMsg rm = null;

		// Uses the same phase table as getIOMobileMsg with iPhone classes, returning IPhoneMsg
		// wherever the other factory would return MobileMsg.
		if (phase == MobileMsg) 
                     rm = new IPhoneMsg( clEnv );
		else if (phase == LoginID) 
                     rm = new LoginIDIOiPhoneMsg(clEnv);
		else if (phase == PasswordCheck) 
                     rm = new PasswordCheckIOiPhoneMsg(clEnv);
		else if (phase == TokenDisplay) 
                     rm = new TokenDisplayiPhoneMsg( clEnv );
		else if (phase == FinishPost) 
                     rm = new FinishPostiPhoneMsg( clEnv );
		else if (phase == Restart) 
                     rm = new LoginIDIOiPhoneMsg(clEnv);
		else if (phase == Error) 
                     rm = new IPhoneMsg(clEnv);
		else                         
                     rm = new IPhoneMsg(clEnv);

		return rm;
	}


}
