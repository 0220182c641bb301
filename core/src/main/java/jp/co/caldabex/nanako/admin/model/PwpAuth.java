/*
 * Holds one set of password-policy settings and checks each value as it is set. Integer setters
 * accept only a fixed range; a value outside it leaves the field as it was (0 on a new object) and
 * adds an error code to vException instead of throwing. String flag setters turn null or empty
 * input into "0" and store anything else unchecked. Callers set every field first and then read
 * getValidationException to see whether any value was refused. The remaining Pwp methods at the
 * end return null or ignore their argument.
 */
package jp.co.caldabex.nanako.admin.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.util.ValidationException;

public class PwpAuth extends Model implements Pwp
  {
    private int minimum_password;
    private int minimum_password_sm;
    private int history_save_num;
    private String char_check;
    private int fixpw_valid;
    private int fixpw_alarm;
    private String mouse;
    private String fixpw_impossible;
    private String defpw_prohibition;
    private String imagepw_valid_flag;
    private int imagepw_valid;
    private int imagepw_alarm;
    private String imagepw_valid_tran;
    private int minimum_fixpw_num;
    private int minimum_imagepw_num;
    private int group_id;
    private String repetition_flag;
    private String all_matrix_flag;
    private String same_position_flag;
    
    /**
     * Returns the error list that the setters below append to; since no setter throws, this is the
     * only place a caller can see which values were refused.
     */
    public ValidationException getValidationException()
     {
       return vException;
     }
    
	public int getMinimum_password() {
		return minimum_password;
	}
	public int getMinimum_password_sm() {
		return minimum_password_sm;
	}
	public int getHistory_save_num() {
		return history_save_num;
	}
	public String getChar_check() {
		return char_check;
	}
	public int getFixpw_valid() {
		return fixpw_valid;
	}
	public int getFixpw_alarm() {
		return fixpw_alarm;
	}
	public String getMouse() {
		return mouse;
	}
	public String getFixpw_impossible() {
		return fixpw_impossible;
	}
	public String getDefpw_prohibition() {
		return defpw_prohibition;
	}
	public String getImagepw_valid_flag() {
		return imagepw_valid_flag;
	}
	public int getImagepw_valid() {
		return imagepw_valid;
	}
	public int getImagepw_alarm() {
		return imagepw_alarm;
	}
	public String getImagepw_valid_tran() {
		return imagepw_valid_tran;
	}
	public int getMinimum_fixpw_num() {
		return minimum_fixpw_num;
	}
	public int getMinimum_imagepw_num() {
		return minimum_imagepw_num;
	}
	public String getRepetition_flag() {
		return repetition_flag;
	}
	public String getAll_matrix_flag() {
		return all_matrix_flag;
	}
	public String getSame_position_flag() {
		return same_position_flag;
	}
	public int getGroup_id() {
		return group_id;
	}
	
	/**
	 * Accepts 8 to 64 inclusive, for example 8 or 64 is stored, while 7 or 65 keeps the previous
	 * value and records "PWP013".
	 */
	public void setMinimum_password(int minimum_password) {
		int min = 8;
		int max = 64;
       if(minimum_password >=min && minimum_password <=max)
        {
         this.minimum_password = minimum_password;
        }
       else
        {
         vException.setErrorList("PWP013");
        }
	}
	/**
	 * Same 8 to 64 range as setMinimum_password but records its own code "PWP016", so the two
	 * fields can fail independently.
	 */
	public void setMinimum_password_sm(int minimum_password_sm) {
		int min = 8;
		int max = 64;
       if(minimum_password_sm >=min && minimum_password_sm <=max)
        {
         this.minimum_password_sm = minimum_password_sm;
        }
       else
        {
         vException.setErrorList("PWP016");
        }
	}
	/**
	 * Accepts 1 to 99 inclusive; 0 or 100 leaves the stored count unchanged and records "PWP011".
	 */
	public void setHistory_save_num(int history_save_num) {
		int min = 1;
		int max = 99;
		if(history_save_num >=min && history_save_num <=max)
        {
         this.history_save_num = history_save_num;
        }
       else
        {
         vException.setErrorList("PWP011");
        }
	}
	/**
	 * Null or empty becomes "0", so once this setter has run the getter never returns null; any
	 * other string, even a non-digit, is stored as given.
	 */
	public void setChar_check(String char_check) {		
		if(ParameterCheck.isNullOrEmpty(char_check))
		 {
		  this.char_check = "0";
		 }
		else
		 {
		  this.char_check = char_check;
		 }		
	}
	/**
	 * Accepts 1 to 99 inclusive; out-of-range input records "PWP014" and keeps the old value.
	 */
	public void setFixpw_valid(int fixpw_valid) {
		int min = 1;
		int max = 99;
		if(fixpw_valid >=min && fixpw_valid <=max)
		 {
		  this.fixpw_valid = fixpw_valid;
		 }
		else
		 {
		  vException.setErrorList("PWP014");
		 }
	}
	/**
	 * Same 1 to 99 range as setFixpw_valid, with error code "PWP015" on rejection.
	 */
	public void setFixpw_alarm(int fixpw_alarm) {
		int min = 1;
		int max = 99;
		if(fixpw_alarm >=min && fixpw_alarm <=max)
		 {
		  this.fixpw_alarm = fixpw_alarm;
		 }
		else
		 {
		  vException.setErrorList("PWP015");
		 }
	}
	/**
	 * Same null-or-empty-to-"0" rule as setChar_check; the other flag setters below follow it too.
	 */
	public void setMouse(String mouse) {
		if(ParameterCheck.isNullOrEmpty(mouse))
		 {
		  this.mouse = "0";
		 }
		else
		 {
		  this.mouse = mouse;
		 }
	}
	public void setFixpw_impossible(String fixpw_impossible) {
		if(ParameterCheck.isNullOrEmpty(fixpw_impossible))
		 {
		  this.fixpw_impossible = "0";
		 }
		else
		 {
		  this.fixpw_impossible = fixpw_impossible;
		 }
	}
	public void setDefpw_prohibition(String defpw_prohibition) {
		if(ParameterCheck.isNullOrEmpty(defpw_prohibition))
		 {
		  this.defpw_prohibition = "0";
		 }
		else
		 {
		  this.defpw_prohibition = defpw_prohibition;
		 }
	}
	public void setImagepw_valid_flag(String imagepw_valid_flag) {
		if(ParameterCheck.isNullOrEmpty(imagepw_valid_flag))
		 {
		  this.imagepw_valid_flag = "0";
		 }
		else
		 {
		  this.imagepw_valid_flag = imagepw_valid_flag;
		 }
	}
	/**
	 * Range here is 1 to 365 rather than 1 to 99, for example 366 is rejected with "PWP017" while
	 * 200 is stored.
	 */
	public void setImagepw_valid(int imagepw_valid) {
		int min = 1;
		int max = 365;
		if(imagepw_valid >=min && imagepw_valid <=max)
		 {
		  this.imagepw_valid = imagepw_valid;
		 }
		else
		 {
		  vException.setErrorList("PWP017");
		 }
	}
	/**
	 * Also 1 to 365; a rejected value records "PWP018".
	 */
	public void setImagepw_alarm(int imagepw_alarm) {
		int min = 1;
		int max = 365;
		if(imagepw_alarm >=min && imagepw_alarm <=max)
		 {
		  this.imagepw_alarm = imagepw_alarm;
		 }
		else
		 {
		  vException.setErrorList("PWP018");
		 }
	}
	public void setImagepw_valid_tran(String imagepw_valid_tran) {
		if(ParameterCheck.isNullOrEmpty(imagepw_valid_tran))
		 {
		  this.imagepw_valid_tran = "0";
		 }
		else
		 {
		  this.imagepw_valid_tran = imagepw_valid_tran;
		 }
	}
	/**
	 * Only an upper bound is checked: 65 records "PWP111", but 0 and negative numbers are stored
	 * without any error.
	 */
	public void setMinimum_fixpw_num(int minimum_fixpw_num) {
		if(minimum_fixpw_num>64)
		 {
		  vException.setErrorList("PWP111");	  
		 }
		else
		 {
		  this.minimum_fixpw_num = minimum_fixpw_num;
		 }
	}
	/**
	 * Same upper-only check at 64 as setMinimum_fixpw_num, recording "PWP112" on rejection.
	 */
	public void setMinimum_imagepw_num(int minimum_imagepw_num) {
		if(minimum_imagepw_num>64)
		 {
		  vException.setErrorList("PWP112");	  
		 }
		else
		 {
		  this.minimum_imagepw_num = minimum_imagepw_num;
		 }
	}
	public void setRepetition_flag(String repetition_flag) {
		if(ParameterCheck.isNullOrEmpty(repetition_flag))
		 {
		  this.repetition_flag = "0";
		 }
		else
		 {
		  this.repetition_flag = repetition_flag;
		 }
	}
	public void setAll_matrix_flag(String all_matrix_flag) {
		if(ParameterCheck.isNullOrEmpty(all_matrix_flag))
		 {
		  this.all_matrix_flag = "0";
		 }
		else
		 {
		  this.all_matrix_flag = all_matrix_flag;
		 }
	}
	public void setSame_position_flag(String same_position_flag) {
		if(ParameterCheck.isNullOrEmpty(same_position_flag))
		 {
		  this.same_position_flag = "0";
		 }
		else
		 {
		  this.same_position_flag = same_position_flag;
		 }
		
	}
	/**
	 * Values below 101 are stored as 0 rather than rejected, for example 100 becomes 0 and 101
	 * stays 101; no error is ever recorded here.
	 */
	public void setGroup_id(int group_id) {
		if(group_id < 101)
		 {
		  this.group_id = 0;
		 }
		else
		 {
		 this.group_id = group_id;
		 }
	}
	/**
	 * From here on, every getter returns null and every setter discards its argument, so code
	 * relying on these Pwp members gets no data from this class.
	 */
	public String getDefault_image_password() {
		return null;
	}
	public String getDefault_password() {
		return null;
	}
	public String getDefault_passwordForJSP() {
		return null;
	}
	public HashMap getImageMap() {
		return null;
	}
	public String getImageText() {
		return null;
	}
	public String getPassword_type() {
		return null;
	}
	public ArrayList getProhibitionImage() {
		return null;
	}
	public String getPwpol_prohibition() {
		return null;
	}
	public String getSimpleImage() {
		return null;
	}
	public String getTypeChecked(int iType) {
		return null;
	}
	public Hashtable getUrlParameters() {
		return null;
	}
	public void setDefault_image_password(String default_image_password) {
		
	}
	public void setDefault_password(String default_password) {
		
	}
	public void setPassword_type(String password_type) {
		
	}
	public void setProhibitionImage(ArrayList prohibitionImage) {
		
	}
	public void setPwpol_prohibition(String pwpol_prohibition) {
		
	}
	public void setUrlParameters(Hashtable urlParameters) {
		
	}		
  }
