/*
 * Builds a login-count line graph from access-log records for one day, one week or one month,
 * writes it as a JPEG into a configured image directory, and answers with a small HTML page that
 * sends the browser on to a display page. processRequest first streams and flushes a wait page. It
 * then asks the log database for the start date's weekday, runs the search built by Graph, and
 * sorts each record by hour or day into four counter arrays. A configured cleanup command runs on
 * the image directory before drawing starts. The largest bucket of the first array sets the
 * vertical scale, the "days" parameter sets the axes and spacing, and the file name and theme are
 * stored in the session. Errors end the page with an error code in place of the value that
 * triggers the redirect.
 */
package jp.co.caldabex.nanako.admin;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.Graph;
import jp.co.caldabex.nanako.admin.bean.Log;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ErrorStreamReader;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class LogGraphExecute extends CommonController {

    /**
     * Shared by all requests; writes the start, query and command traces at debug level and
     * failures at error level.
     */
    static Logger logger = Logger.getLogger(AccessLogSearchInput.class.getName());
    
    /**
     * Messages from the accessLog bundle in the admin locale; here they only label the debug
     * traces for each view.
     */
    static ResourceBundle rbAclg = ResourceBundle.getBundle("accessLog", Utilities.getAdminLocale());

	/**
	 * Key of the log database passed to createConnection and closeConnection; the statements below
	 * run on the connection field these manage.
	 */
	private static final String LOG_DB_NAME = "logdb1";
    
    /**
     * Registers under the name LogGraphExecute with the shared controller.
     */
    public LogGraphExecute() throws Exception {
    	super("LogGraphExecute");
    }
    
    /**
     * Handles one graph request. It reads DATE_START_Y/M/D, days (0 for the hour view, 1 for the
     * week view, 2 for the month view), origin (which also picks two or four series) and GREAD (0
     * for the dark theme). It needs an existing session holding a LoginUser under LOGIN, because
     * getSession(false) creates none and that user is logged at the end.
     */
    public void processRequest( Hashtable params, HttpServletRequest req
                                ,HttpServletResponse res, ServletConfig config )
    																	throws ServletException
		 ,IOException,SQLException,CommonException,Exception {
        // Runs the base controller's handling before any output is written.
        super.processRequest( params, req, res, config );
        
        logger.debug( this.getClass().toString()+":Start!" );
        
        HttpSession session  = req.getSession( false );
        LoginUser login = (LoginUser) session.getAttribute( "LOGIN" );
        
        String strQuery   = null;
        
        // Counters per bucket. The index is the hour (0-23) in the hour view, the offset from the
        // start day (0-6) in the week view, or the day minus one (0-30) in the month view, so 31
        // slots cover every view.
        int[] cntData = new int[ 31 ];
        int[] cntSuccess = new int[ 31 ];
        int[] cntErr1 = new int[ 31 ];
        int[] cntErr2 = new int[ 31 ];
        // Days per month for a common year, indexed by month minus one; the week view raises
        // February to 29 in this local copy when it needs to.
        int[] dateOfMonth = { 31,28,31,30,31,30,31,31,30,31,30,31 };
        // Tracks the largest bucket of cntData only. It later becomes the top of the vertical
        // scale, and AvgCnt becomes the step between its ten gridlines.
        int  MaxCnt = 0;
        int  AvgCnt = 0;
        int  limitDay = 0;
        int  dayOfWeek = 0;
        int  AccessTotal = 0;
        int  SuccessTotal = 0;
        int  Err1Total = 0;
        int  Err2Total = 0;
        Graph graph = new Graph();
        Log log = null;
        graph.setStart_date_y( ( String ) params.get( "DATE_START_Y" ) );
        graph.setStart_date_m( ( String ) params.get( "DATE_START_M" ) );
        graph.setStart_date_d( ( String ) params.get( "DATE_START_D" ) );
        graph.setCheck( ( String ) params.get( "days" ) );
        graph.setInfo( ( String ) params.get( "origin" ) );
        // GREAD and days are also kept as plain strings and compared with equals inside the try
        // block, so a request without them ends in the general error branch.
        String gread = ( String ) params.get( "GREAD" );
        String check = ( String ) params.get( "days" );
        String info = ( String ) params.get( "origin" );
        
        // Joined as year/month/day only to gate the database work. When isDateFormat rejects it,
        // no query runs, all counters stay zero, and an empty graph is still drawn and saved.
        String dateFormat = graph.getStart_date_y()+"/"+graph.getStart_date_m()+"/"+graph.getStart_date_d();
    	String strWeekq   = "";
    	String weekDate   = "";
    	
        logger.debug( "info="+info );
        res.setContentType( "text/html;charset=euc-jp" );
        PrintWriter out = res.getWriter();
        try {
            out.println( "<html><head>" );
            out.println( "<meta HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html\" charset=\"euc-jp\">" );
            out.println( "<meta HTTP-EQUIV=\"cache-control\" CONTENT=\"max-age=0\">" );
            out.println( "<meta HTTP-EQUIV=\"cache-control\" CONTENT=\"no-cache\">" );
            out.println( "<meta HTTP-EQUIV=\"expires\" CONTENT=\"0\">" );
            // WaitPage runs on load, after the whole response, including the trailing form, has
            // arrived. Only the success path writes option value 1, so only a finished graph leads
            // on to the display page.
            out.println( "<script language=\"JavaScript\">" );
            out.println( "<!--" );
            out.println( "    function WaitPage(){" );
            out.println( "        if (document.graphE.option.value == 1) { " );
            out.println( "           location.href = \"../jsp/LogGraphDisp.jsp\"" );
            out.println( "        }" );
            out.println( "    }" );
            out.println( "//-->" );
            out.println( "</script>" );
            out.println( "</head>" );
            // GREAD 0 gives a black page and any other value a white one, matching the two colour
            // sets used for the image.
            if( gread.equals( "0" ) ) {
                out.println( "<body bgcolor=\"#000000\" topmargin=\"0\" marginheight=\"0\" onLoad=\"WaitPage();\">" );
                out.println( "<center><hr><font color=\"#FFFFFF\">" 
                              + "Please Wait a little...</font><hr></center>" );
            } else {
                out.println( "<body bgcolor=\"#FFFFFF\" topmargin=\"0\" marginheight=\"0\" onLoad=\"WaitPage();\">" );
                out.println( "<center><hr><font color=\"#000000\">" 
                              + "Please Wait a little...</font><hr></center>" );
            }
            // Flushing here commits the response and lets the browser show the wait message while
            // the query, the command and the drawing run.
            res.flushBuffer();
            
            if(isDateFormat(dateFormat)){
            // Opens the connection used by the prepared statement and by the search; the finally
            // block closes it on every path.
            createConnection( LOG_DB_NAME );
        	logger.debug("Message--->>>createConnection(\"logdb1\")");
            PreparedStatement stmtP   = null;

            String month   = "";
            int s_Year     = 0;
            String lastDay = "";
            if( check.equals( "0" ) ) {
                // Hour view: 24 buckets, and the weekday query runs for the start date itself,
                // though this view never uses the weekday.
                logger.debug( "LogGraphExecute:"
                               + "check=0"+rbAclg.getString( "lb.24hours" ) );
                
                limitDay = 24;
                strWeekq = "SELECT EXTRACT(DOW FROM CAST(? AS TIMESTAMP))";
                weekDate = graph.getStart_date_y() + "-"  
                												+ graph.getStart_date_m() + "-" 
                												+   graph.getStart_date_d();
            } else if( check.equals("1") ) {
                // Week view: seven buckets starting at the start day. lastDay is the start month's
                // length, found with the Gregorian leap rule, and is used to fold days of the next
                // month onto offsets after the month's end.
                logger.debug("LogGraphExecute:"
                              + "check=1"+rbAclg.getString( "lb.oneWeek" ) );
                limitDay = 7;
                strWeekq = "SELECT EXTRACT(DOW FROM CAST(? AS TIMESTAMP))";
                weekDate = graph.getStart_date_y() + "-" 	
                										 + graph.getStart_date_m() + "-" 
                										 +   graph.getStart_date_d();
                month   = graph.getStart_date_m();
                if( month.equals("01") || month.equals( "03" ) || month.equals( "05" ) || month.equals( "07" ) 
                    || month.equals( "08" ) || month.equals( "10" ) || month.equals("12")  )  {
                    lastDay = "31";
                    
                } else if( month.equals("04") || month.equals( "06" ) || month.equals( "09" ) || month.equals( "11" ) ) {
                    lastDay = "30";
                } else {
                    s_Year = Integer.parseInt( graph.getStart_date_y() );
                    // A year divisible by 4 but not by 100, or divisible by 400, is a leap year; a
                    // year divisible by 100 but not by 400 gives 28.
                    if( (s_Year % 4 == 0 && s_Year % 100 != 0) || s_Year % 400 == 0 ) {
                        lastDay = "29";
                    } else {
                        lastDay = "28";
                    }
                }
            } else if( check.equals( "2" ) ) {
                month   = graph.getStart_date_m();
                if( month.equals("02") || month.equals( "04" ) || month.equals( "06" ) || month.equals( "09" ) 
                    || month.equals( "11" ) ) {
                    if( !month.equals( "02" ) ) {
                        logger.debug( "LogGraphExecute:"
                                      + "check=2"+rbAclg.getString( "lb.30days" ) ); 
                        limitDay = 30;
                    } else {
                        s_Year = Integer.parseInt( graph.getStart_date_y() );
                        if( (s_Year % 4 == 0 && s_Year % 100 != 0) || s_Year % 400 == 0 ) {
                            logger.debug( "LogGraphExecute:"
                                          + "check=2"+rbAclg.getString( "lb.uruYear" ) );
                            limitDay = 29;
                        } else {
                            logger.debug( "LogGraphExecute:"
                                          + "check=2"+rbAclg.getString( "lb.notUruYear" ) );
                            limitDay = 28;
                        }
                    }
                } else {
                	logger.debug( "LogGraphExecute:"
                                    + "check=2"+rbAclg.getString( "lb.31days" ) );
                	limitDay = 31;
                }
                strWeekq = "SELECT EXTRACT(DOW FROM CAST(? AS TIMESTAMP))";
                weekDate = graph.getStart_date_y() + "-" 	
						                                                   + graph.getStart_date_m() + "-" + "1";
                
            }
            // The weekday comes back as 0 for Sunday through 6 for Saturday. The loop keeps the
            // last row's value, and if no row is returned dayOfWeek stays 0.
            stmtP = connection.prepareStatement( strWeekq );
            stmtP.setString( 1, weekDate );
            ResultSet rs0 = stmtP.executeQuery();
            while( rs0.next() ) {
            	// The single result column is read by position: the database names the EXTRACT result
            	// date_part before PostgreSQL 14 and extract since.
            	dayOfWeek = rs0.getInt(1);
			}
            rs0.close();

            // Graph builds the search text from its own fields. The week view passes it the start
            // month's last day; the other views pass the number of buckets (24, or 28 to 31).
            if( check.equals("1") ) {
                strQuery = graph.getSearchQuery( lastDay );
            } else {
                strQuery = graph.getSearchQuery( String.valueOf( limitDay ) );
            }
            logger.debug( "strQuery ---> "+strQuery );
            // The search runs through Log, and beforeFirst followed by next walks its records from
            // the first one.
            log = new Log( strQuery );
            int  range   = 0;
            int  Arrang  = 0;
            String tmpstr = "";
            // Start of the two characters taken from TIME_STAMP: positions 11-12 are used as the
            // hour in the hour view, and positions 8-9 as the day of the month otherwise.
            if( check.equals( "0" ) ) {
                range = 11;
            } else {
                range = 8;
            }
            log.beforeFirst();
            while( log.next() ) {
                tmpstr = log.getStringForInput( "TIME_STAMP" ).substring( range, range+2 );
                if( check.equals( "0" ) ) {
                    Arrang = Integer.parseInt( tmpstr );
                } else if( check.equals( "1" ) ) {
                    // Days smaller than the start day belong to the next month and are shifted by
                    // lastDay. A start of 28 in a 31-day month puts day 30 at offset 2 and day 2
                    // at 2 + 31 - 28 = 5.
                    if( Integer.parseInt( tmpstr ) - Integer.parseInt( graph.getStart_date_d() ) < 0 ) {
                        Arrang = Integer.parseInt(tmpstr) + Integer.parseInt( lastDay ) - Integer.parseInt( graph.getStart_date_d() );
                    } else {
                        Arrang = Integer.parseInt( tmpstr ) - Integer.parseInt( graph.getStart_date_d() );
                    }
                } else if( check.equals( "2" ) ) {
                    // Day 1 goes to slot 0 and day 31 to slot 30.
                    Arrang = Integer.parseInt( tmpstr ) - 1;
                }
                // Each record adds to at most one array, and the first test that matches wins.
                // Status AS0101 goes to cntData, then status AS0103 to cntSuccess, then action
                // AA0101 to cntErr1, then action AA0102 whose status is not AS0102 to cntErr2.
                // Only cntData moves MaxCnt.
                if( log.getStringForInput( "STATUS" ).equals( "AS0101" ) ) {
                    cntData[ Arrang ]++;
                    if( MaxCnt < cntData[ Arrang ] ) {
                        MaxCnt = cntData[ Arrang ];
                    }
                } else if( log.getStringForInput( "STATUS" ).equals( "AS0103" ) ) {
                    cntSuccess[ Arrang ]++;
                } else if( log.getStringForInput( "ACTION" ).equals( "AA0101" ) 
                      		&& !log.getStringForInput( "STATUS" ).equals( "AS0103" ) ) {
                    cntErr1[ Arrang ]++;
                } else if( log.getStringForInput( "ACTION" ).equals( "AA0102" ) 
            	 			&& !log.getStringForInput( "STATUS" ).equals( "AS0102" ) ) {
                    cntErr2[ Arrang ]++;
                }
            }
            // Totals cover only the buckets of the chosen view (24, 7, or the month's days) and
            // are printed in the legend.
            for( int i = 0; i < limitDay; i++ ) {
                AccessTotal += cntData[ i ];
                SuccessTotal += cntSuccess[ i ];
                Err1Total += cntErr1[ i ];
                Err2Total += cntErr2[ i ];
            }
            }
            
            // run the configured graph cleanup command on the image directory
            Process pr = null;
            // The command line is the graph_del property, a space, and the imgFileDir property.
            // Runtime.exec splits it on whitespace, so the directory path must not contain spaces.
            // No waitFor call is made; the reads below return once the command closes its output.
            Runtime rTime = Runtime.getRuntime();
            String execParam = Utilities.getUserProperty( "graph_del" ) + " "
											                   + Utilities.getUserProperty( "imgFileDir" );
            pr = rTime.exec( execParam );
            int c;
            ErrorStreamReader errReader = new ErrorStreamReader( pr );
            StringBuffer sbStd = new StringBuffer();
            InputStream is = pr.getInputStream();
            InputStreamReader isr = new InputStreamReader( is );
            BufferedReader br = new BufferedReader( isr );
            // Standard error is read on its own thread while standard output is read here. Any
            // error output is logged as a failure even when the command's exit status is not checked.
            while( (c = br.read()) != -1 ) {
                sbStd.append( (char)c );
            }
            // The error text is collected only after standard output has reached its end.
            String strErr = errReader.getText();
            br.close();
            isr.close();
            is.close();
            if( strErr.length() != 0 ) {
                logger.error( "COMMAND ERROR --->" + strErr );
            } else {
                logger.debug( "COMMAND SUCCESS ---> " + sbStd.toString() );
            }
            // The canvas is fixed at 640 by 480 RGB. The plot spans x from 50 to at most 625, and
            // y from 30 (top) to 430 (the zero line), with the legend below it at y 455-470.
            BufferedImage image = new BufferedImage( 640, 480, BufferedImage.TYPE_INT_RGB );
            Graphics g = image.getGraphics();
            Color back      = null;
            Color scale     = null;
            Color logo      = null;
            Color scalechar = null;
            Color baseline  = null;
            Color err1      = null;
            Color err2      = null;
            Color full      = null;
            Color success   = null;
            Color week1     = null;
            Color week2     = null;
            // The dark set is used for GREAD 0 and the light set otherwise. week1 and week2 are
            // the same in both and colour the Sunday and Saturday labels.
            if( gread.equals( "0" ) ) {
                back      = new Color( 0, 0, 0 );
                scale     = new Color( 169, 169, 169 );
                logo      = new Color( 255, 69, 0 );
                scalechar = new Color( 255, 255, 255 );
                baseline  = new Color( 255, 255, 255 );
                err1        = new Color( 255, 255, 0 );
                err2      = new Color( 255, 0, 0 );
                full      = new Color( 0, 255,255 );
                success   = new Color( 0, 255, 0 );
                week1 = new Color( 255, 69, 0 );
                week2 = new Color( 0, 255, 255 );
            } else {
                back      = new Color( 255, 255, 255 );
                scale     = new Color( 211, 211, 211 );
                logo      = new Color( 70, 130, 180 );
                scalechar = new Color( 0, 0, 0 );
                baseline  = new Color( 0, 0, 0 );
                err1        = new Color( 255, 69, 0 );
                err2      = new Color( 199, 21, 133 );
                full      = new Color( 59, 59, 171 );
                success   = new Color( 0, 255, 127 );
                week1 = new Color( 255, 69, 0 );
                week2 = new Color( 0, 255, 255 );
            }
            g.setColor( back );
            g.fillRect( 0, 0, 640, 480 );
            g.setColor( scalechar );
            g.drawString( "(count)", 0, 20 );
            // Origins AUTH, ALL and WIN get four series and a two-row legend that includes both
            // error totals. Any other origin gets only the all and success series in one row, and
            // its error lines are not drawn either.
            if( info.equals( "AUTH" ) || info.equals( "ALL" ) || info.equals( "WIN" ) ) {
                g.drawString( "ALL", 200, 460 );
                g.drawString( "Success", 200, 470 );
                g.drawString( "ID Error", 400, 460 );
                g.drawString( "Password Error", 400, 470 );
                g.drawString( "["+String.valueOf( AccessTotal )+"]", 270, 460 );
                g.drawString( "["+String.valueOf( SuccessTotal )+"]", 270, 470 );
                g.drawString( "["+String.valueOf( Err1Total )+"]", 530, 460 );
                g.drawString( "["+String.valueOf( Err2Total )+"]", 530, 470 );
                g.setColor( full );
                g.drawLine( 170, 455, 190, 455 );
                g.drawLine( 170, 456, 190, 456 );
                g.setColor( success );
                g.drawLine( 170, 465, 190, 465 );
                g.drawLine( 170, 466, 190, 466 );
                g.setColor( err1 );
                g.drawLine( 370, 455, 390, 455 );
                g.drawLine( 370, 456, 390, 456 );
                g.setColor( err2 );
                g.drawLine( 370, 465, 390, 465 );
                g.drawLine( 370, 466, 390, 466 );
            } else {
                g.drawString( "ALL", 200, 460 );
                g.drawString( "Success", 400, 460 );
                g.drawString( "["+String.valueOf( AccessTotal )+"]", 270, 460 );
                g.drawString( "["+String.valueOf( SuccessTotal )+"]", 530, 460 );
                g.setColor( full );
                g.drawLine( 170, 455, 190, 455 );
                g.drawLine( 170, 456, 190, 456 );
                g.setColor( success );
                g.drawLine( 370, 455, 390, 455 );
                g.drawLine( 370, 456, 390, 456 );
            }
            g.setColor( logo );
            g.drawString( "SecureMatrix LoginCountGraph", 230, 10 );
            // The top of the scale is the largest cntData bucket minus one, rounded up to the next
            // multiple of 50, with 10 as the floor. For example, 120 becomes 119 and then 150, 50
            // becomes 49 and then 50, and 0 or 5 becomes 10. AvgCnt is a tenth of the top, so 15
            // for 150, with any remainder dropped.
            MaxCnt--;
            if( MaxCnt < 10 ) {
                MaxCnt = 10;
            } else {
                MaxCnt = (MaxCnt / 50 + 1 ) * 50;
            }
            AvgCnt = MaxCnt / 10;
            int draw1;
            int draw2;
            // Slide is the pixel distance between neighbouring buckets, and maxdate is the last
            // bucket index. Each series is drawn as maxdate segments joining buckets 0 to maxdate;
            // maxline is used only by the month view.
            int Slide = 0;
            int i     = 0;
            int maxline = 0;
            int maxdate = 0;
            // Hour view: ten gridlines at y 30, 70, up to 390, labelled AvgCnt times 10 down to
            // AvgCnt times 1. Vertical lines every 25 pixels from x 75 to 625 are labelled 1 to
            // 23, so hour h sits at x 50 + 25h.
            if( check.equals("0") ) {
                g.setColor( baseline );
                g.drawLine( 50, 30, 50, 430 );
                g.drawLine( 50, 430, 625, 430 );
                g.setColor( scalechar );
                g.drawString( "   0", 40, 440 );
                g.drawString( "(hour)", 600, 450 );
                g.drawString( graph.getStart_date_y()+"/"+graph.getStart_date_m()+"/"+graph.getStart_date_d()+"("+info+")", 280, 20 );
                int cnt = 10;
                for( i = 30; i < 430; i += 40 ) {
                    g.setColor( scalechar );
                    g.drawString( String.valueOf( AvgCnt * cnt ), 0, i );
                    g.setColor( scale );
                    g.drawLine( 50, i, 625, i );
                    cnt--;
                }
                cnt = 1;
                for( i = 75; i < 626; i += 25 ) {
                    // One-digit labels get a leading space and a larger offset so they line up
                    // with their line much as two-digit labels do.
                    if( cnt < 10 ) {
                        g.setColor( scalechar );
                        g.drawString( " "+String.valueOf( cnt ), i - 7, 440 );
                        g.setColor( scale );
                        g.drawLine( i, 30, i, 430 );
                    } else {
                        g.setColor( scalechar );
                        g.drawString( String.valueOf( cnt ), i - 4, 440 );
                        g.setColor( scale );
                        g.drawLine( i, 30, i, 430 );
                    }
                    cnt++;
                }
                Slide = 25;
                maxdate = 23;
            } else if( check.equals("1") ) {
                g.setColor( baseline );
                g.drawLine( 50, 30, 50, 430 );
                g.drawLine( 50, 430, 620, 430 );
                if( dayOfWeek == 0 ) {
                	g.setColor( week1 );
                    dayOfWeek++;
                } else if( dayOfWeek == 6 ) {
                	g.setColor( week2 );
                    dayOfWeek = 0;
                } else {
                    g.setColor( scalechar );
                    dayOfWeek++;
                }
                g.drawString( graph.getStart_date_m()+"/"+graph.getStart_date_d(), 23, 440 );
                g.setColor( scalechar );
                g.drawString( "(day)", 600, 450 );
                int[] week = new int[ 7 ];
                int refCnt = 1;
                String end_y = "";
                String end_m = "";
                String end_d = "";
                // When the seven days run past the start month, week holds the days that fit and
                // then 1, 2 and so on of the next month. The title shows the end date in the next
                // month, or in January of the next year after December. A start of 28 in a 31-day
                // month gives 28, 29, 30, 31, 1, 2, 3 and an end day of 28 + 6 - 31 = 3.
                if( Integer.parseInt(graph.getStart_date_d()) + 6 > dateOfMonth[Integer.parseInt(graph.getStart_date_m()) - 1] ) {
                    if((graph.getStart_date_m().equals("02")
                                   && (Integer.parseInt( graph.getStart_date_y() ) % 4 == 0 
                                   && Integer.parseInt( graph.getStart_date_y() ) % 100 != 0))
                                   || Integer.parseInt( graph.getStart_date_y() ) % 400 == 0) {
                        // Raises February to 29 before the table is read below, so a late-February
                        // start in a leap year wraps after day 29.
                        dateOfMonth[ 1 ] = 29;
                    }
                    for( i = 0; i < 7; i++ ) {
                        if( Integer.parseInt( graph.getStart_date_d() ) + i > dateOfMonth[ Integer.parseInt( graph.getStart_date_m() ) - 1 ] ) {
                            week[ i ] = refCnt;
                            refCnt++;
                        } else {
                            week[ i ] = Integer.parseInt( graph.getStart_date_d() ) + i;
                        }
                    }
                    if( graph.getStart_date_m().equals( "12" ) ) {
                        end_y = String.valueOf( Integer.parseInt( graph.getStart_date_y() ) + 1 );
                        end_m = String.valueOf( "1" );
                    } else {
                        end_y = graph.getStart_date_y();
                        end_m = String.valueOf( Integer.parseInt( graph.getStart_date_m() ) + 1 );
                    }
                    end_d = String.valueOf( Integer.parseInt( graph.getStart_date_d() ) + 6 - dateOfMonth[ Integer.parseInt( graph.getStart_date_m() ) - 1 ] );
                    g.drawString( graph.getStart_date_y()+"/"+graph.getStart_date_m()+"/"+graph.getStart_date_d()+" - "+end_y+"/"+end_m+"/"+end_d+"("+info+")", 225, 20 );
                } else {
                    // The week stays inside the month: a start of 10 gives days 10 to 16 and an
                    // end day of 16.
                    for( i = 0; i < 7; i++ ) {
                        week[ i ] = Integer.parseInt( graph.getStart_date_d() ) + i;
                    }
                    end_d = String.valueOf( Integer.parseInt( graph.getStart_date_d() ) + 6 );
                    g.drawString( graph.getStart_date_y()+"/"+graph.getStart_date_m()+"/"+graph.getStart_date_d()+" - "+graph.getStart_date_y()+"/"+graph.getStart_date_m()+"/"+end_d+"("+info+")", 225, 20 );
                }
                int cnt = 10;
                for( i = 30; i < 430; i += 40 ) {
                    g.setColor( scalechar );
                    g.drawString( String.valueOf( AvgCnt * cnt ), 0, i );
                    g.setColor( scale );
                    g.drawLine( 50, i, 620, i );
                    cnt--;
                }
                cnt = 1;
                // Lines at x 145, 240, 335, 430, 525 and 620 carry week[1] to week[6], since
                // week[0] was already drawn at the axis. A label equal to 1 is the first of the
                // next month and is shown as month/day.
                for( i = 145; i < 641; i += 95 ) {
                    if( dayOfWeek == 0 ) {
                    	g.setColor( week1 );
                        dayOfWeek++;
                    } else if( dayOfWeek == 6 ) {
                    	g.setColor( week2 );
                        dayOfWeek = 0;
                    } else {
                        g.setColor( scalechar );
                        dayOfWeek++;
                    }
                    if( week[ cnt ] == 1 ) {
                        if( graph.getStart_date_m().equals( "12" ) ) {
                            g.drawString( "01/"+String.valueOf( week[ cnt ] ), i - 4, 440 );
                        } else {
                            g.drawString( String.valueOf( Integer.parseInt( graph.getStart_date_m() ) + 1 )
                                          + "/"+String.valueOf( week[ cnt ] ), i - 4, 440 );
                        }
                    } else {
                        g.drawString( String.valueOf( week[ cnt ] ), i - 4, 440 );
                    }
                    g.setColor( scale );
                    g.drawLine( i, 30, i, 430 );
                    cnt++;
                }
                // 95 pixels per day, so offset d sits at x 50 + 95d and the last day at 620.
                Slide = 95;
                maxdate = 6;
            } else {
                // maxline is one pixel past the last day's line, 50 + 19 × (days - 1) + 1. That
                // gives 602 for 30 days, 583 for 29, 564 for 28, and 621 for the 31-day case.
                // maxdate is the number of days minus one.
                if( graph.getStart_date_m().equals( "04" ) 
                   || graph.getStart_date_m().equals( "06" ) 
                   || graph.getStart_date_m().equals( "09" ) 
                   || graph.getStart_date_m().equals( "11" ) ) {
                   maxline = 602;
                   maxdate = 29;
               } else {
                   if( graph.getStart_date_m().equals( "02" ) ) {
                       if( (Integer.parseInt( graph.getStart_date_y() ) % 4 == 0 
                               && Integer.parseInt( graph.getStart_date_y() ) % 100 != 0)
                               || Integer.parseInt( graph.getStart_date_y() ) % 400 == 0 ) {
                           maxline = 583;
                           maxdate = 28;
                       } else {
                           maxline = 564;
                           maxdate = 27;
                       }
                   } else {
                       maxline = 621;
                       maxdate = 30;
                   }
               }
                g.setColor( baseline );
                g.drawLine( 50, 30, 50, 430 );
                // The axis and gridlines end at maxline - 1, the x position of the last day.
                g.drawLine( 50, 430, maxline - 1, 430 );
                g.setColor( scalechar );
                g.drawString( "(days)", 590, 450 );
                g.drawString( graph.getStart_date_y()+"/"+graph.getStart_date_m()+"("+info+")", 300, 20 );
                int cnt = 10;
                for( i = 30; i < 430; i += 40 ) {
                    g.setColor( scalechar );
                    g.drawString( String.valueOf( AvgCnt * cnt ), 0, i );
                    g.setColor( scale );
                    g.drawLine( 50, i, maxline - 1, i );
                    cnt--;
                }
                cnt = 1;
                // Day n is drawn at x 50 + 19(n - 1), so day 1 shares the y axis. Each label takes
                // the next weekday colour, starting from the weekday of the first of the month
                // found by the query.
                for( i = 50; i < maxline; i += 19 ) {
                    if( cnt < 10 ) {
                        if( dayOfWeek == 0 ) {
                        	g.setColor( week1 );
                            dayOfWeek++;
                        } else if( dayOfWeek == 6 ) {
                        	g.setColor( week2 );
                            dayOfWeek = 0;
                        } else {
                            g.setColor( scalechar );
                            dayOfWeek++;
                        }
                        g.drawString( " "+String.valueOf( cnt ), i - 7, 440 );
                        g.setColor( scale );
                        g.drawLine( i, 30, i, 430 );
                    } else {
                        if( dayOfWeek == 0 ) {
                        	g.setColor( week1 );
                            dayOfWeek++;
                        } else if( dayOfWeek == 6 ) {
                        	g.setColor( week2 );
                            dayOfWeek = 0;
                        } else {
                            g.setColor( scalechar );
                            dayOfWeek++;
                        }
                        g.drawString( String.valueOf( cnt ), i - 4, 440 );
                        g.setColor( scale );
                        g.drawLine( i, 30, i, 430 );
                    }
                    cnt++;
                }
                Slide = 19;
            }
            // Each series is a polyline through heights 430 - count × 400 / MaxCnt, truncated to
            // an int. With MaxCnt 150, a count of 75 is drawn at y 230 and a count of 0 on the
            // zero line. The error series are drawn first, so the all and success lines lie on top
            // of them.
            if( info.equals( "AUTH" ) || info.equals( "ALL" ) || info.equals( "WIN" ) ) {
                g.setColor( err1 );
                for( i = 0; i < maxdate; i++ ) {
                    draw1 = 430 - (int)( cntErr1[ i ]   * ( 400.0 / MaxCnt ) );
                    draw2 = 430 - (int)( cntErr1[ i + 1 ] * ( 400.0 / MaxCnt ) );
                    g.drawLine( 50+Slide*i, draw1, 50+Slide*(i+1), draw2 );
                }
                g.setColor( err2 );
                for( i = 0; i < maxdate; i++ ) {
                    draw1 = 430 - (int)(cntErr2[ i ]   * (400.0 / MaxCnt ) );
                    draw2 = 430 - (int)(cntErr2[ i + 1 ] * (400.0 / MaxCnt ) );
                    g.drawLine( 50 + Slide * i, draw1, 50+Slide*(i+1), draw2 );
                }
            }
            g.setColor( full );
            for( i = 0; i < maxdate; i++ ) {
                draw1 = 430 - (int)( cntData[ i ] * (400.0 / MaxCnt ) );
                draw2 = 430 - (int)( cntData[ i + 1 ] * (400.0 / MaxCnt ) );
                g.drawLine( 50 + Slide * i, draw1, 50 + Slide * (i+1), draw2 );
            }
            g.setColor( success );
            for( i = 0; i < maxdate; i++ ) 
            {
                draw1 = 430 - (int)( cntSuccess[ i ] * ( 400.0 / MaxCnt ) );
                draw2 = 430 - (int)( cntSuccess[ i + 1 ] * ( 400.0 / MaxCnt ) );
                g.drawLine( 50 + Slide * i, draw1, 50 + Slide * (i+1), draw2 );
            }
            // The file path is imgFileDir joined directly with the name, so that property has to
            // end with a path separator. The name is Graph, then the current time in milliseconds,
            // then .jpg.
            String filePath = Utilities.getUserProperty( "imgFileDir" );
            String fileName = "Graph"+String.valueOf( System.currentTimeMillis() )+".jpg";
            res.setContentType( "image/jpeg" );
            FileOutputStream gout = new FileOutputStream( filePath+fileName );
            // Takes the first JPEG writer ImageIO offers and writes with explicit compression at
            // quality 1.0, the highest quality the parameter allows.
            ImageWriter encoder = ImageIO.getImageWritersByFormatName( "jpeg" ).next();
            ImageWriteParam Jparam = encoder.getDefaultWriteParam();
            Jparam.setCompressionMode( ImageWriteParam.MODE_EXPLICIT );
            Jparam.setCompressionQuality( 1.0f );
            ImageOutputStream ios = ImageIO.createImageOutputStream( gout );
            encoder.setOutput( ios );
            encoder.write( null, new IIOImage( image, null, null ), Jparam );
            // The writer is disposed and the image stream closed before the file stream underneath
            // them.
            encoder.dispose();
            ios.close();
            g.dispose();
            gout.close();
            // Stores the file name and theme in the session under FILE and GREAD. The hidden
            // option value 1 written next is what makes WaitPage redirect once the page has
            // loaded.
            session.setAttribute( "FILE", fileName );
            session.setAttribute( "GREAD", gread );
            out.println( "<form name=\"graphE\">" );
            out.println( "<input type=\"hidden\" name=\"option\" value=\"1\">" );
            out.println( "</form>" );
        } catch( SQLException ex ) {
            // Database failures are logged with the client address and SQL state and shown as
            // RDB022. The option field then holds that code, so WaitPage does not redirect and
            // only the Close button remains.
            logger.error( req.getRemoteAddr()+","+ex.getMessage()+","+ex.getSQLState() );
            ex.printStackTrace();
            CommonException Commex = new CommonException( "RDB022" );
            out.println( "<form name=\"graphE\">" );
            out.println( "<input type=\"hidden\" name=\"option\" value=\"RDB022\">" );
            out.println( "<center><font color=\"#FF0000\">"+Commex.getErrorCode()+"</font><br>" );
            out.println( "<font color=\"#FF0000\">"+Commex.getErrorMessage()+"</font><br>" );
            out.println( "<input type=\"button\" name=\"close\" value=\" "
					            + "Close"+" \" onClick=\"javaScript:window.close();\">" );
            out.println( "</center></form>" );
        } catch( CommonException ex ) {
            // A CommonException shows its own code and message, with option 99 so no redirect
            // happens.
            logger.error( req.getRemoteAddr()+","+ex.getMessage() );
            out.println( "<form name=\"graphE\">" );
            out.println( "<input type=\"hidden\" name=\"option\" value=\"99\">" );
            out.println( "<center><font color=\"#FF0000\">"+ex.getErrorCode()+"</font><br>" );
            out.println( "<font color=\"#FF0000\">"+ex.getErrorMessage()+"</font><br>" );
            out.println( "<input type=\"button\" name=\"close\" value=\" "
					            + "Close"+" \" onClick=\"javaScript:window.close();\">" );
            out.println( "</center></form>" );
            out.println( "</form>" );
        } catch( Exception ex ) {
            // Any other failure, such as a missing parameter or a non-numeric date part, is shown
            // as SYS019.
            logger.error( req.getRemoteAddr()+","+ex.getMessage() );
            ex.printStackTrace();
            CommonException Commex  = new CommonException( "SYS019" );
            out.println( "<form name=\"graphE\">" );
            out.println( "<input type=\"hidden\" name=\"option\" value=\"SYS019\">" );
            out.println( "<center><font color=\"#FF0000\">"+Commex.getErrorCode()+"</font><br>" );
            out.println( "<font color=\"#FF0000\">"+Commex.getErrorMessage()+"</font><br>" );
            out.println( "<input type=\"button\" name=\"close\" value=\" "
               		         + "Close"+" \" onClick=\"javaScript:window.close();\">" );
            out.println( "</center></form>" );
            out.println( "</form>" );
        } finally {
            // Runs on every path: it ends the HTML, closes the writer, and releases the log
            // database connection.
            out.println( "</body>" );
            out.println( "</html>" );
            out.close();
            closeConnection( LOG_DB_NAME );
        	logger.debug("Message--->>>closeConnection(\"logdb1\")");
        }
        // Reached once the page is finished; records the client address and the login ID of the
        // session's user.
        logger.info( req.getRemoteAddr()+","+login.getOrgLoginID() );
    }
}
