/*
 * Handles a request to change a pattern password. It reads the login alias, new ID, receipt number
 * and the two password entries, then loads the receipt's matrix count and challenge string from
 * NanakoDB. newPasswordCHack classifies each entered character as a fixed character or a matrix
 * cell, applies the group's password policy in a set order, and saves the new pattern. Afterwards
 * a fresh challenge resource is generated, it is stored back for the listed retry statuses,
 * failures are written to the access log, and the DB is closed. exceptionflag and errorflag gate
 * each later stage, while roPutPW carries status and emsg between stages and is returned.
 */
package jp.co.caldabex.nanako.server;

import java.io.IOException;
import java.util.BitSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_interface;
import jp.co.caldabex.nanako.common.RO_putPassword;
import jp.co.caldabex.nanako.server.manager.Pwp;
import jp.co.caldabex.nanako.util.MessageBundle;
import jp.co.caldabex.nanako.util.Utils;

/**
 * パスワード更新サーバ
 *
 */
public class PasswordServer extends AuthServer {

    private MessageBundle bundle;

    @Override
    protected RO_interface serverTran(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {

        // Status and other start empty and are only filled in when an error is written to the
        // access log.
        LogItem logItem = new LogItem();
        logItem.setIP( request.getRemoteAddr() );
        logItem.setAction( "AA0201" );
        logItem.setStatus( "" );
        logItem.setOther( "" );
        logItem.setUserAgent( request.getHeader( "User-Agent" ) );

        // 利用者のパラメータ取得
        String LoginIDpar   = request.getParameter( "alias" );
        String NewLoginID   = request.getParameter( "newid" );
        String receiptstr   = request.getParameter( "receipt" );
        String Password[]   = new String[2];
            Password[0]  = request.getParameter( "password0" );
            Password[1]  = request.getParameter( "password1" );
        String fromDomain   = request.getParameter( "fdom" );

        // Used only for the debug log; both password entries are masked.
        String Params       = LoginIDpar + ","
                            + NewLoginID + ","
                            + receiptstr + ","
                            + maskPassword( Password[0] ) + ","
                            + maskPassword( Password[1] ) + ","
                            + fromDomain;

        request.getRemoteAddr();

        // This must run before matrixResourceGenerator.get() is used at challenge generation.
        setMatrixResourceGenerator( request );

        logItem.setLoginID( LoginIDpar );
        logItem.setGroupId( Utils.convGroupID( logItem.getLoginID(),
                                    NanakoDB.strReslmSeparator ) );
        if ( LOGGER_DEBUG ) log.debug( Params );

        // A non-numeric receipt throws NumberFormatException here, before any DB connection is
        // opened.
        int     receipt  = Integer.parseInt( receiptstr );
        RO_putPassword roPutPW = new RO_putPassword();

        // ==== DB接続 ====
        boolean exceptionflag = false;
        boolean errorflag     = false;
        NanakoDB  db = null;
        try {
            db  = new NanakoDB();
        } catch( Exception e ) {
            log.fatal( "Exception DB constructor or Log Write = " + e.getMessage() );
            roPutPW.status = 92;
            roPutPW.emsg = "EM_DB_SVR_DN";
            exceptionflag = true;
        }

        // ==== パターンパスワードの変更 ====
        int numbox = 0;
        String ChallengeR = "";

        if( (!exceptionflag) && (!errorflag) ) {
            try {
                // numbox is the number of matrices shown for this receipt, and ChallengeR holds
                // their cell characters. A count of 0 or less, or a missing challenge, rejects the
                // request with status 91.
                numbox = db.unsaveNewConfType( receipt, logItem.getLoginID() );
                ChallengeR   = db.unsaveChallenge( receipt, logItem.getLoginID() );
                if( (numbox <= 0) ||  (ChallengeR == null) ) {
                    errorflag = true;
                    roPutPW.status = 91;
                    roPutPW.emsg = "EM_ILLEGAL_TRAN";
                }
            }catch( Exception e ) {
                log.fatal( "Exception CTranTbl unsave = " + e.getMessage() );
                roPutPW.status = 91;
                roPutPW.emsg = "EM_DB_ACCESS";
                exceptionflag = true;
            }
        } // !exceptionflag, !errorflag

        if( (!exceptionflag) && (!errorflag) ) {

            // The return value only reports a policy lookup or save exception. Policy rejections
            // come back in roPutPW.status with the flag left false.
            exceptionflag = newPasswordCHack( logItem , NewLoginID , Password ,
                    receipt , roPutPW , db , numbox , ChallengeR  );
        } // !exceptionflag, !errorflag


        if(LOGGER_DEBUG) {
            log.debug( "roPutPW.status:" + roPutPW.status );
            log.debug( "roPutPW.emsg:" + roPutPW.emsg );
        }
        // Stays empty when generation is skipped.
        String ChalCodeRegstr = new String("");

        /**
         *  リソース(challenge)作成
         */
        if( (!exceptionflag) && (!errorflag) ) {
            //リソース(challenge)作成
            String strcheck = (Pwp.getPwp( logItem.getGroupId())).getChar_check();
            // The group policy's char_check is returned to the client, and only the value "1"
            // turns on character checking for generation.
            roPutPW.charcheck = strcheck;
            boolean char_check = strcheck.equals( "1" );
            ChalCodeRegstr = matrixResourceGenerator.get().genPatternResource( roPutPW, char_check ,logItem ,numbox );
        } else {
            // On failure the client gets an empty challenge instead of a new matrix.
            roPutPW.challenge = new byte[0];
        }

        /**
         *  ワンタイムパスワードのパターンを、CTranTbl に、更新する。
         *  新パスワード確認エラーの場合は、前のワンタームパスワードに戻す
         */
        if( ((roPutPW.status == 11) || (roPutPW.status == 12) ||
                (roPutPW.status == 43) ||(roPutPW.status == 44) ||
                (roPutPW.status == 45) || (roPutPW.status == 42) ||
                (roPutPW.status == 8)  || (roPutPW.status == 46) ||
                (roPutPW.status == 47) || (roPutPW.status == 48)) ) {
            // Each listed status is set only inside newPasswordCHack on paths that leave both
            // flags false, so ChalCodeRegstr holds the just-generated value. Storing it lets the
            // user retry against the matrix now shown. Success (0) does not store it.
            try {
                if( ! db.saveChallenge( receipt, logItem.getLoginID(), ChalCodeRegstr ) ){
                    roPutPW.status = 91;
                    roPutPW.emsg   = "EM_DB_SVNEWINF";
                }
            }catch( Exception e ) {
                log.fatal( "Exception at CTranTbl saveChallenge. = " + e.getMessage() );
                roPutPW.status = 91;
                roPutPW.emsg   = "EM_DB_ACCESS";
            }
        }
        try{

            /**
             *  エラー時のアクセスログ書き込み
             */
            if( roPutPW.status != 0 ) {
                // Status 43 maps to AE0502 and 42 to AE0501. Any other non-zero status maps to
                // AE0503 and records emsg in the other field.
                if ( roPutPW.status == 43 ){
                    logItem.setStatus( "AE0502" );
                    logItem.setOther( "" );
                } else if ( roPutPW.status == 42 ){
                    logItem.setStatus( "AE0501" );
                    logItem.setOther( "" );
                } else {
                    logItem.setStatus( "AE0503" );
                    logItem.setOther( roPutPW.emsg );
                }
                WriteLog.writeAccessLog(logItem);
            }

        }catch ( Exception e ) {
            log.fatal( "WriteLog.writeAccessLog = " + e.getMessage() );
        }

        try {
            // db is null when the constructor failed.
            if( db != null ) db.close();
        }catch( Exception e ) {
            log.fatal( "Exception db.close = " + e.getMessage() );
        }
        return roPutPW;
    }



    /**
     * newPasswordCHack
     * @param logItem
     * @param NewLoginID
     * @param Password
     * @param receipt
     * @param roPutPW
     * @param db
     * @param numbox
     * @param ChallengeR
     */
    private boolean newPasswordCHack(
            LogItem logItem , String NewLoginID , String Password[] , int receipt ,
            RO_putPassword roPutPW , NanakoDB db , int numbox , String ChallengeR ) {

        // Set only when saveNewPattern throws; the early return on a prohibition lookup failure
        // returns true directly.
        boolean exceptionflag = false;

        int dispcodelen      = 0;
        int count            = 0;
        int countP           = 0;
        int countF           = 0;
        int pswdtype         = 0; // 0は固定PW、1はパターンPW
        StringBuffer  sbPswdInf = new StringBuffer("");
        // パスワード長チェック1
        int pswdlen = Password[0].length();
        // ChallengeR holds the first screen's cells in [0, dispcodelen) and the second screen's
        // cells right after. With numbox 3, that is 48 cells each, at 0-47 and 48-95.
        dispcodelen = numbox*4*4;   // マトリクス数×16文字
        // When the lengths differ, count becomes 1 and pswdlen 0, so the loop is skipped. Then
        // count > pswdlen, which ends in status 12.
        if(Password[1] != null && pswdlen != Password[1].length()) {
             count++;
             pswdlen = 0;
        }

        // パターンパスワードと見るか、固定パスワードとみなすか？
        for( int i=0; i<pswdlen; i++ ) {

            // A character typed the same both times is taken as fixed. Otherwise every cell j
            // whose first-screen and second-screen characters match the two entries is recorded.
            // For "ab" and "ac" with the pair b/c at cell 5, the result is "FaP05".
            if(Password[0].charAt(i) == Password[1].charAt(i)) {
            /**   １．New固定パスワードチェック  **/
                sbPswdInf.append("F" + Password[0].charAt(i));
                count++;
                countF++;
            } else {
            /**  2.  New固定パスワードと見なせなければ、New2回目PWが入力したパターンＰＷとオーバーラップ  **/
                for( int j=0; j<dispcodelen; j++ ) {
                    if( Password[0].charAt(i) == ChallengeR.charAt(j) &&
                        Password[1].charAt(i) == ChallengeR.charAt(dispcodelen+j) ) {
                        sbPswdInf.append("P");  // パターンPWマーク
                        // Pads the cell index to two digits so the later checks can read exactly
                        // two characters after each 'P'.
                        if( j < 10 ) sbPswdInf.append("0");
                        sbPswdInf.append(Integer.toString(j));
                        count++;
                        countP++;
                        pswdtype = 1;
                    }
                }
            }
        } // end of for(int i=0; i<pswdlen; i++)

        // 全文字が一意に判定できたなら
        boolean prohibition_image_flag;
        // count rises once per fixed character and once per matching cell. Fewer matches than
        // characters gives 11, more gives 12, and equality runs the policy chain, where the first
        // failing check sets the status.
        if( count == pswdlen ) {
            try {
                 // The encrypted pattern string is checked against the group's prohibited list. A
                 // lookup exception returns at once with status 91.
                 prohibition_image_flag = Pwp.getProhibitionImage( ComServ.enCrypt( sbPswdInf.toString() ), logItem.getGroupId() );

            } catch ( Exception e ) {

                log.error( "newPasswordCHack getPasswordImpossible ERROR!" );
                roPutPW.status = 91;
                roPutPW.emsg = "EM_DB_ACCESS";

                return true;
            }

            int MiniLen;
            // Fixed-only passwords and passwords with any matrix cell use different policy minimum
            // lengths.
            if(pswdtype == 0) {
                MiniLen = Pwp.getPwp( logItem.getGroupId() ).getMinimum_password();
            } else {
                MiniLen = Pwp.getPwp( logItem.getGroupId() ).getMinimum_password_sm();
            }

            if( MiniLen > pswdlen ) {
                    roPutPW.status = 43;
                    roPutPW.emsg  = "EM_PSWD_LEN";
            } else if( ((Pwp.getPwp( logItem.getGroupId() )).getMinimum_imagepw_num() > countP) ||
                ((Pwp.getPwp( logItem.getGroupId() )).getMinimum_fixpw_num() > countF) ) {
                    // emsg carries the fixed minimum and then the image minimum, for example
                    // "EM_PSWD_FORMAT:1:2".
                    roPutPW.status = 8;
                    roPutPW.emsg  = "EM_PSWD_FORMAT:" +
                        Pwp.getPwp( logItem.getGroupId() ).getMinimum_fixpw_num() + ":" +
                        Pwp.getPwp( logItem.getGroupId() ).getMinimum_imagepw_num();
            } else if(((Pwp.getPwp( logItem.getGroupId() )).getFixpw_impossible()).equals("1") && pswdtype == 0) {
                    roPutPW.status = 45;
                    roPutPW.emsg  = "EM_PW_FIXED";
            } else if((prohibition_image_flag) ) {
                    roPutPW.status = 44;
                    roPutPW.emsg  = "EM_PW_PROHIBIT";
            } else if(((Pwp.getPwp( logItem.getGroupId() )).getRepetition_flag()).equals("1") && pswdtype == 1 && repetitionCheck(sbPswdInf) ) {
                    roPutPW.status = 46;
                    roPutPW.emsg  = "EM_PW_REPETITION";
            } else if(((Pwp.getPwp( logItem.getGroupId() )).getAll_matrix_flag()).equals("1") && pswdtype == 1 && allMatrixCheck(sbPswdInf,numbox) ) {
                    roPutPW.status = 47;
                    roPutPW.emsg  = "EM_PW_ALLMATRIX"+":"+numbox;
            } else if(((Pwp.getPwp( logItem.getGroupId() )).getSame_position_flag()).equals("1") && pswdtype == 1 && samePositionCheck(sbPswdInf,numbox) ) {
                    roPutPW.status = 48;
                    roPutPW.emsg  = "EM_PW_SAMEPOSITION"+":"+numbox;
            } else {
                /**   新しいパスワードパターンを登録  **/
                try {
                    String strWhere = Utils.makeWhereString( logItem.getGroupId() );

                    // Both login IDs are converted with the realm separator, and the update is
                    // limited by a WHERE clause built from the group ID.
                    int st = db.saveNewPattern( receipt ,
                            Utils.convLoginID( logItem.getLoginID() , NanakoDB.strReslmSeparator ) ,
                            Utils.convLoginID( NewLoginID , NanakoDB.strReslmSeparator ) ,
                            sbPswdInf.toString() , strWhere );
                    // 0 means saved, 1001 is reported as 42 (EM_OLD_PSWD), and any other code
                    // becomes 91.
                    if( st == 0 ) {
                        roPutPW.status = 0;
                    } else if( st == 1001 ) {
                        roPutPW.status = 42;
                        roPutPW.emsg = "EM_OLD_PSWD";
                    } else {
                        roPutPW.status = 91;
                        roPutPW.emsg = "EM_DB_SVPTN";
                    }
                } catch(Exception e) {
                    log.fatal( "db.saveNewPattern = " + e.getMessage() );
                    roPutPW.status = 91;
                    roPutPW.emsg = "EM_DB_SVPTN";
                    exceptionflag = true;
                }
            }
        } else if( count < pswdlen ) {
            roPutPW.status = 11;
            roPutPW.emsg  = "EM_NO_PTN";
        } else {
            roPutPW.status = 12;
            roPutPW.emsg  = "EM_MANY_PTN";
        };

        /**   PWチェック成功の時、パスワード情報を戻り値に記入　 **/
        if( roPutPW.status == 0 ){
            // The pattern string is returned only on success.
            roPutPW.pswdinf = sbPswdInf.toString();
            if(LOGGER_DEBUG) log.debug("your Pattern is " + maskPassword( roPutPW.pswdinf ));
        }
        else {
            log.info( roPutPW.emsg );
        }
        if(LOGGER_DEBUG) {
            log.debug( "roPutPW.status:" + roPutPW.status );
            log.debug( "roPutPW.emsg:" + roPutPW.emsg );
        }

        return exceptionflag;
    }

    /**
     *  ログ出力用にパスワードを伏字にする
     */
    private static String maskPassword( String value ) {
        // Null stays null. Any other value becomes the same eight asterisks, so its length is not
        // revealed.
        return ( value == null ) ? null : "********";
    }

    /**
     *  repetitionCheck
     */
    private boolean repetitionCheck( StringBuffer sbPswdInf ){
        // Returns true as soon as a two-digit cell index after a 'P' appears again in the text
        // from its last digit onward. For "P05P12P05", "05" is found again at index 7.
        String strPwd = "";
        boolean repFlag = false;

        for(int i=0 ; i < sbPswdInf.length() ; i++){
            if( sbPswdInf.toString().charAt(i) == 'P' )
            {
                strPwd = String.valueOf( sbPswdInf.toString().charAt(++i) );
                strPwd = strPwd + sbPswdInf.toString().charAt(++i);
                if( sbPswdInf.toString().indexOf( strPwd, i ) != -1 ){
                    repFlag = true;
                    return repFlag;
                }
            }
        }
        return repFlag;
    }

    /**
     *  allMatrixCheck
     */
    private boolean allMatrixCheck( StringBuffer sbPswdInf , int numbox ){
        // Maps each cell index to its matrix by ranges of 16 (0-15, 16-31, 32-47, 48-63). It
        // returns true when one of the first three matrices (numbox 3) or of all four (any other
        // count) has no cell used. With numbox 3, cells 02 and 17 leave the third matrix unused,
        // which gives true.
        String strPwd = "";
        int iPwd = 0;
        boolean allMatrixFlag = false;
        boolean matrix_flag1 = false;
        boolean matrix_flag2 = false;
        boolean matrix_flag3 = false;
        boolean matrix_flag4 = false;

        for(int i=0 ; i < sbPswdInf.length() ; i++){
            if( sbPswdInf.toString().charAt(i) == 'P' )
            {
                strPwd = String.valueOf( sbPswdInf.toString().charAt(++i) );
                strPwd = strPwd + sbPswdInf.toString().charAt(++i);
                iPwd = Integer.parseInt( strPwd );
                if( iPwd >= 0 && iPwd <= 15 ){
                    matrix_flag1 = true;
                }
                else if( iPwd >= 16 && iPwd <= 31 ){
                    matrix_flag2 = true;
                }
                else if( iPwd >= 32 && iPwd <= 47 ){
                    matrix_flag3 = true;
                }
                else if( iPwd >= 48 && iPwd <= 63 ){
                    matrix_flag4 = true;
                }
            }
        }
        if( numbox == 3 ){
            if( !matrix_flag1 || !matrix_flag2 || !matrix_flag3 ){
                allMatrixFlag = true;
            }
        }
        else{
            if( !matrix_flag1 || !matrix_flag2 || !matrix_flag3 || !matrix_flag4 ){
                allMatrixFlag = true;
            }
        }

        return allMatrixFlag;
    }

    /**
     *  samePositionCheck
     */
    private boolean samePositionCheck( StringBuffer sbPswdInf , int numbox ){
        String strPwd = "";
        int iPwd = 0;
        boolean samePositionFlag = false;

        // Collects every used cell as a bit, then cuts the bits into one 16-bit slice per matrix.
        BitSet mxbs = new BitSet( 16*numbox );
        BitSet mxbs1= new BitSet( 16 );
        BitSet mxbs2= new BitSet( 16 );
        BitSet mxbs3= new BitSet( 16 );
        BitSet mxbs4= new BitSet( 16 );

        for(int i=0 ; i < sbPswdInf.length() ; i++){
            if( sbPswdInf.toString().charAt(i) == 'P' )
            {
                strPwd = String.valueOf( sbPswdInf.toString().charAt(++i) );
                strPwd = strPwd + sbPswdInf.toString().charAt(++i);
                iPwd = Integer.parseInt( strPwd );
                mxbs.set( iPwd );
            }
        }

        mxbs1 = mxbs.get( 0 , 16 );
        mxbs2 = mxbs.get( 16 , 32 );
        mxbs3 = mxbs.get( 32 , 48 );
        mxbs4 = mxbs.get( 48 , 64 );

        if( numbox == 3 ){
            // xor leaves the right-hand set unchanged, so each adjacent pair is compared with
            // original slices. All empty results mean every matrix uses the same positions, for
            // example cells 03, 19 and 35 with numbox 3.
            mxbs1.xor( mxbs2 );
            mxbs2.xor( mxbs3 );
            if( mxbs1.isEmpty() && mxbs2.isEmpty() ){
                samePositionFlag = true;
            }
        }
        else {
            mxbs1.xor( mxbs2 );
            mxbs2.xor( mxbs3 );
            mxbs3.xor( mxbs4 );
            if( mxbs1.isEmpty() && mxbs2.isEmpty() && mxbs3.isEmpty() ){
                samePositionFlag = true;
            }
        }

        return samePositionFlag;
    }
}
