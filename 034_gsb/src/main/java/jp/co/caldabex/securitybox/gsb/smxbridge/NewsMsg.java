/*
 * Extends the base smx reply with a news element when the RO_BridgeKeep carries news data. The
 * element holds a title, numbered news lines, and optional lines for last login, password expiry
 * and date lock. Each optional line is made from a bundle label followed by a bundle message. Any
 * failed append throws a ServletException, so the object is never built half-filled.
 */
package jp.co.caldabex.securitybox.gsb.smxbridge;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

public class NewsMsg extends BaseXmlMsg {
	private static Logger	logger       = Logger.getLogger(NewsMsg.class.getName());
	private static boolean	LOGGER_DEBUG = logger.isDebugEnabled();
	
	/**
	 * News lines start at array index 1, so subtracting this gives order values from 0.
	 */
	private static final int	NEWS_START_POS      = 1;
	private static final String	MSG_SPACE           = " ";
	
	private static final String	MSG_SMX_1ST_LOGIN   = "SMX_1ST_LOGIN";
	private static final String	MSG_LBL_LAST_DATE   = "LBL_LAST_DATE";
	private static final String	LASTDT_1ST_CHECK    = "1970";
	private static final char	LASTDT_DELIMIT_WORD = '.';
	
	private static final String	MSG_LBL_PSWD_TERM   = "LBL_PSWD_TERM";
	private static final String	MSG_SMX_PSWD_NOW    = "SMX_PSWD_NOW";
	private static final String	MSG_SMX_PSWD_TODAY  = "SMX_PSWD_TODAY";
	private static final String	MSG_SMX_PSWD_TERM   = "SMX_PSWD_TERM";
	/**
	 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
	 */
	private static final long	TERM_DAY            = 1000L * 60L * 60L * 24L;

	private static final String	MSG_LBL_DATE_LOCK   = "LBL_DATE_LOCK";
	
	/**
	 * A date-lock value equal to this string gets the same "today" message used for the password
	 * term.
	 */
	private static final String	DATE_TODAY          = "0";

	public NewsMsg(Locale locale, String language, RO_BridgeKeep ro) throws ServletException {
		// The super constructor has already rejected a null ro and added the status and message
		// elements.
		super(locale, language, ro);
		if (LOGGER_DEBUG)
			logger.debug("NewsMsg");
		
		if (ro.getNewsData() != null) {
			// Every child below is added with TAG_NEWS as its parent, which only works because
			// exactly one news element exists.
			if (!appendNewElement4Root(TAG_NEWS)){
				logger.fatal("failed appendNewElement4Root news");
				throw new ServletException(EXCEPTION_ILLEGAL);
			}
			
			String [] news = ro.getNewsData();
			
			// news[0] is the title; the loop below turns each remaining entry into an nmsg
			// element.
			if (!appendNewElement(TAG_NEWS, TAG_NEWSTITLE, news[0])) {
				logger.fatal("failed appendNewElement4Root titl");
				throw new ServletException(EXCEPTION_ILLEGAL);
			}
			
			// One map is reused for every line; put replaces the order value each time, e.g.
			// news[1] gets order "0" and news[2] gets order "1".
			Map<String, String> attrs = new HashMap<String, String>();
			for (int i = 1; i < news.length ; i++) {
				attrs.put(ATTR_ORDER, String.valueOf(i-NEWS_START_POS));
				if (!appendNewElement(TAG_NEWS, TAG_NEWSMSG, news[i], attrs)) {
					logger.fatal("failed appendNewElement nmsg");
					throw new ServletException(EXCEPTION_ILLEGAL);
				}
			}
	
			if ((ro.getLastDT() != null) && !ro.getLastDT().equals("")) {
				StringBuilder sb = new StringBuilder();
				String lastDT = ro.getLastDT();
				// A value starting with LASTDT_1ST_CHECK gets the first-login message; any other
				// value is shown after the last-date label.
				if(lastDT.startsWith(LASTDT_1ST_CHECK)){
					sb.append(createBundleMessage(MSG_SMX_1ST_LOGIN));
				} else {
					// Everything from the last '.' on is dropped, e.g. "a.b.c" becomes "a.b".
					int len = lastDT.lastIndexOf(LASTDT_DELIMIT_WORD);
					sb.append(createBundleMessage(MSG_LBL_LAST_DATE) + MSG_SPACE);
					sb.append(lastDT.substring(0, len));
				}
				if(!appendNewElement(TAG_NEWS, TAG_LASTLOGINDATE, sb.toString())){
					logger.fatal("failed appendNewElement lldt");
					throw new ServletException(EXCEPTION_ILLEGAL);
				}
			}
	
			// A term of 0 means no expiry line; otherwise the expiry time minus the current time,
			// in milliseconds, picks one of three messages.
			if(ro.getPswdTerm() != 0){
				StringBuilder sb = new StringBuilder();
				long term = ro.getPswdTerm() - System.currentTimeMillis();
				sb.append(createBundleMessage(MSG_LBL_PSWD_TERM) + MSG_SPACE);
				if(term < 0) {
					sb.append(createBundleMessage(MSG_SMX_PSWD_NOW));
				} else if(term < TERM_DAY) {
					sb.append(createBundleMessage(MSG_SMX_PSWD_TODAY));
				} else {
					// Integer division drops partial days, e.g. 3.5 days left is 302,400,000 ms,
					// and 302,400,000 / 86,400,000 = 3, so "3" is passed as the message argument.
					term /= TERM_DAY;
					sb.append(createBundleMessage(MSG_SMX_PSWD_TERM, String.valueOf(term)));
				}
				if(!appendNewElement(TAG_NEWS, TAG_PASSWORDTERM, sb.toString())){
					logger.fatal("failed appendNewElement term");
					throw new ServletException(EXCEPTION_ILLEGAL);
				}
			}
	
			if((ro.getDateLock() != null) && !ro.getDateLock().equals("")) {
				StringBuilder sb = new StringBuilder();
				String dateLock = ro.getDateLock();
				sb.append(createBundleMessage(MSG_LBL_DATE_LOCK) + MSG_SPACE);
				// Any other value is passed unchanged as the argument of the term message.
				if(dateLock.equals(DATE_TODAY)) {
					sb.append(createBundleMessage(MSG_SMX_PSWD_TODAY));
				} else {
					sb.append(createBundleMessage(MSG_SMX_PSWD_TERM, dateLock));
				}
				if(!appendNewElement(TAG_NEWS, TAG_DATELOCK, sb.toString())){
					logger.fatal("failed appendNewElement dtlk");
					throw new ServletException(EXCEPTION_ILLEGAL);
				}
			}
		}
	}
}
