/*
 * Holds one attribute record: id, name, key, two map values and an invalid flag. Its getters can
 * be called by name through Model's reflective helpers.
 */
package jp.co.caldabex.nanako.admin.model;

public class RadiusAttribute extends Model{
	private Integer attributeId = null;
	private String attributeName = null;
	private String attributeKey = null;
	private String mapValue = null;
	private String mapValueInput = null;
	private Boolean invalidFlag = null;
	
	/**
	 * Unboxes the stored Integer, so setAttributeId must run first. Through reflection the int
	 * comes back boxed, so getHtmlEscape("getAttributeId") gives text such as "42".
	 */
	public int getAttributeId() {
		return attributeId;
	}
	public void setAttributeId(int attributeId) throws Exception{
		this.attributeId = new Integer(attributeId);
	}
	public String getAttributeKey() {
		return attributeKey;
	}
	public void setAttributeKey(String attributeKey) {
		this.attributeKey = attributeKey;
	}
	public String getAttributeName() {
		return attributeName;
	}
	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}
	/**
	 * Named with get rather than is, so getChecked("getInvalidFlag") works and yields " checked"
	 * when true. Like getAttributeId, it needs its setter called first.
	 */
	public boolean getInvalidFlag() {
		return invalidFlag;
	}
	public void setInvalidFlag(boolean invalidFlag) {
		this.invalidFlag = new Boolean(invalidFlag);
	}
	public String getMapValue() {
		return mapValue;
	}
	public void setMapValue(String mapValue) {
		this.mapValue = mapValue;
	}
	public String getMapValueInput() {
		return mapValueInput;
	}
	public void setMapValueInput(String mapValueInput) {
		this.mapValueInput = mapValueInput;
	}
	
	/**
	 * Needs attributeId and invalidFlag set, as both are unboxed. Each field is written as one
	 * line ending in CRLF.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("attributeId:" + this.attributeId.intValue() + "\r\n");
		sb.append("attributeName:" + this.attributeName + "\r\n");
		sb.append("attributeKey:" + this.attributeKey + "\r\n");
		sb.append("mapValue:" + this.mapValue + "\r\n");
		sb.append("mapValueInput:" + this.mapValueInput + "\r\n");
		sb.append("invalidFlag:" + this.invalidFlag.booleanValue() + "\r\n");
		
		return sb.toString();
	}
}
