/*
 * An animated splash screen that cuts the logo into 8x8 tiles and reveals them in shuffled order
 * over a framed background made of 32-pixel tiles. setBuffer must run before run, because paint
 * first copies that prebuilt background. run is meant for its own thread: it draws about every 25
 * ms and reveals one more tile per frame than the last. Once every tile is revealed, an
 * IntroTimeout thread calls stop about 1.5 s later, which ends the loop. Keys are ignored.
 */
package app.ui;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroScreen extends Screen implements Runnable {
    /**
     * This is volatile because stop is called from the IntroTimeout thread while run loops on
     * another thread.
     */
    private volatile boolean running = true;
    /**
     * A permutation of tile indices 0..rows*cols-1, filled and shuffled in the constructor.
     */
    private byte[] order;
    /**
     * run sets these flags as tiles are revealed, and paint reads them.
     */
    private boolean[] tileDrawn;
    private int rows;
    private int cols;
    /**
     * The count of reveal steps done, which is also the next index into order.
     */
    private int revealed;
    private Image bgImage;
    private Image logoImage;
    /**
     * Overwritten in the constructor with the centring margin.
     */
    private int offsetX = 8;
    private int offsetY = 8;
    private int logoWidth;
    private int logoHeight;
    /**
     * The prebuilt background frame. It stays null until setBuffer is called.
     */
    private Image buffer = null;
    private final Object lock = new Object();
    private int screenWidth;
    private int screenHeight;

    public static final IntroScreen create(GameScreen canvas) {
        Image bg;
        Image logo;
        // create returns null instead of a screen when either image load throws.
        try {
            bg = Image.createImage("/lib-intro_bg.png");
            logo = Image.createImage("/lib-intro_ralvidor_logo.png");
        } catch (Exception e) {
            return null;
        }
        return new IntroScreen(canvas, bg, logo);
    }

    private IntroScreen(GameScreen canvas, Image bg, Image logo) {
        super(canvas);
        this.bgImage = bg;
        this.logoImage = logo;
        this.screenWidth = this.canvas.getWidth();
        this.screenHeight = this.canvas.getHeight();
        if (bg == null) {
            throw new NullPointerException();
        }
        this.logoWidth = this.logoImage.getWidth();
        this.logoHeight = this.logoImage.getHeight();
        // Partial tiles beyond a multiple of 8 are dropped. For example, a 100x50 logo gives 12
        // cols and 6 rows.
        this.rows = this.logoHeight / 8;
        this.cols = this.logoWidth / 8;
        this.order = new byte[this.rows * this.cols];
        for (int i = 0; i < this.order.length; i++) {
            this.order[i] = (byte) i;
        }
        this.tileDrawn = new boolean[this.rows * this.cols];
        for (int i = 0; i < this.tileDrawn.length; i++) {
            this.tileDrawn[i] = false;
        }
        // Shuffle the order in which the 8x8 logo tiles are revealed
        Random random = new Random();
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < this.order.length; i++) {
                // j is drawn from i..length-1. Masking with 0x7fffffff clears the sign bit, so the
                // modulo result is never negative.
                int j = i + (random.nextInt() & 0x7fffffff) % (this.order.length - i);
                byte tmp = this.order[j];
                this.order[j] = this.order[i];
                this.order[i] = tmp;
            }
        }
        // The margins centre the largest whole grid of 32-pixel tiles. For example, width 176
        // gives fullW 160 and offsetX 8.
        int fullW = this.screenWidth / 32 * 32;
        int fullH = this.screenHeight / 32 * 32;
        this.offsetX = (this.screenWidth - fullW) / 2;
        this.offsetY = (this.screenHeight - fullH) / 2;
    }

    public final void run() {
        // batch grows by one each frame, and the loop below reveals batch+1 tiles (k runs
        // 0..batch). The first frame reveals 2 tiles, the second 3, and so on.
        int batch = 1;
        int batchLimit = 64;
        Thread thread = null;
        while (this.running) {
            try {
                long startTime = System.currentTimeMillis();
                for (int k = 0; k <= batch && this.revealed < this.order.length; k++) {
                    byte b = this.order[this.revealed++];
                    this.tileDrawn[b] = true;
                }
                batch++;
                // The null check on thread ensures only one timeout starts, since the loop keeps
                // drawing until stop.
                if (this.revealed >= this.order.length && thread == null) {
                    thread = new Thread(new IntroTimeout(this));
                    thread.start();
                }
                // Draws straight into the canvas graphics. refresh then goes through flushArea,
                // which repaints again only if this is the current screen.
                this.paint(this.canvas.graphics);
                this.refresh();
                // Aims for a 25 ms frame. If the frame took longer, delay is negative and sleep
                // throws IllegalArgumentException. The outer catch swallows it, so the next frame
                // starts at once.
                long delay = 25L - (System.currentTimeMillis() - startTime);
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {}
            } catch (Exception e) {}
        }
    }

    public final void onKey(int keyCode) {}

    protected final void paintOverlay(Graphics graphics) {}

    /**
     * Copies the background, then draws each revealed tile inside the screen-centred logo. Tile b
     * sits at column b % cols and row b / cols. For example, b = 13 with 12 cols is drawn at (8,
     * 8) within the logo.
     */
    public final void paint(Graphics graphics) {
        graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < this.tileDrawn.length; i++) {
            if (this.tileDrawn[i]) {
                byte b = this.order[i];
                int tx = b % this.cols * 8;
                int ty = b / this.cols * 8;
                this.drawTile(graphics, this.logoImage, (this.screenWidth - this.logoWidth >> 1) + tx, (this.screenHeight - this.logoHeight >> 1) + ty, 8, 8, tx, ty);
            }
        }
    }

    /**
     * Builds a framed background from 32x32 tiles read out of a 3x3 grid in bgImage. Corners use
     * source offsets 0 and 64, and edges and the centre use the 32 offsets. Inner rows and columns
     * repeat the middle tiles. With fewer than two tiles across, innerCols is zero or negative and
     * the loops skip.
     */
    private void drawBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        int tileCols = this.screenWidth / 32;
        int tileRows = this.screenHeight / 32;
        this.drawTile(graphics, this.bgImage, this.offsetX, this.offsetY, 32, 32, 0, 0);
        int x = 32 + this.offsetX;
        int y0 = this.offsetY;
        int innerCols = tileCols - 2;
        int innerRows = tileRows - 2;
        for (int c = 0; c < innerCols; c++) {
            this.drawTile(graphics, this.bgImage, x, y0, 32, 32, 32, 0);
            x += 32;
        }
        this.drawTile(graphics, this.bgImage, this.screenWidth - this.offsetX - 32, this.offsetY, 32, 32, 64, 0);
        int y = 32 + this.offsetY;
        for (int r = 0; r < innerRows; r++) {
            this.drawTile(graphics, this.bgImage, this.offsetX, y, 32, 32, 0, 32);
            this.drawTile(graphics, this.bgImage, this.screenWidth - this.offsetX - 32, y, 32, 32, 64, 32);
            int x2 = 32 + this.offsetX;
            for (int c = 0; c < innerCols; c++) {
                this.drawTile(graphics, this.bgImage, x2, y, 32, 32, 32, 32);
                x2 += 32;
            }
            y += 32;
        }
        this.drawTile(graphics, this.bgImage, this.offsetX, this.screenHeight - 32 - this.offsetY, 32, 32, 0, 64);
        this.drawTile(graphics, this.bgImage, this.screenWidth - this.offsetX - 32, this.screenHeight - 32 - this.offsetY, 32, 32, 64, 64);
        int x3 = 32 + this.offsetX;
        int y3 = this.screenHeight - 32 - this.offsetY;
        for (int c = 0; c < innerCols; c++) {
            this.drawTile(graphics, this.bgImage, x3, y3, 32, 32, 32, 64);
            x3 += 32;
        }
    }

    /**
     * Paints black and the frame once, so each frame only copies this image. The image must be
     * mutable, because getGraphics throws on immutable images.
     */
    public final void setBuffer(Image buffer) {
        this.buffer = buffer;
        Graphics graphics = buffer.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        this.drawBackground(graphics);
    }

    // Draws a w x h region of the image at (srcX, srcY) to (x, y) by clipping
    private void drawTile(Graphics graphics, Image image, int x, int y, int w, int h, int srcX, int srcY) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        // Restores the caller's clip so later drawing is not confined to this tile.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void stop() {
        // This only lets the run loop exit after its current frame. It does not change the
        // canvas's current screen.
        this.running = false;
    }
}
