/*
 * Builds the offline authentication data held in an RO_winOffline. It loads the group's password
 * policy and the alias image settings, then generates the requested number of offline matrices and
 * derives a password and hash for each matrix challenge from the decrypted image. Last, it loads
 * the user's Windows accounts and encrypts them with those matrices. Every result is written back
 * onto the same RO_winOffline, and each step reads fields that an earlier step set, so the steps
 * must keep their order.
 */
package jp.co.caldabex.nanako.server;

import java.sql.SQLException;

import jp.co.caldabex.nanako.admin.bean.Alias;
import jp.co.caldabex.nanako.admin.bean.WindowsInfo;
import jp.co.caldabex.nanako.admin.model.WinAccount;
import jp.co.caldabex.nanako.common.RO_winOffline;
import jp.co.caldabex.nanako.server.manager.Pwp;
import jp.co.caldabex.nanako.server.offline.EncryptionWinAccount;
import jp.co.caldabex.nanako.server.offline.MdlOfflineMatrix;
import jp.co.caldabex.nanako.server.offline.OfflineMatrixGenerator;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ValidationException;

public class OfflineResource {
    /**
     * Runs the build only when status is "1"; any other status returns false without touching
     * winoffline. A null status throws NullPointerException from equals.
     */
    public static boolean createOfflineResource(RO_winOffline winoffline, String status) throws Exception {
        boolean bRet = false;
        if (!status.equals("1")) {
            bRet = false;
        } else {
            bRet = OfflineResource.createOfflineResource(winoffline);
        }
        return bRet;
    }

    private static boolean createOfflineResource(RO_winOffline winoffline) throws Exception {
        // Each stage is appended as it starts, so the error message shows how far the build got,
        // e.g. "createOfflineResource,WindowsInfo,Pwp,Alias SQLException!!".
        StringBuilder execState = new StringBuilder("createOfflineResource");
        try {
        try {
        	
            execState.append(",WindowsInfo");
            WindowsInfo windowsinfoBean = new WindowsInfo();
            windowsinfoBean.setInfo(winoffline);
       

            // Returns false when offline use is not enabled, before any policy, matrix or account
            // work is done.
            if (winoffline.getOfflineEnable() != 1) {
                return false;
            }
       
            execState.append(",Pwp");
            // Groups up to 100 share the default policy (ID 0)
            int searchID = winoffline.getGroupID();
            if (searchID <= 100) {
                searchID = 0;
            }
            winoffline.setCharCheck(Pwp.getPwp(searchID).getChar_check());

            execState.append(",Alias");
            Alias alias = new Alias(
                    Utils.convLoginID(winoffline.getSMXLoginID(), NanakoDB.strReslmSeparator)
                    ,winoffline.getGroupID());
            // The image must be set here, before setInfoOffMatrix decrypts it.
            winoffline.setPWMethod(alias.getString("METHOD"));
            winoffline.setImgTyp(alias.getString("IMAGE_FLAG"));
            winoffline.setImage(alias.getString("IMAGE"));

            execState.append(",OfflineMatrixGenerator");
            OfflineMatrixGenerator omg = new OfflineMatrixGenerator(
                    String.valueOf(winoffline.getReceiptNo())
                    ,winoffline.getSMXLoginID()
                    ,OfflineMatrixGenerator.CharCheck.getCharCheck(winoffline.getCharCheck())
                    ,OfflineMatrixGenerator.HashType.getHashType(winoffline.getHashType()));

            // The matrices must exist before setInfoOffMatrix fills them and EncryptionWinAccount
            // uses them.
            winoffline.setOffMatrixes(omg.genOfflineMatrix(winoffline.getOfflineResourcesNum()));
            
            OfflineResource.setInfoOffMatrix(winoffline);
            
            execState.append(",WinAccount");
            WinAccount[] winaccount = null;
            jp.co.caldabex.nanako.admin.bean.WinAccount winAccountBean =
                new jp.co.caldabex.nanako.admin.bean.WinAccount(
                    Utils.convLoginID(winoffline.getSMXLoginID(), NanakoDB.strReslmSeparator)
                   ,winoffline.getGroupID());
            winaccount = winAccountBean.getListByArgs();
            winoffline.setWinaccounts(winaccount);
        
            execState.append(",EncryptionWinAccount");
            EncryptionWinAccount.Encryption(winaccount, winoffline.getOffMatrixes(), winoffline.getSMXLoginID());
            
        } catch (CommonException e) {
            // The inner catches only tag execState with the exception kind and rethrow; the outer
            // catch builds the message from the finished trail.
            execState.append(" CommonException!!");
            throw e;
        } catch (SQLException e) {
            execState.append(" SQLException!!");
            throw e;
        } catch (ValidationException e) {
            execState.append(" ValidationException!!");
            throw e;
        } catch(Exception e) {
            execState.append(" Exception!!");
            throw e;
         }
        } catch (Exception e) {
		    // Stores the stage trail and the cause on winoffline before rethrowing, so the caller
		    // gets both the exception and the message.
		    winoffline.setErrMsg("Error OfflineResource execState=" + execState.toString() + " " + e.getMessage());
			throw e;
        }
        return true;
    }
    
    
    /**
     * Sets the password and hash on every offline matrix from its challenge code and the image set
     * in the Alias step; a null image throws at trim.
     */
    private static void setInfoOffMatrix(RO_winOffline parent) {
        String Image = ComServ.deCrypt(parent.getImage().trim());
        

        
        ComServ comserv = new ComServ();
        
        MdlOfflineMatrix[] oms = parent.getOffMatrixes();
        for(int i=0; i < oms.length; i++) {
            MdlOfflineMatrix om = oms[i];
            String stCd = om.getChallengeCode();
            // Convert the digit characters of the challenge code to numeric values
            byte[] challenge = new byte[stCd.length()];
            for (int ci=0; ci < challenge.length; ci++){
                // Example: the challenge code "305" becomes the bytes {3, 0, 5}.
                challenge[ci] = (byte)(stCd.charAt(ci)-'0');
            }
            
            // Index 0 of the result is stored as the password and index 1 as the hash.
            String[] PasswordInfo = comserv.getHashSt(challenge, Image);
            om.setPassword(PasswordInfo[0]);
            om.setHash(PasswordInfo[1]);
        }
    }
}
