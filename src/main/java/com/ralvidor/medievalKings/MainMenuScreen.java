package com.ralvidor.medievalKings;

import javax.microedition.lcdui.Graphics;

import app.ui.BitmapFont;
import app.ui.GameScreen;
import app.ui.MenuListener;
import app.ui.MenuScreen;

class MainMenuScreen extends MenuScreen
{
    private final MedievalKingsApp app;

    MainMenuScreen(final MedievalKingsApp app, final GameScreen canvas, final MenuListener listener)
    {
        super(canvas, listener);
        this.app = app;
    }

    protected final void paintOverlay(final Graphics graphics)
    {
        if (app.screen.peek() == MedievalKingsApp.getMainMenu(app))
        {
            BitmapFont.drawString(graphics, app.ui.font, "Exit", 0, getScreenHeight(), Graphics.BOTTOM);
        }
        else
        {
            super.paintOverlay(graphics);
        }
    }

    public final void onKey(final int keyCode)
    {
        if (mapKey(keyCode) == 30 && app.screen.peek() == MedievalKingsApp.getMainMenu(app))
        {
            app.screen.popToRoot();
            app.screen.pop();
            refresh();
            app.ui.stopRunning();
        }
        super.onKey(keyCode);
    }

}
