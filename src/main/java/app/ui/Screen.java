/*
 * Base class for content shown on a GameScreen. Subclasses paint themselves and an overlay into
 * the canvas's shared graphics and handle keys. Flushing repaints under a lock on the canvas, but
 * only while this screen is current, and then shows the requested area. This lets a screen that is
 * not current call refresh without drawing over the active one.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    protected GameScreen canvas;

    public Screen(GameScreen canvas) {
        this.setCanvas(canvas);
    }

    public abstract void paint(Graphics graphics);

    protected abstract void paintOverlay(Graphics graphics);

    public abstract void onKey(int keyCode);

    public final int mapKey(int keyCode) {
        // Without a canvas this returns 0, which matches no game action.
        return this.canvas != null ? this.canvas.getGameAction(keyCode) : 0;
    }

    private final void setCanvas(GameScreen canvas) {
        this.canvas = canvas;
    }

    public final int getScreenHeight() {
        return this.canvas != null ? this.canvas.getHeight() : 0;
    }

    public final int getScreenWidth() {
        return this.canvas != null ? this.canvas.getWidth() : 0;
    }

    public final void flush() {
        if (this.canvas == null) {
            return;
        }
        this.flushArea(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
    }

    // Repaints only when this screen is the canvas's current one, then flushes the area
    public final void flushArea(int x, int y, int w, int h) {
        if (this.canvas == null) {
            return;
        }
        synchronized (this.canvas) {
            if (this.canvas.getCurrentScreen() == this) {
                // paint runs before paintOverlay, so overlays such as MenuScreen's Back label are
                // drawn on top.
                this.paint(this.canvas.graphics);
                this.paintOverlay(this.canvas.graphics);
            }
        }
        // This runs even when the screen is not current, showing whatever the buffer already
        // holds.
        this.canvas.flushGraphics(x, y, w, h);
    }

    public final void refresh() {
        this.flush();
    }

    public final void flushRect(Rect rect) {
        this.flushArea(rect.x, rect.y, rect.width, rect.height);
    }
}
