package app.ui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Bitmap fonts. A font is an int handle into the static tables below.
// Glyph image layout: the printable ASCII characters 32..126 side by side, in order.
// Row 0 holds one opaque marker pixel at the left edge of each glyph cell (95 markers,
// the first at x = 0); a cell runs to the next marker or to the image's right edge.
// Rows 1.. hold the glyphs themselves. Other characters draw as '?'.
// wrapText returns one int per line: (start << 16) | end, end exclusive.
public final class GameSnapshot {
    private static final int FIRST = 32;
    private static final int COUNT = 95;

    private static final int MAX_FONTS = 4;

    private static final Image[] images = new Image[MAX_FONTS];
    private static final int[][] cellX = new int[MAX_FONTS][];
    private static final int[][] cellWidth = new int[MAX_FONTS][];
    private static final int[] glyphHeight = new int[MAX_FONTS];
    private static final int[] charSpacing = new int[MAX_FONTS];
    private static final int[] lineSpacing = new int[MAX_FONTS];
    private static int fontCount;

    public static final int createFont(Image image) throws IOException {
        if (image == null) {
            throw new IOException("no font image");
        }
        int w = image.getWidth();
        int h = image.getHeight() - 1;
        if (h < 1) {
            throw new IOException("font image too small");
        }
        int[] row = new int[w];
        image.getRGB(row, 0, w, 0, 0, w, 1);
        int[] x = new int[COUNT];
        int[] cw = new int[COUNT];
        int n = 0;
        for (int i = 0; i < w; i++) {
            if ((row[i] >>> 24) != 0) {
                if (n == COUNT) {
                    throw new IOException("too many glyphs");
                }
                x[n++] = i;
            }
        }
        if (n != COUNT || x[0] != 0) {
            throw new IOException("bad glyph markers");
        }
        for (int i = 0; i < COUNT; i++) {
            cw[i] = (i + 1 < COUNT ? x[i + 1] : w) - x[i];
        }
        if (fontCount == images.length) {
            throw new IOException("too many fonts");
        }
        int font = fontCount++;
        images[font] = image;
        cellX[font] = x;
        cellWidth[font] = cw;
        glyphHeight[font] = h;
        return font;
    }

    public static final void configure(int font, int charSpacing, int lineSpacing) {
        if (font < 0 || font >= fontCount) {
            return;
        }
        GameSnapshot.charSpacing[font] = charSpacing;
        GameSnapshot.lineSpacing[font] = lineSpacing;
    }

    public static final int getFontHeight(int font) {
        if (font < 0 || font >= fontCount) {
            return 0;
        }
        return glyphHeight[font] + lineSpacing[font];
    }

    public static final int getStringWidth(int font, String s) {
        if (s == null) {
            return 0;
        }
        return charsWidth(font, s.toCharArray(), 0, s.length());
    }

    public static final void drawString(Graphics g, int font, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        drawChars(g, font, s.toCharArray(), 0, s.length(), x, y, anchor);
    }

    public static final void drawChars(Graphics g, int font, char[] chars, int offset, int length, int x, int y, int anchor) {
        if (font < 0 || font >= fontCount || chars == null || length <= 0) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= charsWidth(font, chars, offset, length) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= charsWidth(font, chars, offset, length);
        }
        int h = glyphHeight[font];
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= h;
        }
        Image image = images[font];
        int[] cx = cellX[font];
        int[] cw = cellWidth[font];
        int spacing = charSpacing[font];
        for (int i = offset; i < offset + length; i++) {
            int c = glyph(chars[i]);
            g.drawRegion(image, cx[c], 1, cw[c], h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            x += cw[c] + spacing;
        }
    }

    public static final int[] wrapText(String text, int font, int width, boolean wordWrap) {
        if (text == null || font < 0 || font >= fontCount) {
            return new int[0];
        }
        int[] cw = cellWidth[font];
        int spacing = charSpacing[font];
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
                if (c == '\n') {
                    end = i;
                    next = i + 1;
                    break;
                }
                int add = cw[glyph(c)] + (i > start ? spacing : 0);
                if (w + add > width && i > start) {
                    if (wordWrap && c != ' ' && lastSpace > start) {
                        end = lastSpace;
                    } else {
                        end = i;
                    }
                    next = end;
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
            lines[count++] = start << 16 | end;
            pos = next;
        }
        int[] result = new int[count];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    public static final void drawLines(Graphics g, int font, String text, int[] lines, int x, int y, int anchor) {
        if (text == null || lines == null || font < 0 || font >= fontCount) {
            return;
        }
        int lineHeight = getFontHeight(font);
        int blockHeight = lines.length * lineHeight - lineSpacing[font];
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= blockHeight >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= blockHeight;
        }
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        char[] chars = text.toCharArray();
        for (int i = 0; i < lines.length; i++) {
            int start = lines[i] >>> 16;
            int end = lines[i] & 0xFFFF;
            drawChars(g, font, chars, start, end - start, x, y, horizontal | Graphics.TOP);
            y += lineHeight;
        }
    }

    private static int charsWidth(int font, char[] chars, int offset, int length) {
        if (font < 0 || font >= fontCount || length <= 0) {
            return 0;
        }
        int[] cw = cellWidth[font];
        int w = charSpacing[font] * (length - 1);
        for (int i = offset; i < offset + length; i++) {
            w += cw[glyph(chars[i])];
        }
        return w;
    }

    private static int glyph(char c) {
        if (c < FIRST || c >= FIRST + COUNT) {
            c = '?';
        }
        return c - FIRST;
    }
}
