/*
 * A full-screen GameCanvas that hosts one Screen at a time. Key presses go to the current Screen,
 * and screens draw into the shared off-screen graphics and flush through this canvas. A static
 * initializer loads the font image and stores its handle and line height in static fields that
 * menu drawing reads. Static helpers load images from the JAR root and fill or copy rectangles.
 */
package app.ui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
    private Screen currentScreen;
    /**
     * This is the canvas's off-screen buffer, fetched once in the constructor. Screens draw into
     * it before flushGraphics shows it.
     */
    Graphics graphics;
    public static int font;
    public static int fontHeight;
    private boolean fallbackEnabled = true;

    static {
        try {
            // createFont or configure may throw IOException, which is swallowed. font then stays
            // 0, and fontHeight is still read from it below.
            font = GameSnapshot.createFont(loadImage("font.png"));
            GameSnapshot.configure(font, 0, 1);
        } catch (IOException e) {
        }
        fontHeight = GameSnapshot.getFontHeight(font);
    }

    public GameScreen() {
        // Passing false keeps game-action keys delivered to keyPressed instead of suppressing
        // them.
        super(false);
        this.setFullScreenMode(true);
        this.graphics = this.getGraphics();
    }

    // Soft keys map to custom actions 29-31; digit, '*' and '#' keys only fall back
    // to standard game actions while fallbackEnabled is set.
    public final int getGameAction(int keyCode) {
        int action = 0;
        if (keyCode == -6) {
            action = 30;
        }
        if (keyCode == -7) {
            action = 31;
        }
        if (keyCode == -11) {
            action = 29;
        }
        // For example, KEY_NUM5 gives 0 while fallbackEnabled is false, and gives the superclass
        // mapping while it is true. Keys outside the digit, '*' and '#' range always get the
        // superclass mapping.
        if (action == 0 && (this.fallbackEnabled || (keyCode < KEY_NUM0 || keyCode > KEY_NUM9) && keyCode != KEY_STAR && keyCode != KEY_POUND)) {
            action = super.getGameAction(keyCode);
        }
        return action;
    }

    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        // The current screen is read at press time, so after setCurrentScreen the new screen
        // receives keys.
        Screen screen = this.getCurrentScreen();
        if (screen != null) {
            screen.onKey(keyCode);
        }
    }

    public static final Image loadImage(String s) {
        String path;
        // A bare name such as "font.png" becomes "/font.png" so it resolves from the JAR root. An
        // empty string throws here on charAt(0).
        if (s.charAt(0) != '/') {
            path = new StringBuffer().append("/").append(s).toString();
        } else {
            path = s;
        }
        try {
            return Image.createImage(path);
        } catch (IOException e) {
        }
        // An unreadable image yields null rather than an exception, so callers must check the
        // result.
        return null;
    }

    public static final void drawSprite(Graphics graphics, Image image, int x, int y, int w, int h, int srcX, int srcY) {
        // Copies the w x h region at (srcX, srcY) without transform, with anchor 0, which is
        // top-left.
        graphics.drawRegion(image, srcX, srcY, w, h, 0, x, y, 0);
    }

    public static final void fillColorRect(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    public final Screen getCurrentScreen() {
        return this.currentScreen;
    }

    /**
     * This only changes which screen receives keys and may paint in flushArea. It does not
     * repaint.
     */
    public final void setCurrentScreen(Screen currentScreen) {
        this.currentScreen = currentScreen;
    }
}
