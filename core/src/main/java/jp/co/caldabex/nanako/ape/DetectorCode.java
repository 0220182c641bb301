/*
 * Holds a detector code in three forms kept in step: six fields joined with "_" as plain text,
 * that text encrypted through CipherData, and a map of the fields by name. One constructor builds
 * the code from separate values and the other restores it by decrypting a stored code. Both finish
 * by splitting the plain text into the map, which the update methods need. Each update replaces
 * fields in the map, rejoins them in a fixed order and re-encrypts, so getEncDetectorCode returns
 * the new code afterwards.
 */
package jp.co.caldabex.nanako.ape;

import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

/**
 * シリアルコード・日付・最大登録数・グループID・適用範囲を"_"で結合し、
 * 暗号化した検出コード.
 */
public class DetectorCode {
	static Logger logger = Logger.getLogger(DetectorCode.class.getName());

    private String encDC = null;
    private String decDC = null;
    /**
     * Keys are SEREIAL_CODE, DATE, MAXIMUM_REGISTER, GROUP_ID, RANGE_FROM and RANGE_TO, spelled as
     * splitDetectorCode writes them.
     */
    private HashMap mapDC = null;
    /**
     * Fields must not contain this delimiter or be empty. StringTokenizer would then yield too
     * many or too few tokens, and the split would misplace fields or fail.
     */
    private final String DELIM = "_";

    /**
     * コンストラクタ. 新規暗号コード生成
     * @throws CommonException
     */
    protected DetectorCode(String strSerialCode,
    		String strCrtDate,
    		int iMaxReg,
    		int iGroupID,
    		String strRangeFrom,
    		String strRangeTo) throws CommonException {

    	joinDetectorCode(strSerialCode, strCrtDate, iMaxReg, iGroupID, strRangeFrom, strRangeTo);
    	encryptDetectorCode();
    	splitDetectorCode();
    }

    /**
     * コンストラクタ. 保存されたデータでの復元
     * @param String
     * @throws CommonException
     */
    protected DetectorCode(String strEncDetectorCode) throws CommonException {

    	encDC = strEncDetectorCode;
    	// A stored code that does not decrypt to at least six tokens ends in SYS019 from
    	// splitDetectorCode.
    	decryptDetectorCode();
    	splitDetectorCode();
    }

    /**
     * 暗号番号を取得する
     * @return String
     */
    protected String getEncDetectorCode(){
    	return encDC;
    }

    /**
     * 復号番号を取得する
     * @return String
     */
    private String getDecDetectorCode(){
    	return decDC;
    }

    /**
     * update日付を入れてdetectorcodeを更新する
     * @param String
     * @throws CommonException
     */
    protected void updateDetectorCode(String updateDate) throws CommonException {
    	// Replaces only the date field, then rejoins and re-encrypts.
    	mapDC.remove("DATE");
    	mapDC.put("DATE", updateDate);
    	joinDetectorCode();
    }

    /**
     * 利用者数でdetectorcodeを更新する
     * @param int
     * @throws CommonException
     */
    protected void updateDetectorCode(int iMaxReg) throws CommonException {
    	// Only the count changes; the other five fields keep their restored values. Example: a
    	// count of 42 makes the third field "42" before rejoining.
    	mapDC.remove("MAXIMUM_REGISTER");
    	mapDC.put("MAXIMUM_REGISTER", String.valueOf(iMaxReg));
    	joinDetectorCode();
    }

    /**
     * detectorcodeを更新する
     * @throws CommonException
     */
    protected void updateDetectorCode(
    		String updateDate,
    		int iMaxReg,
    		int iGroupID,
    		String strRangeFrom,
    		String strRangeTo) throws CommonException {
    	// Replaces every field except the serial code, which keeps its restored value.
    	mapDC.remove("DATE");
    	mapDC.put("DATE", updateDate);
    	mapDC.remove("MAXIMUM_REGISTER");
    	mapDC.put("MAXIMUM_REGISTER", String.valueOf(iMaxReg));
    	mapDC.remove("GROUP_ID");
    	mapDC.put("GROUP_ID", String.valueOf(iGroupID));
    	mapDC.remove("RANGE_FROM");
    	mapDC.put("RANGE_FROM", strRangeFrom);
    	mapDC.remove("RANGE_TO");
    	mapDC.put("RANGE_TO", strRangeTo);

		joinDetectorCode();
    }

    //以下 private

    /**
     * detectorcodeを分解してメンバーに格納する
     */
    private void splitDetectorCode() throws CommonException{
		//登録・更新情報を分解
		StringTokenizer tknDC = new StringTokenizer(decDC, DELIM);
		mapDC = new HashMap();
		try {
			// Token order fixes each field's meaning: serial code, date, count, group id, range
			// start, range end. Any tokens after the sixth are ignored.
			mapDC.put("SEREIAL_CODE", tknDC.nextToken());
			mapDC.put("DATE", tknDC.nextToken());
			mapDC.put("MAXIMUM_REGISTER", tknDC.nextToken());
			mapDC.put("GROUP_ID", tknDC.nextToken());
			mapDC.put("RANGE_FROM", tknDC.nextToken());
			mapDC.put("RANGE_TO", tknDC.nextToken());
		} catch (NoSuchElementException nselex) {
			logger.error("Failed to spliting DetectorCode! : " + nselex.getMessage());
			throw new CommonException("SYS019");
		}
    }

    /**
     * メンバーのdetectorcodeを結合し、格納する
     */
    private void joinDetectorCode() throws CommonException{
		//各項目を結合
    	StringBuffer sbCode = new StringBuffer();
    	// The join order must match the split order so that a later restore puts each value back
    	// under its own key.
    	sbCode.append(mapDC.get("SEREIAL_CODE"));
    	sbCode.append(DELIM);
    	sbCode.append(mapDC.get("DATE"));
    	sbCode.append(DELIM);
    	sbCode.append(mapDC.get("MAXIMUM_REGISTER"));
    	sbCode.append(DELIM);
    	sbCode.append(mapDC.get("GROUP_ID"));
    	sbCode.append(DELIM);
    	sbCode.append(mapDC.get("RANGE_FROM"));
    	sbCode.append(DELIM);
    	sbCode.append(mapDC.get("RANGE_TO"));

    	decDC = new String(sbCode);

		// Each join re-encrypts at once, so encDC follows every change to decDC.
		encryptDetectorCode();
    }


    /**
     * コンストラクタ用。引数の各項目を結合し、格納する
     */
    private void joinDetectorCode(String strSerialCode,
    		String strCrtDate,
    		int iMaxReg,
    		int iGroupID,
    		String strRangeFrom,
    		String strRangeTo) throws CommonException{
		//各項目を結合
    	StringBuffer sbCode = new StringBuffer();
    	sbCode.append(strSerialCode);
    	sbCode.append(DELIM);
    	sbCode.append(strCrtDate);
    	sbCode.append(DELIM);
    	// The count and the group id are appended as decimal text.
    	sbCode.append(iMaxReg);
    	sbCode.append(DELIM);
    	sbCode.append(iGroupID);
    	sbCode.append(DELIM);
    	sbCode.append(strRangeFrom);
    	sbCode.append(DELIM);
    	sbCode.append(strRangeTo);

    	decDC = new String(sbCode);

		encryptDetectorCode();
    }

    /**
     * 暗号化
     */
    private void encryptDetectorCode() throws CommonException{
    	encDC = CipherData.encrypt(decDC);
    }

    /**
     * 復号
     */
    private void decryptDetectorCode() throws CommonException{
    	decDC = CipherData.decrypt(encDC);
    }

}
