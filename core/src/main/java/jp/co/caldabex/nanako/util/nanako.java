/*
 * An interactive console client that logs a user in through an image-box challenge and response
 * with NWAPI, then runs a small command loop against the same server. main checks a platform
 * letter and a required system property, then test() alternates login prompts (chkPSWD) with
 * command dispatch. Login fills the instance state CC, PASSWORD, HASH and HASHFLG, which setPSWD
 * later reuses as credentials, so a successful chkPSWD must come before any command. Passwords
 * come from the first or second output line of an external program, chosen by the platform letter.
 * At the text prompts, a blank answer or "quit" backs out one level.
 */
package jp.co.caldabex.nanako.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import jp.co.caldabex.nanako.api.NWAPI;
import jp.co.caldabex.nanako.client.Util;
import jp.co.caldabex.nanako.common.DEBUG;
import jp.co.caldabex.nanako.common.RO_confirm;
import jp.co.caldabex.nanako.common.RO_fixPassword;
import jp.co.caldabex.nanako.common.RO_getChallenge;
import jp.co.caldabex.nanako.common.RO_getDBinfo;
import jp.co.caldabex.nanako.common.RO_getPatternChallenge;
import jp.co.caldabex.nanako.common.RO_putPassword;
import jp.co.caldabex.nanako.common.RO_standard;

import org.apache.log4j.Category;

public class nanako {

	private static final boolean DEBUGMODE = false;
	private static final boolean ENTRYMODE = false;
	private static final boolean DISP_PSWD = false;
	private static final boolean NON_DB = false;
	private static Category log = Category.getInstance(nanako.class);
	/**
	 * Platform letter from args[0], either case of L or S. main sets it once, and chkPSWD and
	 * setPSWD read it to pick which output line of the password program holds the password.
	 */
	private static String platform = null;
	private String LOGIN_ID = new String( "" );
	/**
	 * Challenge bytes from getChallenge, replaced by each failed confirm. chkPSWD hashes the
	 * password with them and setPSWD sends them to getPatternChallenge. Replies are copied element
	 * by element from index 0, so bytes past the last reply's length keep older values.
	 */
	private byte[] CC = new byte[256];
	private String PASSWORD = new String( "" );
	private String HASH     = new String( "" );
	private String COMMAND = new String( "" );
	
	/**
	 * True when the server's conftype is 4. In that case the hash is sent to confirm and
	 * getPatternChallenge instead of the raw password.
	 */
	private boolean HASHFLG = false;
	
	public static void main(String[] args) throws IOException {
		String ConfigFile = "";
		System.out.println("nanako  START.");
		
		// Only the first argument is checked, and case is ignored. Any other value, or no
		// argument, prints usage and exits with status 1.
		if ( (args.length == 0)  ||
			 (!args[0].toUpperCase().equals("L") && !args[0].toUpperCase().equals("S")) ) {
			System.out.println("Error: Please choose a platform.");
			System.out.println(" Argument  s: Soraris ");
			System.out.println("           l: Linux ");
			System.exit(1);
		}
		
		platform = args[0];
		
		// The nanako.param property must be present and non-blank, otherwise main returns without
		// running a session. This method only checks that it is present.
		String temp = System.getProperty( "nanako.param" );
		temp = ( temp == null )? "" : temp.trim();
		if( temp.equals( "" ) ){
			System.out.println("'-D' option parameter error.");
			return;
		}

		try {
			nanako nanako = new nanako();
			nanako.test();
		}
		catch( Exception e ){
				System.out.println( "" );
				System.out.println( "Exception: " + e.getMessage() );
		}
		System.out.println("nanako  END.");
	}
	
	private void help(){
		System.out.println( "al     ... Change password pattern or add new alias.");
		System.out.println( "si     ... getServiceInfo.");
		System.out.println( "db,al  ... getDBinfo - users alias.");
		System.out.println( "st,hl  ... Standard - hello,fine.");
		System.out.println( "addusr ... Add new user.");
		System.out.println( "delusr ... Delete user.");
		System.out.println( "import ... Import users from csv file.");
		System.out.println( "export ... Export users to csv file.");
		return;
	}
	
	/**
	 * Prints qstr with the current command as prefix and returns one lowercased answer, so IDs
	 * typed here reach the server in lowercase.
	 */
	private String consin( String qstr ){
		System.out.println(COMMAND + ": " + qstr);
		System.out.print(COMMAND + "> ");
		BufferedReader in = null;
		String line = "";
		try {
			in = new BufferedReader( new InputStreamReader( System.in ) );
			line = in.readLine();
			// A null from readLine (end of input) makes toLowerCase throw, and the catch turns
			// that into an empty answer. End of input, a blank line and "quit" therefore all
			// return "", which callers treat as cancel.
			line = line.toLowerCase(); 
		} catch (Exception e) {
			System.out.println( "Exception: " + e.getMessage() );
			line = "";
		}
		if (line == null || line.equals("") || line.equals("quit") ){
			line = "";
		}
		return line;
	}
	
	
	private void test(){
		NWAPI nwapi = new NWAPI();
		Util apapi = new Util();
		DEBUG dsp = new DEBUG();
		int rc;
		
		// The outer loop asks for a login alias, and a blank answer or quit ends the program. A
		// failed login (-1) goes straight back to this prompt. A successful one (1) opens the
		// inner command loop, which runs until a blank or quit command because rc is never changed
		// inside it.
		while(true){
			LOGIN_ID = inputLoginUser("login user name ? ( alias name )");
			if ( LOGIN_ID.equals("")) {
				break;
			}

			rc = chkPSWD( LOGIN_ID, nwapi, apapi, dsp );
			while ( rc > 0 ) {
				COMMAND = inputCommand();
				if (COMMAND.equals("")) {
					break;
				}
				// Unknown commands are ignored without a message. COMMAND also serves as the
				// prompt prefix in consin, inputNumBox and setPSWD.
				COMMAND = COMMAND.toLowerCase();
				if (COMMAND.equals("help") || COMMAND.equals("h")  || COMMAND.equals("?") ){
					help();
				} else if (COMMAND.equals("al")) {
					setPSWD( LOGIN_ID, nwapi, apapi, dsp );
				} else if (COMMAND.equals("db,al")) { 
					getDBinfo( LOGIN_ID,"getOwnAlias", nwapi, apapi, dsp );
				} else if (COMMAND.equals("st,hl")) { 
					ApiStandard( LOGIN_ID, "HELLO", nwapi, apapi, dsp );
				} else if (COMMAND.equals("addusr")) { 
					addUsr( LOGIN_ID, nwapi, apapi, dsp );
				} else if (COMMAND.equals("delusr")) { 
					delUsr( LOGIN_ID, nwapi, apapi, dsp );
				} else if (COMMAND.equals("import")) { 
					impUsr( LOGIN_ID, nwapi, apapi, dsp );
				} else if (COMMAND.equals("export")) { 
					expUsr( LOGIN_ID, nwapi, apapi, dsp );
				}
			}
		}
		
	}



	
	/**
	 * Asks for a user ID and calls nwapi.standard with it and Func ("HELLO" from the command
	 * loop), then prints status, emsg and each retStrAry entry. A blank ID skips the call. If the
	 * call throws, response stays null and the null branch is printed. Always returns 1, and the
	 * caller ignores the value.
	 */
	private int ApiStandard( String LoginID, String Func, NWAPI nwapi, Util apapi, DEBUG dsp ){
		RO_standard response = null;
		String UserID = new String("");

		UserID = consin("User ID ?"); if (UserID == "") return 1;
		
		
		try {
			response = nwapi.standard( UserID, Func );
		} catch (Exception e) {
			System.out.println( "Exception: " + e.getMessage() );
		}
		if (response == null){
			System.out.println("Return Object is null.");
		} else if (response.retStrAry == null){
			System.out.println("retStrAry is null.");
		} else {
			System.out.println( "status  = " + response.status );
			System.out.println( "emsg    = " + response.emsg );
			for( int i = 0; i < response.retStrAry.length; i++ ){
				System.out.println( "retStrAry[" + i + "] = " + response.retStrAry[i] );
			}
		}
		return 1;
	}

	
	/**
	 * Unlike ApiStandard, this queries with the logged-in alias itself and passes Func as the
	 * function name. A thrown exception is printed and leads to the null branch.
	 */
	private int getDBinfo( String LoginID, String Func, NWAPI nwapi, Util apapi, DEBUG dsp ){
		RO_getDBinfo response = null;
		try {
			response = nwapi.getDBinfo( LoginID, Func );
		} catch (Exception e) {
			System.out.println( "Exception: " + e.getMessage() );
		}
		if (response == null){
			System.out.println("Return Object is null.");
		} else if (response.info == null){
			System.out.println("info is null.");
		} else {
			System.out.println( "status  = " + response.status );
			System.out.println( "emsg    = " + response.emsg );
			for( int i = 0; i < response.info.length; i++ ){
				System.out.println( "info[" + i + "] = " + response.info[i] );
			}
		}
		return 1;
	}

	/**
	 * Only prints that the command is unsupported. addUsr, delUsr and impUsr below do the same.
	 */
	private int expUsr( String LoginID, NWAPI nwapi, Util apapi, DEBUG dsp ){
		System.out.println("This command is not supported yet.");
		return 1;
	}

	
	private int impUsr( String LoginID, NWAPI nwapi, Util apapi, DEBUG dsp ){
		System.out.println("This command is not supported yet.");
		return 1;
	}
	
	private int delUsr( String LoginID, NWAPI nwapi, Util apapi, DEBUG dsp ){
		System.out.println("This command is not supported yet.");
		return 1;
	}
	
	private int addUsr( String LoginID, NWAPI nwapi, Util apapi, DEBUG dsp ){
		System.out.println("This command is not supported yet.");
		return 1;
	}
	

	
	/**
	 * Same reading rules as consin, but with a fixed "nanako" prefix because this prompt appears
	 * outside the command loop.
	 */
	private String inputLoginUser( String qstr ){
		System.out.println("nanako: " + qstr);
		System.out.print("nanako> ");
		BufferedReader in = null;
		String line = "";
		try {
			in = new BufferedReader( new InputStreamReader( System.in ) );
			line = in.readLine();
			line = line.toLowerCase(); 
		} catch (Exception e) {
			System.out.println( "Exception: " + e.getMessage() );
			line = "";
		}
		if (line == null || line.equals("") || line.equals("quit") ){
			line = "";
		}
		return line;
	}
	
	
	private String inputCommand(){
		System.out.println("nanako: Command ?");
		System.out.print("nanako> ");
		BufferedReader in = null;
		String line = "";
		try {
			in = new BufferedReader( new InputStreamReader( System.in ) );
			line = in.readLine();
			line = line.toLowerCase(); 
		} catch (Exception e) {
			System.out.println( "Exception: " + e.getMessage() );
			line = "";
		}
		if (line == null || line.equals("") || line.equals("quit") ){
			line = "";
		}
		return line;
	}
	
	/**
	 * Asks again until the answer parses to 3 or 4. Another integer such as 5 just repeats the
	 * question, and non-numeric text prints a hint first. Blank, quit or end of input returns 0,
	 * which setPSWD treats as going back to the alias prompt.
	 */
	private int inputNumBox(){
		int numbox = 0;
		while ( numbox != 3 && numbox != 4 ) {
			System.out.println( COMMAND + ": " + "How many boxes ? ( 3 or 4 )");
			System.out.print(COMMAND + "> ");
			BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
			String line = "";
			try {
				line = in.readLine();
				line = line.toLowerCase(); 
			} catch (Exception e) {
				System.out.println( "Exception: " + e.getMessage() );
			}

			if (line == null || line.equals("") || line.equals("quit") ){
				numbox = 0;
				break;
			}
			try {
				numbox = Integer.parseInt( line );
			} catch (NumberFormatException nfe) {
				System.out.println( "Integer, please." );
				continue;
			} catch (Exception e) {
				System.out.println( "Exception: " + e.getMessage() );
				continue;
			}
		} 
		return numbox;
	}

	
	
	/**
	 * Logs loginuser in by challenge and response. Returns 1 on confirmation. Returns -1 on an
	 * exception, a non-zero getChallenge status, an empty password, or any confirm status other
	 * than 0, 21 or 22. As a side effect it leaves CC, HASHFLG, PASSWORD and HASH set for setPSWD.
	 */
	private int chkPSWD( String loginuser, NWAPI nwapi, Util apapi, DEBUG dsp ) {
		boolean inputok;
		boolean confirmok;
		String[] lines;
		
		RO_getChallenge     omgc = null;
		RO_confirm          occn = null;

		boolean exceptionflag = false;
		int apistatus = 1;
		int receipt = 0;
		int numbox  = 0;
		String emsg = "";
		
		try {
			omgc = nwapi.getChallenge( loginuser );                    
			if( omgc.pswdterm != 0 ){
				System.out.println( "RO_getChallenge.pswdterm    =" + omgc.pswdterm );
			}
			apistatus = omgc.status;
			receipt = omgc.receipt;
			// conftype is the box count used for drawing and sent to confirm. A value of 4 also
			// selects hashed confirmation below.
			numbox = omgc.conftype;
			emsg = omgc.emsg;
			if ( omgc.challenge != null ){
				for( int i = 0; i < omgc.challenge.length; i++ ) {
					CC[i] = omgc.challenge[i];
				}
			}
		} catch (Exception newEx) {
			System.out.println( "Exception from nwapi.getChallenge =" + newEx.getMessage() );
			exceptionflag = true;
		}
		if ( exceptionflag ){
			return -1;
		}
		if ( apistatus != 0 ) {
			System.out.println( "Error return from nwapi.getChallenge =" + emsg );
			return -1;
		}
		
		HASHFLG = (numbox == 4)? true : false;

		confirmok = false;
		while( !confirmok ){

			// Each round redraws the boxes from the current CC, so after a failed attempt the
			// challenge copied in from confirm is the one shown.
			Util.getPosition( CC );
			
			// numbox grids of 4 by 4 bytes, for example 3 boxes give 48 cells.
			byte[][][] dispbox = new byte[numbox][4][4];
			Util.getDispBoxImage( numbox, CC, dispbox );
			dsp.dispBox( numbox, dispbox );

			BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) ) ;
			inputok = false;
			while( !inputok ){
				System.out.println("nanako: Password, please.");
				System.out.print("nanako> ");


				// The password is read from the external program's output, not typed at this
				// console. Linux uses the first line; Solaris uses the second and prints a newline
				// to close the prompt line.
				lines = ProcExec.execute("./getnanakopass.exe");

				if ( platform.toUpperCase().equals("L")){
					PASSWORD = lines[0];
					PASSWORD = ( PASSWORD == null )? "" : PASSWORD; 
				} else if ( platform.toUpperCase().equals("S")){
					PASSWORD = lines[1];
					PASSWORD = ( PASSWORD == null )? "" : PASSWORD;
					System.out.println("");
				}
				if ( PASSWORD == null ){
					PASSWORD = "";
				}

				// An empty password ends the login with -1 instead of asking again, so this inner
				// loop runs at most once.
				if (PASSWORD.equals("")) {
					return -1;
				}
				
				inputok = true;
			} 
			// The hash is computed every round from the current CC, even when HASHFLG causes the
			// plain password to be sent.
			HASH = Util.getHash(PASSWORD, CC);
			
			occn = null;
			
			apistatus = 1;
			try {
				String HashOrPswd =  ( HASHFLG )? HASH : PASSWORD;
				occn = nwapi.confirm( loginuser, receipt, numbox, HASHFLG, HashOrPswd, "" );
				apistatus = occn.status;
				emsg = occn.emsg;
				// A failed confirm carries a fresh challenge, which replaces CC for the next
				// round.
				if ( apistatus != 0 ){
					for( int i = 0; i < occn.challenge.length; i++ ) {
						CC[i] = occn.challenge[i];
					}
				}
			} catch (Exception newEx) {
				System.out.println( "Exception from nwapi.Confirm =" + newEx.getMessage() );
				apistatus = -1;
			}
			
			if ( apistatus == 0 ) {
				if( !occn.lastDT.equals( "" ) ){
					System.out.println( "Last Login Date = " + occn.lastDT );
				}
				System.out.println("nanako: Confirmation OK.");
				confirmok = true;
			} else if( apistatus == 21 || apistatus == 22  ){
				System.out.println( emsg );
				if( occn.chance != -1 ){
					System.out.println( "remained attack chance = " + occn.chance );
				}
				System.out.println("nanako: Confirmation NG. !!!!!");
			} else{
				System.out.println( "nanako: Error returned from nwapi.Confirm=" + emsg ) ;                    
				return -1;
			}
		}
		System.out.println();
		return 1;
	}


	/**
	 * Registers the alias newloginuser with a pattern password, using the credentials chkPSWD left
	 * in HASHFLG, HASH, PASSWORD and CC. It calls getPatternChallenge, then putPassword until
	 * accepted, then fixPassword with OK or NG, all sharing the receipt from the first call.
	 * Returns 1 when fixPassword reports status 0, otherwise -1.
	 */
	private int setPSWD( String loginuser, NWAPI nwapi, Util apapi, DEBUG dsp ) {
		BufferedReader in;
		String line;
		String newloginuser = new String();
		int numbox = 0;
		// A box count of 0 from inputNumBox loops back to the alias prompt. A blank alias leaves
		// the loop and cancels with -1.
		while (true){
			newloginuser = consin("new login name ? ( alias name )"); if (newloginuser.equals("")) break;
			numbox = inputNumBox();
			if (numbox !=0) break;
		} 
		if (newloginuser.equals("")) return -1;
		
		// Room for two registration grids of numbox 4x4 boxes: 96 bytes for 3 boxes, 128 for 4.
		byte[] ccfr = new byte[2 * numbox * 4 * 4];
		
		RO_putPassword      opswd = null;
		RO_getPatternChallenge opc = null;
		RO_fixPassword       odps = null;
		
		boolean exceptionflag = false;
		int receipt = 0;
		int apistatus = 1;
		String funcstr = "";
		String emsg = "";
		
		try {
			String HashOrPswd =  ( HASHFLG )? HASH : PASSWORD;
			opc = nwapi.getPatternChallenge(loginuser, CC, "0", "0", HASHFLG, HashOrPswd, newloginuser, numbox, "");
			apistatus = opc.status;
			receipt = opc.receipt;
			emsg = opc.emsg;
			if ( opc.challenge != null ){
				for( int i = 0; i < opc.challenge.length; i++ ) {
					ccfr[i] = opc.challenge[i];
				}
			}
		} catch (Exception newEx) {
			System.out.println( "Exception from getPatternChallenge =" + newEx.getMessage() );
			exceptionflag = true;
		}
		
		if ( exceptionflag ){
			return -1;
		}
		if ( apistatus != 0 ) {
			System.out.println( "Error returned from getPatternChallenge =" + emsg );
			return -1;
		}

		byte[][][] dispbox = new byte[numbox][4][4];
		String[] Password = new String[2];
		in = new BufferedReader( new InputStreamReader( System.in ) ) ;
		line = null;
		boolean putok = false;
		
		while( !putok ){
			// The pattern is entered twice, each time against its own grid built from ccfr.
			for( int time=1; time<=2; time++ ){
				Util.getRegBoxImage( time, numbox, ccfr, dispbox );
				dsp.dispBox( numbox, dispbox );

				boolean inputok = false;
				while( !inputok ){
					System.out.println(COMMAND + ": " + "Pattern Setting. (" + time + ")");
					System.out.print(COMMAND + "> ");
					// Any platform letter other than L takes the second line. This reassigns the
					// shared PASSWORD field with the pattern entry.
					String[] lines = ProcExec.execute("./getnanakopass.exe");
					if ( platform.toUpperCase().equals("L")){
						PASSWORD = lines[0];
						PASSWORD = ( PASSWORD == null )? "" : PASSWORD;
					} else {
						PASSWORD = lines[1];
						PASSWORD = ( PASSWORD == null )? "" : PASSWORD;
						System.out.println("");
					}
					if ( PASSWORD == null || PASSWORD.equals( "" ) ){
						return -1;
					}
					Password[time-1] = new String(PASSWORD);
					inputok = true;
				}
				
				// Differing lengths reset time to 0, so the loop increment restarts at entry 1 and
				// both entries are asked for again.
				if ( time == 2 && Password[0].length() != Password[1].length() ){
					System.out.println("Input length unmatch !!");
					time = 0;
				} 
			}

			opswd = null;

			try {
				// Both entries go to the server with the receipt. Any challenge in the reply is
				// copied into ccfr for a retry.
				opswd = nwapi.putPassword( loginuser, newloginuser, receipt, Password, "" );
				apistatus = opswd.status;
				emsg = opswd.emsg;
				if ( opswd.challenge != null ){
					for( int i = 0; i < opswd.challenge.length; i++ ) {
						ccfr[i] = opswd.challenge[i];
					}
				}
			} catch (Exception newEx) {
				System.out.println( "Exception from putPassword =" + newEx.getMessage() );
				return -1;
			}
			
			if ( apistatus == 0 ){
				putok = true;
				
			} else if ( apistatus == 11 || apistatus == 12 ||
						apistatus == 43 || apistatus == 42){
				System.out.println( "Error returned from putPassword =" + emsg );
				System.out.println( "Not accepted." );

			} else{
				System.out.println( "Error returned from putPassword =" + emsg );
				return -1;

			} 
		}
		
		// The confirmation image is built from the last putPassword challenge, and pswdinf indexes
		// into that same array below.
		dsp.getConfBoxImage( numbox, opswd.challenge, dispbox );
		dsp.dispBox( numbox, dispbox );

		// pswdinf holds 'F' followed by a fixed character, or a marker followed by a two-digit index into the challenge
		System.out.print( "Your Pattern is " );
		for( int i = 0; i < opswd.pswdinf.length(); i++ ){
			if( opswd.pswdinf.charAt( i ) == 'F' ){
				System.out.print( " F" +  opswd.pswdinf.charAt( ++i ));
			} else {
				// The index is two ASCII digits: for '1','2' it is (49-48)*10+(50-48)=12, and
				// challenge[12]+48 prints a stored 5 as '5'. An 'F' consumes one more character,
				// and any other character consumes two.
				int indx = ( ((int)(opswd.pswdinf.charAt( ++i ))-48) * 10 + (int)(opswd.pswdinf.charAt( ++i ))-48 );
				System.out.print( " V" + (char)(opswd.challenge[indx]+48 ));
			}
		}
		System.out.println();
		boolean inputok = false;
		// Asks until the answer is OK or NG, with case ignored. End of input makes toUpperCase
		// throw, which returns -1.
		while( !inputok ){
			System.out.println( COMMAND + ": " + "OK or NG" );
			System.out.print(COMMAND + "> " );
			try {
				line = in.readLine();
				line = line.toUpperCase(); 
			} catch (Exception newEx) {
				System.out.println( "Exception from in.readLine() =" + newEx.getMessage() );
				return -1;
			}	
			if( line.equals("OK") || line.equals("NG") ) {
				funcstr = line;
				inputok = true;
			}
		}
		
		
		try {	
			// funcstr is sent unchanged with the original receipt. On status 0 the messages below
			// report Accepted for OK and Canceled for NG.
			odps = nwapi.fixPassword( loginuser, newloginuser, receipt, funcstr );
			apistatus = odps.status;
			emsg = odps.emsg;
		} catch (Exception newEx) {
			System.out.println( "Exception from nwapi.fixPassword =" + newEx.getMessage() );
			return -1;
		}	

		if ( odps.status != 0 ) {
			System.out.println( "return status = " + apistatus );
			System.out.println( "error message ( from server ) = " + emsg );	
			return -1;
		}
		if ( funcstr.equals("OK")){
			System.out.println( "Accepted." );
		} else {
			System.out.println( "Canceled." );
		}
		System.out.println();
		return 1;
	}
}
