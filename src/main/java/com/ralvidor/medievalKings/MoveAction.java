/*
 * Player that takes its moves through setMove rather than from keys. execute applies the stored
 * move only when one is pending and its side is the current player, then clears it. While the game
 * is not over, the timeout hook starts network polling 15 s ahead. Its presence on either side
 * makes the app show the online menus.
 */
package com.ralvidor.medievalKings;

public class MoveAction extends GameAction
{
    private byte moveSide,
            pieceIndex,
            initialSquare,
            finalSquare,
            pieceKind,
            moveFlag;

    public MoveAction(final Game game, final int side)
    {
        super(game, side, "");
    }

    public final void execute()
    {
        if (pieceIndex == -1)
        {
            return;
        }
        // A pending move is only applied while its player is on turn
        if (moveSide != game.getCurrentPlayer())
        {
            // A move for the other side is kept, not dropped, and is applied on a later call once
            // that side is on turn.
            return;
        }
        game.applyMove(pieceIndex, finalSquare, moveFlag);
        // The pending move is cleared to -1 so the same move is not applied twice.
        pieceIndex = -1;
        initialSquare = -1;
        finalSquare = -1;
        moveFlag = -1;
        pieceKind = -1;
    }

    public final void onKey(final int code)
    {
        switch (code)
        {
            // Key 29 opens the in-game menu, which takes the online branch because this player is
            // a MoveAction.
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

    public final void setMove(final byte moveSide, final byte pieceIndex, final byte initialSquare, final byte finalSquare, final byte pieceKind, final byte moveFlag)
    {
        this.moveSide = moveSide;
        this.pieceIndex = pieceIndex;
        this.initialSquare = initialSquare;
        this.finalSquare = finalSquare;
        this.pieceKind = pieceKind;
        this.moveFlag = moveFlag;
    }

    public final int getStage()
    {
        // The stored piece kind serves as the stage; it reads -1 once a move has been applied.
        return pieceKind;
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
        // The code argument is ignored; the whole game is updated.
        game.update();
    }

    public final void onPause()
    {
    }


}
