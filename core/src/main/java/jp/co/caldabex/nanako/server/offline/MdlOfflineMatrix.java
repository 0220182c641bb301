/*
 * Holds one offline matrix entry (pattern number, challenge code and its byte form, password, hash
 * and the WAC value) and converts it to and from key=value text lines. getMessage writes three
 * lines keyed PNO, HS and WAC, each followed by a response number. setReceiveMessage reads one
 * such line at a time back into the matching field. checkReceiveMessage classifies a line
 * beforehand without changing any field.
 */
package jp.co.caldabex.nanako.server.offline;

public class MdlOfflineMatrix
{
    private String patternNo ;
    private String challengeCode ;
    private String challengeCodebyte ;
    private String password ;
    private String Hash ;
	private String encriptData ;
    
    
	public MdlOfflineMatrix()
	{}

    public String getPatternNo()
    {
        return patternNo;
    }

    public void setPatternNo(String patternNo)
    {
        this.patternNo = patternNo;
    }
    
    public String getHash()
    {
        return Hash;
    }

    public void setHash(String patternHash)
    {
        this.Hash = patternHash;
    }

    public String getPassword()
    {
    	return password;
    }
    
    public void setPassword(String password)
    {
    	this.password = password;
    }
    
    public String getChallengeCode()
    {
        return challengeCode;
    }

    public void setChallengeCode(String challengeCode)
    {
        this.challengeCode = challengeCode;
    }
    public String getChallengeCodebyte()
    {
        return challengeCodebyte;
    }

    public void setChallengeCodebyte(String challengeCodebyte)
    {
        this.challengeCodebyte = challengeCodebyte;
    }

	public void setEncriptData(String encriptData) {
		this.encriptData = encriptData;
	}

	public String getEncriptData() {
		return encriptData;
	}
		
    /**
     * Only the text before the first '=' is examined: a key starting with PNO gives 1, a key
     * starting with HS or WAC gives 2, and any other key or a line without '=' gives -1. Because
     * startsWith is used, numbered keys such as "PNO3=x" or "HS12=y" written by getMessage still
     * match.
     */
    public static int checkReceiveMessage(String strline)
    {
    	int intSite ;
    	
        if ((intSite = strline.indexOf('=')) != -1)
        {
        	if ( strline.substring(0, intSite).startsWith("PNO") )
        		return 1 ;
        	if ( strline.substring(0, intSite).startsWith("HS") )
        		return 2 ;
        	if ( strline.substring(0, intSite).startsWith("WAC") )
        		return 2 ;
        }
        return -1 ;
    }
    
    /**
     * Uses the same prefix matching as checkReceiveMessage and stores everything after the first
     * '=', so "HS2=ab=c" stores "ab=c". Lines without '=' or with other keys leave every field
     * unchanged.
     */
    public void setReceiveMessage(String strline)
    {
    	int intSite ;
    	
        if ((intSite = strline.indexOf('=')) != -1)
        {
        	if ( strline.substring(0, intSite).startsWith("PNO") )
        		setPatternNo(strline.substring(intSite + 1)) ;
        	if ( strline.substring(0, intSite).startsWith("HS") )
        		setHash(strline.substring(intSite + 1)) ;
        	if ( strline.substring(0, intSite).startsWith("WAC") )
        		setEncriptData(strline.substring(intSite + 1)) ;
        }
    }    
    
    /**
     * With ResNum 3 and "\r\n" as the separator the result is
     * "PNO3=...\r\nHS3=...\r\nWAC3=...\r\n"; an unset field is printed as "null". Password,
     * challenge code and challengeCodebyte are not written.
     */
    public String getMessage(int ResNum, String strLINE_DIM)
    {
        StringBuffer sbRes = new StringBuffer() ;
        
        sbRes.append( "PNO" + ResNum + "=" + getPatternNo() + strLINE_DIM) ;
        sbRes.append( "HS" + ResNum + "=" + getHash() + strLINE_DIM) ;
        sbRes.append( "WAC" + ResNum + "=" + getEncriptData() + strLINE_DIM) ;
        return sbRes.toString() ;
    }

}
