/*
 * Tests GameSnapshot's bitmap font: string widths, word wrapping, and drawing at anchors, by
 * comparing pixel arrays with reference renders. loadFont starts the phone once, builds the font
 * from /font.png and configures it with 0 and 1. The width test switches the middle value to 2 and
 * then restores it. Every image is first filled with GROUND, so any other pixel counts as ink.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameSnapshotTest {
    /**
     * Opaque fill colour; painted and place treat every other value as ink.
     */
    private static final int GROUND = 0xFF00FF00;
    private static final String MESSAGE =
            "Your opponent has left the game. Do you want to wait for a new opponent or go back to the menu?";

    private static int font;

    @BeforeClass
    public static void loadFont() throws Exception {
        com.ralvidor.medievalKings.Phone.start();
        font = GameSnapshot.createFont(Image.createImage("/font.png"));
        GameSnapshot.configure(font, 0, 1);
    }

    @Test
    public void widthAddsUpPerCharWithSpacing() {
        String s = "Checkmate!";
        // The middle configure argument acts as spacing that is added only between adjacent
        // characters.
        GameSnapshot.configure(font, 2, 1);
        int sum = 0;
        for (int i = 0; i < s.length(); i++) {
            sum += GameSnapshot.getStringWidth(font, s.substring(i, i + 1));
        }
        int spaced = GameSnapshot.getStringWidth(font, s);
        int empty = GameSnapshot.getStringWidth(font, "");
        // Restored before the asserts run, so a failure cannot leave spacing 2 in place for the
        // other tests.
        GameSnapshot.configure(font, 0, 1);
        // "Checkmate!" has 10 characters, so its width is the sum of the single widths plus 2 × 9
        // = 18; the empty string is 0 wide.
        assertEquals(sum + 2 * (s.length() - 1), spaced);
        assertEquals(0, empty);
        // é is measured the same as "?".
        assertEquals(GameSnapshot.getStringWidth(font, "?"), GameSnapshot.getStringWidth(font, "\u00e9"));
    }

    @Test
    public void wrappedLinesFitBreakingOnlyAnOverlongWord() {
        String text = "Your opponent has left. Supercalifragilisticexpialidocious is long";
        int width = 60;
        // Each int packs a line's start and end offsets, as line() decodes them. Lines break at
        // spaces, and only a word wider than 60 px is cut into pieces that each fit.
        int[] lines = GameSnapshot.wrapText(text, font, width, true);
        String[] shown = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            shown[i] = line(text, lines[i]);
            assertTrue(shown[i], GameSnapshot.getStringWidth(font, shown[i]) <= width);
        }
        assertEquals("[Your, opponent, has left., Supercali, fragilist, icexpiali, docious, is long]",
                java.util.Arrays.toString(shown));
    }

    @Test
    public void anchorsPlaceTheGlyphsAndStackCentredLines() {
        String s = "Delete";
        int w = GameSnapshot.getStringWidth(font, s);
        // One less than the font height gives the h of the tight w × h reference image.
        int h = GameSnapshot.getFontHeight(font) - 1;
        int[] reference = render(w, h, s, 0, 0, 0);
        // Ink in the first and last columns shows that w is exactly the drawn width.
        assertTrue(painted(reference, w, 0) && painted(reference, w, w - 1));
        int W = 120;
        int H = 40;
        // RIGHT|BOTTOM at (W, H) puts the top-left corner at (W − w, H − h); BOTTOM alone keeps x
        // at 0; HCENTER moves left by w/2 with integer division.
        int[] bottomRight = render(W, H, s, W, H, Graphics.RIGHT | Graphics.BOTTOM);
        assertArrayEquals(place(reference, w, h, W, H, W - w, H - h), bottomRight);
        int[] bottomLeft = render(W, H, s, 0, H, Graphics.BOTTOM);
        assertArrayEquals(place(reference, w, h, W, H, 0, H - h), bottomLeft);
        int[] centred = render(W, H, s, W / 2, 5, Graphics.TOP | Graphics.HCENTER);
        assertArrayEquals(place(reference, w, h, W, H, W / 2 - w / 2, 5), centred);

        W = 160;
        H = 120;
        // The message is wrapped 4 px inside each edge, and drawLines must match drawing each line
        // centred at y = 4 + i × font height.
        int[] lines = GameSnapshot.wrapText(MESSAGE, font, W - 8, true);
        Image expected = blank(W, H);
        for (int i = 0; i < lines.length; i++) {
            GameSnapshot.drawString(expected.getGraphics(), font, line(MESSAGE, lines[i]),
                    W / 2, 4 + i * GameSnapshot.getFontHeight(font), Graphics.TOP | Graphics.HCENTER);
        }
        Image actual = blank(W, H);
        GameSnapshot.drawLines(actual.getGraphics(), font, MESSAGE, lines, W / 2, 4, Graphics.HCENTER);
        assertArrayEquals(pixels(expected), pixels(actual));
    }

    private static String line(String text, int bounds) {
        // The high 16 bits are the start and the low 16 bits the exclusive end, e.g. 0x00050009
        // gives substring(5, 9).
        return text.substring(bounds >>> 16, bounds & 0xFFFF);
    }

    private static Image blank(int w, int h) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(GROUND);
        g.fillRect(0, 0, w, h);
        return image;
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    private static int[] render(int w, int h, String s, int x, int y, int anchor) {
        Image image = blank(w, h);
        GameSnapshot.drawString(image.getGraphics(), font, s, x, y, anchor);
        return pixels(image);
    }

    // the w x h reference copied at (x, y) into a W x H ground
    private static int[] place(int[] reference, int w, int h, int W, int H, int x, int y) {
        // Each of the h reference rows is copied to row y + j at column x of a ground-filled W × H
        // array; the reference must fit inside it.
        int[] out = new int[W * H];
        java.util.Arrays.fill(out, GROUND);
        for (int j = 0; j < h; j++) {
            System.arraycopy(reference, j * w, out, (y + j) * W + x, w);
        }
        return out;
    }

    private static boolean painted(int[] rgb, int w, int column) {
        // Steps by w from the given column, which visits one pixel in every row.
        for (int i = column; i < rgb.length; i += w) {
            if (rgb[i] != GROUND) {
                return true;
            }
        }
        return false;
    }
}
