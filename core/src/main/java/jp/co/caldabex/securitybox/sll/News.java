/*
 * Wraps login news data for the login page: news lines, last login time, days until password
 * expiry and days until date lock. The line count and expiry days are computed once and cached in
 * fields, so repeated calls from a page return the same values even if time passes.
 */
package jp.co.caldabex.securitybox.sll;

import jp.co.caldabex.securitybox.gsb.NewsData;

import org.apache.log4j.Logger;

public final class News {

    public final static String revision = "$Revision: 1.2 $";

    private static Logger logger = Logger.getLogger(News.class.getName());
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

    private NewsData news;

    private String id;
    /**
     * -1 means the trimmed line count is not yet computed.
     */
    private int len = -1;
    /**
     * -2 means not yet computed; -1 is kept free because it is a valid result meaning already
     * expired.
     */
    private int term = -2;


    public News(String id, NewsData news) {
        this.id = id;
        this.news = news;
    }

    public String getLoginID() {
        return id;
    }

    public boolean isNewsOut() {
        return news.isNewsOut();
    }

    public boolean isNewsData() {
        return news.isNewsData();
    }

    public int NewsDataLength() {
        if (len > -1) return len;
        String[] data = news.getNewsData();
        len = data.length;
        while (len > 1 && data[len - 1].length() <= 0) len--;

        if (LOGGER_DEBUG) logger.debug("<len>: " + len);
        return len;
    }

    public String getNewsDataLine(int idx) {
        return news.getNewsData()[idx];
    }

    public boolean isLastDateTime() {
        return news.isLastDateTime();
    }

    public boolean isLastDateTimeFirstLogin() {
        // A last-login time in the epoch year is treated as having no earlier login.
        return news.getLastDateTime().startsWith("1970");
    }

    public String getLastDateTime() {
        String lastDT = news.getLastDateTime();
        // The value must contain a '.'; everything from the last '.' onward is removed.
        int len = lastDT.lastIndexOf('.');
        lastDT = lastDT.substring(0, len);
        if (LOGGER_DEBUG) logger.debug("<lastDT>: " + lastDT);
        return lastDT;
    }

    public boolean isPswdTerm() {
        return news.isPswdTerm();
    }

    public boolean isPswdTermNow() {
        return getPswdTerm() == -1;
    }

    public boolean isPswdTermToday() {
        return getPswdTerm() == 0;
    }

    public int getPswdTerm() {
        if (term > -2) return term;
        long pt = news.getPswdTerm();
        long now = System.currentTimeMillis();
        long ms = pt - now;
        // Whole days left, rounded down: 36 hours left gives 1, under a day gives 0 (today), and a
        // past time gives -1.
        term = ms < 0 ? -1 : (int)(ms / 86400000);
        if (LOGGER_DEBUG) logger.debug("<term>: " + pt + " - " + now + " = " + ms + ", " + term);
        return term;
    }

    public boolean isDateLock() {
        return news.isDateLock();
    }

    public boolean isDateLockToday() {
        return getDateLock() == 0;
    }

    public int getDateLock() {
        // Not cached; the value is parsed on every call, and non-numeric text throws
        // NumberFormatException.
        int remainDay = Integer.parseInt(news.getDateLock());
        if (LOGGER_DEBUG) logger.debug("<remainDay>: " + remainDay);
        return remainDay;
    }
}
