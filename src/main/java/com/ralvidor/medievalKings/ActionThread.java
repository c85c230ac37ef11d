/*
 * Runs one network operation on its own thread: it always prepares the session first, then action
 * 2 sends, action 17 receives, and any other code stops after preparing.
 */
package com.ralvidor.medievalKings;

class ActionThread extends Thread
{
    private final Game game;
    private final Thread parentThread;
    private final int action;

    public ActionThread(final Game game, final Thread parentThread, final int action)
    {
        this.game = game;
        this.parentThread = parentThread;
        this.action = action;
    }

    public final void run()
    {
        game.app.network.prepare();
        switch (action)
        {
            case 2:
                game.app.network.send();
                return;

            case 17:
                game.app.network.receive();
                return;

            default:
                return;
        }
    }
}
