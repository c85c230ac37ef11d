/*
 * Base for one side of a game: it adds the side number, a display label and a hint to the shared
 * game reference, and declares the key, timeout, board-refresh and stage hooks that each player
 * kind supplies.
 */
package com.ralvidor.medievalKings;

public abstract class GameAction extends GameState
{
    public final int side;
    public String hint, label;

    public abstract void reset();

    public GameAction(final Game game, final int side, final String label)
    {
        super(game);
        this.side = side;
        this.label = label;
    }

    public abstract void onKey(int code);

    public abstract void scheduleTimeout();

    public abstract void refreshBoard(int code);

    public abstract int getStage();

    /**
     * Empty final hook; SaveLoadTask's undo step calls it on both players before it restores a
     * board.
     */
    public final void tick()
    {
    }
}
