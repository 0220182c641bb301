/*
 * Shared helper for the screens of a NanakoApplet: it holds login and password widgets, a status
 * label and a panel pair in which imgPan wraps boxPan, and offers layout, listener, echo and
 * validation utilities. getDspBox decodes a password description into per-box sequence numbers and
 * a masked string. boxDraw turns that array into WallPanel grids of ImgButton inside boxPan, and
 * isActBtn later recognises clicks on those buttons by their two-level parent chain. Images are
 * cached in the applet's walImg and btnImg fields, so each one is loaded only once across calls.
 */
package jp.co.caldabex.nanako.client;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.TextField;
import java.text.StringCharacterIterator;

/**
 * 状態Procサポート・クラス。（スレッド・セーフではない）
 */
public class StatProc {

    //
    // プロテクティブ・メンバ
    //

    // 非継承フィールド
    protected NanakoApplet nako;
    protected int phs;
    protected Message kpMsg   = new Message();
    protected Panel imgPan;
    protected Panel boxPan;

    // 継承フィールド
    protected TextField lgTxt = new TextField(16);
    protected Button lgOkBut  = new Button("Login");
    protected TextField psTxt = new TextField(16);
    protected Button psOkBut  = new Button("OK");
    protected Button psCanBut = new Button("Cancel");
    protected Checkbox ecChk  = new Checkbox("パスワード表示", false);
    protected Label stLab     = new Label("", Label.CENTER);

    /**
     * コンストラクタ。（呼び出し専用）
     */
    protected StatProc(NanakoApplet nanakoObj) {

        nako = nanakoObj;
        if (nako.refNo != null) {
            kpMsg.setReferenceNo(nako.refNo);
        }

        // 画像用パネル登録
        imgPan = new Panel(new FlowLayout(FlowLayout.CENTER,0,0));
        boxPan = new Panel(new FlowLayout(FlowLayout.CENTER,0,0));
        imgPan.add(boxPan);
    }

    /**
     * イベントPrc。
     * 暗記番号のキー処理は下位Prcに移譲。
     *
     * @param evObj
     * @return 返却値
     */
    protected int evProc(Object evObj) {

        NanakoApplet nako = this.nako;

        return 2;
    }

    /**
     * レイアウト・マネージャに従いコンポーネントをパネルに追加する。
     *
     * @param layout
     * @param panel
     * @param comp
     */
    protected void addComp(LayoutManager layout, Panel panel, Component[] comp) {

        // The panel is emptied first, so the given array fully replaces its children.
        panel.removeAll();
        panel.setLayout(layout);

        // Layouts other than Flow, Grid and Border leave the panel empty.
        if ( (layout instanceof FlowLayout) || (layout instanceof GridLayout) ) {
            for (int i = 0; i < comp.length; i++) {
                panel.add(comp[i]);
            }
        }else if (layout instanceof BorderLayout) {
            // Array position selects the region: 0 NORTH, 1 CENTER, 2 SOUTH, 3 WEST, 4 EAST; with
            // 3 components only north, center and south are filled, entries past index 4 are
            // ignored and null entries leave their region empty.
            Object[] border = {BorderLayout.NORTH, BorderLayout.CENTER, BorderLayout.SOUTH, BorderLayout.WEST, BorderLayout.EAST};

            int len = border.length;
            if (comp.length < len) {
                len = comp.length;
            }
            for (int i = 0; i < len; i++) {
                if (comp[i] != null) {
                    panel.add(comp[i], border[i]);
                }
            }
        }
    }

    /**
     * オブジェクト・リストを事象登録する。
     *
     * @param list
     */
    protected void addList(Object[] list) {

        for (int i = 0; i < list.length; i++) {
            // The check is on the array's runtime type, so an Object[] holding buttons gets no
            // listener; every element must match that type, and each is wired to the NanakoApplet.
            if (list instanceof Button[]) {
                ((Button)list[i]).addActionListener(nako);
            }else if (list instanceof TextField[]) {
                ((TextField)list[i]).addActionListener(nako);
            }else if (list instanceof Checkbox[]) {
                ((Checkbox)list[i]).addItemListener(nako);
            }
        }
    }

    /**
     * エコー表示の切り替え
     *
     * @param txt
     * @param chk
     */
    protected void chgEcho(TextField txt, Checkbox chk) {

        if (chk.getState() == true) {
            // Echo character 0 shows the text in clear; setting the same text again makes the
            // field redraw with the new echo.
            txt.setEchoChar((char)0);
        }else{
            txt.setEchoChar('*');
        }
        txt.setText(txt.getText());
    }

    /**
     * コード文字列チェック
     *
     * @param str
     * @return boolean
     */
    protected boolean isCode(String str) {

        // Only ASCII letters and digits pass; an empty string passes too, since the loop never
        // runs.
        final String permit = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

        StringCharacterIterator sci = new StringCharacterIterator(str);
        for (char ch=sci.first(); ch!=StringCharacterIterator.DONE; ch=sci.next()) {
            if(permit.indexOf(ch) == -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * ボックスの描画
     *
     * @param boxPan
     * @param dispBox
     */
    protected void boxDraw(Panel boxPan, byte[][][] dispBox) {
        boxPan.removeAll();

        if (nako.btnNam == null) { return; } // ボックス画像なし

        // Sizes come from the first block, so dispBox needs at least one block, row and column.
        int conf = dispBox.length;
        int line = dispBox[0].length;
        int colm = dispBox[0][0].length;

        ImgButton[] boxButton = new ImgButton[conf*line*colm];
        GridLayout boxLayout  = new GridLayout(line, colm);
        Color boxBGColor      = new Color(0, 0, 0);
        Color btBGColor       = new Color(128, 128, 255);
        int point = 0;

/// 画像の取得 ///////////////////////////////////////////////////////////////////////////
        MediaTracker mtk = new MediaTracker(nako);

        // Wallpaper and button images are requested only when not yet cached on the applet, and
        // point counts new requests so that the wait below is skipped when everything is already
        // loaded.
        for (int i=0; i<conf; i++) {
            if (nako.walImg == null) {
                nako.walImg = nako.getImage(nako.getCodeBase(), nako.walNam);
                mtk.addImage(nako.walImg, 1);
                point++;
            }
            for (int j=0; j<line; j++) {
                for (int k=0; k<colm; k++) {
                    int lb = dispBox[i][j][k];

                    // A label beyond the image list stops drawing, leaving boxPan empty because it
                    // was cleared above.
                    if (lb >= nako.btnNam.length) { return; }   // ボックス画像範囲外

                    // Empty cells (-1) still need image 0, which their disabled buttons show.
                    if (lb < 0) { lb = 0; }
                    if (nako.btnImg[lb] == null) {
                        nako.btnImg[lb] = nako.getImage(nako.getCodeBase(), nako.btnNam[lb]);
                        mtk.addImage(nako.btnImg[lb], 1);
                        point++;
                    }
                }
            }
        }
        if (point > 0) {
            try {
                // Waits at most 4000 ms for the images under ID 1; an interruption is only printed
                // and drawing continues.
                mtk.waitForID(1, 4000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
///////////////////////////////////////////////////////////////////////////////////

/// 描画 ///////////////////////////////////////////////////////////////////////////
        point = 0;
        for (int i=0; i<conf; i++) {
            // Each block becomes one wallpapered panel with a line-by-colm grid, 8-pixel insets
            // and 4-pixel cleared margins.
            WallPanel pn = new WallPanel(nako.walImg);

            pn.setLayout(boxLayout);
            pn.setBackground(boxBGColor);

            pn.setIst(8, 8, 8, 8);
            pn.setMgn(4, 4, 4, 4);

            for (int j=0; j<line; j++) {
                for (int k=0; k<colm; k++) {
                    byte lbTxt = dispBox[i][j][k];

                    ImgButton bt;
                    // Numbered cells show their number as the label and send clicks to the applet;
                    // cells marked -1 get a disabled blank button.
                    if (lbTxt >= 0) {
                        bt = new ImgButton(nako.btnImg[lbTxt], Byte.toString(lbTxt));
                    }
                    else {
                        bt = new ImgButton(nako.btnImg[0], "");
                        bt.setEnabled(false);
                    }

                    bt.setBackground(btBGColor);
                    bt.addActionListener(nako);

                    pn.add(bt);

                    boxButton[point] = bt;
                    point++;
                }
            }
            boxPan.add(pn);
        }
//////////////////////////////////////////////////////////////////////////////////
    }

    /**
     * ボックス・ボタンの実動作有りをチェック。
     *
     * @param evObj
     * @param boxPan
     * @return
     */
    protected boolean isActBtn(Component evObj, Container boxPan) {

        Component parent = evObj;

        if (boxPan == null) { return false; }

        // Two steps up reach the WallPanel and then the panel holding it, matching the button,
        // WallPanel, boxPan nesting built by boxDraw; any other depth returns false.
        for (int i=0; i<2; i++) {
            if (parent == null) { return false; }
            parent = parent.getParent();
        }

        if (parent != boxPan) { return false; }

        return true;
    }

    /**
     * ボックスを得る
     *
     * @param numbox
     * @param pswdinf
     * @param dispbox
     * @param pswd
     * @return boolean
     */
    protected boolean getDspBox(int numbox, String pswdinf, byte[][][] dispbox, StringBuffer pswd) {

        for (int i=0; i<dispbox.length; i++) {
            for (int j=0; j<dispbox[i].length; j++) {
                for (int k=0; k<dispbox[i][j].length; k++) {
                    // Every cell starts as -1, which boxDraw shows as a disabled blank button.
                    dispbox[i][j][k] = -1;
                }
            }
        }

        // pswdinf is a sequence of tokens: 'F' plus one character copied as is, or 'P' plus two
        // decimal digits naming a box that gets the next number from 1 and adds '*' to pswd; e.g.
        // "F7P05" yields "7*" and gives box 5 the number 1.
        for (int i=1, pos=0; pos<pswdinf.length();) {
            if (pswdinf.charAt(pos) == 'F') {
                try {
                    pswd.append(pswdinf.charAt(pos + 1));
                } catch (Exception ex) {
                    return false; // StringIndexOutOfBoundsException
                }
                pos+=2;
            }
            else if (pswdinf.charAt(pos) == 'P') {
                int boxno;
                try {
                    boxno = Integer.parseInt(pswdinf.substring(pos + 1, pos + 3));
                } catch (Exception ex) {
                    return false; // NumberFormatException , StringIndexOutOfBoundsException
                }
                pswd.append("*");

                // The box number packs block, row and column in two bits each: 21 (binary 010101)
                // is block 1, row 1, column 1, so dispbox needs as many blocks as the highest
                // block number used.
                dispbox[(boxno >> 4) & 3][(boxno >> 2) & 3][(boxno) & 3] = (byte)i++;
                pos+=3;
            }
            else {
                // Any other token letter fails, and pswd may already hold characters appended
                // before the failure.
                return false;
            }
        }

        return true;
    }
}
