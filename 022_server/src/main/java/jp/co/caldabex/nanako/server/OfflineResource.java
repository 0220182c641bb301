/*
 * Fills an RO_winOffline with the offline sign-in resources for one user, and only when the
 * caller's status is "1" and the object's offline flag is 1. The steps run in a fixed order:
 * window info, then the password-policy character check, then alias method and image, then
 * generated offline matrices, then a password and hash for each matrix, then the user's Windows
 * accounts handed to EncryptionWinAccount with those matrices. Later steps read values that
 * earlier steps stored on the same object. execState records each stage reached so that a failure
 * can be reported with its stage.
 */
package jp.co.caldabex.nanako.server;

import java.sql.SQLException;

import jp.co.caldabex.nanako.admin.bean.Alias;
import jp.co.caldabex.nanako.admin.bean.Pwp;
import jp.co.caldabex.nanako.admin.bean.WindowsInfo;
import jp.co.caldabex.nanako.admin.model.WinAccount;
import jp.co.caldabex.nanako.common.RO_winOffline;
import jp.co.caldabex.nanako.server.offline.EncryptionWinAccount;
import jp.co.caldabex.nanako.server.offline.MdlOfflineMatrix;
import jp.co.caldabex.nanako.server.offline.OfflineMatrixGenerator;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ValidationException;

public class OfflineResource {



    /**
     * createOfflineResource
     *  status が "1" の場合のみオフラインリソースを作成する
     * @param winoffline
     * @param status
     */
    public static boolean createOfflineResource( RO_winOffline winoffline, String status ) throws Exception {
        boolean bRet = false;
        // status must be non-null, because equals is called on it. Any value other than "1"
        // returns false without touching winoffline.
        if ( !status.equals( "1" ) ) {
            bRet = false;
        } else {
            bRet = createOfflineResource( winoffline );
        }
        return bRet;
    }

    /**
     * createOfflineResource
     */
    private static boolean createOfflineResource( RO_winOffline winoffline ) throws Exception {

        // Grows one stage name at a time, so a failure while reading the alias leaves
        // "createOfflineResource,WindowsInfo,Pwp,Alias" before the exception tag is added.
        StringBuffer execState = new StringBuffer( "createOfflineResource" );

        // The inner catches only add the exception kind to execState. This outer catch then writes
        // the full trace into the error message, and the same exception is rethrown in both
        // places.
        try {
            try {
                execState.append( ",WindowsInfo" );
                WindowsInfo windowsinfoBean = new WindowsInfo();

                windowsinfoBean.setInfo( winoffline );
                // This check runs after setInfo, so winoffline has already been filled with window
                // info even when false is returned here.
                if ( winoffline.getOfflineEnable() != 1 ) return false;

                execState.append( ",Pwp" );

                // APEの場合のみグループID（100以下は共通値0）でパスワードポリシーを検索
                // それ以外はパスワードポリシー0（共通値）を検索
                int searchID = winoffline.getGroupID();
                Pwp pwpBean = null;
                // Under APE a group ID of 100 or less falls back to the shared policy, so group 57
                // searches 0 and group 150 searches 150. Without APE, policy 0 is always used.
                if ( ServerLicense.isAPE() ) {
                    if ( searchID <= 100 ) searchID = 0;
                    pwpBean = new Pwp( searchID );
                } else {
                    pwpBean = new Pwp( 0 );
                }

                pwpBean.first();
                jp.co.caldabex.nanako.admin.model.Pwp pwp = pwpBean.get();
                // This must come before the generator is built, because the generator reads
                // getCharCheck back from winoffline.
                winoffline.setCharCheck( pwp.getChar_check() );


                execState.append( ",Alias" );
                Alias alias = new Alias( winoffline.getSMXLoginID() );
                winoffline.setPWMethod( alias.getMethod() );
                winoffline.setImgTyp( alias.getPwType() );
                winoffline.setImage( alias.getImage() );

                execState.append( ",OfflineMatrixGenerator" );
                OfflineMatrixGenerator omg
                        = new OfflineMatrixGenerator( String.valueOf( winoffline.getReceiptNo() ),
                                                winoffline.getSMXLoginID() ,
                                                OfflineMatrixGenerator.CharCheck.getCharCheck( winoffline.getCharCheck() ) ,
                                                OfflineMatrixGenerator.HashType.getHashType( winoffline.getHashType() ) );

                winoffline.setOffMatrixes( omg.genOfflineMatrix ( winoffline.getOfflineResourcesNum() ) );

                setInfoOffMatrix( winoffline );

                execState.append( ",WinAccount" );
                WinAccount winaccount[] = null;

                jp.co.caldabex.nanako.admin.bean.WinAccount winAccountBean
                        = new jp.co.caldabex.nanako.admin.bean.WinAccount( winoffline.getSMXLoginID() , winoffline.getGroupID() );

                winaccount = winAccountBean.getListByArgs();
                winoffline.setWinaccounts( winaccount );

                execState.append( ",EncryptionWinAccount" );
                // Runs last, on the accounts and on the matrices that now carry their passwords
                // and hashes.
                EncryptionWinAccount.Encryption( winaccount, winoffline.getOffMatrixes() );

                return true;

            } catch ( CommonException e ) {
                execState.append( " CommonException!!" );
                throw e;

            } catch ( SQLException e ) {
                execState.append( " SQLException!!" );
                throw e;

            } catch ( ValidationException e ) {
                execState.append( " ValidationException!!" );
                throw e;

            } catch ( Exception e ) {
                execState.append( " Exception!!" );
                throw e;
            }
        } catch ( Exception e ) {
            winoffline.setErrMsg( "Error OfflineResource execState=" + execState.toString() + " " + e.getMessage() );
            throw e;
        }
    }

    /**
     * setInfoOffMatrix
     * @param parent RO_winOffline
     */
    private static void setInfoOffMatrix( RO_winOffline parent ) {

        // The image is decrypted once, outside the loop, and the same value is used for every
        // matrix.
        String  Image       = ComServ.deCrypt( parent.getImage().trim() );
        ComServ comserv     = new ComServ();
        MdlOfflineMatrix[]  oms = parent.getOffMatrixes();

        for ( int i = 0; i < oms.length; i++ ) {

            MdlOfflineMatrix om = oms[i];

            String stCd = om.getChallengeCode();
            // Turns each character of the challenge code into its offset from '0', so "305"
            // becomes {3, 0, 5}.
            byte challenge[] = new byte[ stCd.length() ];
            for ( int ci = 0; ci < challenge.length; ci++ ) {
                challenge[ci] = (byte)(stCd.charAt( ci ) - '0');
            }
            /**
             *  認証用のパスワードを取得します。
             *  戻り値　[0]:パスワード , [1]:ハッシュ値
             */
            String[] PasswordInfo = comserv.getHashSt( challenge,  Image );

            // om refers to the element held in the array, so the password and hash set here are
            // visible through parent's matrices.
            om.setPassword(PasswordInfo[0]);
            om.setHash(PasswordInfo[1]);
        }
    }
}
