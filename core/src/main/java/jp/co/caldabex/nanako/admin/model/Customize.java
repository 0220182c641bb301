/*
 * Holds a design customization choice: an apply flag, a numeric design ID and a design file name.
 * The setters validate their input: an empty name records CTM001, and an ID above 32767
 * (Short.MAX_VALUE) records CTM003 and keeps the old ID. An empty apply flag becomes "0".
 */
package jp.co.caldabex.nanako.admin.model;

import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.util.ValidationException;

public class Customize  extends Model
{

	private String applyFlag; 			// 適用フラグ
	private int designID; 			// デザインID
	private String designName; 			// デザインファイル名（文字列）

	public ValidationException getValidationException(){ return vException;}

	public String getApplyFlag(){
		return (this.applyFlag);
	}
	public int getDesignID(){
		return (this.designID);
	}
	public String getDesignName(){
		// Null or empty names are replaced by "" in the field itself, so later calls also see "".
		if(ParameterCheck.isNullOrEmpty(designName)){
			designName = "";
		}else{
			designName = this.designName;
		}
		return (this.designName);
	}
	public void setApplyFlag(String applyFlag){
		if(ParameterCheck.isNullOrEmpty(applyFlag)){
			this.applyFlag = "0";
		}else{
			this.applyFlag = applyFlag;
		}
	}
	public void setDesignID(int designID){
		if(designID > 32767 ){
			vException.setErrorList("CTM003") ;
		}else{
			this.designID = designID;
		}
	}
	public void setDesignName(String designName){
		if(ParameterCheck.isNullOrEmpty(designName)){
			vException.setErrorList("CTM001");
		}else{
			this.designName = designName;
		}
	}
}
