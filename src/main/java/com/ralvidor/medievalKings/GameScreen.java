package com.ralvidor.medievalKings;

import javax.microedition.lcdui.Graphics;

import ui.GameCanvas;
import app.ui.MenuListener;
import app.ui.MenuScreen;
import ui.TextUtil;

class GameScreen extends MenuScreen
{
    private final MedievalKingsApp app;

    GameScreen(final MedievalKingsApp app, final GameCanvas canvas, final MenuListener listener)
    {
        super(canvas, listener);
        this.app = app;
    }

    protected final void paintOverlay(final Graphics graphics)
    {
        if (app.screen.peek2() == MedievalKingsApp.getMainMenu(app))
        {
            TextUtil.drawText(graphics, GameCanvas.font, "Exit", 0, getHeight2(), 32);
        }
        else
        {
            super.paintOverlay(graphics);
        }
    }

    public final void onKey(final int keyCode)
    {
        if (mapKey(keyCode) == 30 && app.screen.peek2() == MedievalKingsApp.getMainMenu(app))
        {
            app.screen.popToRoot();
            app.screen.pop();
            refresh();
            app.ui.stopRunning();
        }
        super.onKey(keyCode);
    }

}
