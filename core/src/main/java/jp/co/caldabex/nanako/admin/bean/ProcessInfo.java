package jp.co.caldabex.nanako.admin.bean;

/**
 * サービスの状態表示用のBeanクラス
 *
 */
public class ProcessInfo {

	/**
	 * Plain status-display holder with no checks. Any field may become null through the setters or
	 * the full constructor.
	 */
	private String strServiceName;
	private String strStatus;
	private String strColor;
	
	/**
	 * 最小値でのｲﾝｽﾀﾝｽ
	 */
	public ProcessInfo(){
		// Fields start as "" rather than null so they can be printed without null checks.
		strServiceName = "";
		strStatus = "";
		strColor = "";
	}
	
	/**
	 * コンストラクタ
	 * @param strStatus status values 
	 */
	public ProcessInfo(String strStatus){
		// Only the status is given, so the name and color stay empty.
		strServiceName = "";
		this.strStatus = strStatus;
		strColor = "";
	}
	
	/**
	 * すべての値を指定して生成。 
	 * @param strServiceName サービス名
	 * @param strStatus ステータス
	 * @param strColor 色
	 */
	public ProcessInfo(String strServiceName, String strStatus,String strColor){
		this.strServiceName = strServiceName;
		this.strStatus = strStatus;
		this.strColor = strColor;
	}
	
	/**
 	 * @return	strColor	: String	: メッセージの表示色<br>
 	 */
	public String getStrColor(){
		return strColor;
	}

	/**
 	 * @return	strStatus	: String	: メッセージ<br>
 	 */
	public String getStrStatus(){
		return strStatus;
	}
	
	/**
 	 * @param	strColor	: String : メッセージの表示色<br>
 	 */
	public void setStrColor(String strColor){
		this.strColor = strColor;
	}

	/**
 	 * @param	strStatus	: String : メッセージ<br>
 	 */
	public void setStrStatus(String strStatus){
		this.strStatus = strStatus;
	}

	/**
 	 * @return	strServiceName	: String	: サービス名<br>
 	 */
	public String getStrServiceName(){
		return strServiceName;
	}
	
	/**
 	 * @param	strServiceName	: String : サービス名<br>
 	 */
	public void setStrServiceName(String strServiceName){
		this.strServiceName = strServiceName;
	}
}
