/*
 * One game step whose work is set by its mode. Mode 0 saves to a named file, 1 loads one, 2 writes
 * Auto_SAVE, 3 starts a game from stored info, 5 restores the undo snapshot, and 6 rebuilds a game
 * from remote state sent as compact board bytes. The setters fill the fields that execute reads,
 * so they must run before execute. Mode 5 alone allocates the one-slot snapshot store that
 * pushSnapshot fills.
 */
package com.ralvidor.medievalKings;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class SaveLoadTask extends GameState
{
    /**
     * Chooses the branch in execute. Only mode 5 has snapshot arrays, so pushSnapshot and mode 5's
     * execute rely on that.
     */
    private final int   mode;
    private int      gameId,
    timeLimit,
    playerIndex,
    turn;
    private String      fileName,
    opponentName,
    playerName,
    title,
    subtitle;
    private byte[]      boardData,
    lastMove;
    private byte opponentTurn, resultCode;
    private BoardState[] snapshots;
    private boolean[]   snapshotFlags;
    private int      snapshotIndex;
    /**
     * 0 means there is nothing to undo; pushSnapshot never lets it exceed 1.
     */
    public int      snapshotCount;

    SaveLoadTask(final Game game, final int mode)
    {
        super(game);
        switch (mode)
        {
            case 5:
                // A single board copy and its game-over flag.
                snapshots = new BoardState[1];

                snapshots[0] = new BoardState();

                snapshotFlags = new boolean[1];

                snapshotFlags[0] = false;
        }
        this.mode = mode;
    }

    public final void reset()
    {
        // Forgets the stored snapshot without clearing the board copy.
        snapshotCount = 0;
        snapshotIndex = 0;
    }

    public final void execute()
    {
        final BoardCanvas boardCanvas = game.app.ui;
        switch (mode)
        {
            case 0:
                // A finished game is not saved. A null fileName skips the save but still re-arms
                // the active player's timeout.
                if (game.isGameOver())
                {
                    return;
                }
                if (fileName != null && !game.saveGame(fileName))
                {
                    boardCanvas.showMessage(-1L, "Error saving your game");
                    boardCanvas.refresh();
                }
                final GameAction active = game.getActivePlayer();
                if (active != null)
                {
                    active.scheduleTimeout();
                    return;
                }
                break;

            case 1:
                // A null fileName skips loading and just redraws the current game. A failed load
                // shows error screen 9 and changes nothing else.
                if (fileName != null && !game.loadGame(fileName))
                {
                    boardCanvas.setScreen(9);
                    boardCanvas.showNotification(-1L, "Error loading your game", -5);
                    return;
                }
                boardCanvas.releaseKey(game.settings[5]);
                boardCanvas.redrawIfInProgress();
                game.app.switchScreen(2);
                boardCanvas.refresh();
                final GameAction loaded = game.getActivePlayer();
                if (loaded != null)
                {
                    loaded.scheduleTimeout();
                }
                // Screen 1 is set last, after the active player's timeout is armed.
                boardCanvas.setScreen(1);
                boardCanvas.refresh();
                return;

            case 5:
                // With nothing to undo, neither the board nor the players are touched.
                if (snapshotCount == 0)
                {
                    return;
                }
                if (game.firstPlayer != null)
                {
                    game.firstPlayer.tick();
                }
                if (game.secondPlayer != null)
                {
                    game.secondPlayer.tick();
                }
                // With one slot, pushSnapshot left the index at (0+1)%1 = 0. Decrementing gives
                // -1, which is clamped back to 0, so slot 0 is restored.
                --snapshotCount;
                if (--snapshotIndex < 0)
                {
                    snapshotIndex = 0;
                }
                // Board, turn and game-over flag come from the same slot so they stay consistent.
                game.board.copyFrom(snapshots[snapshotIndex]);
                game.turn = snapshots[snapshotIndex].getTurn();

                game.gameOver = snapshotFlags[snapshotIndex];
                game.refreshState();
                game.showScreen(2);
                boardCanvas.refresh();
                game.getActivePlayer().scheduleTimeout();
                return;

            case 2:
                // Mode 2 always writes to the fixed Auto_SAVE name, replacing any earlier
                // fileName, and the save result is not checked.
                setFileName("Auto_SAVE");
                game.saveGame(fileName);
                game.afterAutoSave();
                return;

            case 3:
                // Player index 2 is kept and any other value becomes 1; for example, 0 starts the
                // game as player 1. The board is reset and turn 2 is set before the timeout is
                // armed.
                game.startGame(gameId, timeLimit, (playerIndex == 2) ? 2 : 1, title, subtitle);
                game.board.reset();
                game.setTurn(2);
                game.getActivePlayer().scheduleTimeout();
                boardCanvas.refresh();
                game.app.switchScreen(2);
                boardCanvas.refresh();
                // The stored turn value from setGameInfo is handed to the canvas here.
                boardCanvas.releaseKey(turn);
                boardCanvas.setScreen(1);
                boardCanvas.refresh();
                return;

            case 6:
                // Remote games always start with id 6 and a limit of 300, whatever setGameInfo
                // stored.
                game.startGame(6, 300, (playerIndex == 2) ? 2 : 1, title, subtitle);
                game.firstPlayer.label = playerName;
                game.secondPlayer.label = opponentName;
                try
                {
                    // boardData is read in the compact board format. An IOException shows a
                    // corrupt-board notice and returns before the turn or last move are touched.
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(boardData);
                    final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    game.board.loadCompact(dataInputStream);
                    byteArrayInputStream.close();
                    dataInputStream.close();
                }
                catch (IOException ex)
                {
                    game.app.switchScreen(1);
                    boardCanvas.showNotification(-1L, "Error: Board Data is corrupt", 6);
                    boardCanvas.refresh();
                    return;
                }
                // The turn comes from the loaded board, not from the stored turn field.
                game.setTurn(game.board.getTurn());
                // lastMove is copied element by element into the board's own array, so that array
                // must be at least as long.
                for (int i = 0; i < lastMove.length; ++i)
                {
                    game.board.getLastMove()[i] = lastMove[i];
                }
                boardCanvas.redrawIfInProgress();
                boardCanvas.setScreen(1);
                boardCanvas.animateLastMove();
                game.resumeGame();
                // Result code 3 ends the game as a resignation. Otherwise, while the game runs,
                // the message names the side on turn: the local player when the current player
                // equals playerIndex, the opponent when opponentTurn is 1, and an away notice in
                // any other case.
                if (resultCode == 3)
                {
                    game.endGame();
                    game.showResult();
                    boardCanvas.showMessage(-1L, "Opponent resigned");
                    boardCanvas.refresh();
                }
                else if (!game.isGameOver())
                {
                    if (game.getCurrentPlayer() == playerIndex)
                    {
                        boardCanvas.showMessage(-1L, "YOUR TURN");
                    }
                    else if (opponentTurn == 1)
                    {
                        boardCanvas.showMessage(-1L, "OPPONENTS TURN");
                    }
                    else
                    {
                        boardCanvas.showMessage(-1L, "Opponent is temporarily away from this game. Check back later to see if they have made a move");
                    }
                    boardCanvas.refresh();
                    // The timeout is armed only for a game still running.
                    game.getActivePlayer().scheduleTimeout();
                }
                boardCanvas.refresh();
        }
    }

    public final void onPause()
    {
    }

    void setFileName(final String fileName)
    {
        this.fileName = fileName;
    }

    void setLoadName(final String fileName)
    {
        this.fileName = fileName;
    }

    void setGameInfo(final int gameId, final int timeLimit, final int playerIndex, final int turn, final String title, final String subtitle)
    {
        this.gameId = gameId;
        this.timeLimit = timeLimit;
        this.playerIndex = playerIndex;
        this.turn = turn;
        this.title = title;
        this.subtitle = subtitle;
    }

    void setRemoteState(final byte[] boardData, final String playerName, final String opponentName, final Byte playerIndex, final byte[] lastMove, final Byte opponentTurn, final Byte resultCode, final String title, final String subtitle, final int turn)
    {
        // The Byte wrappers below are unboxed, so none of them may be null.
        this.boardData = boardData;
        this.playerName = playerName;
        this.opponentName = opponentName;
        this.playerIndex = playerIndex.byteValue();
        this.lastMove = lastMove;
        this.title = title;
        this.subtitle = subtitle;
        this.turn = turn;
        this.opponentTurn = opponentTurn.byteValue();
        this.resultCode = resultCode.byteValue();
    }

    // Only a single undo slot is kept
    void pushSnapshot()
    {
        // Saves the game-over flag and a board copy into the current slot. Modulus 1 returns the
        // index to 0 and the count is clamped to 1, so each push overwrites the one before. Works
        // only in mode 5, the only mode with these arrays.
        snapshotFlags[snapshotIndex] = game.isGameOver();
        snapshots[snapshotIndex].copyFrom(game.board);
        snapshotIndex  = (snapshotIndex + 1) % 1;
        ++snapshotCount;
        if (snapshotCount > 1)
        {
            snapshotCount = 1;
        }
    }
}
