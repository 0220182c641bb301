/*
 * Loads filter settings once, in a singleton created when the class loads. The settings are
 * no-filter IPs, no-filter path patterns, a WebToken shortcut URL and no-cache MIME types. The
 * constructor also builds the ACL and SP databases and sets the SP federation flag and path on
 * SPDataFacade. Each init step catches its own exceptions and leaves its field null. The isXxx
 * query methods then return false rather than failing.
 */
package jp.co.caldabex.securitybox.gsb;

import jp.co.caldabex.securitybox.gsb.acl.DBControl;
import jp.co.caldabex.securitybox.gsb.sp.SPDBControl;
import jp.co.caldabex.securitybox.gsb.sp.SPException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public final class GsbInitializer
{
	public static final String revision = "$Revision: 1.12 $";
	
	private static Logger logger = Logger.getLogger(GsbInitializer.class.getName());
	
	/**
	 * Created eagerly, so all the init steps in the constructor run once, the first time the class
	 * is initialized.
	 */
	private static GsbInitializer initializer = new GsbInitializer();
	
	private String[] NF_IP = null;
	private String[] NF_FILE = null;
	private String WebTokenURL = null;
	private String WebTokenURL2 = null;
	private String[] NC_MIME = null;
	
	/**
	 * Federation and path are set on SPDataFacade before init_SP builds the SP database.
	 */
	private GsbInitializer()
	{
		init_NF_IP();
		init_NF_FILE();
		
		init_WebTokenURL();
		
		init_NC_MIME();
		
		init_ACL();
        
        init_SPFederation();
        init_SPPath();
        init_SP();
		
		System.out.println("GSB Initialize commit.");
	}
	
	/**
	 * Package-private, so only classes in this package can reach the shared instance.
	 */
	static GsbInitializer getInstance()
	{
		return initializer;
	}
	
	private void init_NF_IP()
	{
		try
		{
			// A comma-separated user property; when the property yields null, isContainsIP returns
			// false for every address.
			NF_IP = Utilities.getUserProperty("NF_IP", ',');
			if(NF_IP == null)
			{
				System.out.println("No Filter IP 未設定了承");
			}
			else
			{
				for(int i = 0; i < NF_IP.length; i++)
				{
					System.out.println(NF_IP[i]);
				}
				System.out.println("No Filter IP 取得成功");
			}
		}
		catch (Exception ex)
		{
			System.out.println("No Filter IP 取得失敗");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Exact, case-sensitive match against each configured IP; the length check only skips equals
	 * for entries of a different length.
	 */
	public boolean isContainsIP(String addr)
	{
		if(NF_IP == null)
		{
			return false;
		}
		if(addr == null)
		{
			return false;
		}
		int len_addr = addr.length();
		int len_fiter = NF_IP.length;
		for(int i = 0; i < len_fiter; i++)
		{
			if((len_addr == NF_IP[i].length()) &&
					addr.equals(NF_IP[i]))
			{
				return true;
			}
		}
		return false;
	}
	
	
	private void init_NF_FILE()
	{
		try
		{
			// Entries that fail syntaxCheck are set to null, and isContainsPath skips them.
			NF_FILE = Utilities.getUserProperty("NF_FILE", ',');
			for(int i = 0; i < NF_FILE.length; i++)
			{
				if(syntaxCheck(NF_FILE[i]))
				{
					System.out.println(NF_FILE[i]);
				}
				else
				{
					System.out.println("[Warnig: This Filter is ignored.] " + NF_FILE[i]);
					NF_FILE[i] = null;
				}
			}
			System.out.println("No Filter FILE 取得成功");
		}
		catch (Exception ex)
		{
			System.out.println("No Filter FILE 取得失敗");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Accepts a pattern unless it starts with '#' or contains two or more '#' characters; a single
	 * '#' is allowed only after the first character.
	 */
	private boolean syntaxCheck(String str)
	{
		int idx;
		
		if(str.charAt(0) == '#')
		{
			return false;
		}
		if(((idx = str.indexOf('#', 1)) != -1) &&
				(str.indexOf('#', idx+1) != -1))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Each pattern is plain text, a prefix ending in '*', or text with one '#' standing for one
	 * path segment. The first pattern that matches returns true.
	 */
	public boolean isContainsPath(String path)
	{
		if(NF_FILE == null)
		{
			logger.error("==== No Filter FILE が初期化されていません ====");
			return false;
		}
		if(path == null)
		{
			return false;
		}
		int len_path = path.length();
		int len_fiter = NF_FILE.length;
		int i;
		for(i = 0; i < len_fiter; i++)
		{
			if(NF_FILE[i] == null)
			{
				continue;
			}
			int len_file = NF_FILE[i].length();
			int idx = NF_FILE[i].indexOf('#', 0);
			int idx_ast = NF_FILE[i].indexOf('*', 0);
			// With no wildcard the path must equal the pattern exactly.
			if((idx == -1) && (idx_ast == -1))
			{
				if((len_path == len_file) &&
						(path.equals(NF_FILE[i])))
				{
					return true;
				}
			}
			else if((idx == -1) && (idx_ast != -1))
			{
				if((idx_ast == len_file-1) &&
						(path.regionMatches(false, 0, NF_FILE[i], 0, idx_ast)))
				{
					return true;
				}
			}
			else if((idx != -1) && (idx_ast == -1))
			{
				// size is the length after '#'. For "/a/#.html" (idx 3, size 5) and the path
				// "/a/x.html", the text before '#' and the last five characters must match,
				// leaving "x" in between.
				int size = len_file - idx -1;
				int idx_path = len_path - size;
				int idx_uri = len_file - size;
				if((idx_path >= idx) && (path.regionMatches(false, 0, NF_FILE[i], 0, idx)) &&
						(path.regionMatches(false, idx_path, NF_FILE[i], idx_uri, size)))
				{
					int j;
					// The middle part must contain no '/', so "/a/b/x.html" is rejected for
					// "/a/#.html" because "b/x" crosses a segment.
					for(j = idx; j < idx_path; j++)
					{
						if(path.charAt(j) == '/')
						{
							break;
						}
					}
					if(j >= idx_path)
					{
						return true;
					}
				}
			}
			else
			{
				// A pattern holding both '#' and '*' ends the whole scan with false, so later
				// patterns are not tried.
				return false;
			}
		}
		return false;
	}
	
	private void init_WebTokenURL()
	{
		try
		{
			WebTokenURL = Utilities.getUserProperty("WebTokenURL");
			if(WebTokenURL == null)
			{
				System.out.println("WebToken ShortCut URL Pattarn 未設定了承");
			}
			else
			{
				// A trailing '/' is removed for the second form, e.g. "/wt/" also gives "/wt".
				// Without the slash both fields hold the same value.
				if(WebTokenURL.endsWith("/"))
				{
					WebTokenURL2 = WebTokenURL.substring(0, WebTokenURL.length()-1);
					logger.info("WebTokenURL:" + WebTokenURL);
					logger.info("WebTokenURL2:" + WebTokenURL2);
				}
				else
				{
					logger.error("WebToken ShortCut URL Pattarn2 取得失敗");
					WebTokenURL2 = WebTokenURL;
				}
				System.out.println(WebTokenURL);
				System.out.println("WebToken ShortCut URL Pattarn 取得成功");
			}
		}
		catch (Exception ex)
		{
			System.out.println("WebToken ShortCut URL Pattarn 取得失敗");
			ex.printStackTrace();
		}
	}
	
	/**
	 * True only for an exact match with either form of the shortcut URL.
	 */
	public boolean isWebTokenShortCut(String path)
	{
		if(WebTokenURL == null)
		{
			return false;
		}
		if(WebTokenURL2 == null)
		{
			return false;
		}
		if(path == null)
		{
			return false;
		}
		if(path.equals(WebTokenURL) || path.equals(WebTokenURL2))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private void init_NC_MIME()
	{
		try
		{
			// The property name includes "-Type"; when it yields null, isNoCacheMIME always
			// returns false.
			NC_MIME = Utilities.getUserProperty("NC_MIME-Type", ',');
			if(NC_MIME == null)
			{
				System.out.println("No Cache MIME-Type 未設定了承");
			}
			else
			{
				for(int i = 0; i < NC_MIME.length; i++)
				{
					System.out.println(NC_MIME[i]);
				}
				System.out.println("No Cache MIME-Type 取得成功");
			}
		}
		catch (Exception ex)
		{
			System.out.println("No Cache MIME-Type 取得失敗");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Prefix match, so a configured "text/html" also matches "text/html; charset=UTF-8".
	 */
	public boolean isNoCacheMIME(String contentType)
	{
		if(NC_MIME == null)
		{
			return false;
		}
		if(contentType == null)
		{
			return false;
		}
		int len_type = contentType.length();
		int len_mime = NC_MIME.length;
		for(int i = 0; i < len_mime; i++)
		{
			if(len_type >= NC_MIME[i].length())
			{
				if(contentType.startsWith(NC_MIME[i]))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	private void init_ACL()
	{
		System.out.println("ACL 取得中...");
		try
		{
			// Failures are only printed, so startup continues even when the ACL database was not
			// built.
			DBControl.buildACLDB();
			System.out.println("ACL 取得成功");
		}
		catch (Exception ex)
		{
			System.out.println("ACL 取得失敗");
			ex.printStackTrace();
		}
	}
    
    private void init_SP()
    {
        System.out.println("SP GET...");
        try
        {
            // Only SPException is caught here; any other exception from buildSPDB leaves the
            // constructor and, through it, the class initialization.
            SPDBControl.buildSPDB();
            System.out.println("SP SUCCEEDED");
        }
        catch(SPException e)
        {
            System.out.println("SP FAILED");
            e.printStackTrace();
        }
    }
    
    private void init_SPFederation() {
        try {
            // new Boolean(String) is true only for "true" in any letter case; a missing property
            // gives null and therefore false.
            SPDataFacade.setSPEnabled(new Boolean(Utilities.getUserProperty("SP_FEDERATION")));
            logger.info("SPFederation init OK.");
        } catch(Exception ex) {
            SPDataFacade.setSPEnabled(false);
            logger.error("SPFederation init Error(" + ex.getMessage() + ") -> set false");
            ex.printStackTrace();
        }
    }

    private void init_SPPath() {
        String strTmp = null;

        try {
            strTmp = Utilities.getUserProperty("SP_PATH");
            if (strTmp == null) {
                logger.error("SP Path init NG: " + strTmp);
            } else if (0 > strTmp.indexOf("/")) {
                SPDataFacade.setSPPath("/" + strTmp + "/");
                logger.info("SP Path init OK");
            } else {
                logger.error("SP Path init NG: " + strTmp);
            }
        } catch(Exception ex) {
            logger.error("SP Path Error:" + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
