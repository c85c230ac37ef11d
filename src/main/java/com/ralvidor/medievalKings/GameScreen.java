/*
 * Main-app menu screen that differs from its base only while the main menu vector is on top. In
 * that case the overlay draws an "Exit" label at the bottom edge, and mapped key 30 leaves the
 * menus and stops the board canvas before the normal key handling runs.
 */
package com.ralvidor.medievalKings;

import javax.microedition.lcdui.Graphics;

import app.ui.GameSnapshot;
import app.ui.MenuListener;
import app.ui.MenuScreen;

class GameScreen extends MenuScreen
{
    private final MedievalKingsApp app;

    GameScreen(final MedievalKingsApp app, final app.ui.GameScreen canvas, final MenuListener listener)
    {
        super(canvas, listener);
        this.app = app;
    }

    protected final void paintOverlay(final Graphics graphics)
    {
        if (app.screen.peek() == MedievalKingsApp.getMainMenu(app))
        {
            GameSnapshot.drawString(graphics, app.ui.font, "Exit", 0, getScreenHeight(), Graphics.BOTTOM);
        }
        else
        {
            super.paintOverlay(graphics);
        }
    }

    public final void onKey(final int keyCode)
    {
        // The mapped code is checked, not the raw key code, and only on the main menu.
        if (mapKey(keyCode) == 30 && app.screen.peek() == MedievalKingsApp.getMainMenu(app))
        {
            // Pops back to the root and then pops the root itself, as the Exit menu item does; the
            // key still reaches the superclass afterwards.
            app.screen.popToRoot();
            app.screen.pop();
            refresh();
            app.ui.stopRunning();
        }
        super.onKey(keyCode);
    }

}
