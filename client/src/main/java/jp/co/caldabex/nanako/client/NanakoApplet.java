/*
 * Steps the user through a sequence of screen objects and talks to the servlet on their behalf.
 * init reads the page parameters and two property resources, creates the first screen and builds
 * the servlet base URL. Every action or item event from the screens' components reaches allEvt,
 * which hands the source to the current screen's evProc and acts on the returned flow code. START
 * rebuilds the first screen of process 0, and NEXT advances along the current process's row of the
 * table in slctProc; when no screen is left, control goes back to the page's JavaScript. Screens
 * call spkMsg for requests, and spkMsg also keeps refNo current.
 */
package jp.co.caldabex.nanako.client;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import netscape.javascript.JSObject;

/**
 * NanakoApplet
 * <p>説明: ＦＬＯＷ制御クラス</p>
 */
public class NanakoApplet extends Applet implements ActionListener,ItemListener {

    // ステータス
    public static final int ERROR = -1;
    /**
     * Flow codes returned by evProc. allEvt acts on START, NEXT, FINISH and ERROR, while PREV and
     * IDLE leave the current screen in place.
     */
    public static final int START = 0;
    public static final int PREV = 1;
    public static final int IDLE = 2;
    public static final int NEXT = 3;
    public static final int FINISH = 4;

    // 処理定義
    private static final int LOGIN = 0;
    /**
     * Values in the process table in slctProc; each one decides which screen class is built.
     */
    private static final int CHANGE = 1;

    // サーブレットパス
    private String sevBas,sevNam;
    // サーブレットＵＲＬ
    private URL sevURL;
    // 画面状況
    private StatProc sttObj;
    // 処理表示
    private int prc = 0;

    // 表示群
    private int grp = 0;
    /** 最新の参照No（ページのパラメータ reference、以後はサーバの応答） */
    protected String refNo;

    /** 壁紙名 */
    public String walNam;
    /** ボタン名 */
    public  String[] btnNam;
    /** 壁紙 */
    public Image walImg;
    /** ボタン */
    public Image[] btnImg;

    /**
     * initialize
     */
    public void init() {

        // ＶＭ情報表示
        abtDisp();

        // 画像名作成
        imgPre();

        // 背景色
        setBackground(new Color(255, 255, 255));
        setForeground(new Color(0, 0, 0));

        // サーブレットパス
        sevBas = getParameter("servletBase");
        sevNam = getParameter("servletName");
        // refNo starts as the page's reference parameter, is overwritten by every Message reply in
        // spkMsg, and is sent with the finish call.
        refNo = getParameter("reference");

        // 画面初期化
        sttObj = slctProc();

        // ＵＲＬ取得
        try {
            // The code base's external form is cut at the last occurrence of its path, leaving
            // protocol, host and port, and servletBase is appended to that. For a path of
            // /app/lib/, only the part before it remains.
            URL url = getCodeBase();
            String root = url.toExternalForm();
            // ベースＵＲＬのみ取得
            root = root.substring(0,root.lastIndexOf(url.getFile()));
            // サーブレットのＵＲＬ作成
            sevURL = new URL(root + sevBas);

        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * アクションイベント処理
     * @param ev ActionEvent
     */
    public void actionPerformed(ActionEvent ev) {
        Object evObj = ev.getSource();
        allEvt(evObj);
    }

    /**
     * アイテムステートイベント処理
     * @param ev ItemEvent
     */
    public void itemStateChanged(ItemEvent ev) {
        Object evObj = ev.getSource();
        allEvt(evObj);
    }

    /**
     * 全イベント処理
     */
    private void allEvt(Object evObj) {

        int flow = ERROR;

        // 処理
        if (sttObj != null) {
            // With no current screen, as after the sequence has finished, flow stays ERROR and
            // only a stack trace is printed.
            flow = sttObj.evProc(evObj);
        }
        // 最初のステージ
        if(flow == START){
            // START also resets the process to 0, so cancelling a password change returns to a
            // plain login.
            prc = 0;
            grp =0;
            sttObj = slctProc();
        }
        // 次のステージ
        else if(flow == NEXT){
            // With process 1 the row is {LOGIN, CHANGE}. The first NEXT moves grp to 1 and builds
            // the change screen. The second makes grp 2, which equals the row length, so slctProc
            // returns null and the flow becomes FINISH. With process 0, the first NEXT already
            // finishes.
            grp++;
            sttObj = slctProc();
            // 次がなければ終了
            if(sttObj==null){
                flow = FINISH;
            }
        }

        // フロー
        // 終了
        if(flow == FINISH){
            // スクリプトに制御を返す
            String param[] = {sevURL.toExternalForm() + sevNam,"doFinish&REF=" + refNo};
            // JSObject.call invokes the page's JavaScript function locate with the servlet URL and
            // a query fragment carrying the latest reference number.
            JSObject win = JSWindow.getWindow(this);
            win.call("locate",param);
        }
        // エラー
        if (flow == ERROR) {
            // The exception is created only to print a stack trace for an unhandled flow.
            Exception exp = new Exception();
            exp.printStackTrace();
        }
    }

    /**
     * プロセス選択
     */
    private StatProc slctProc(){

        // 処理表
        int prcDat[][] ={
            { LOGIN },// ログイン
            { LOGIN, CHANGE }// パスワード変更
        };

        // 次処理なし
        if(grp >= prcDat[prc].length){
            // grp past the end of the row means the process has no further screen.
            return null;
        }

        // 画面処理生成
        switch(prcDat[prc][grp]){
            case LOGIN: return new LginProc(this);
            case CHANGE: return new ChgProc(this);
            default:
                Exception exp = new Exception();
                exp.printStackTrace();
        }
        return null;
    }

    /**
     * 処理設定
     * @param process 処理
     */
    protected void setProc(int process){
        // Chooses the row of the process table; it takes effect on the next slctProc call, not on
        // the current screen.
        prc = process;
    }

    /**
     * 処理返送
     * @return プロセス
     */
    protected int getProc(){
        return prc;
    }

    /**
     * paint
     * @param g Graphics
     */
    public void paint(Graphics g) {
        g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
    }

    /**
     * 位置取得
     * @return Insets
     */
    public Insets getInsets() {
        // A fixed 5-pixel margin keeps child components inside the border drawn by paint.
        return new Insets(5, 5, 5, 5);
    }

    /**
     * JVM情報表示
     */
    private void abtDisp(){

        // default jvm
        System.out.println("java.vendor : "+System.getProperty("java.vendor"));
        System.out.println("java.version : "+System.getProperty("java.version"));

        // アバウトインフォメーション
        String name = "/client.properties";
        // The leading slash makes Class.getResourceAsStream look the name up from the root of the
        // class path rather than from this class's package.
        Properties prop = getProp(name);

        // 取得出来ない場合
        if(prop == null){
            return;
        }

        System.out.println("Implementation-Title : " + prop.getProperty("Implementation-Title"));
        System.out.println("Implementation-Version : " + prop.getProperty("Implementation-Version"));
        System.out.println("Implementation-Vendor : " + prop.getProperty("Implementation-Vendor"));
    }

    /**
     * イメージ名読込み
     */
    private void imgPre(){

        // イメージ情報取得
        String name = "/image.properties";
        Properties prop = getProp(name);
        // 取得出来ない場合
        if(prop == null){
            return;
        }

        // イメージベース取得
        String base = prop.getProperty("IMG_BASE");

        // 壁紙
        walNam = base + prop.getProperty("WAL0");
        // ボタン
        int max=0;
        try{
            // A missing BTN_MAX makes parseInt throw NumberFormatException, so max stays 0 and
            // both arrays are empty.
            max = Integer.parseInt(prop.getProperty("BTN_MAX"));
        }
        catch(NumberFormatException ex){
            ex.printStackTrace();
        }
        // Only the name array is filled in this method; the image array is only allocated.
        btnImg = new Image[max];
        btnNam = new String[max];
        // ボタン配列
        for(int i=0;i<max;i++){
            // Names come from the keys BTN0 to BTN(max-1), each prefixed with IMG_BASE; for max 3
            // the keys are BTN0, BTN1 and BTN2.
            btnNam[i] = base + prop.getProperty("BTN"+i);
        }
    }

    /**
     * プロパティ取得
     * @param name ファイルパス
     * @return プロパティ
     */
    private Properties getProp(String name){

        // リソースファイル取得
        InputStream in = getClass().getResourceAsStream(name);

        // 取得出来ない場合
        if(in == null){
            System.err.println(name);
            RuntimeException exp = new RuntimeException();
            exp.printStackTrace();

            // Callers treat null as not available: abtDisp prints nothing more and imgPre leaves
            // the name fields unset.
            return null;
        }

        // プロパティハンドル生成
        Properties prop = new Properties();

        // プロパティ取得
        try {
            prop.load(in);
            in.close();
        }
        catch (IOException ex) {
            System.err.println(name);
            ex.printStackTrace();
            return null;
        }

        return prop;
    }

    /**
     * メッセージ送信
     *
     * @param outObj 出力オブジェクト
     * @param spec 送信先ＵＲＬ
     * @return Message
     */
    protected Object spkMsg(String outObj,String spec) {

        Object inObj = null;

        try {
            // クライアント－サーバのシリアライズ
            URL url = new URL(sevURL,sevNam + spec);
            URLConnection uc = url.openConnection();
            uc.setRequestProperty("Content-type","application/octet-stream");
            // Turning on output makes the HTTP connection send a request body, so the request goes
            // out as a POST.
            uc.setDoOutput(true);
            uc.setDoInput(true);
            // Caching is off so that each challenge or password request reaches the servlet.
            uc.setUseCaches(false);


            // DataOutputStream
            DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(
                    uc.getOutputStream(), 4096));

            // The body is the raw text encoded in the platform default charset, not a serialized
            // object. It must be written and closed before getInputStream, which sends the request
            // and reads the reply.
            out.write(outObj.getBytes());
            out.flush();
            out.close();

            // ObjectInputStream
            ObjectInputStream in = new ObjectInputStream(
                    new BufferedInputStream(
                    uc.getInputStream(), 4096)) {
                // Deserialization accepts only the Message class and byte arrays ("[B"), which
                // covers Message's challenge field. Any other class in the stream raises
                // InvalidClassException, which is caught below and turns into a null result.
                protected Class resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!name.equals(Message.class.getName()) && !name.equals("[B")) {
                        throw new InvalidClassException(name, "unexpected class");
                    }
                    return super.resolveClass(desc);
                }
            };


            // メッセージ生成
            inObj = in.readObject();
            if (inObj instanceof Message) {
                // Any Message reply, including a refused one, updates refNo.
                refNo = ((Message)inObj).getReferenceNo();
            }

            in.close();
        }
        // URLがおかしい場合
        catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
        // オブジェクトが見つからない場合
        catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
        // クラス異常
        catch (InvalidClassException ex) {
            ex.printStackTrace();
        }
        // クラス異常
        catch (NotSerializableException ex) {
            ex.printStackTrace();
        }
        // IO異常
        catch (IOException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Null on every caught failure; callers treat null as a communication error.
        return inObj;
    }

    /**
     * 出力メッセージ
     *
     * @param　msg Message
     */
    protected void debugPrint(Message msg){

        if(msg == null){
            return ;
        }
        System.out.println("<Recv_Result>: " + msg.getResult());
        logOut("<Recv_Emsg>: ", msg.getEmsg());
        logOut("<Recv_Pswdinf>: ", msg.getPswdinf());
        System.out.print("<Recv_Challenge>: ");
        if(msg.getChallenge() != null){

            System.out.println();

            byte[] bt = msg.getChallenge();
            for(int i=0;i < bt.length;i++){

                System.out.print(" " + Integer.toString(bt[i] & 0xFF, 16));
                // The test (i & 0x0F) == 0x0F is true at i = 15, 31 and so on, so sixteen bytes go
                // on each line. Bytes are printed without zero padding, so 0x0A appears as a.
                if( (i & 0x0F) == 0x0F){

                    System.out.println();
                }
            }
            System.out.println("<length>: "+bt.length);
        }
        else{
            System.out.println("null");
        }

        System.out.println("<Recv_Conftype>: " + msg.getConftype());
        System.out.println("<Recv_ReferenceNo>: " + msg.getReferenceNo());
    }

    /**
     * 出力メッセージ
     *
     * @param title タイトル
     * @param str 出力文字列
     */
    protected void logOut(String title,String str){

        System.out.println(title+str);

        if(str != null){
            // Shows the string's bytes in the platform default charset as hex, followed by their
            // count.
            byte[] bt = str.getBytes();
            for(int i=0;i < bt.length;i++){
                System.out.print(" " + Integer.toString(bt[i] & 0xFF, 16));
            }
            System.out.println("\n" + "<length>: " + bt.length);
        }
    }
}
