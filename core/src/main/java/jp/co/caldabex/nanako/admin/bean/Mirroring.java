/*
 * Bean over a cached query on nanakodb, by default selecting SERVER from MIRRORING, holding eight
 * server-name slots filled by setServer.
 */
package jp.co.caldabex.nanako.admin.bean;

import jp.co.caldabex.framework.entity.CachedBean;

public class Mirroring extends CachedBean {
	private String[] server;
	
	public Mirroring() throws Exception {
		super("nanakodb",
				"SELECT SERVER" + 
				" FROM MIRRORING");
		// Both constructors allocate the array of eight server slots.
		server = new String[8]; 
	}
	
	public Mirroring(String sqlStrings)throws Exception{
		super("nanakodb",sqlStrings);
		server = new String[8];
	}

	/**
	 * An unset slot reads as an empty string; an index outside 0 to 7 throws.
	 */
	public String getServer(int cnt) {
		if(server[cnt]!=null)
			return server[cnt];
		else
			return "";
		}
	public void setServer(int cnt,String string) {
		server[cnt] = string;
	}

}
