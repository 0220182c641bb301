/*
 * Applet showing a password field with show-password, OK, Cancel and Clear controls, styled from
 * applet parameters and driven by page JavaScript. Key actions from the PswdText and the buttons
 * end in JavaScript calls (check, situate) or in edits of the field. addChr, subChr and clearChr
 * keep, for the current slot chosen with setCount, a map from each appended chunk's text position
 * to its box number. pointCheck compares the two slots so the page can tell whether two entries
 * used the same boxes; page code calls setCount before the per-slot methods.
 */
package jp.co.caldabex.nanako.client;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Hashtable;

import netscape.javascript.JSObject;

public class TextApplet extends Applet implements ActionListener, ItemListener {

    // プライベート・フィールド
    //
    private PswdText  psTxt;                  // テキスト・フィールド
    private Checkbox  visChk;                 // エコー判定チェック・ボックス
    private Button    okBtn;                  // OKボタン
    private Button    canBtn;                 // キャンセルボタン
    private Button    clrBtn;                 // クリアボタン
    private Hashtable[] point = new Hashtable[2];     // 暗記番号 1 と 2 の入力位置とボックス番号
    private int       cnt;                    // 現在の暗記番号の枠番。setCount() で設定

    /**
     * 初期化。
     */
    public void init() {

        System.out.println("TextApplet ver.2006/12/26");
        (JSWindow.getWindow(this)).call("loaded",null);

        // 割当処理。
        for (int i=0; i<point.length; i++) {
            point[i] = new Hashtable<Integer, Integer>();
        }
        // Slot 0 is current until setCount changes it.
        cnt   = 0;

        // 部品獲得。
        String backColor="";

        // Only the "normal" login panel takes colours and fonts from parameters; any other value
        // gives a white background and default fonts.
        if (this.getParameter("USELOGINPANEL").equals("normal")){
            backColor = this.getParameter("BACKGROUND_COLOR_INSIDE");
            if ( (backColor == null) || (backColor.length()==0) ){
                // An empty colour parameter leaves the background unset, so the applet shows its
                // parent's background.
                this.setBackground(null);
            }else{
                // Color.decode accepts forms such as #RRGGBB or 0xRRGGBB and raises
                // NumberFormatException on text it cannot parse.
                this.setBackground( Color.decode(backColor) );
            }
        }else{
            this.setBackground(Color.white);
        }

        this.setLayout(new GridLayout(0,1));

        Panel top        = new Panel(new FlowLayout(FlowLayout.CENTER, 5, 3));
        Panel bottom = new Panel(new FlowLayout(FlowLayout.CENTER, 5, 3));
        Label psLab  = new Label( this.getParameter("LBL_PASSWORD"), Label.RIGHT);
        psTxt = new PswdText();
        visChk       = new Checkbox( this.getParameter("LBL_LOOKUP") );
        okBtn        = new Button( this.getParameter("BTN_OK") );
        canBtn       = new Button( this.getParameter("BTN_CANCEL") );
        clrBtn       = new Button( this.getParameter("BTN_PSWD_CLEAR") );

        String paramColor="";
        if(this.getParameter("USELOGINPANEL").equals("normal")) {
            paramColor = this.getParameter("FONT_COLOR");
            if ( (paramColor != null) && (paramColor.length() != 0) ) {
                Color fontColor = Color.decode(paramColor);
                psLab.setForeground(fontColor);
                visChk.setForeground(fontColor);
            }
        }

        if (this.getParameter("USELOGINPANEL").equals("normal")) {

            String paramSize = this.getParameter("FONT_SIZE");
            String paramBold = this.getParameter("BOLD_TYPE");

            if ((paramBold == null) || (paramBold.length() == 0)) {
                paramBold = "off";
            }
            // FONT_SIZE "5" gives 15 points and "6" gives 18, anything else keeps 12, and only
            // BOLD_TYPE "on" makes the font bold.
            int iFont = 12; //デフォルト値
            if (paramSize != null) {
                if (paramSize.equals("5")) {
                    iFont = 15;
                } else if (paramSize.equals("6")) {
                    iFont = 18;
                }
            }
            int iFontStyle = Font.PLAIN;
            if (paramBold.equals("on")) {
                iFontStyle = Font.BOLD;
            }
            // Fonts are replaced only when they differ from plain 12 point, and never on a runtime
            // whose specification version is 1.3.
            if ((iFontStyle != Font.PLAIN) || (iFont != 12)) {
                boolean isJdk1_3 = false;
                try {
                    String specVer = System.getProperty(
                        "java.specification.version");

                    if (specVer.equals("1.3")) { //JDK1.3系なら
                        isJdk1_3 = true;
                    }
                } catch (Exception ex) {
                }

                if (!isJdk1_3) { //JDK1.3系でなければ
                    try {
                        Font chgFont = new Font("Default", iFontStyle, iFont);
                        if (chgFont != null) {
                            psLab.setFont(chgFont);
                            visChk.setFont(chgFont);
                            okBtn.setFont(chgFont);
                            canBtn.setFont(chgFont);
                            clrBtn.setFont(chgFont);
                            psTxt.setFont(chgFont);
                        }
                    } catch (NullPointerException ne) {
                        System.out.println("Font NG!!");
                        ne.printStackTrace();
                    }
                }

            }
        }

        top.add(psLab);
        top.add(psTxt);
        top.add(visChk);
        bottom.add(okBtn);
        bottom.add(canBtn);
        bottom.add(clrBtn);

        this.add(top);
        this.add(bottom);

        psTxt.setText("");
        // The field starts empty and focused so typing can begin at once.
        psTxt.requestFocus();

        // 事象登録。
        psTxt.addActionListener(this);
        okBtn.addActionListener(this);
        canBtn.addActionListener(this);
        clrBtn.addActionListener(this);
        visChk.addItemListener(this);
    }

    /**
     * ボタン事象処理。
     *
     * @param ev
     */
    public void actionPerformed(ActionEvent ev) {

        Object obj = ev.getSource();

        if (obj == psTxt) {

            // Commands are those PswdText fires from keyPressed; any other command from the field
            // is ignored.
            String cmd = ev.getActionCommand();

            // Backspace passes false because PswdText leaves the key unconsumed and the field
            // already deletes the character itself.
            if (cmd.equals(PswdText.BACK_SPACE)) {
                // 〈BS〉
                this.subChr(false);
            }else if (cmd.equals(PswdText.DELETE)) {
                // 〈DELETE〉
                this.clearChr();
            }else if (cmd.equals(PswdText.ENTER)) {
                // 〈ENTER〉
                this.doSubmit();
            }
        }
        else if (obj == okBtn) {
            // 〈OK〉
            this.doSubmit();
        }
        else if (obj == canBtn) {
            // 〈CANCEL〉
            this.doCancel();
        }
        else if (obj == clrBtn) {
            // 〈CLEAR〉
            this.clearChr();
        }
    }

    /**
     * パスワード表示 事象処理。
     *
     * @param ev
     */
    public void itemStateChanged(ItemEvent ev) {

        Object obj = ev.getSource();

        if (obj == visChk) {
            this.setEcho(visChk.getState());
        }
    }


    //-----------------------------------------------------------------------------

    /**
     * OKボタン押下時。
     */
    public void doSubmit() {

        //JavaScript関数 check() 実行
        JSObject win = JSWindow.getWindow(this);
        // Submission is left to the page's check function; nothing is read or sent from here.
        win.call("check", null);
    }

    /**
     * CANCELボタン押下時。
     */
    public void doCancel() {
        //結果表示のJavaScript呼び出し
        JSObject win = JSWindow.getWindow(this);
        // Cancel reports "NG" for doFixPassword to the page's situate function.
        win.call("situate", new String[] { "doFixPassword", "NG" });
    }

    /**
     * パスワード部品を設定する。渡す前に上位から setCount() は済ませておく。
     *
     * @param str パスワード部品
     */
    public void setText(String str) {

        // Replaces only the visible text; the position maps are not touched.
        psTxt.setText(str);
    }

    /**
     * パスワード部品を取得する。
     *
     * @return パスワード部品
     */
    public String getText() {

        return new String(psTxt.getText());
    }

    /**
     * 暗記番号の枠番 cnt を上位から設定する。
     * @param cnt
     */
    public void setCount(int cnt) {

        // Slot numbers of 2 or more are ignored and the current slot is kept.
        if ( cnt >= point.length ) {
            return;
        }
        this.cnt = cnt;
    }

    /**
     * ボックス情報を連結。上位から setCount() は済ませておく。
     * @param idx
     * @param num
     */
    public void addChr(int idx, String num) {

        if (num == null) {
            return;
        }

        // 桁推移計算～登録。
        String str = psTxt.getText();
        int len = str.length();

        // 最大許容を超えた場合。
        if ( (len + num.length()) > psTxt.getMaxLength() ) {
            return;
        }

        // The key is the text length before appending, which is the chunk's start position, and it
        // maps to the box index idx.
        point[cnt].put(new Integer(len), new Integer(idx));

        psTxt.setText(str + num);

        this.setFocus();
    }

    /**
     * ボックス情報を減算。上位から setCount() は済ませておく。
     * @param chara
     */
    public void subChr(boolean chara) {

        String str = psTxt.getText();
        int len = str.length();

        if (len <= 0) {
            return;
        }

        // Removes the entry keyed by the last character's position; with one-character chunks that
        // is the chunk being removed.
        point[cnt].remove(new Integer(len - 1));

        // With false only the map changes, for callers whose text is shortened elsewhere.
        if (chara == true) { psTxt.setText(str.substring(0, len - 1)); }
    }

    /**
     * 暗記番号の部品を全削除。上位から setCount() は済ませておく。
     */
    public void clearChr() {

        // Only the current slot is cleared; bufClear empties both.
        point[cnt].clear();
        psTxt.setText("");

        this.setFocus();
    }

    /**
     * ボックス情報を全削除。
     */
    public void bufClear() {

        for (int i=0; i<point.length; i++) {
            point[i].clear();
        }
    }

    /**
     * 暗記番号 1 と 2 のボックス情報が一致するかチェックする。
     */
    public boolean pointCheck() {

        int len1 = point[0].size();
        int len2 = point[1].size();

        // Both slots must record the same number of chunks and, position by position, the same
        // boxes: {0→5, 1→12} matches {0→5, 1→12} but not {0→5, 1→13}.
        if (len1 != len2) { return false; }

        Enumeration enume = point[0].keys();
        while (enume.hasMoreElements()) {
            Integer key = (Integer)enume.nextElement();
            Integer value = (Integer)point[0].get(key);
            if (value.equals(point[1].get(key)) == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * フォーカス設定。
     */
    public void setFocus() {

        // The caret goes to the end because PswdText swallows editing keys anywhere else.
        psTxt.setCaretPosition(psTxt.getText().length());
        psTxt.requestFocus();
        this.validate();
    }

    /**
     * エコー表示設定。
     *
     * @param chk
     */
    public void setEcho(boolean chk) {

        if (chk == true) {
            psTxt.setEchoChar((char)0);
        }else{
            psTxt.setEchoChar('*');
        }
        // Setting the same text again redraws it with the new echo character.
        psTxt.setText(psTxt.getText());
        this.setFocus();
    }
}
