/*
 * Helpers for getting text files to and from the setup tool's disk and out to a browser. They
 * cover formatting today's date, re-encoding a text file into a new file, streaming a file to an
 * HTTP response as a download, and removing a file. The methods share no state except the logger,
 * so they can be called in any order and independently. Failures are printed as stack traces
 * rather than thrown, so callers see them only through a false result or through missing output.
 */
package jp.co.caldabex.nanako.setup.accessor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.StringTokenizer;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * テキストファイルをクライアントへ出力する際に使用します
 */
public class FileExport {
    /**
     * Logger named after the runtime class; only the conversion method writes to it.
     */
    private Logger logger = Logger.getLogger(getClass().getName());
    /**
     * FileExport クラスのインスタンスを生成します。
     */
    public FileExport(){
    }

    /**
     * 今日の日付を返します。<BR>
     * @return 日付。文字列 (yyyy-mm-dd)
     */
    public String getDate(){
        Calendar cal        = Calendar.getInstance();       // 日付を扱うクラスのインスタンスを生成  
        int y = cal.get(Calendar.YEAR);                     // 年取得  
        // Calendar.MONTH counts from 0 for January, so 1 is added to get the usual 1 to 12.
        int m = cal.get(Calendar.MONTH) + 1;                // 月取得  
        int d = cal.get(Calendar.DATE);                     // 日取得
        String yy = "";
        String mm = "";
        String dd = "";

        // Each part gets one leading zero only when it is below 10, e.g. year 2024, month 3, day 7
        // gives "2024-03-07"; the year is never padded to four digits.
        if (y < 10) {
            yy = "0" + y;
        } else {
            yy = String.valueOf(y);
        }
        if (m < 10) {
            mm = "0" + m;
        } else {
            mm = String.valueOf(m);
        }
        if (d < 10) {
            dd = "0" + d;
        } else {
            dd = String.valueOf(d);
        }
        String todayDate = yy + "-" + mm + "-" + dd;
        return todayDate;
    }
    
    /**
     * ファイルの文字コードを変換して、toFileに保存します<BR>
     * 
     * @param fromFile 入力ファイル
     * @param toFile 出力ファイル
     * @return 成功時はtrue、入出力エラー時はfalseを返します。
     */
    public boolean fileAsciiConversion(String fromFile, String toFile) {
        logger.debug("fileAsciiConversion:fromFile="+fromFile+",toFile="+toFile);
        try {
            // FileReader decodes the input with the platform default charset.
            BufferedReader b = new BufferedReader(new FileReader(fromFile));
            StringBuffer sb = new StringBuffer();
            String s;
            try {
                while ((s = b.readLine()) != null) {
                    // Each line's characters are encoded as Shift_JIS bytes and those bytes are
                    // read back as ISO-8859-1, so every resulting char holds exactly one Shift_JIS
                    // byte; every line, including the last, ends with CRLF.
                    sb.append(new String(s.getBytes("SJIS"), "8859_1")+"\r\n");
                }
            } finally {
                // The whole input is held in sb before the target is touched, so toFile may name
                // the same path as fromFile.
                b.close();
            }

            // The target is deleted and recreated because the writer below opens in append mode;
            // without this, old content would remain ahead of the new text.
            File f = new File(toFile);
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();

            // FileWriter encodes each char with the platform default charset when writing.
            PrintWriter prt = new PrintWriter(new BufferedWriter(new FileWriter(toFile, true)));
            try {
                int i = 0;
                for (i = 0; i < sb.length(); i++) {
                    prt.write(sb.charAt(i));
                }
                prt.flush();
            } finally {
                prt.close();
            }

        } catch (FileNotFoundException fex) {
            fex.printStackTrace();
            return false;
        } catch (IOException ioex) {
            ioex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 指定されたファイルをクライアントへダウンロード出力します
     * 
     * @param filename 入力ファイル
     * @param res 出力先
     * @return 常にHttpServletResponseを返します。
     * 
     */
    public HttpServletResponse fileExport(String filename,HttpServletResponse res) {
        // 指定したファイルをコピーする。
        // 元ファイルのclose、新ファイルのcloseは全て行う。

        StringTokenizer token = new StringTokenizer( filename, "/" );
        // Only the last "/"-separated token is kept as the download name, e.g. "/tmp/out/log.txt"
        // gives "log.txt"; an empty path leaves "".
        String strFileName = "";
        while( token.hasMoreTokens() ) {
            strFileName = token.nextToken().trim();
        }

        // Headers are set before the body is written, because they cannot change once output is
        // committed.
        res.setContentType( "application/download;name="+strFileName );
        res.addHeader( "Content-disposition","attachment;filename="+strFileName);

        ServletOutputStream out = null;
        BufferedInputStream in  = null;
        
        try {
            out = res.getOutputStream();
            in = new BufferedInputStream( new FileInputStream(filename) );
            
            int data = 0;
            try {
                // Copies one byte per call; the buffered input stream keeps this from reading the
                // file byte by byte from disk.
                while( (data = in.read()) != -1 ){
                    out.write( data );
                }
            }catch( Exception ex ){
                ex.printStackTrace();
            }finally{
                try {
                    if(in!=null){
                        in.close();
                    }
                    if(out!=null){
                        out.close();
                    }
                }catch( Exception ex2 ){
                    ex2.printStackTrace();
                }
                in = null;
                out = null;
            }
        }catch(IOException e){
            e.printStackTrace();
        }
        
        // The response passed in is returned unchanged as an object.
        return res;
    }

    /**
     * ファイルを消去します
     * 
     * @param filename 消去ファイル
     */
    public void fileDelete(String filename) {
        // A missing file is silently ignored, and the result of delete is not checked.
        File f = new File(filename);
        if (f.exists()) {
            f.delete();
        }
    }
}
