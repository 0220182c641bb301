/*
 * Reads Tomcat session-manager MBeans for one or more web context paths chosen by the server kind.
 * For each path it records four counters, each item name suffixed with the path. A failure records
 * "-" for those four items and adds an error message.
 */
package jp.co.caldabex.nanako.monitor;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class PrintCatalinaStat extends PrintStat {
	/**
	 * コンストラクタ
	 * @param server MBeanServerConnection
	 */
	public PrintCatalinaStat(MBeanServerConnection server) {
		super(server);
	}

	/**
	 * 各MBeanデータ取得
	 *
	 * CatalinaManager取得
	 */
	public final String print(String server, String smxSllPath) {
		//Sessionカウントデータ
		if (server.equals("auth")) {
			// Kind "auth" reads "/auth", "gsb" reads the optional extra path and then "/", and
			// "isb" reads "/isb".
			createCatalinaData("/auth");
		} else if (server.equals("gsb")) {
			if (smxSllPath != null) {
				// Repeated slashes are collapsed, so "//sid" becomes "/sid"; the extra path is
				// recorded before the root context.
				createCatalinaData(smxSllPath.replace("//", "/"));
			}
			createCatalinaData("/");
		} else if (server.equals("isb")) {
			createCatalinaData("/isb");
		} else if (server.equals("IsbMain")) {
		}
		// For "IsbMain" or any unknown kind nothing is recorded, and an empty string is returned.
		return getData();
	}

	/**
	 * Catalinaデータ取得(GSB系SID、ISB、AUTH)
	 * @param path
	 */
	private final void createCatalinaData(String path) {
		ObjectName objectName = null;
		try{
			// For path "/auth" the name is Catalina:type=Manager,host=localhost,path=/auth. A
			// failed getAttribute returns null, and the intValue() call on it throws the
			// NullPointerException handled below.
			objectName = new ObjectName("Catalina:type=Manager,host=localhost,path=" + path);
			if(objectName != null){
				setData("activeSessions(" + path + ")",
						((Integer)getAttribute(objectName, "activeSessions")).intValue());
				setData("sessionCounter(" + path + ")",
						((Integer)getAttribute(objectName, "sessionCounter")).intValue());
				setData("maxActive(" + path + ")",
						((Integer)getAttribute(objectName, "maxActive")).intValue());
				setData("rejectedSessions(" + path + ")",
						((Integer)getAttribute(objectName, "rejectedSessions")).intValue());
			}else {
				setNullData(path);
			}}catch(MalformedObjectNameException e) {
				setNullData(path);
				e.printStackTrace();
				setException("MONE:" + e.getMessage());
			}catch(NullPointerException e) {
				setNullData(path);
				e.printStackTrace();
				setException("NULLE:" + e.getMessage());
			}
	}

	/**
	 * Nullデータ設定
	 * @param path path
	 */
	private final void setNullData(String path) {
		// Placeholders keep the same four item names for the path, so the column count does not
		// change on failure.
		setData("activeSessions(" + path + ")", "-");
		setData("sessionCounter(" + path + ")", "-");
		setData("maxActive(" + path + ")"     , "-");
		setData("rejectedSessions(" + path + ")", "-");
	}
}
