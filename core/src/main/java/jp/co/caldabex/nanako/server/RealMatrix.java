/*
 * Produces a new challenge for a receipt and stores the one-time password and hash derived from
 * it. The RO_confirm overload reads the group's char_check setting, takes challenge bytes from the
 * inherited generator, and combines them with the user's stored pattern through ComServ.getHashSt.
 * It then saves the password and, only if that succeeds, the hash. The RO_sllconfirm overload
 * copies six fields into an RO_confirm, delegates to that logic and copies them back.
 */
package jp.co.caldabex.nanako.server;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;

import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_confirm;
import jp.co.caldabex.nanako.common.RO_sllconfirm;
import jp.co.caldabex.nanako.server.manager.Pwp;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.DevelopmentDebugFlag;

import org.apache.log4j.Logger;

public class RealMatrix extends Matrix {
	private static Logger log = Logger.getLogger(RealMatrix.class.getName());
	/**
	 * Read once at class load, so a later change of log level does not affect it.
	 */
	private static final boolean LOGGER_DEBUG = log.isDebugEnabled();
	
	public RealMatrix(String authMethod, String matrixGenMode) {
		super(authMethod, matrixGenMode);
		if(LOGGER_DEBUG) log.debug("RealMatrix Constructor.");
	}

	protected boolean setRetryChallengeCode(RO_confirm roConf,
			LogItem logItem, int iReceiptnum, NanakoDB db) throws FileNotFoundException,
					ClassNotFoundException, IOException, SQLException {
		boolean errorflag = false;
		ComServ comserv = new ComServ();
		String strWhere = Utils.makeWhereString(logItem.getGroupId());
		String strcheck = Pwp.getPwp(logItem.getGroupId()).getChar_check();
		roConf.charcheck = strcheck;
		// Only the exact value "1" turns the character check on for the generator.
		boolean char_check = strcheck.equals("1");
		byte[] challenge = super.getGenerator().genResource(roConf, char_check, logItem);
		String pwinfstr = "";
		pwinfstr = db.getPattern(Utils.convLoginID(logItem.getLoginID(), NanakoDB.strReslmSeparator),strWhere);
		String pswdstr = "";
		String hashstr = "";
		
		if(pwinfstr != null){
			// Index 0 of the result is stored as the password and index 1 as the hash.
			String[] OneTimePassword = comserv.getHashSt(challenge, pwinfstr);
			pswdstr = OneTimePassword[0];
			hashstr = OneTimePassword[1];
			errorflag = !(db.savePassword(iReceiptnum,  logItem.getLoginID(), pswdstr));
			if(!errorflag) errorflag = !(db.saveHash(iReceiptnum, logItem.getLoginID(), hashstr));
		}
		// A missing pattern and a failed save are both reported as status 91, EM_DB_SVHASH.
		if(pwinfstr == null || errorflag){
			log.error("Error at TranTbl saveHash.");
			roConf.status = 91;
			roConf.emsg = "EM_DB_SVHASH";
		}else{
			if(DevelopmentDebugFlag.DEBUG){
				log.debug("Saved, Password.");
				log.debug("Saved, Hash Code.");
			}
		}
		
		return errorflag;
	}

	protected boolean setRetryChallengeCode(RO_sllconfirm roSllconf,
			LogItem logItem, int iReceiptnum, NanakoDB db) throws FileNotFoundException,
					ClassNotFoundException, IOException, SQLException {
		// Fields are copied in and back out so the shared logic updates the caller's object. Any
		// field not listed here is neither passed in nor returned.
		RO_confirm roConf = new RO_confirm();
		roConf.status = roSllconf.status;
		roConf.emsg = roSllconf.emsg;
		roConf.challenge = roSllconf.challenge;
		roConf.chance = roSllconf.chance;
		roConf.lastDT = roSllconf.lastDT;
		roConf.charcheck = roSllconf.charcheck;
		boolean errorflag = setRetryChallengeCode(roConf, logItem, iReceiptnum, db);
		roSllconf.status = roConf.status;
		roSllconf.emsg = roConf.emsg;
		roSllconf.challenge = roConf.challenge;
		roSllconf.chance = roConf.chance;
		roSllconf.lastDT = roConf.lastDT;
		roSllconf.charcheck = roConf.charcheck;
		
		return errorflag;
	}
	
}
