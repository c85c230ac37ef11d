package com.ralvidor.medievalKings;

public class MoveAction extends GameAction
{
    private byte moveId,
            fromX,
            fromY,
            toX,
            stage,
            toY;

    public MoveAction(final Game game, final int side)
    {
        super(game, side, "");
    }

    public final void execute()
    {
        if (fromX == -1)
        {
            return;
        }
        // A pending move is only applied while its player is on turn
        if (moveId != game.getCurrentPlayer())
        {
            return;
        }
        game.applyMove(fromX, toX, toY);
        fromX = -1;
        fromY = -1;
        toX = -1;
        toY = -1;
        stage = -1;
    }

    public final void onKey(final int code)
    {
        switch (code)
        {
            case 29:
                game.app.showInGameMenu();
                return;

            default:
                return;
        }
    }

    public final void reset()
    {
    }

    public final void setMove(final byte moveId, final byte fromX, final byte fromY, final byte toX, final byte stage, final byte toY)
    {
        this.moveId = moveId;
        this.fromX = fromX;
        this.fromY = fromY;
        this.toX = toX;
        this.stage = stage;
        this.toY = toY;
    }

    public final int getStage()
    {
        return stage;
    }

    public final void scheduleTimeout()
    {
        if (!game.isGameOver())
        {
            game.app.network.startPolling(System.currentTimeMillis() + 15000L);
        }
    }

    public final void refreshBoard(final int code)
    {
        game.update();
        if (game.settings[21] == 1)
        {
        }
    }

    public final void onPause()
    {
    }


}
