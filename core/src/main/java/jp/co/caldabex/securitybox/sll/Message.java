/*
 * Adapts a client-side login message for JSP pages, exposing its reference number, configuration
 * type, localized error text and challenge. The three challenge display methods share one
 * pipeline: Util.getDispBoxImage fills a grid of conftype boxes, each 4×4. They then serialize
 * that grid as a flat digit string, as rows separated by <br> for mobile, or as nested HTML tables
 * for iPhone. The login path and message bundle come from setters, and getErrMsg needs the bundle
 * set first.
 */
package jp.co.caldabex.securitybox.sll;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import jp.co.caldabex.nanako.util.MessageBundle;
import jp.co.caldabex.securitybox.login.SpecifyBrowser;

public final class Message {

    private jp.co.caldabex.nanako.client.Message msg;
    /**
     * Login servlet path, filled by setLoginPath and otherwise null.
     */
    private String servletName = null;
    /**
     * Must be set through setMessageBundle before getErrMsg is called with a non-empty error code.
     */
    private MessageBundle bundle = null;

    public Message(jp.co.caldabex.nanako.client.Message msg) {
        this.msg = msg;
    }

    public String getReferenceNo() {
        return msg.getReferenceNo();
    }

    public String getConftype() {
        return Integer.toString(msg.getConftype());
    }

    public String getLoginPath() {
        return servletName;
    }

    public void setLoginPath(String servletName) {
        this.servletName = servletName;
    }

    public void setMessageBundle(MessageBundle bundle) {
        this.bundle = bundle;
    }

    public String getErrMsg() {
        String stat = msg.getEmsg();
        // An empty error code is returned as is, without a bundle lookup.
        if (stat.length() > 0) {
            // Only the two retry codes take an argument, the remaining chance count, formatted
            // into the localized message.
            if (stat.equals("EM_HASH_RETRY") || stat.equals("EM_PSWD_RETRY")) {
                stat = bundle.getMessage(stat, Integer.toString(msg.getChance()));
            } else {
                stat = bundle.getMessage(stat);
            }
        }

        return stat;
    }

    public String getChallengeString() {
        byte[] challenge = msg.getChallenge();
        StringBuffer pattern = new StringBuffer(challenge.length);
        // Each byte is written as its signed decimal text with no separator, so {3, -1, 12}
        // becomes "3-112".
        for(int i = 0; i < challenge.length; i++) {
            pattern.append(Byte.toString(challenge[i]));
        }
        return pattern.toString();
    }

    /*
     * Return  Challenge Image String
     */
    public String getChallengeDispString() {
        int conf = msg.getConftype();
        byte[] challenge = msg.getChallenge();
        // One 4×4 box per configuration type; conftype 2 gives 32 cells.
        byte[][][] boxImg = new byte[conf][4][4]; // 4*4 pixel
        jp.co.caldabex.nanako.client.Util.getDispBoxImage(conf, challenge, boxImg);
        StringBuffer pattern = new StringBuffer(conf*4*4);
        for(int i = 0; i < boxImg.length; i++) {
            for(int j = 0; j < boxImg[i].length; j++) {
                for(int k = 0; k < boxImg[i][j].length; k++) {
                    // Each cell becomes the character at 0x30 plus its value, so 0 to 9 map to the
                    // digits '0' to '9'. Boxes are written one after another, each row by row.
                    pattern.append((char)(0x30 + boxImg[i][j][k]));
                }
            }
        }
        return pattern.toString();
    }

    /*
     * Return  Challenge Image String for mobile
     */
    public String getChallengeDispMobileString() {
        int conf = msg.getConftype();
        byte[] challenge = msg.getChallenge();
        byte[][][] boxImg = new byte[conf][4][4]; // 4*4 pixel
        jp.co.caldabex.nanako.client.Util.getDispBoxImage(conf, challenge, boxImg);
        StringBuffer pattern = new StringBuffer(conf*4*4);
        // The outer loop walks box rows, so each output line holds row j of every box. For
        // conftype 2, each line is four digits, a space, four more digits and a space, then <br>,
        // giving four lines.
        for(int j = 0; j < boxImg[0].length; j++) {
            for(int i = 0; i < boxImg.length; i++) {
                for(int k = 0; k < boxImg[i][j].length; k++) {
                    pattern.append((char)(0x30 + boxImg[i][j][k]));
                }
                pattern.append(" ");
            }
            pattern.append("<br>");
        }
        return pattern.toString();
    }

    /*
     * Return  Challenge Image HTML table for iPhone
     */
    public String getChallengeDispIPhoneString(HttpServletRequest req) throws IOException {
        // If the browser isn't iPhone , then this method return empty String.
        if(!SpecifyBrowser.isIPhone(req.getHeader("User-Agent"))) return "";
        // Builds a single outer table row with one cell per box; each cell holds a nested 4×4
        // table.
        StringBuffer sb = new StringBuffer();
        int conf = msg.getConftype();
        byte[] challenge = msg.getChallenge();
        byte[][][] boxImg = new byte[conf][4][4]; // 4*4 pixel
        jp.co.caldabex.nanako.client.Util.getDispBoxImage(conf, challenge, boxImg);

        //table タグ
        sb.append("<table class=\"allMatrix\" border=\"1\">");
        sb.append("<tr>");
        for(int i = 0; i < boxImg.length; i++) {
            sb.append("<td>");
            sb.append("<table class=\"eachMatrix\">");
            for(int j = 0; j < boxImg[0].length; j++) {
                sb.append("<tr>");
                for(int k = 0; k < boxImg[i][j].length; k++) {
                    sb.append("<td class=\"numMatrix");
                    // The cell class name carries the configuration type, e.g. numMatrix2, so
                    // styling can differ by box count.
                    sb.append(conf);
                    sb.append("\">");
                    // Appending a byte writes its decimal number, unlike the character offset used
                    // in the other display methods.
                    sb.append(boxImg[i][j][k]);
                    sb.append("</td>");
                }
                sb.append("</tr>");
            }
            sb.append("</table>");
            sb.append("</td>");
        }
        sb.append("</tr>");
        sb.append("</table>");
        return sb.toString();
    }
}
