/*
 * Runs one chess game for the MIDlet. It holds the BoardState, the two GameAction players, the
 * side on turn and the end-of-game flags. The offline startGame and loadGame build the players
 * through createPlayers. Each move goes through tryMove: under the Game's lock it checks the move
 * on a copy of the board, pushes an undo snapshot for a BoardMoveHandler, and applies the move;
 * then it switches the turn, recomputes the result, and either ends the game or asks the next
 * player to schedule its timeout. Computer moves run on at most one aiThread, and each human move
 * runs on a new thread. Network events arrive as numbered types in onNetworkMessage and are passed
 * to SaveLoadTask, ActionThread or the app's screens.
 */
package com.ralvidor.medievalKings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import ai.AiPlayer;

public final class Game
{
    /**
     * Indexed by settings[4] for modes 0 to 2, and the name is passed to AiPlayer.create;
     * createPlayers tests for mode 6 before it indexes this array.
     */
    private static final String[] LEVELS = { "EASY", "MEDIUM", "HARD" };

    public final MedievalKingsApp app;
    /**
     * Final and changed in place: resetBoard resets it, and tryMove copies it with new
     * BoardState(board) to test a move before applying it.
     */
    public final BoardState board = new BoardState();
    //1 colour of the first player (2 White, 1 Black), 4 mode (0 EASY, 1 MEDIUM, 2 HARD, 6 two players),
    //8 last move markers
    public final int[] settings = new int[22];
    /**
     * getActivePlayer picks whichever of these has side equal to turn; both are null until a game
     * is started or loaded.
     */
    public GameAction firstPlayer, secondPlayer;
    //side on turn
    public int turn;
    public boolean gameOver;
    //set while the computer thinks
    public boolean busy;

    /**
     * Set by createPlayers and by the online startGame, and cleared by clear; together with
     * gameOver it gives isGameInProgress.
     */
    private boolean started;
    //0 none, 1 stalemate, 2 checkmate
    private int result;
    /**
     * Mode 5 task that keeps the undo snapshots; clear and resetBoard reset it so an undo cannot
     * restore a position from an earlier game.
     */
    private final SaveLoadTask undoTask = new SaveLoadTask(this, 5);
    /**
     * Kept so startPlayer can refuse to start a second computer search while the previous one is
     * still alive.
     */
    private Thread aiThread;

    public Game(final MedievalKingsApp app)
    {
        this.app = app;
        // Default colour of the first player is 2 (White); settings[4] stays 0, which is EASY.
        settings[1] = 2;
    }

    public final GameAction getActivePlayer()
    {
        // The first player is tested first; the result is null when neither player's side matches
        // turn, e.g. before any players exist.
        if (firstPlayer != null && firstPlayer.side == turn)
        {
            return firstPlayer;
        }
        return secondPlayer != null && secondPlayer.side == turn ? secondPlayer : null;
    }

    public final int getCurrentPlayer()
    {
        return turn;
    }

    public final boolean isGameInProgress()
    {
        return started && !gameOver;
    }

    public final boolean isGameOver()
    {
        return gameOver;
    }

    public final boolean isBusy()
    {
        return busy;
    }

    public final boolean isNetworkGame()
    {
        // Network games are recognised only by a MoveAction player, which the online startGame
        // puts in secondPlayer.
        return firstPlayer instanceof MoveAction || secondPlayer instanceof MoveAction;
    }

    public final int getResult()
    {
        return result;
    }

    //side, piece index, initial square, final square, piece kind, move flag; null before the first move
    public final byte[] getLastMove()
    {
        // With an empty history there is no record to read, so null is returned instead.
        if (board.getMoveCount() == 0)
        {
            return null;
        }
        final int[] move = board.getLastMove();
        // Reorders the board's move record into the layout given above: record indexes 0, 1, 3, 4,
        // 2, 9 become side, piece, from, to, kind, flag, each narrowed to a byte.
        return new byte[] { (byte) move[0], (byte) move[1], (byte) move[3], (byte) move[4], (byte) move[2], (byte) move[9] };
    }

    public final void setTurn(final int side)
    {
        turn = side;
        // Keeps Game.turn and the board's turn equal; after the board changes, the callers pass
        // board.getTurn() back in.
        board.setTurn(side);
    }

    //stops the players of the current game
    public final void clear()
    {
        // The outgoing player is paused before its replacement; clear leaves the board itself
        // untouched, which resetBoard handles.
        final GameAction active = getActivePlayer();
        if (active != null)
        {
            active.onPause();
        }
        app.network.stopPolling();
        undoTask.reset();
        started = false;
        gameOver = false;
        busy = false;
        result = 0;
    }

    public final void resetBoard()
    {
        board.reset();
        undoTask.reset();
        gameOver = false;
        result = 0;
    }

    //a game against the computer or of two players, as settings 1 and 4 say
    public final void startGame()
    {
        // The players must exist before getActivePlayer is called, and the board's turn decides
        // who moves first, e.g. Black after a loaded position.
        createPlayers();
        setTurn(board.getTurn());
        showScreen(2);
        getActivePlayer().scheduleTimeout();
    }

    //an online game: the first player is this phone's, on side, the second the opponent's
    public final void startGame(final int gameId, final int timeLimit, final int side, final String title, final String subtitle)
    {
        // Stops the previous game's players and polling, then restarts polling from the current
        // time.
        clear();
        firstPlayer = new BoardMoveHandler(this, side, title);
        // The opponent takes the other colour: side 2 gives 1, and any other side gives 2.
        secondPlayer = new MoveAction(this, side == 2 ? 1 : 2);
        secondPlayer.label = subtitle;
        firstPlayer.reset();
        started = true;
        app.network.startPolling(System.currentTimeMillis());
    }

    private final void createPlayers()
    {
        // The colour opposite the first player's, e.g. settings[1] = 2 gives 1 to the computer or
        // the second human.
        final int other = settings[1] == 2 ? 1 : 2;
        firstPlayer = new BoardMoveHandler(this, settings[1], "");
        // Mode 6 makes two human handlers; otherwise the AI level is named by LEVELS, e.g.
        // settings[4] = 1 gives "MEDIUM".
        secondPlayer = settings[4] == 6 ? new BoardMoveHandler(this, other, "") : AiPlayer.create(this, other, LEVELS[settings[4]]);
        firstPlayer.reset();
        secondPlayer.reset();
        started = true;
    }

    public final void showScreen(final int mode)
    {
        app.ui.setScreen(1);
        app.switchScreen(mode);
    }

    //checkmate or stalemate of the side on turn ends the game
    public final void refreshState()
    {
        // Only the side now on turn is tested, and checkmate takes precedence over a draw; a 0
        // result does not clear gameOver.
        result = board.isCheckmated(turn) ? 2 : board.isDrawn() ? 1 : 0;
        if (result != 0)
        {
            gameOver = true;
        }
    }

    //the human's move, off the key thread: promotion waits for the player's choice
    public final void select(final BoardMoveHandler handler)
    {
        // A thread per move keeps the key thread free while handler.execute may block in
        // askPromotion.
        new Thread()
        {
            public void run()
            {
                handler.execute();
            }
        }.start();
    }

    public final void startPlayer(final AiPlayer player)
    {
        // The liveness check and the start happen under one lock, so two calls cannot both start a
        // search.
        synchronized (this)
        {
            if (aiThread != null && aiThread.isAlive())
            {
                return;
            }
            aiThread = new Thread()
            {
                public void run()
                {
                    player.execute();
                }
            };
            aiThread.start();
        }
    }

    public final void applyMove(final int pieceIndex, final int target, final int flag)
    {
        tryMove(pieceIndex, target, flag);
    }

    //false if the move is not the mover's or leaves its king attacked
    public final boolean tryMove(final int pieceIndex, final int target, final int flag)
    {
        final GameAction mover;
        synchronized (this)
        {
            // The real board changes only if the same move succeeds on a copy; moves after the end
            // and pieces not of the side on turn are refused first.
            if (gameOver || board.side[pieceIndex] != turn || !new BoardState(board).makeMove(pieceIndex, target, flag))
            {
                return false;
            }
            // Read before makeMove switches the turn; afterwards getActivePlayer would return the
            // opponent.
            mover = getActivePlayer();
            if (mover instanceof BoardMoveHandler)
            {
                // Only human moves are snapshotted, and the snapshot is taken before the board
                // changes, so undo returns to the position before that move.
                undoTask.pushSnapshot();
            }
            board.makeMove(pieceIndex, target, flag);
        }
        // Flag 5 is promotion. The choice is asked outside the lock because askPromotion waits for
        // the player; the computer and the remote opponent always get kind 5.
        if (flag == 5)
        {
            board.setPieceKind(pieceIndex, mover instanceof BoardMoveHandler ? app.ui.askPromotion() : 5);
        }
        // The turn is taken from the board after the move, so refreshState tests the side that
        // must reply, e.g. after White mates, turn is 1 and isCheckmated(1) gives result 2.
        setTurn(board.getTurn());
        refreshState();
        mover.refreshBoard(target);
        // On the mover's thread, the 2-second pause keeps the final board on screen before the
        // result notification; otherwise the next player's timer starts.
        if (gameOver)
        {
            endGame();
            try
            {
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
            }
            showResult();
        }
        else
        {
            getActivePlayer().scheduleTimeout();
        }
        return true;
    }

    //after a human's move, before it is sent
    public final void prepare()
    {
        update();
    }

    public final void update()
    {
        app.ui.refresh();
    }

    public final void endGame()
    {
        gameOver = true;
        app.network.stopPolling();
    }

    public final void showResult()
    {
        app.ui.showNotification(-1L, result == 2 ? "Checkmate" : result == 1 ? "Stalemate" : "Game Over", isNetworkGame() ? -2 : -1);
    }

    //a board received from the opponent
    public final void resumeGame()
    {
        // Same end check as tryMove for a board received from the opponent, but without the pause.
        refreshState();
        if (gameOver)
        {
            endGame();
            showResult();
        }
    }

    public final void undo()
    {
        // The active player is paused first, and the undo runs under the Game's lock so it cannot
        // interleave with tryMove's check-and-apply.
        final GameAction active = getActivePlayer();
        if (active != null)
        {
            active.onPause();
        }
        synchronized (this)
        {
            undoTask.execute();
        }
    }

    public final void requestSave(final String name)
    {
        final SaveLoadTask task = new SaveLoadTask(this, 0);
        task.setFileName(name);
        task.execute();
    }

    public final void requestLoad(final String name)
    {
        final SaveLoadTask task = new SaveLoadTask(this, 1);
        task.setLoadName(name);
        task.execute();
    }

    //a record store of the name holds settings 1 and 4, then the board
    public final boolean saveGame(final String name)
    {
        try
        {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            // Record layout: byte colour, byte mode, then board.save; loadGame reads the fields in
            // the same order.
            out.writeByte(settings[1]);
            out.writeByte(settings[4]);
            board.save(out);
            final byte[] data = bytes.toByteArray();
            try
            {
                // Deleting first leaves exactly one record after addRecord; the failure when the
                // store does not exist yet is ignored.
                RecordStore.deleteRecordStore(name);
            }
            catch (Exception e)
            {
            }
            final RecordStore store = RecordStore.openRecordStore(name, true);
            try
            {
                store.addRecord(data, 0, data.length);
            }
            finally
            {
                // The store is closed even if addRecord throws, and any exception makes the method
                // return false.
                store.closeRecordStore();
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public final boolean loadGame(final String name)
    {
        try
        {
            // false means a missing store is not created; the open throws and the method returns
            // false. Only the first record from the enumeration is read.
            final RecordStore store = RecordStore.openRecordStore(name, false);
            final DataInputStream in;
            try
            {
                in = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
            }
            finally
            {
                // Closing here is fine because the stream reads the byte array that was already
                // returned.
                store.closeRecordStore();
            }
            settings[1] = in.readByte();
            settings[4] = in.readByte();
            board.load(in);
        }
        catch (Exception e)
        {
            return false;
        }
        // Players are rebuilt only after a successful read, from the loaded colour and mode, and
        // refreshState marks an already finished position as over.
        createPlayers();
        setTurn(board.getTurn());
        refreshState();
        return true;
    }

    //written when the MIDlet ends, for Load, Auto_SAVE
    public final void shutdown()
    {
        // Only a local game in progress is auto-saved, through a mode 2 task; otherwise the player
        // is paused and polling stops directly.
        if (isGameInProgress() && !isNetworkGame())
        {
            new SaveLoadTask(this, 2).execute();
        }
        else
        {
            afterAutoSave();
        }
    }

    public final void afterAutoSave()
    {
        final GameAction active = getActivePlayer();
        if (active != null)
        {
            active.onPause();
        }
        app.network.stopPolling();
    }

    public final void onNetworkMessage(final int type, final int value, final Object data)
    {
        // fields is null unless data is an Object[]; types 3, 4 and 6 cast its entries, so they
        // rely on an array.
        final Object[] fields = data instanceof Object[] ? (Object[]) data : null;
        switch (type)
        {
            case 0:
                app.ui.refresh();
                return;
            case 1:
                app.showOnlineMenu();
                return;
            case 2:
            case 17:
                // Types 2 and 17 go to an ActionThread together with the calling thread and the
                // type.
                new ActionThread(this, Thread.currentThread(), type).start();
                return;
            case 3:
            {
                final SaveLoadTask task = new SaveLoadTask(this, 3);
                // value and fields 1 to 4 go to setGameInfo with the fixed 300; fields[0] is not
                // read here.
                task.setGameInfo(value, 300, ((Byte) fields[1]).byteValue(), ((Integer) fields[2]).intValue(), (String) fields[3], (String) fields[4]);
                task.execute();
                return;
            }
            case 4:
                app.showTimedMessage((String) fields[0], -4);
                return;
            case 5:
                app.ui.setScreen(6);
                app.switchScreen(1);
                return;
            case 6:
            {
                final SaveLoadTask task = new SaveLoadTask(this, 6);
                // Ten fields, 0 to 9, are cast in order to the parameter types of setRemoteState.
                task.setRemoteState((byte[]) fields[0], (String) fields[1], (String) fields[2], (Byte) fields[3], (byte[]) fields[4], (Byte) fields[5], (Byte) fields[6], (String) fields[7], (String) fields[8], ((Integer) fields[9]).intValue());
                task.execute();
                return;
            }
            case 8:
                // For type 8, value picks the login message, and any unlisted value falls back to
                // "Please log in"; types not listed in the outer switch are ignored.
                switch (value)
                {
                    case 1:
                        app.showTimedMessage("Unknown user: create an account", 10);
                        return;
                    case 2:
                        app.showTimedMessage("Wrong password", 2);
                        return;
                    case 3:
                        app.showTimedMessage("User name taken", 10);
                        return;
                    default:
                        app.showTimedMessage("Please log in", 2);
                        return;
                }
            case 9:
                app.showNetworkError();
                return;
        }
    }
}
