/*
 * Thin wrapper over a MIDP Graphics, which GameCanvas.paint replaces on each paint. Most methods
 * forward directly, drawImage unwraps an Image2, and fillTriangle rasterises a triangle itself as
 * horizontal lines.
 */
import javax.microedition.lcdui.Graphics;

public final class Graphics2 {
    /**
     * Replaced on every paint, so it is valid only while that paint call runs.
     */
    Graphics graphics;

    protected Graphics2() {
    }

    public final void drawImage(Image2 image, int x, int y, int anchor) {
        graphics.drawImage(image.image, x, y, anchor);
    }

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    /**
     * For each row from minY to maxY, every non-horizontal edge spanning the row gives an x by
     * integer interpolation that widens [left, right]. Example: (0,0), (10,10), (0,10) at row 5
     * gives x 0 from the third edge and x 5 from the first, so it draws 0 to 5.
     */
    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        int minY = y1;
        int maxY = y1;
        if (y2 < y1) {
            minY = y2;
        }
        if (y2 > y1) {
            maxY = y2;
        }
        if (y3 < minY) {
            minY = y3;
        }
        if (y3 > maxY) {
            maxY = y3;
        }
        int dx31 = x1 - x3;
        int dy31 = y1 - y3;
        int dx12 = x2 - x1;
        int dy12 = y2 - y1;
        int dx23 = x3 - x2;
        int dy23 = y3 - y2;
        for (int y = minY; y <= maxY; ++y) {
            // Start values 320 and -1 mean no span yet. A first x outside 0 to 319 sets only one
            // side.
            int left = 320;
            int right = -1;
            // The row must lie between the edge's endpoints inclusive, and horizontal edges are
            // skipped, which avoids dividing by zero.
            if ((y3 >= y || y1 >= y) && (y3 <= y || y1 <= y) && y3 != y1) {
                int x = (y - y3) * dx31 / dy31 + x3;
                if (x < 320) {
                    left = x;
                }
                if (x >= 0) {
                    right = x;
                }
            }
            if ((y1 >= y || y2 >= y) && (y1 <= y || y2 <= y) && y1 != y2) {
                int x = (y - y1) * dx12 / dy12 + x1;
                if (x < left) {
                    left = x;
                }
                if (x > right) {
                    right = x;
                }
            }
            if ((y2 >= y || y3 >= y) && (y2 <= y || y3 <= y) && y2 != y3) {
                int x = (y - y2) * dx23 / dy23 + x2;
                if (x < left) {
                    left = x;
                }
                if (x > right) {
                    right = x;
                }
            }
            if (left <= right) {
                graphics.drawLine(left, y, right, y);
            }
        }
    }

    public final void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public final void translate(int dx, int dy) {
        graphics.translate(dx, dy);
    }

    public final void drawString(String text, int x, int y, int anchor) {
        graphics.drawString(text, x, y, anchor);
    }
}
