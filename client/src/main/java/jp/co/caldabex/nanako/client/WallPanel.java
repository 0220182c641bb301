/*
 * Panel that tiles an image across its background, clears strips of chosen width along each edge,
 * and reports configurable insets so that laid-out children stay inside them.
 */
package jp.co.caldabex.nanako.client;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;

//
// 壁紙ライブラリ：
//
class WallPanel extends Panel {

    private Image wallImg = null;
    private Insets ist = new Insets(0, 0, 0, 0);
    private Insets mgn = new Insets(0, 0, 0, 0);

    public WallPanel(Image image) {
        wallImg = image;
    }

    public void paint(Graphics graph) {
        if (wallImg == null) { return; }

        int panelW = getSize().width;
        int panelH = getSize().height;
        int imgW = wallImg.getWidth(this);
        int imgH = wallImg.getHeight(this);

        // 画像サイズ未確定(読込中・失敗)の間は敷き詰めない
        if (imgW > 0 && imgH > 0) {
        // Tiles start at the top-left and step by the image size until the panel is covered; the
        // last row and column are cut off at the edges.
        for (int x = 0; x < panelW; x+=imgW) {
        for (int y = 0; y < panelH; y+=imgH) {
            graph.drawImage(wallImg, x, y, this);
        }
        }
        }

        // Margin strips are cleared to the background colour after tiling, even when no tile was
        // drawn.
        graph.clearRect(0, 0, panelW, mgn.top);
        graph.clearRect(0, 0, mgn.left, panelH);
        graph.clearRect(0, panelH - mgn.bottom, panelW, mgn.bottom);
        graph.clearRect(panelW - mgn.right, 0, mgn.right, panelH);
    }

    public void setMgn(int top, int left, int bottom, int right) {
        mgn = new Insets(top, left, bottom, right);
    }

    public Insets getInsets() {
        // A new object is returned, so callers that change it leave ist unchanged.
        return new Insets(ist.top, ist.left, ist.bottom, ist.right);
    }

    public void setIst(int top, int left, int bottom, int right) {
        ist = new Insets(top, left, bottom, right);
    }
}
