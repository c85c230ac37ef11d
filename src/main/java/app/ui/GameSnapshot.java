/*
 * Renders text from one glyph strip image. createFont scans the strip's top row for marker pixels
 * to find each character cell, then stores positions, widths and height in static fields that
 * every other method reads, so it must run before any of them. Measuring, drawing and wrapping all
 * map characters to cells through glyph. wrapText breaks a string into packed line ranges, which
 * drawLines then draws one line height apart.
 */
package app.ui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Bitmap font. A font is an int handle; one font is made, handle 0, held in the fields below.
// Glyph image layout: the printable ASCII characters 32..126 side by side, in order.
// Row 0 holds one opaque marker pixel at the left edge of each glyph cell (95 markers,
// the first at x = 0); a cell runs to the next marker or to the image's right edge.
// Rows 1.. hold the glyphs themselves. Other characters draw as '?'.
// wrapText returns one int per line: (start << 16) | end, end exclusive.
public final class GameSnapshot {
    private static final int FIRST = 32;
    private static final int COUNT = 95;

    private static Image image;
    private static int[] cellX;
    private static int[] cellWidth;
    private static int glyphHeight;
    private static int charSpacing;
    private static int lineSpacing;

    public static final int createFont(Image image) throws IOException {
        int w = image.getWidth();
        int[] row = new int[w];
        // Only row 0, the marker row, is read here.
        image.getRGB(row, 0, w, 0, 0, w, 1);
        int[] x = new int[COUNT];
        int[] cw = new int[COUNT];
        int n = 0;
        for (int i = 0; i < w; i++) {
            // Any pixel with nonzero alpha counts as a marker.
            if ((row[i] >>> 24) != 0) {
                x[n++] = i;
            }
        }
        for (int i = 0; i < COUNT; i++) {
            // Each width is the gap to the next marker, and the last cell runs to the image width:
            // with markers at 0, 4 and 9, cells 0 and 1 are 4 and 5 wide.
            cw[i] = (i + 1 < COUNT ? x[i + 1] : w) - x[i];
        }
        GameSnapshot.image = image;
        cellX = x;
        cellWidth = cw;
        // The marker row is excluded from the glyph height.
        glyphHeight = image.getHeight() - 1;
        // The handle is always 0, and the font arguments of the other methods are ignored.
        return 0;
    }

    public static final void configure(int font, int charSpacing, int lineSpacing) {
        GameSnapshot.charSpacing = charSpacing;
        GameSnapshot.lineSpacing = lineSpacing;
    }

    public static final int getFontHeight(int font) {
        return glyphHeight + lineSpacing;
    }

    public static final int getStringWidth(int font, String s) {
        return charsWidth(s.toCharArray(), 0, s.length());
    }

    public static final void drawString(Graphics g, int font, String s, int x, int y, int anchor) {
        drawChars(g, font, s.toCharArray(), 0, s.length(), x, y, anchor);
    }

    public static final void drawChars(Graphics g, int font, char[] chars, int offset, int length, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // The shift is half the width, rounded down: a width of 9 moves x left by 4.
            x -= charsWidth(chars, offset, length) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= charsWidth(chars, offset, length);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            // BOTTOM lifts the text by glyphHeight only. Any other vertical anchor draws as TOP.
            y -= glyphHeight;
        }
        for (int i = offset; i < offset + length; i++) {
            int c = glyph(chars[i]);
            // Source row 1 skips the marker row.
            g.drawRegion(image, cellX[c], 1, cellWidth[c], glyphHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            x += cellWidth[c] + charSpacing;
        }
    }

    public static final int[] wrapText(String text, int font, int width, boolean wordWrap) {
        int n = text.length();
        int[] lines = new int[8];
        int count = 0;
        int pos = 0;
        while (pos < n) {
            int start = pos;
            int end = n;
            int next = n;
            int lastSpace = -1;
            int w = 0;
            for (int i = start; i < n; i++) {
                char c = text.charAt(i);
                // Spacing is added only between characters, matching charsWidth.
                int add = cellWidth[glyph(c)] + (i > start ? charSpacing : 0);
                // The i > start test keeps at least one character per line, even one wider than
                // width, so pos always advances.
                if (w + add > width && i > start) {
                    // The line breaks at the last space after start, unless the overflowing
                    // character is itself a space or there is no such space.
                    if (wordWrap && c != ' ' && lastSpace > start) {
                        end = lastSpace;
                    } else {
                        end = i;
                    }
                    next = end;
                    // Trailing spaces are trimmed from this line, and the next line skips its
                    // leading spaces.
                    while (end > start && text.charAt(end - 1) == ' ') {
                        end--;
                    }
                    while (next < n && text.charAt(next) == ' ') {
                        next++;
                    }
                    break;
                }
                if (c == ' ') {
                    lastSpace = i;
                }
                w += add;
            }
            if (count == lines.length) {
                int[] grown = new int[count * 2];
                System.arraycopy(lines, 0, grown, 0, count);
                lines = grown;
            }
            // start and end must each fit in 16 bits.
            lines[count++] = start << 16 | end;
            pos = next;
        }
        int[] result = new int[count];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    public static final void drawLines(Graphics g, int font, String text, int[] lines, int x, int y, int anchor) {
        int lineHeight = getFontHeight(font);
        // Vertical anchor bits are dropped, and each line is drawn from its top.
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        char[] chars = text.toCharArray();
        for (int i = 0; i < lines.length; i++) {
            int start = lines[i] >>> 16;
            int end = lines[i] & 0xFFFF;
            drawChars(g, font, chars, start, end - start, x, y, horizontal | Graphics.TOP);
            y += lineHeight;
        }
    }

    private static int charsWidth(char[] chars, int offset, int length) {
        if (length <= 0) {
            return 0;
        }
        // There are length minus 1 gaps: "ab" with widths 3 and 4 and spacing 1 measures 8.
        int w = charSpacing * (length - 1);
        for (int i = offset; i < offset + length; i++) {
            w += cellWidth[glyph(chars[i])];
        }
        return w;
    }

    private static int glyph(char c) {
        // Characters outside 32..126 map to '?', which is cell 31.
        if (c < FIRST || c >= FIRST + COUNT) {
            c = '?';
        }
        return c - FIRST;
    }
}
