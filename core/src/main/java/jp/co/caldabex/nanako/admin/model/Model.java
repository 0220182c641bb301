/*
 * Base for admin models that renders one of the subclass's own no-argument getters, named by a
 * string, as page text: a checkbox attribute, an HTML-escaped value or a JavaScript-escaped value.
 * Each method finds the getter with getDeclaredMethod, so inherited getters are not found, invokes
 * it on this object and turns an Integer or String result into text. Lookup, invocation and naming
 * failures are printed and returned as "ERROR" instead of thrown.
 */
package jp.co.caldabex.nanako.admin.model;

import java.lang.reflect.Method;

import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

public abstract class Model {

	protected ValidationException vException = new ValidationException();

	/**
	 * Returns " checked", with its leading space for appending inside an input tag, only when the
	 * getter yields "1": Integer 1, String "1", or Boolean true, which maps to "1". Any other
	 * value or type, or null, gives "".
	 */
	public String getChecked(String getterName){
		String strCheckbox = "";

		try{
			try{
				// A null name or one shorter than three characters throws here and ends as
				// "ERROR". So does a name not starting with get or is.
				if(getterName.subSequence(0, 3).equals("get") || getterName.subSequence(0, 2).equals("is")){
					Class myClass = this.getClass();
					Method method = myClass.getDeclaredMethod(getterName, null);
					Object object = method.invoke(this, null);
					if(object != null){
						String flg = null;
						if(object instanceof Integer)
							flg = String.valueOf(object);
						else if(object instanceof String)
							flg = (String)object;
						else if(object instanceof Boolean)
							flg = ((Boolean)object).booleanValue() ? "1" : "0";

						if("1".equals(flg))
							strCheckbox = " checked";
					}
				}
				else{
					throw new Exception();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				strCheckbox = "ERROR";
			}

		} catch (Throwable e)
		{

		}
		return strCheckbox;
	}
	public String getHtmlEscape(String getterName) {
		String strHtmlEscape = "";

		try{
			try{
				if(getterName.subSequence(0, 3).equals("get")){
					Class myClass = this.getClass();
					Method method = myClass.getDeclaredMethod(getterName, null);
					Object object = method.invoke(this, null);
					if(object != null){
						// A null result leaves "". Other types, such as Boolean, escape an empty
						// string. Only names starting with get are accepted here.
						if(object instanceof Integer)
							strHtmlEscape = String.valueOf(object);
						else if(object instanceof String)
							strHtmlEscape = (String)object;

						strHtmlEscape = Utilities.HTMLEscape(strHtmlEscape);
					}
				}
				else{
					throw new Exception();
				}
			} catch (Exception e) {
				e.printStackTrace();
				strHtmlEscape = "ERROR";
			}

		} catch (Throwable e)
		{

		}
		return strHtmlEscape;
	}
	public String getJSEscape(String getterName) {
		String strJsEscape = "";

		try{
			try{
				if(getterName.subSequence(0, 3).equals("get")){
					Class myClass = this.getClass();
					Method method = myClass.getDeclaredMethod(getterName, null);
					Object object = method.invoke(this, null);
					if(object != null){
						if(object instanceof Integer)
							strJsEscape = String.valueOf(object);
						else if(object instanceof String)
							strJsEscape = (String)object;

						strJsEscape = Utilities.JavascriptEscape(strJsEscape);
					}
				}
				else{
					throw new Exception();
				}
			} catch (Exception e) {
				e.printStackTrace();
				strJsEscape = "ERROR";
			}

		} catch (Throwable e)
		{

		}
		return strJsEscape;
	}
}
