/*
 * Draws a menu over an optional background image and keeps a stack of menus. Each menu is a Vector
 * of Strings: element 0 is the title and the rest are items. onKey moves selectedIndex with UP and
 * DOWN, passes FIRE to the listener with the selected item, and reports soft keys as command 0. It
 * then flushes, which repaints through paint and paintMenu. Only the top menu is shown. push, pop,
 * resetTo and popToRoot change the stack and reset the selection to the first item.
 */
package app.ui;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends Screen {
    /**
     * 1 places the item box at y 0 and 2 places it flush with the bottom. Any other value keeps
     * the centred layout.
     */
    public int position;
    /**
     * Anchor flags for the background. HCENTER and VCENTER move the draw point to the screen
     * centre, and BOTTOM moves it to the bottom edge.
     */
    public int imageAnchor;
    protected Stack stack;
    private Image background;
    /**
     * An index into the top menu. 0 is the title, so code moves it to 1 before use.
     */
    public int selectedIndex;
    private MenuListener listener;
    public int alpha = 200;
    public static int highlightColor;

    static {
        highlightColor = 0x964B69CD;
    }

    public MenuScreen(GameScreen canvas) {
        this(canvas, null);
    }

    public MenuScreen(GameScreen canvas, MenuListener listener) {
        super(canvas);
        this.listener = listener;
        this.stack = new Stack();
    }

    public final void setListener(MenuListener listener) {
        this.listener = listener;
    }

    public void onKey(int keyCode) {
        // An empty stack returns before flush, so keys are ignored entirely.
        if (this.stack.isEmpty()) {
            return;
        }
        Vector vector = (Vector) this.stack.peek();
        if (this.canvas == null) {
            return;
        }
        // Goes through the canvas override, so soft keys arrive as actions 29-31.
        switch (this.canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    // Clamps to 0, the title index. paintMenu and getSelectedItem then move it to
                    // 1, so the first item stays selected.
                    this.selectedIndex = 0;
                }
                break;
            case Canvas.DOWN:
                this.selectedIndex++;
                if (this.selectedIndex >= vector.size()) {
                    // Clamps to the last item. For example, a title plus 4 items stops at index 4.
                    this.selectedIndex = vector.size() - 1;
                }
                break;
            case Canvas.FIRE:
                // A menu holding only its title has no items, so FIRE does nothing.
                if (this.listener != null && vector.size() > 1) {
                    String item = this.getSelectedItem();
                    this.listener.onItemSelected(item, vector, this);
                }
                break;
            case 29:
            case 30:
            case 31:
                if (this.listener != null) {
                    this.listener.onCommand(0, this);
                }
                break;
        }
        // Repaints even when no action matched.
        this.flush();
    }

    // Element 0 of a menu is its title, so selection starts at 1
    public final String getSelectedItem() {
        if (this.selectedIndex == 0) {
            this.selectedIndex = 1;
        }
        // Throws when the top menu holds only its title, or when the stack is empty.
        return (String) ((Vector) this.stack.peek()).elementAt(this.selectedIndex);
    }

    public void paint(Graphics graphics) {
        if (this.canvas == null) {
            return;
        }
        // Resets any narrower clip left by earlier drawing so the whole screen can be painted.
        graphics.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        if (this.background == null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
        } else {
            // The black fill runs only when the image does not match the screen size, so uncovered
            // margins are black.
            if (this.background.getWidth() != this.getScreenWidth() || this.background.getHeight() != this.getScreenHeight()) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
            }
            int x = 0;
            int y = 0;
            // For example, HCENTER|VCENTER on a 176x208 screen draws the image centred at (88,
            // 104).
            if ((this.imageAnchor & Graphics.HCENTER) != 0) {
                x = this.getScreenWidth() / 2;
            }
            if ((this.imageAnchor & Graphics.VCENTER) != 0) {
                y = this.getScreenHeight() / 2;
            } else if ((this.imageAnchor & Graphics.BOTTOM) != 0) {
                y = this.getScreenHeight();
            }
            graphics.drawImage(this.background, x, y, this.imageAnchor);
        }
        // With no menu, only the background is drawn.
        if (this.stack.size() == 0) {
            return;
        }
        this.paintMenu(graphics, (Vector) this.stack.peek());
    }

    // Pixel width of the longest string in the menu
    public final int widestItemWidth(Vector vector) {
        String widest = null;
        int widestIndex = -1;
        int maxLength = -1;
        // Picks the string with the most characters, keeping the first on ties, and measures only
        // that string. Null entries are skipped.
        int size = vector.size();
        for (int i = 0; i < size; i++) {
            String item = (String) vector.elementAt(i);
            if (item != null) {
                int length = item.length();
                if (length > maxLength) {
                    maxLength = length;
                    widest = item;
                }
            }
        }
        return GameSnapshot.getStringWidth(GameScreen.font, widest);
    }

    protected final void paintMenu(Graphics graphics, Vector vector) {
        if (vector.size() == 0) {
            return;
        }
        if (this.selectedIndex == 0) {
            this.selectedIndex = 1;
        }
        int h = this.getScreenHeight();
        int w = this.getScreenWidth();
        int titleHeight = 6 + GameScreen.fontHeight;
        // Rows that fit under the title strip and margins, then one fewer. For example, with
        // height 208 and fontHeight 10, titleHeight is 16 and (208-2-8-16)/12 is 15, which drops
        // to 14.
        int visibleRows = (h - 2 - 8 - titleHeight) / (GameScreen.fontHeight + 2);
        --visibleRows;
        // Never more rows than items, which is the size minus the title.
        if (vector.size() - 1 < visibleRows) {
            visibleRows = vector.size() - 1;
        }
        // Text width plus 30 pixels of padding and border.
        int boxWidth = this.widestItemWidth(vector) + 20 + 8 + 2;
        int boxHeight = (GameScreen.fontHeight + 2) * visibleRows + 2 + 2;
        int boxX = (w >> 1) - (boxWidth >> 1);
        int boxY = (h >> 1) - (boxHeight >> 1);
        // When the list scrolls, the box stays at least 2 pixels below the top.
        if (vector.size() - 1 > visibleRows && boxY < 2) {
            boxY = 2;
        }
        // Items start below the title strip, which is drawn titleHeight+2 pixels above itemY.
        int itemY = boxY + (1 + titleHeight);
        switch (this.position) {
            case 1: {
                itemY = 0;
                break;
            }
            case 2: {
                itemY = this.getScreenHeight() - boxHeight;
                break;
            }
        }
        int scrollOffset = 0;
        if (vector.size() - 1 > visibleRows) {
            // Keeps the selection near the middle, clamped so the window never runs past the first
            // or last item. For example, with 20 items, 14 rows and selection 12, the offset is
            // 12-7 = 5, which is within 0..6.
            scrollOffset = this.selectedIndex - (visibleRows >> 1);
            if (scrollOffset < 0) {
                scrollOffset = 0;
            } else if (scrollOffset > vector.size() - 1 - visibleRows) {
                scrollOffset = vector.size() - 1 - visibleRows;
            }
        }
        String title = (String) vector.elementAt(0);
        GameScreen.fillColorRect(graphics, boxX, itemY - titleHeight - 2, boxWidth, titleHeight, this.alpha << 24 | 0xFFFFFF);
        graphics.setColor(0);
        graphics.drawRect(boxX, itemY - titleHeight - 2, boxWidth, titleHeight);
        GameSnapshot.drawString(graphics, GameScreen.font, title, (w >> 1) - (GameSnapshot.getStringWidth(GameScreen.font, title) >> 1), itemY + 1 + 2 - titleHeight, 0);
        GameScreen.fillColorRect(graphics, boxX, itemY, boxWidth, boxHeight, this.alpha << 24 | 0xFFFFFF);
        graphics.setColor(0);
        graphics.drawRect(boxX, itemY, boxWidth, boxHeight);
        int rowY = itemY + 1 + 2;
        for (int row = 0; row < visibleRows; ++row) {
            // A null entry is skipped without advancing rowY, so the next item moves up into its
            // row.
            if (vector.elementAt(row + 1 + scrollOffset) == null) continue;
            // row + 1 + scrollOffset turns a visible row into a menu index past the title.
            if (row + 1 + scrollOffset == this.selectedIndex) {
                GameScreen.fillColorRect(graphics, boxX + 2, rowY - 2, boxWidth - 4, GameScreen.fontHeight + 2, highlightColor);
            }
            String item = (String)vector.elementAt(row + 1 + scrollOffset);
            int textX = (w >> 1) - (GameSnapshot.getStringWidth(GameScreen.font, item) >> 1);
            GameSnapshot.drawString(graphics, GameScreen.font, item, textX, rowY, 0);
            rowY += GameScreen.fontHeight + 2;
        }
    }

    protected void paintOverlay(Graphics graphics) {
        // flushArea calls this after paint, so the label lands on top at the bottom-left edge.
        GameSnapshot.drawString(graphics, GameScreen.font, "Back", 0, this.getScreenHeight(), Graphics.BOTTOM);
    }

    public final void push(Vector vector) {
        // A newly opened menu starts on its first item.
        this.selectedIndex = 1;
        this.stack.push(vector);
    }

    public final void resetTo(Vector vector) {
        this.selectedIndex = 1;
        // Keeps only the root menu, then pushes the new one. On an empty stack it simply pushes.
        while (this.stack.size() > 1) {
            this.stack.pop();
        }
        this.push(vector);
    }

    public final void popToRoot() {
        this.selectedIndex = 1;
        // Leaves only the root menu and does not repaint.
        while (this.stack.size() > 1) {
            this.stack.pop();
        }
    }

    public final Vector pop() {
        this.selectedIndex = 1;
        // Returns null on an empty stack instead of throwing.
        if (this.stack.size() == 0) {
            return null;
        }
        return (Vector)this.stack.pop();
    }

    public final Vector peek() {
        if (this.stack.size() == 0) {
            return null;
        }
        return (Vector)this.stack.peek();
    }

    public final void setBackground(Image background) {
        this.background = background;
    }

    public final void updateItem(Vector vector, String prefix, String suffix) {
        // Replaces the first element that starts with prefix by prefix+suffix, then repaints. For
        // example, prefix "Sound: " with suffix "On" turns "Sound: Off" into "Sound: On". The
        // title is checked too, a null element throws NullPointerException, and no match changes
        // nothing.
        for (int i = 0; i < vector.size(); ++i) {
            if (!((String)vector.elementAt(i)).startsWith(prefix)) continue;
            vector.setElementAt(new StringBuffer().append(prefix).append(suffix).toString(), i);
            this.refresh();
            break;
        }
    }
}
