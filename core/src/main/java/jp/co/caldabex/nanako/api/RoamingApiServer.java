/*
 * Serves a set of authentication operations over HTTP. doGet picks one by the "svr" parameter,
 * converts the string parameters into ints, a boolean and a digit byte array, calls the matching
 * NWAPI method, and writes the returned result object back as plain-text KEY=value lines. doPost
 * runs the same code. A ChallengeServer call stores mouse and charcheck for the login ID in an
 * instance-wide table, and a later PatternServer call for the same ID reads them, so those two
 * calls are meant to come in that order. Missing required parameters produce ST=-2, and an unknown
 * svr name produces ST=5.
 */
package jp.co.caldabex.nanako.api;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.common.RO_confirm;
import jp.co.caldabex.nanako.common.RO_fixPassword;
import jp.co.caldabex.nanako.common.RO_getChallenge;
import jp.co.caldabex.nanako.common.RO_getDBinfo;
import jp.co.caldabex.nanako.common.RO_getPatternChallenge;
import jp.co.caldabex.nanako.common.RO_nwapi2;
import jp.co.caldabex.nanako.common.RO_putPassword;
import jp.co.caldabex.nanako.common.RO_standard;
import jp.co.caldabex.util.DevelopmentDebugFlag;

import org.apache.log4j.Category;

/**
 * One servlet instance handles all requests, so challengeInfo is the only state carried from one
 * request to the next; everything else is local to doGet.
 */
public class RoamingApiServer extends HttpServlet {

    /**
     * Shared by all instances and set once in the static block below, so logging works before init
     * runs.
     */
    private static Category log;
    // ChallengeServer の結果を PatternServer で使うため保持
    private String mouse;
    private String charcheck;
    // LoginID ごとに ChallengeServer の結果 (mouse, charcheck) を保持
    private final Hashtable challengeInfo = new Hashtable();

    static {
        log = Category.getInstance( RoamingApiServer.class );
    }

    /**
     * Empty strings rather than null mean a read of these fields before any assignment never
     * yields null.
     */
    public RoamingApiServer() {
        mouse = "";
        charcheck = "";
    }

    /**
     * systemProperty "nanako.param" の指定を確認
     */
    public void init()
        throws ServletException {
        String filename = "";
        // Only reports a missing or blank property on standard output; both branches return
        // normally, so the servlet still starts without it.
        String tempstr = System.getProperty( "nanako.param" );
        tempstr = tempstr == null ? "" : tempstr.trim();
        if ( tempstr.equals( "" ) ) {
            System.out.println( "'-D' option parameter error." );
            return ;
        } else {
            return ;
        }
    }

    /**
     * Builds exactly one reply per request. A branch either writes its own result lines or sets
     * error, and the check after the chain writes the interface error only in that second case.
     * This keeps a single ST line in every reply.
     */
    public void doGet( HttpServletRequest request,
                        HttpServletResponse response )
        throws ServletException, IOException {
        // Used only to bracket the request in the info log with matching Enter and Exit lines.
        String MID = "Servlet.RoamingApiServer.doGet( HttpServletRequest, HttpServletResponse): ";
        log.info( "Enter " + MID );
        boolean exception = false;
        boolean error = false;
        // Every parameter is optional at this point; each svr branch below checks which ones it
        // needs.
        String SvrName = request.getParameter( "svr" );
        String UserID = request.getParameter( "user" );
        String LoginID = request.getParameter( "alias" );
        String NewLoginID = request.getParameter( "newid" );
        String From = request.getParameter( "from" );
        String funcstr = request.getParameter( "func" );
        String receiptstr = request.getParameter( "receipt" );
        String conftypestr = request.getParameter( "conftype" );
        String hashflgstr = request.getParameter( "hashflg" );
        String HashOrPswd = request.getParameter( "hash" );
        String challengestr = request.getParameter( "challenge" );
        String newconftypestr = request.getParameter( "newtype" );
        String Password[] = new String[ 2 ];
        Password[ 0 ] = request.getParameter( "password0" );
        Password[ 1 ] = request.getParameter( "password1" );
        String fromDomain = request.getParameter( "fdom" );
        String authMethod = request.getParameter( "authMethod" );
        String matrixGenMode = request.getParameter( "matrixGenMode" );
        log.debug( "SvrName        = " + SvrName );
        log.debug( "UserID         = " + UserID );
        log.debug( "LoginID        = " + LoginID );
        log.debug( "NewLoginID     = " + NewLoginID );
        log.debug( "From           = " + From );
        log.debug( "funcstr        = " + funcstr );
        log.debug( "receiptstr     = " + receiptstr );
        log.debug( "conftypestr    = " + conftypestr );
        log.debug( "hashflgstr     = " + hashflgstr );
        log.debug( "newconftypestr = " + newconftypestr );
        // Hashes, challenge digits and passwords are logged only when the development flag is on;
        // the remaining parameters are always logged at debug level.
        if ( DevelopmentDebugFlag.DEBUG ) {
            log.debug( "HashOrPswd     = " + HashOrPswd );
            log.debug( "challengestr   = " + challengestr );
            log.debug( "Password[0]    = " + Password[ 0 ] );
            log.debug( "Password[1]    = " + Password[ 1 ] );
        }
        log.debug( "fromDomain     = " + fromDomain );
        log.debug( "authMethod     = " + authMethod );
        log.debug( "matrixGenMode = " + matrixGenMode );
        int receipt = 0;
        // A value that is not a number makes parseInt throw NumberFormatException, which leaves
        // doGet before any branch runs and before any reply line is written. The same holds for
        // conftype and newtype.
        if ( receiptstr != null ) receipt = Integer.parseInt( receiptstr );
        int conftype = 0;
        if ( conftypestr != null ) conftype = Integer.parseInt( conftypestr );
        boolean hashflg = false;
        // Any value other than "0" counts as true: "1" or "yes" gives true, "0" gives false, and
        // an absent parameter keeps false.
        if ( hashflgstr != null ) hashflg = hashflgstr.equals( "0" ) == false;
        int newconftype = 0;
        if ( newconftypestr != null ) newconftype = Integer
                                                    .parseInt( newconftypestr );
        // 数字列を各桁の数値のバイト配列に変換
        byte challenge[] = null;
        // Each character is turned into its digit value by subtracting '0' (48). For example,
        // "4071" becomes {4, 0, 7, 1}. A non-digit character is not rejected: 'A' gives 17.
        if ( challengestr != null ) {
            challenge = new byte[ challengestr.length() ];
            for ( int i = 0; i < challenge.length; i++ )
            {
                challenge[ i ] = (byte)
                                    ( (int) challengestr.charAt( i ) - 48 );
            }

        }
        RO_getChallenge ro_getChallenge = null;
        RO_confirm ro_confirm = null;
        RO_getPatternChallenge ro_getPatternChallenge = null;
        RO_putPassword ro_putPassword = null;
        RO_fixPassword ro_fixPassword = null;
        RO_getDBinfo ro_getDBinfo = null;
        RO_standard ro_standard = null;
        RO_nwapi2 ro_nwapi2 = null;
        // A fresh NWAPI is created for each request, so nothing held inside it carries over
        // between calls; the only cross-request link is challengeInfo.
        NWAPI nwapi = new NWAPI();
        // SvrName selects one branch. Every branch follows the same steps: check its required
        // parameters, call NWAPI, turn an exception into a result with status -1, then print the
        // result fields in a fixed order.
        if ( SvrName.equals( "ChallengeServer" ) ) {
            // fdom, authMethod and matrixGenMode are passed through even when null; only alias and
            // from are required here.
            if ( LoginID != null && From != null ) {
                try {
                    ro_getChallenge = nwapi.getChallenge( LoginID, From,
                        fromDomain, authMethod, matrixGenMode );
                } catch ( Exception ex ) {
                    log.error( "ro_getChallenge = nwapi.getChallenge( LoginID, From, fromDomain, authMethod, matrixGenMode ); EXCEPTION" );
                    // Only this branch logs the failure at error level. The substitute object
                    // keeps its default field values apart from status and emsg, and those
                    // defaults are still printed and stored below.
                    ro_getChallenge = new RO_getChallenge();
                    ro_getChallenge.status = -1;
                    ro_getChallenge.emsg = ex.getMessage();
                    ex.printStackTrace();
                }
                String STstr = new String( "ST=" + ro_getChallenge.status );
                String EMstr = new String( "EM=" + ro_getChallenge.emsg );
                String RCstr = new String( "RC=" + ro_getChallenge.receipt );
                String BOXstr = new String( "BOX=" + ro_getChallenge.conftype );
                String PTYstr = new String( "PTY=" +
                                            ro_getChallenge.pswdtype );
                String PTMstr = new String( "PTM=" +
                                            ro_getChallenge.pswdterm );
                String TADstr = new String( "TAD=" +
                                            ro_getChallenge.tokenAlarmDisp );
                String CCstr = new String( "CC=" );
                // Bytes are joined with no separator, so {1, 2, 3} prints as "CC=123" and a
                // negative byte such as -5 adds "-5". A null challenge leaves just "CC=".
                if ( ro_getChallenge.challenge != null ) {
                    for ( int i = 0; i < ro_getChallenge.challenge.length; i++ )
                    {
                        CCstr = CCstr +
                                Byte.toString( ro_getChallenge.challenge[ i ] );
                    }

                }
                String MOstr = new String( "MO=" + ro_getChallenge.mouse );
                String CHAstr = new String( "CHA=" +
                                            ro_getChallenge.charcheck );
                // Saved even when the call failed, so a later PatternServer request for this
                // LoginID gets whatever mouse and charcheck this result held. The key is non-null
                // because LoginID was checked above, which matters since Hashtable rejects null
                // keys.
                challengeInfo.put( LoginID, new String[] {
                        ro_getChallenge.mouse, ro_getChallenge.charcheck } );
                log.debug( STstr );
                log.debug( EMstr );
                log.debug( RCstr );
                log.debug( BOXstr );
                log.debug( PTYstr );
                log.debug( PTMstr );
                log.debug( TADstr );
                if ( DevelopmentDebugFlag.DEBUG ) {
                    log.debug( CCstr );
                }
                log.debug( MOstr );
                log.debug( CHAstr );
                // Line order is part of the reply format: ST, EM, RC, BOX, PTY, PTM, TAD, CC, MO,
                // CHA. CC is always written to the client, even though it is logged only in debug
                // mode.
                response.setContentType( "text/plain; charset=euc-jp" );
                PrintWriter writer = response.getWriter();
                writer.println( STstr ) ;
                writer.println( EMstr ) ;
                writer.println( RCstr ) ;
                writer.println( BOXstr ) ;
                writer.println( PTYstr ) ;
                writer.println( PTMstr ) ;
                writer.println( TADstr ) ;
                writer.println( CCstr ) ;
                writer.println( MOstr ) ;
                writer.println( CHAstr ) ;
            } else {
                error = true;
            }
        } else if ( SvrName.equals( "ConfirmationServer" ) ) {
            // receipt, conftype and hashflg are required as raw strings here, so a request cannot
            // fall back on the defaults 0 and false.
            if ( LoginID != null && receiptstr != null &&
                    conftypestr != null && hashflgstr != null &&
                    HashOrPswd != null ) {
                try {
                    ro_confirm = nwapi.confirm( LoginID, receipt, conftype,
                            hashflg, HashOrPswd, fromDomain,
                            authMethod, matrixGenMode, From );
                } catch ( Exception ex ) {
                    ro_confirm = new RO_confirm();
                    ro_confirm.status = -1;
                    ro_confirm.emsg = ex.getMessage();
                    ex.printStackTrace();
                }
                String STstr = new String( "ST=" + ro_confirm.status );
                String CCstr = new String( "CC=" );
                // The challenge returned by confirm goes back to the client as one digit string,
                // in the same form the PatternServer branch parses from its "challenge" parameter.
                if ( ro_confirm.challenge != null ) {
                    for ( int i = 0; i < ro_confirm.challenge.length; i++ )
                    {
                        CCstr = CCstr +
                                Byte.toString( ro_confirm.challenge[ i ] );
                    }

                }
                String CHstr = new String( "CH=" +
                        Integer.toString( ro_confirm.chance ) );
                String EMstr = new String( "EM=" + ro_confirm.emsg );
                String DTstr = new String( "DT=" + ro_confirm.lastDT );
                String CHAstr = new String( "CHA=" + ro_confirm.charcheck );
                log.debug( STstr );
                if ( DevelopmentDebugFlag.DEBUG ) {
                    log.debug( CCstr );
                }
                log.debug( CHstr );
                log.debug( EMstr );
                log.debug( DTstr );
                log.debug( CHAstr );
                response.setContentType( "text/plain; charset=euc-jp" );
                PrintWriter writer = response.getWriter();
                writer.println( STstr ) ;
                writer.println( CCstr ) ;
                writer.println( CHstr ) ;
                writer.println( EMstr ) ;
                writer.println( DTstr ) ;
                writer.println( CHAstr );
            } else {
                error = true;
            }
        } else if ( SvrName.equals( "PatternServer" ) ) {
            // Needs the challenge string and a target login ID and type. The charcheck and mouse
            // values come only from the stored table, never from the request.
            if ( LoginID != null && challengestr != null &&
                    hashflgstr != null && HashOrPswd != null &&
                    NewLoginID != null && newconftypestr != null ) {
                // A missing entry, meaning no earlier ChallengeServer call for this LoginID on
                // this instance, gives empty strings rather than a failure. The NWAPI call then
                // decides what empty values mean.
                String[] info = (String[]) challengeInfo.get( LoginID );
                String userMouse = info == null ? "" : info[ 0 ];
                String userCharcheck = info == null ? "" : info[ 1 ];
                try {
                    ro_getPatternChallenge = nwapi.getPatternChallenge(
                            LoginID, challenge, userCharcheck, userMouse, hashflg,
                            HashOrPswd, NewLoginID, newconftype, fromDomain,
                            authMethod, matrixGenMode );
                } catch ( Exception ex ) {
                    ro_getPatternChallenge = new RO_getPatternChallenge();
                    ro_getPatternChallenge.status = -1;
                    ro_getPatternChallenge.emsg = ex.getMessage();
                    ex.printStackTrace();
                }
                String STstr = new String( "ST=" +
                                ro_getPatternChallenge.status );
                String RCstr = new String( "RC=" +
                                ro_getPatternChallenge.receipt );
                String CCstr = new String( "CC=" );
                if ( ro_getPatternChallenge.challenge != null ) {
                    for ( int i = 0;
                            i < ro_getPatternChallenge.challenge.length; i++ )
                    {
                        CCstr = CCstr + Byte.toString(
                                ro_getPatternChallenge.challenge[ i ] );
                    }

                }
                String EMstr = new String( "EM=" +
                                ro_getPatternChallenge.emsg );
                String CHAstr = new String( "CHA=" +
                                ro_getPatternChallenge.charcheck );
                log.debug( STstr );
                log.debug( RCstr );
                if ( DevelopmentDebugFlag.DEBUG ) {
                    log.debug( CCstr );
                }
                log.debug( EMstr );
                log.debug( CHAstr );
                response.setContentType( "text/plain; charset=euc-jp" );
                PrintWriter writer = response.getWriter();
                writer.println( STstr ) ;
                writer.println( RCstr ) ;
                writer.println( CCstr ) ;
                writer.println( EMstr ) ;
                writer.println( CHAstr ) ;
            } else {
                error = true;
            }
        } else if ( SvrName.equals( "PasswordServer" ) ) {
            // Both password slots must be present; the whole array is passed on as is.
            if ( LoginID != null && NewLoginID != null && receiptstr != null &&
                    Password[ 0 ] != null && Password[ 1 ] != null ) {
                try {
                    ro_putPassword = nwapi.putPassword( LoginID, NewLoginID,
                            receipt, Password, fromDomain,
                            authMethod, matrixGenMode );
                } catch ( Exception ex ) {
                    ro_putPassword = new RO_putPassword();
                    ro_putPassword.status = -1;
                    ro_putPassword.emsg = ex.getMessage();
                    ex.printStackTrace();
                }
                String STstr = new String( "ST=" +
                                ro_putPassword.status );
                String CCstr = new String( "CC=" );
                if ( ro_putPassword.challenge != null ) {
                    for ( int i = 0; i < ro_putPassword.challenge.length; i++ )
                    {
                        CCstr = CCstr +
                                Byte.toString( ro_putPassword.challenge[ i ] );
                    }

                }
                String PWstr = new String( "PW=" + ro_putPassword.pswdinf );
                String EMstr = new String( "EM=" + ro_putPassword.emsg );
                String CHAstr = new String( "CHA=" +
                                ro_putPassword.charcheck );
                log.debug( STstr );
                if ( DevelopmentDebugFlag.DEBUG ) {
                    // The PW line carries password information, so it is logged only in debug
                    // mode. It is still sent to the client every time.
                    log.debug( CCstr );
                    log.debug( PWstr );
                }
                log.debug( EMstr );
                log.debug( CHAstr );
                response.setContentType( "text/plain; charset=euc-jp" );
                PrintWriter writer = response.getWriter();
                writer.println( STstr ) ;
                writer.println( CCstr );
                writer.println( PWstr ) ;
                writer.println( EMstr ) ;
                writer.println( CHAstr );
            } else {
                error = true;
            }
        } else if ( SvrName.equals( "DecidePswdServer" ) ) {
            // Unlike the earlier branches, fixPassword takes no authMethod or matrixGenMode, and
            // the reply has only ST and EM.
            if ( LoginID != null && NewLoginID != null &&
                    receiptstr != null && funcstr != null ) {
                try {
                    ro_fixPassword = nwapi.fixPassword( LoginID, NewLoginID,
                            receipt, funcstr, fromDomain );
                } catch ( Exception ex ) {
                    ro_fixPassword = new RO_fixPassword();
                    ro_fixPassword.status = -1;
                    ro_fixPassword.emsg = ex.getMessage();
                    ex.printStackTrace();
                }
                String STstr = new String( "ST=" + ro_fixPassword.status );
                String EMstr = new String( "EM=" + ro_fixPassword.emsg );
                response.setContentType( "text/plain; charset=euc-jp" );
                PrintWriter writer = response.getWriter();
                writer.println( STstr ) ;
                writer.println( EMstr ) ;
            } else {
                error = true;
            }
        } else if ( SvrName.equals( "GetDBinfoSvr" ) ) {
            if ( LoginID != null && funcstr != null ) {
                try {
                    ro_getDBinfo = nwapi.getDBinfo( LoginID, funcstr, fromDomain );
                } catch ( Exception ex ) {
                    ro_getDBinfo = new RO_getDBinfo();
                    ro_getDBinfo.status = -1;
                    ro_getDBinfo.emsg = ex.getMessage();
                    ex.printStackTrace();
                }
                String STstr = new String( "ST=" +
                                ro_getDBinfo.status );
                String EMstr = new String( "EM=" + ro_getDBinfo.emsg );
                // An empty LCstr acts as the marker for "no info array". With null info neither LC
                // nor any LN lines are written. An empty array writes "LC=0" and no LN lines.
                String LCstr = "";
                if ( ro_getDBinfo.info != null ) {
                    LCstr = new String( "LC=" +
                                ro_getDBinfo.info.length );
                }
                String LNstr = new String( "LN=" );
                log.debug( STstr );
                log.debug( EMstr );
                log.debug( LCstr );
                if ( ro_getDBinfo.info != null ) {
                	for(int i = 0; i < ro_getDBinfo.info.length; i++)
                		log.debug( LNstr + ro_getDBinfo.info[i] );
                }
                response.setContentType( "text/plain; charset=euc-jp" );
                PrintWriter writer = response.getWriter();
                writer.println( STstr ) ;
                writer.println( EMstr );
                // The loop can read info.length safely here because LCstr is non-empty only when
                // info was non-null. For example, info {"a", "b"} writes "LC=2", then "LN=a" and
                // "LN=b".
                if ( !LCstr.equals( "" ) ) {
                    writer.println( LCstr );
                }
                if ( !LCstr.equals( "" ) ) {
                	for(int i = 0; i < ro_getDBinfo.info.length; i++)
                		writer.println( LNstr + ro_getDBinfo.info[i] );
                }
            } else {
                error = true;
            }
        } else {
            // An unrecognized svr value still gets a well-formed two-line reply. error stays
            // false, so the interface-error reply below is not added.
            String STstr = new String( "ST=5" );
            String EMstr = new String( "EM=EM_NO_SERV" );
            response.setContentType( "text/plain; charset=euc-jp" );
            PrintWriter writer = response.getWriter();
            writer.println( STstr ) ;
            writer.println( EMstr );
        }
        // Reached only when a known svr branch rejected missing parameters, so no other lines have
        // been written to this response.
        if ( error ) {
            String STstr = new String( "ST=-2" );
            String EMstr = new String( "EM=EM_INTERFACE" );
            log.error( STstr );
            log.error( EMstr );
            response.setContentType( "text/plain; charset=euc-jp" );
            PrintWriter writer = response.getWriter();
            writer.println( STstr ) ;
            writer.println( EMstr );
        }
        log.info( "Exit  " + MID );
    }

    /**
     * POST requests take the same path as GET, reading the same parameter names.
     */
    public void doPost( HttpServletRequest request,
                        HttpServletResponse response )
        throws ServletException, IOException {
    	doGet(request,response);
    }
}
