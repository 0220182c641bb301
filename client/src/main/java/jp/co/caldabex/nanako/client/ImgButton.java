/*
 * An AWT canvas that acts as a clickable image button. It paints one image and shifts it one pixel
 * right and down while the left button is held over it. On a left release that ends such a press,
 * it sends an ActionEvent to the registered listeners. The pressed flag is the shared state:
 * mousePressed sets it, mouseDragged switches it by whether the pointer is inside the bounds, and
 * mouseReleased fires only when it is still set, then clears it. The comment text is kept for
 * callers that read it back through getComment.
 */
package jp.co.caldabex.nanako.client;

import java.awt.AWTEventMulticaster;
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 *<p>タイトル: ImgButton</p>
 *<p>説明: イメージボタンクラス</p>
 */
class ImgButton extends Canvas implements MouseListener, MouseMotionListener {
    // リスナー
    protected transient ActionListener listener = null;
    // イメージ
    private Image img = null;
    // 説明文
    private String text = "";
    // 押下状態
    private boolean pressed = false;


    /**
     * 構築
     *
     * @param image イメージ
     * @param comment 説明文
     */
    public ImgButton(Image image,String comment) {
        addMouseListener(this);
        addMouseMotionListener(this);
        img = image;

        int width=0,height=0;
        if(image != null){
            // Width and height are read once here, and nothing in this class resizes the component
            // later. AWT returns -1 for either while the image's size is not yet known.
            width = img.getWidth(this);
            height = img.getHeight(this);
        }

        // サイズ設定
        setSize(width,height);

        // 説明文設定
        text = (comment != null) ? comment : "";
    }

    /**
     * 説明文取得
     *
     * @return 説明文
     */
    public String getComment(){
        return text;
    }

    /**
     * 描画
     *
     * @param graph
     */
    public void paint(Graphics graph) {
        // Pixel offset applied while pressed, giving the sunken look.
        int sink = 1;

        // 非表示
        if(img == null){
            // With no image the canvas paints nothing; the constructor sized it 0 by 0 in that
            // case.
            return;
        }

        // イメージ表示
        int x=0,y=0;
        if (pressed) {
            x = sink;
            y = sink;
        }
        graph.drawImage(img, x, y,this);
    }

    /**
     * アクションリスナー追加
     *
     * @param l アクションリスナー
     */
    public synchronized void addActionListener(ActionListener l) {
        if (l != null) {
            // AWTEventMulticaster chains listeners, so several can be added and each one receives
            // the event; a null argument is ignored.
            listener = AWTEventMulticaster.add(listener, l);
        }
    }

    /**
     * アクションリスナー削除
     *
     * @param l アクションリスナー
     */
    public synchronized void removeActionListener(ActionListener l) {
        if (l != null) {
            listener = AWTEventMulticaster.remove(listener, l);
        }
    }

    /**
     * マウス(左)押下
     *
     * @param ev マウスイベント
     */
    public void mousePressed(MouseEvent ev) {

        // 左以外
        if((ev.getModifiers() & MouseEvent.BUTTON1_MASK) == 0){
            return;
        }

        // 押下状態にする
        pressed = true;

        // 再描画
        repaint();
    }

    /**
     * マウス(左)解放
     *
     * @param ev マウスイベント
     */
    public void mouseReleased(MouseEvent ev) {

        // 左以外
        if((ev.getModifiers() & MouseEvent.BUTTON1_MASK) == 0){
            return;
        }

        // イベント
        if (pressed && listener != null) {

            // 修飾キーのみ引き渡す
            int mod = ev.getModifiers();
            // Keeps only the Shift, Ctrl, Meta and Alt bits, so the mouse-button bit from the
            // release is not passed on as a modifier.
            mod &= (MouseEvent.SHIFT_MASK | MouseEvent.CTRL_MASK |
                    MouseEvent.META_MASK | MouseEvent.ALT_MASK);

            // The command string is empty, so listeners tell buttons apart by the event source or
            // by reading the comment through getComment.
            listener.actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"",mod));
        }
        // 解放状態にする
        pressed = false;

        // 再描画
        repaint();
    }

    /**
     * マウス(左)移動
     *
     * @param ev マウスイベント
     */
    public void mouseDragged(MouseEvent ev) {

        // 左以外
        if((ev.getModifiers() & MouseEvent.BUTTON1_MASK) == 0){
            return;
        }

        // 位置取得
        int posX = ev.getX();
        int posY = ev.getY();

        // ボタン領域取得
        Dimension dim = getSize();

        // Dragging off the canvas clears the pressed state and dragging back sets it again, so a
        // release outside the bounds fires nothing.
        if (posX >= 0 && posX < dim.width && posY >= 0 && posY < dim.height) {
            pressed = true;
        } else {
            pressed = false;
        }
        repaint();
    }

    /**
     * マウス移動
     *
     * @param ev マウスイベント
     */
    public void mouseMoved(MouseEvent ev) {
    }
    public void mouseEntered(MouseEvent ev) {
    }
    public void mouseExited(MouseEvent ev) {
    }
    public void mouseClicked(MouseEvent ev) {
    }
}
