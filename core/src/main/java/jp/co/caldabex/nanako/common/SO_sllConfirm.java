/*
 * Base for per-device adapters that take device-specific login form fields, check them against
 * configured candidates and render them for posting and storage. getSO_sllConfirm picks the
 * subclass by name and gives it a Properties set. Subclasses read candidate lists from it with
 * getArrangementProperty, match values with chkStrings, and report errors by setting status and
 * emsg on an RO_basic.
 */
package jp.co.caldabex.nanako.common;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import jp.co.caldabex.util.CommonException;

public abstract class SO_sllConfirm{
	
    protected String sllName = null;

    protected Properties sllInfoProps = null;
	
	/**
	 * インスタンス生成
	 * 
	 * @param discriminate
	 * @param strProps
	 */
	public static SO_sllConfirm getSO_sllConfirm(String discriminate,String strProps){
		try{
			String strSllClassName = null;
			SO_sllConfirm soSllConf;

            if(discriminate == null){
                return null;
            }
			// The subclass is looked up by name: discriminate "Neoteris_4_0" loads
			// SO_sllConfirm_Neoteris_4_0. It needs a public no-argument constructor, and any
			// failure here, including a null strProps, makes the method return null.
			strSllClassName = "jp.co.caldabex.nanako.common.SO_sllConfirm_" + discriminate;
			soSllConf = (SO_sllConfirm)Class.forName(strSllClassName).newInstance();

            ByteArrayInputStream   bais   =   new   ByteArrayInputStream(strProps.getBytes());
            Properties prop = new Properties();
            prop.load(bais);
            soSllConf.sllInfoProps = prop;
            soSllConf.sllName = discriminate;

			return soSllConf;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * @return sllName を戻します。
	 */
	public String getSllName() {
		return sllName;
	}

	/**
	 * POST文字列を作成
	 */
	public abstract String getPostMessage() throws UnsupportedEncodingException;

	/**
	 * リクエストから値を設定
	 * @param request
	 */
	public abstract void setReceiveMessage(HttpServletRequest request) throws Exception;
	
	/**
	 * DB格納用文字列作成
	 */
	public abstract String getString();

	/**
	 * ステータスのチェック
	 * @param ro
	 */
	public abstract boolean chkStatus(RO_basic ro);

	/**
	 * True only when some non-null element equals strChk; a null array or null strChk gives false.
	 */
	protected boolean chkStrings(String[] strValues,String strChk){
        if(strChk != null && strValues != null){
            for(int i=0;i<strValues.length;i++){
                if(strValues[i] != null && strValues[i].equals(strChk)){
                    return true;
                }
            }
        }
		return false;
	}
	
    protected String[] getArrangementProperty(String key,String keyLength) throws CommonException{
        try{
            // Reads a count and then entries key0 to key(n-1): key "sll.form.realm." with a count
            // of 2 reads sll.form.realm.0 and sll.form.realm.1. A missing, non-numeric or negative
            // count throws SYS048, while a missing entry just becomes null.
            int maxLength = Integer.parseInt(getProperty(keyLength));
            String[] values = new String[maxLength];
            for(int i=0;i<maxLength;i++){
                values[i] = getProperty(key+i);
            }
            return values;
        }catch(Exception e){
            System.out.println("error getArrangementProperty: " + key + "," + keyLength);
            throw new CommonException("SYS048");
        }
    }

    public String getProperty(String key){
        String value = null;
        try {
        	String tmp = sllInfoProps.getProperty(key);
        	if(tmp!=null)
	        	value = new String(tmp.getBytes("iso-8859-1"),"EUC-JP");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }
}
