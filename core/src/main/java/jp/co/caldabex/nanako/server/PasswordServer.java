/*
 * Handles a request to register a new matrix password pattern. serverTran reads the two password
 * entries and the receipt, opens NanakoDB, checks that the transaction is still alive, and loads
 * the matrix count and challenge stored for that receipt. newPasswordCHack turns the two entries
 * into a pattern string of fixed characters and matrix positions, runs the group's Pwp policy
 * checks in a fixed order, and saves the pattern when all of them pass. For statuses that let the
 * user retry, serverTran generates a fresh challenge and stores it against the receipt. It then
 * writes an access log for any nonzero status and closes the database.
 */
package jp.co.caldabex.nanako.server;

import java.io.IOException;
import java.sql.SQLException;
import java.util.BitSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_interface;
import jp.co.caldabex.nanako.common.RO_putPassword;
import jp.co.caldabex.nanako.server.manager.Pwp;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.DevelopmentDebugFlag;

public class PasswordServer extends AuthServer {

    /**
     * Prefix of a matrix position entry in the pattern string; two digits follow it.
     */
    private static final char PWD_P = 'P';
    
    /**
     * Prefix of a fixed character entry; that one character follows it.
     */
    private static final char PWD_F = 'F';


    /**
     * roPutPW.status stays 0 unless a step sets it. exceptionflag and errorflag gate each later
     * step, so after the first failure only the empty challenge, the retry save, logging and close
     * still run.
     */
    @Override
    protected RO_interface serverTran(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        LogItem logItem = new LogItem();
        logItem.setIP(request.getRemoteAddr());
        logItem.setAction("AA0201");
        logItem.setStatus("");
        logItem.setOther("");
        logItem.setUserAgent(request.getHeader("User-Agent"));
        
        String LoginIDpar = request.getParameter("alias");
        String NewLoginID = request.getParameter("newid");
        String receiptstr = request.getParameter("receipt");
        String[] Password = new String[2];
        Password[0] = request.getParameter("password0");
        Password[1] = request.getParameter("password1");
        String fromDomain = request.getParameter("fdom");
        
        logItem.setLoginID(LoginIDpar);
        
        // Both passwords are masked, so the debug log never holds them.
        if (DevelopmentDebugFlag.DEBUG) {
            String Params = LoginIDpar + "," 
                + NewLoginID + ","
                + receiptstr + ","
                + "****" + ","
                + "****" + ","
                + fromDomain;
            log.debug(Params);
        }
        
        // A missing or non-numeric receipt throws NumberFormatException here, before any status is
        // set.
        int receipt = Integer.parseInt(receiptstr);

        RO_putPassword roPutPW = new RO_putPassword();
        
        boolean exceptionflag = false;
        boolean errorflag = false;
        
        NanakoDB db = null;
        
        // Opens the database and resolves the group ID that every Pwp lookup below uses. A SQL
        // failure answers 91 and any other failure here answers 92.
        try {
            db = new NanakoDB();
            logItem.setGroupId(db.getGroupId(logItem.getLoginID()));
        } catch(SQLException e1) {
            PasswordServer.log.fatal("Exception DB getGroupID = " + e1.getMessage());
            roPutPW.status = 91;
            roPutPW.emsg   = "EM_DB_ACCESS";
            exceptionflag = true;
        } catch (Exception e) {
            PasswordServer.log.fatal("Exception DB constructor or Log Write = " + e.getMessage());
            roPutPW.status = 92;
            roPutPW.emsg = "EM_DB_SVR_DN";
            exceptionflag = true;
        }
        
        // Skipped when the database step failed, because db may then be null.
        if (!exceptionflag && !isMaximumAuthTranTimeAlive(receipt, roPutPW, logItem, db, true)) {
            errorflag = true;
        }
             
        int numbox = 0;
        String ChallengeR = "";
        if (!exceptionflag && !errorflag) {
            try {
                // numbox is the number of matrix tables and ChallengeR is the string that
                // newPasswordCHack matches against. A count of zero or less, or no challenge,
                // marks the transaction as illegal (91).
                numbox = db.unsaveNewConfType(receipt, logItem.getLoginID());
                
                ChallengeR = db.unsaveChallenge(receipt, logItem.getLoginID());

                if ((numbox <= 0) || (ChallengeR == null)) {
                    errorflag = true;
                    roPutPW.status = 91;
                    roPutPW.emsg   = "EM_ILLEGAL_TRAN";
                }
            } catch (Exception e) {
                PasswordServer.log.fatal("Exception CTranTbl unsave = " + e.getMessage());
                roPutPW.status = 91;
                roPutPW.emsg = "EM_DB_ACCESS";
                exceptionflag = true;
            }
            
        }
        if (!exceptionflag && !errorflag) {
            try {
                // It returns true only when a database call fails. Policy failures come back as
                // status values with the flag still false, so they still reach challenge
                // generation and the retry save.
                exceptionflag = newPasswordCHack( logItem, NewLoginID, Password,
                                                  receipt, roPutPW, db, numbox, ChallengeR);
            } catch (RuntimeException e) {
                // Runtime failures inside the pattern build or the checks end the request with 91.
                PasswordServer.log.fatal("Exception newPasswordCHack = " + e.getMessage());
                roPutPW.status = 91;
                roPutPW.emsg   = "EM_ILLEGAL_TRAN";
                exceptionflag = true;
            }
        }
        if (LOGGER_DEBUG) {
            log.debug("roPutPW.status:" + roPutPW.status);
            log.debug("roPutPW.emsg:"   + roPutPW.emsg);
        }
        String ChalCodeRegstr = new String("");

        // A new challenge is generated on success and on policy failures alike; below, it is
        // stored only when the status allows a retry.
        if (!exceptionflag && !errorflag) {
            String strcheck = Pwp.getPwp(logItem.getGroupId()).getChar_check();
            roPutPW.charcheck = strcheck;
            // The policy value "1" is passed to the generator as true; any other value passes
            // false.
            boolean char_check = strcheck.equals("1");

        	 RealMatrix realMatrix = new RealMatrix(request.getParameter("authMethod"),request.getParameter("matrixGenMode"));
        	 
            // The generator receives roPutPW and numbox and returns the string that saveChallenge
            // stores for this receipt.
            ChalCodeRegstr = realMatrix.getGenerator().genPatternResource(
                roPutPW, char_check, logItem, numbox);
        } else {
            // Failed requests return an empty challenge rather than null.
            roPutPW.challenge = new byte[0];
        }

        // Statuses that allow a retry store the newly generated challenge
        if (roPutPW.status == 11 || 
                roPutPW.status == 12 || 
                roPutPW.status == 43
                || roPutPW.status == 44
                || roPutPW.status == 45
                || roPutPW.status == 42
                
                || roPutPW.status == 8
                || roPutPW.status == 46
                || roPutPW.status == 47
                
                || roPutPW.status == 48) {
            // A false result or an exception replaces the retry status with 91, so the client sees
            // a database error instead of a retry prompt.
            try {
                if (!db.saveChallenge(
                        receipt, logItem.getLoginID(), ChalCodeRegstr)) {
                    roPutPW.status = 91;
                    roPutPW.emsg   = "EM_DB_SVNEWINF";
                }
            } catch (Exception e) {
                PasswordServer.log.fatal("Exception at CTranTbl saveChallenge. = "
                        + e.getMessage());
                roPutPW.status = 91;
                roPutPW.emsg   = "EM_DB_ACCESS";
            }
        }        
        try {
            // 43 (EM_PSWD_LEN) and 42 (EM_OLD_PSWD) get their own log codes with no detail; every
            // other nonzero status logs AE0503 with emsg as its detail.
            if (roPutPW.status != 0) {
                if (roPutPW.status == 43) {
                    logItem.setStatus("AE0502");
                    logItem.setOther("");
                } else if (roPutPW.status == 42) {
                    logItem.setStatus("AE0501");
                    logItem.setOther("");
                } else {
                    logItem.setStatus("AE0503");
                    logItem.setOther(roPutPW.emsg);
                }
                
                WriteLog.writeAccessLog(logItem);
            }
        } catch (Exception e) {
            PasswordServer.log.fatal("WriteLog.writeAccessLog = "
                    + e.getMessage());
        }
        
        try {
            // db is null when the NanakoDB constructor failed.
            if(db!=null){
                db.close();
            }
        }
        catch (Exception e) {
            PasswordServer.log.fatal("Exception db.close = " + e.getMessage());
        }
        
        return roPutPW;
        
    }
    
    
    /**
     * Builds the pattern from the two entries and sets roPutPW.status. It gives 11 or 12 when the
     * entries do not map one-to-one onto pattern entries, a policy status when a check fails, or
     * the result of the save. Returns true only when a database call failed.
     */
    private boolean newPasswordCHack(LogItem logItem, 
            String NewLoginID, String[] Password, int receipt, 
            RO_putPassword roPutPW, NanakoDB db, int numbox, String ChallengeR) {
        boolean exceptionflag = false;
        
        int dispcodelen = 0;
        int count = 0;
        int countP = 0;
        int countF = 0;
        int pswdtype = 0;
        StringBuffer sbPswdInf = new StringBuffer("");
        
        
        // A null Password[0] throws here; serverTran catches it and answers 91.
        int pswdlen = Password[0].length();
        // Each table has 4 by 4 = 16 positions. ChallengeR holds dispcodelen characters for the
        // first entry followed by dispcodelen for the second; with 3 tables, dispcodelen is 48.
        dispcodelen = numbox * 4 * 4;
        // A null second entry or unequal lengths leave count 1 against pswdlen 0, which leads to
        // status 12 below.
        if (Password[1] == null || pswdlen != Password[1].length()) {
            count = 1;
            pswdlen = 0;
        }
        // Build the pattern: "F" + fixed character, or "P" + two-digit matrix position
        for (int i = 0; i < pswdlen; i++) {
            // The same character in both entries is a fixed character. Otherwise the pair must
            // match one challenge column: with dispcodelen 48, a pair equal to (ChallengeR[7],
            // ChallengeR[55]) appends "P07".
            if (Password[0].charAt(i) == Password[1].charAt(i)) {
                sbPswdInf.append( "F" + Password[0].charAt(i) );
                count++;
                countF++;
            } else {
                // The loop does not stop at the first match, so a pair found at two positions
                // appends two entries and raises count twice.
                for (int j = 0; j < dispcodelen; j++) {
                    if (Password[0].charAt(i) == ChallengeR.charAt(j)
                            && Password[1].charAt(i)
                                == ChallengeR.charAt(dispcodelen + j)) {
                        sbPswdInf.append("P");
                        // The zero pad makes every position exactly two digits, which the check
                        // methods rely on when they read two characters after P.
                        if( j < 10 ) {
                            sbPswdInf.append( "0" );
                        }
                        sbPswdInf.append( Integer.toString( j ) );
                        count++;
                        countP++;
                        pswdtype = 1;
                    }
                }
            }
        }

        // Each pattern entry adds one to count. Fewer entries than characters gives 11 and more
        // gives 12.
        if (count == pswdlen) {
            
            
            
            boolean prohibition_image_flag;
            try {
                // The prohibition list is looked up with the encrypted pattern. A lookup failure
                // ends here with 91 and returns true.
                prohibition_image_flag = Pwp.getProhibitionImage(ComServ.enCrypt(sbPswdInf.toString()) , logItem.getGroupId());
            } catch (Exception e) {
                PasswordServer.log.error("newPasswordCHack getPasswordImpossible ERROR!");
                roPutPW.status = 91;
                roPutPW.emsg = "EM_DB_ACCESS";
                return true;
            }
            
            int MiniLen = 0;
            // pswdtype 1 means at least one matrix position was used, which selects the separate
            // matrix minimum length.
            if (pswdtype == 0) {
                MiniLen = Pwp.getPwp(logItem.getGroupId()).getMinimum_password();
            } else {
                MiniLen = Pwp.getPwp(logItem.getGroupId()).getMinimum_password_sm();
            }
            // The checks run in this order and only the first failing one sets the status; e.g. a
            // minimum of 8 against a 6-character entry gives 43.
            if (MiniLen > pswdlen) {
                roPutPW.status = 43;
                roPutPW.emsg = "EM_PSWD_LEN";
                
            } else if ((Pwp.getPwp(logItem.getGroupId()).getMinimum_imagepw_num() > countP) 
                  || (Pwp.getPwp(logItem.getGroupId()).getMinimum_fixpw_num() > countF)) {
                // The message carries the fixed and matrix minimums, e.g. "EM_PSWD_FORMAT:2:3".
                roPutPW.status = 8;
                roPutPW.emsg   = "EM_PSWD_FORMAT:" 
                                     + Pwp.getPwp(logItem.getGroupId()).getMinimum_fixpw_num() + ":"
                                     + Pwp.getPwp(logItem.getGroupId()).getMinimum_imagepw_num();
   
            } else if ((Pwp.getPwp(logItem.getGroupId()).getFixpw_impossible().equals("1")) 
                   && pswdtype == 0) {
                // Set when the policy value is "1" and the pattern has no matrix position.
                roPutPW.status = 45;
                roPutPW.emsg   = "EM_PW_FIXED";

            }
            else if (prohibition_image_flag) { 
                roPutPW.status = 44;
                roPutPW.emsg   = "EM_PW_PROHIBIT";
            
            } else if ((Pwp.getPwp(logItem.getGroupId()).getRepetition_flag().equals("1")) 
                    && (pswdtype == 1) && (repetitionCheck(sbPswdInf) == true)) {
                // The repetition, all-matrix and same-position checks apply only to patterns with
                // at least one matrix position.
                roPutPW.status = 46;
                roPutPW.emsg   = "EM_PW_REPETITION";

            } else if ((Pwp.getPwp(logItem.getGroupId()).getAll_matrix_flag().equals("1"))
                    && (pswdtype == 1) && (allMatrixCheck(sbPswdInf, numbox) == true)) {
                roPutPW.status = 47;
                roPutPW.emsg   = "EM_PW_ALLMATRIX"+":"+numbox;

            } else if ((Pwp.getPwp(logItem.getGroupId()).getSame_position_flag().equals("1"))  
                    && (pswdtype == 1) && (samePositionCheck(sbPswdInf, numbox) == true)) {
                roPutPW.status = 48;
                roPutPW.emsg   = "EM_PW_SAMEPOSITION"+":"+numbox;

            } else {
                try {
                    String strWhere = Utils.makeWhereString(logItem.getGroupId());
                    // saveNewPattern returns 0 on success and 1001 for EM_OLD_PSWD; any other
                    // value counts as a save error.
                    int st =  db.saveNewPattern(receipt,
                            Utils.convLoginID(logItem.getLoginID(), NanakoDB.strReslmSeparator),
                            Utils.convLoginID(NewLoginID,           NanakoDB.strReslmSeparator),
                            sbPswdInf.toString(), strWhere);
                    if (st == 0) {
                        roPutPW.status = 0;
                    } else if (st == 1001) {
                        roPutPW.status = 42;
                        roPutPW.emsg   = "EM_OLD_PSWD";
                    } else {
                        roPutPW.status = 91;
                        roPutPW.emsg   = "EM_DB_SVPTN";
                    }
                } catch (Exception e) {
                    PasswordServer.log.fatal("db.saveNewPattern = " + e.getMessage());
                    roPutPW.status = 91;
                    roPutPW.emsg   = "EM_DB_SVPTN";
                    exceptionflag = true;
                }
            }
        } else if (count < pswdlen) {
            roPutPW.status = 11;
            roPutPW.emsg   = "EM_NO_PTN";
        } else {
            roPutPW.status = 12;
            roPutPW.emsg   = "EM_MANY_PTN";
        }

        // The pattern is returned to the client in pswdinf only when the status is 0.
        if (roPutPW.status == 0) {
            roPutPW.pswdinf = sbPswdInf.toString(); 
            if (DevelopmentDebugFlag.DEBUG) {
                PasswordServer.log.debug("your Pattern length is " + roPutPW.pswdinf.length());
            }
        } else {
            PasswordServer.log.info(roPutPW.emsg);
        }
        
        if (LOGGER_DEBUG) {
            log.debug("roPutPW.status:" + roPutPW.status);
            log.debug("roPutPW.emsg:"   + roPutPW.emsg);
        }
        return exceptionflag;
    }

    /**
     * Returns true when a matrix position appears again later in the pattern, e.g. "P05F1P05". An
     * unexpected prefix or a read past the end also returns true, so the password is rejected.
     */
    private boolean repetitionCheck(
            StringBuffer sbPswdInf) {
        boolean flag = false;
        String strPwd = "";
        char   pwdFlag;
        String strPwdInfo = "";
        
        try {
            strPwdInfo = sbPswdInf.toString();
            
            for (int i = 0; i < sbPswdInf.length(); i++) {

                pwdFlag = strPwdInfo.charAt(i);
                
                switch (pwdFlag) {
                case PWD_P:
                    i++;
                    strPwd = String.valueOf(strPwdInfo.charAt(i));
                    i++;
                    strPwd = strPwd + strPwdInfo.charAt(i);
                    
                    // Searches from the entry's second digit onward for the same two digits.
                    if (strPwdInfo.indexOf(strPwd, i) != -1) {
                        flag = true;
                        return flag;
                    }
                    
                    break;
                case PWD_F:
                    // Skips the fixed character that follows F.
                    i++;
                    
                    break;
                default:
                    log.error("An unexpected error occurred while checking the password policy. [Matrix password duplicate position selection]");
                    flag = true;
                    return flag;
                }
            }
        } catch (Exception e) {
            log.error("An unexpected error occurred while checking the password policy. [Matrix password duplicate position selection]\n"
                    + e.toString());
            flag = true;
        }
        
        return flag;
    }
    
    /**
     * Returns true unless the positions reach every table: 0-15, 16-31, 32-47 and, unless numbox
     * is 3, 48-63. Example with numbox 3: P03 P20 P40 sets flags 1 to 3 and returns false, while
     * P03 P20 alone returns true.
     */
    private boolean allMatrixCheck(
            StringBuffer sbPswdInf, int numbox) {
        boolean flag = false;
        String strPwd = "";
        char   pwdFlag;
        String strPwdInfo = "";
        int iPwd = 0;
        boolean matrix_flag1 = false;
        boolean matrix_flag2 = false;
        boolean matrix_flag3 = false;
        boolean matrix_flag4 = false;
        
        try {
            strPwdInfo = sbPswdInf.toString();
            
            for (int i = 0; i < strPwdInfo.length(); i++) {

                pwdFlag = strPwdInfo.charAt(i);
                
                switch (pwdFlag) {
                case PWD_P:
                    i++;
                    strPwd = String.valueOf(strPwdInfo.charAt(i));
                    i++;
                    strPwd = strPwd + strPwdInfo.charAt(i);
                    // A non-numeric pair throws here and is caught below, which returns true.
                    iPwd = Integer.parseInt(strPwd);
                    
                    // Each matrix table holds 16 positions
                    if( iPwd >= 0 && iPwd <= 15) {
                        matrix_flag1 = true;
                    } else if( iPwd >= 16 && iPwd <= 31) {
                        matrix_flag2 = true;
                    } else if( iPwd >= 32 && iPwd <= 47) {
                        matrix_flag3 = true;
                    } else if( iPwd >= 48 && iPwd <= 63) {
                        matrix_flag4 = true;
                    }
                    
                    break;
                case PWD_F:
                    i++;
                    
                    break;
                default:
                    log.error("An unexpected error occurred while checking the password policy. [Input requirement to all matrix password tables]");
                    flag = true;
                    return flag;
                }
            }
        } catch (Exception e) {
            log.error("An unexpected error occurred while checking the password policy. [Input requirement to all matrix password tables]\n"
                    + e.toString());
            flag = true;
            return flag;
        }
        // Any numbox other than 3 requires all four tables.
        if(numbox == 3){
            if(matrix_flag1 && matrix_flag2 && matrix_flag3){
                return flag;
            } else {
                flag = true;
                return flag;
            }
        } else {
            if(matrix_flag1 && matrix_flag2 && matrix_flag3 && matrix_flag4){
                return flag;
            } else {
                flag = true;
                return flag;
            }
        }
    }
    
    /**
     * Returns true when every table holds the same set of in-table offsets, e.g. P02 P18 P34 with
     * numbox 3, which is offset 2 in each table. Parse failures or unexpected prefixes also return
     * true.
     */
    private boolean samePositionCheck(
            StringBuffer sbPswdInf, int numbox) {
        boolean flag = false;
        String strPwd = "";
        char   pwdFlag;
        String strPwdInfo = "";
        int iPwd = 0;
        BitSet mxbs = new BitSet(16 * numbox);
        BitSet mxbs1 = new BitSet(16);
        BitSet mxbs2 = new BitSet(16);
        BitSet mxbs3 = new BitSet(16);
        BitSet mxbs4 = new BitSet(16);
        
        try {
            strPwdInfo = sbPswdInf.toString();
            
            for (int i = 0; i < strPwdInfo.length(); i++) {

                pwdFlag = strPwdInfo.charAt(i);
                
                switch (pwdFlag) {
                case PWD_P:
                    i++;
                    strPwd = String.valueOf(strPwdInfo.charAt(i));
                    i++;
                    strPwd = strPwd + strPwdInfo.charAt(i);
                    iPwd = Integer.parseInt(strPwd);
                    
                    // Each position sets the bit at its own index, so bit 18 is offset 2 in the
                    // second table.
                    mxbs.set(iPwd);
                    
                    break;
                case PWD_F:
                    i++;
                    
                    break;
                default:
                    log.error("An unexpected error occurred while checking the password policy. [Matrix password same password pattern]");
                    flag = true;
                    return flag;
                }
            }
        } catch (Exception e) {
            log.error("An unexpected error occurred while checking the password policy. [Matrix password same password pattern]\n"
                    + e.toString());
            flag = true;
            return flag;
        }
        // Slicing into 16-bit ranges moves each table's positions to offsets 0-15, so the tables
        // can be compared bit for bit.
        mxbs1 = mxbs.get(0, 16);
        mxbs2 = mxbs.get(16, 32);
        mxbs3 = mxbs.get(32, 48);
        mxbs4 = mxbs.get(48, 64);
        
        // Identical position sets in every table give empty XOR results
        if( numbox == 3){
            // mxbs1 becomes table1 XOR table2 and mxbs2 becomes table2 XOR table3; both empty
            // means the three tables match.
            mxbs1.xor(mxbs2);
            mxbs2.xor(mxbs3);
            
            if(mxbs1.isEmpty() && mxbs2.isEmpty()){
                flag = true;
                return flag;
            } else {
                
                return flag;
            }
        } else {
            // The same neighbour chain over four tables: three empty results mean all four match.
            mxbs1.xor(mxbs2);
            mxbs2.xor(mxbs3);
            mxbs3.xor(mxbs4);
            
            if(mxbs1.isEmpty() && mxbs2.isEmpty() && mxbs3.isEmpty()){
                flag = true;
                return flag;
            } else {
                return flag;
            }
        }
    }
}
