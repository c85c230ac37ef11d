/*
 * Base for game steps that keep the shared game and can be executed or paused.
 */
package com.ralvidor.medievalKings;

public abstract class GameState
{
    protected Game game;

    protected GameState(final Game game)
    {
        this.game = game;
    }

    public abstract void execute();

    public abstract void onPause();
}
