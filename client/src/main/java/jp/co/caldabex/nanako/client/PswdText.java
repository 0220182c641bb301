/*
 * Restricts a masked password field so its text can only change at the end, and turns Enter,
 * Backspace and Delete of the whole text into action events with the ENTER, BACK_SPACE and DELETE
 * commands. The field registers itself as its own key listener, so keyPressed sees each key before
 * the text changes and can veto it with consume(). Listeners added with addActionListener receive
 * these commands through processActionEvent.
 */
package jp.co.caldabex.nanako.client;

import java.awt.Color;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * パスワード入力TextField。（スレッドセーフではない）
 */
public class PswdText extends TextField implements KeyListener {

    /**
     * Action command strings that listeners compare against the command of each event this field
     * fires.
     */
    public static final String ENTER        = "ENTER";
    public static final String DELETE       = "DELETE";
    public static final String BACK_SPACE   = "BACK_SPACE";

    /**
     * Upper bound on text length enforced in keyPressed; nothing in this class changes it, so it
     * stays 64.
     */
    private int maxLength = 64;

    /** コンストラクタ。 */
    public PswdText() {
        super();
        this.setColumns(16);
        this.setEchoChar('*');
        this.setBackground(Color.white);
        this.addKeyListener(this);
    }

    /** 入力可能文字数取得 */
    public int getMaxLength(){
        return this.maxLength;
    }

    /** キー・イベント通知。 */
    public void keyPressed(KeyEvent ev) {
        int keycode = ev.getKeyCode();
        int len = this.getText().length();

        if (keycode == KeyEvent.VK_TAB) {
            // タブキーはフォーカス推移に任せる。
            return;
        }else if (keycode == KeyEvent.VK_ENTER) {
            // キー入力を消費して送信を通知。
            ev.consume();
            this.processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ENTER));
            return;
        }

        // フィルタリング。
        if (this.getSelectionStart() != this.getSelectionEnd()) {
            // 範囲選択中。
            if (keycode == KeyEvent.VK_DELETE && (this.getSelectionStart() == 0 && this.getSelectionEnd() == len)) {
                // 〈DELETE〉キーで全削除
                this.processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, DELETE));
                // The key is not consumed, so the field itself also deletes the selected text
                // while listeners reset their own state.
                return;
            }else if((keycode == KeyEvent.VK_RIGHT) || (keycode == KeyEvent.VK_END)){
                // 〈→〉〈END〉キー以外の移動はキャンセル。
            }else{
                // Every other key while text is selected is swallowed, including characters,
                // Backspace and Delete of a partial selection, so a selection can only be cleared
                // as a whole or collapsed with Right or End.
                ev.consume();
                return;
            }
        }else if (this.getCaretPosition() == len) {
            // 暗記番号末尾カーソル時

            if((keycode == KeyEvent.VK_UP) || (keycode == KeyEvent.VK_LEFT) || (keycode == KeyEvent.VK_HOME)){
                // 〈←〉〈↑〉〈HOME〉キーの移動はキャンセル。
                ev.consume();
                return;
            }
        }else if((keycode == KeyEvent.VK_RIGHT) || (keycode == KeyEvent.VK_END)){
            // 〈→〉〈END〉キー以外の移動はキャンセル。
        }else{
            // With the caret inside the text only Right and End pass, so editing in the middle is
            // blocked; for example, with the caret at 2 of 5 characters, pressing a letter is
            // consumed.
            ev.consume();
            return;
        }

        // Backspace is fired as BACK_SPACE but not consumed, so the field still removes the last
        // character itself; it is checked before the length limit so a full field can still
        // shrink.
        if (keycode == KeyEvent.VK_BACK_SPACE) {
            // 〈BACK_SPACE〉キーが押されたとき
            this.processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, BACK_SPACE));
        }else if (len >= maxLength) {
            // 入力可能文字が無くなった。
            if((keycode == KeyEvent.VK_RIGHT) || (keycode == KeyEvent.VK_END)){
                // 〈→〉〈END〉キーの移動はキャンセルしない。
            }else{
                // At maxLength, e.g. 64 characters, any further character is consumed here, while
                // Right and End fall through unchanged.
                ev.consume();
                return;
            }
        }
    }

    /** ダミー */
    public void keyReleased(KeyEvent ev) {}

    /** ダミー */
    public void keyTyped(KeyEvent ev) {}
}
