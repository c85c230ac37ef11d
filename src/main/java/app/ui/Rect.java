/*
 * A mutable integer rectangle. union grows it to the bounding box of itself and another area; for
 * example, (0,0,10,10) joined with (5,5,10,10) becomes (0,0,15,15). Screen.flushRect flushes
 * exactly this area.
 */
package app.ui;

public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setSize(int w, int h) {
        this.width = w;
        this.height = h;
    }

    public final void union(int x, int y, int w, int h) {
        int minX = this.x < x ? this.x : x;
        int minY = this.y < y ? this.y : y;
        int right1 = this.x + this.width;
        int right2 = x + w;
        int maxRight = right1 > right2 ? right1 : right2;
        int bottom1 = this.y + this.height;
        int bottom2 = y + h;
        int maxBottom = bottom1 > bottom2 ? bottom1 : bottom2;
        this.x = minX;
        this.y = minY;
        this.width = maxRight - minX;
        this.height = maxBottom - minY;
    }
}
