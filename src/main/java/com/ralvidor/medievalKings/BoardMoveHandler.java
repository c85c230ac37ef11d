/*
 * Drives one side's human turn: the cursor moves over the board until FIRE selects a piece, then
 * arrow keys step through that piece's move list, and a second FIRE hands this action to the game,
 * which can call execute. selectPiece fills the path arrays and sorts them by target square, and
 * stepFile and stepRank move pathIndex within them. cursor, pieceSelected, path and pathIndex are
 * shared by the key, selection and execution methods. After a move, refreshBoard sends the compact
 * board, last move and result over the network in network games.
 */
package com.ralvidor.medievalKings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

public final class BoardMoveHandler extends GameAction {
    /**
     * Index into the board's per-square arrays; square[cursor] gives the board square shown under
     * the cursor.
     */
    private int cursor;
    private boolean pieceSelected;
    /**
     * Parallel arrays: keys hold the source index, values the target square and flags the move
     * flags passed to tryMove.
     */
    private TripleIntArray path = new TripleIntArray();
    /**
     * Entry of path currently highlighted while a piece is selected.
     */
    private int pathIndex;

    public final void reset() {
        pieceSelected = false;
        pathIndex = 0;
        // A new turn always starts with the cursor on this side's king and nothing selected.
        cursor = game.board.getKingIndex(side);
    }

    public final void execute() {
        // The entry holding the piece's own square means "stay", so choosing it cancels the
        // selection instead of moving.
        if (path.values[pathIndex] == game.board.square[cursor]) {
            game.app.ui.refresh();
            pieceSelected = false;
            path = null;
        } else {
            pieceSelected = false;
            game.app.ui.refresh();

            // On a failed move the piece is already deselected, so the player returns to free
            // cursor movement.
            if (!game.tryMove(cursor, path.values[pathIndex], path.flags[pathIndex])) {
                game.app.ui.showMessage(-1L, "Invalid Move");
                game.app.ui.refresh();
            }
        }
    }

    public final int getStage() {
        return game.app.ui.getDefaultState();
    }

    public final void scheduleTimeout() {
        // If the square under the cursor no longer holds one of this side's pieces, the cursor
        // jumps back to the king.
        if (game.board.sideAt(BoardState.columnOf[game.board.square[cursor]], BoardState.rowOf[game.board.square[cursor]]) != side) {
            cursor = game.board.getKingIndex(side);
        }
    }

    public final void refreshBoard(int value) {
        // prepare runs for every game, and the transfer below runs only when the game is
        // networked.
        game.prepare();

        if (game.isNetworkGame()) {
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
                game.board.saveCompact(out);

                byte[] boardBytes = new byte[10];

                // Each of the first ten last-move values is cast to a byte, so only its low 8 bits
                // are sent.
                for (int index = 0; index < boardBytes.length; index++) {
                    boardBytes[index] = (byte) game.board.getLastMove()[index];
                }

                int sendMode = 0;

                // Results 1 and 2 are swapped into modes 2 and 1, and result 0 or any other value
                // sends mode 0.
                switch (game.getResult()) {
                    case 0:
                        sendMode = 0;
                        break;
                    case 1:
                        sendMode = 2;
                        break;
                    case 2:
                        sendMode = 1;
                        break;
                }

                // Retry sending once per second for up to 30 seconds
                for (long deadline = System.currentTimeMillis() + 30000; !game.app.network.send(buffer.toByteArray(), boardBytes, (byte) sendMode); ) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ignored) {
                    }

                    // The deadline is checked only after a failed send and a one-second sleep, so
                    // about thirty attempts are made before the error is shown and the method
                    // returns without waiting on the status.
                    if (deadline < System.currentTimeMillis()) {
                        game.app.showNetworkError();
                        return;
                    }
                }

                // Blocks, polling once per second, until the network status leaves 10.
                while (game.app.network.getStatus() == 10) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ignored) {
                    }
                }

                out.close();
                buffer.close();
            } catch (Exception ignored) {
            }
        }
    }

    public final void onPause() {
    }

    public final void deselect() {
        pieceSelected = false;
        game.app.ui.refresh();
    }

    public final void selectPiece() {
        if (isPieceSelected()) {
            return;
        }

        // A kind of 0 means there is no piece to select, so FIRE does nothing.
        if (game.board.kind[cursor] == 0) {
            return;
        }

        pieceSelected = true;
        pathIndex = 0;
        path = new TripleIntArray();
        game.board.generateMoves(cursor, path, 1);
        // Slot 0 is set to the piece's own square so the player can land on "no move" and cancel
        // through execute.
        path.values[0] = game.board.square[cursor];
        path.keys[0] = cursor;
        // After sorting, the own-square entry may sit anywhere, so the loop below finds it and
        // starts the highlight there.
        sortPath(path);

        int target = game.board.square[cursor];

        // Scans a fixed 64 entries rather than path.count; pathIndex stays 0 if the square is not
        // found.
        for (int index = 0; index < 64; index++) {
            if (path.values[index] == target) {
                pathIndex = index;
                break;
            }
        }

        game.app.ui.refresh();
    }

    public final void onKey(int key) {
        // Once the game is over only FIRE or key code 29 does anything, opening the in-game menu.
        if (game.isGameOver()) {
            if ((key == Canvas.FIRE) || (key == 29)) {
                game.app.showInGameMenu();
            }
        } else if (!game.isBusy()) {
            switch (key) {
                case Canvas.DOWN: {
                    // Up and down step through moves by row when a piece is selected, and move the
                    // cursor by square otherwise.
                    if (isPieceSelected()) {
                        pathIndex = stepRank(pathIndex, 1);
                    } else {
                        cursor = game.board.findNearestSquare(cursor, 1);
                    }

                    break;
                }
                case Canvas.UP: {
                    if (isPieceSelected()) {
                        pathIndex = stepRank(pathIndex, -1);
                    } else {
                        cursor = game.board.findNearestSquare(cursor, -1);
                    }

                    break;
                }
                case Canvas.RIGHT: {
                    // Left and right step through moves by column when selected, and jump to the
                    // next piece otherwise.
                    if (isPieceSelected()) {
                        pathIndex = stepFile(pathIndex, 1);
                    } else {
                        cursor = game.board.findNextPiece(cursor, 1);
                    }

                    break;
                }
                case Canvas.LEFT: {
                    if (isPieceSelected()) {
                        pathIndex = stepFile(pathIndex, -1);
                    } else {
                        cursor = game.board.findNextPiece(cursor, -1);
                    }

                    break;
                }
                case Canvas.FIRE: {
                    if (isPieceSelected()) {
                        // A second FIRE submits the highlighted move by handing this action to the
                        // game.
                        game.select(this);
                    } else {
                        selectPiece();
                    }

                    break;
                }
                case 29: {
                    if (isPieceSelected()) {
                        deselect();
                    } else {
                        game.app.showInGameMenu();
                    }

                    break;
                }
            }

            game.app.ui.refresh();
        }
    }

    // Bubble sort of the move list by target square, keeping the parallel arrays aligned
    private static final void sortPath(TripleIntArray path) {
        int[] keys = path.keys;
        int[] values = path.values;
        int[] flags = path.flags;

        int outer = path.count;

        while (--outer >= 0) {
            boolean sorted = true;

            for (int inner = 0; inner < outer; inner++) {
                if (path.values[inner] > path.values[inner + 1]) {
                    sorted = false;

                    int flagTemp = flags[inner];
                    int keyTemp = keys[inner];
                    int valueTemp = values[inner];

                    flags[inner] = flags[inner + 1];
                    keys[inner] = keys[inner + 1];
                    values[inner] = values[inner + 1];

                    flags[inner + 1] = flagTemp;
                    keys[inner + 1] = keyTemp;
                    values[inner + 1] = valueTemp;
                }
            }

            if (sorted) {
                break;
            }
        }
    }

    /**
     * Picks the move target in a column strictly right (dir > 0) or left (dir < 0) of the current
     * one with the smallest squared distance; from column 2 row 3, a target at column 4 row 3
     * (distance 4) beats column 3 row 5 (1 + 4 = 5). If nothing qualifies, from is returned
     * unchanged.
     */
    private int stepFile(int from, int dir) {
        byte fromCol = BoardState.columnOf[path.values[from]];
        byte fromRow = BoardState.rowOf[path.values[from]];
        // Only candidates whose squared distance is below 81 can replace the current entry.
        int bestDist = 81;
        int best = from;

        if (dir > 0) {
            for (int row = 7; row >= 0; row--) {
                for (int col = fromCol + 1; col < 8; col++) {
                    int idx = 0;

                    while (idx < path.count) {
                        if (BoardState.columnOf[path.values[idx]] == col && BoardState.rowOf[path.values[idx]] == row) {
                            // The strict comparison keeps the first candidate found on a tie, so
                            // the scan order of rows and columns breaks ties.
                            if ((fromCol - col) * (fromCol - col) + (fromRow - row) * (fromRow - row) < bestDist) {
                                bestDist = (fromCol - col) * (fromCol - col) + (fromRow - row) * (fromRow - row);
                                best = idx;
                            }

                            break;
                        } else {
                            idx++;
                        }
                    }
                }
            }
        } else if (dir < 0) {
            for (int row = 0; row < 8; row++) {
                for (int col = fromCol - 1; col >= 0; col--) {
                    int idx = 0;

                    while (idx < path.count) {
                        if (BoardState.columnOf[path.values[idx]] == col && BoardState.rowOf[path.values[idx]] == row) {
                            if ((fromCol - col) * (fromCol - col) + (fromRow - row) * (fromRow - row) < bestDist) {
                                bestDist = (fromCol - col) * (fromCol - col) + (fromRow - row) * (fromRow - row);
                                best = idx;
                            }

                            break;
                        } else {
                            idx++;
                        }
                    }
                }
            }
        }

        return best;
    }

    /**
     * Works like stepFile but searches rows strictly after (dir > 0) or before (dir < 0) the
     * current row across all columns.
     */
    private int stepRank(int from, int dir) {
        byte fromCol = BoardState.columnOf[path.values[from]];
        byte fromRow = BoardState.rowOf[path.values[from]];
        int bestDist = 81;
        int best = from;

        if (dir > 0) {
            for (int row = fromRow + 1; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    int idx = 0;

                    while (idx < path.count) {
                        if (BoardState.columnOf[path.values[idx]] == col && BoardState.rowOf[path.values[idx]] == row) {
                            if ((fromCol - col) * (fromCol - col) + (fromRow - row) * (fromRow - row) < bestDist) {
                                bestDist = (fromCol - col) * (fromCol - col) + (fromRow - row) * (fromRow - row);
                                best = idx;
                            }

                            break;
                        } else {
                            idx++;
                        }
                    }
                }
            }
        } else if (dir < 0) {
            for (int row = fromRow - 1; row >= 0; row--) {
                for (int col = 7; col >= 0; col--) {
                    int idx = 0;

                    while (idx < path.count) {
                        if (BoardState.columnOf[path.values[idx]] == col && BoardState.rowOf[path.values[idx]] == row) {
                            if ((fromCol - col) * (fromCol - col) + (fromRow - row) * (fromRow - row) < bestDist) {
                                bestDist = (fromCol - col) * (fromCol - col) + (fromRow - row) * (fromRow - row);
                                best = idx;
                            }

                            break;
                        } else {
                            idx++;
                        }
                    }
                }
            }
        }

        return best;
    }

    public final boolean isPieceSelected() {
        return pieceSelected;
    }

    public final TripleIntArray getPath() {
        return path;
    }

    public final int getPathIndex() {
        return pathIndex;
    }

    public BoardMoveHandler(Game game, int side, String hint) {
        super(game, side, hint);

        // The hint argument is passed to the superclass, then hint is set to "Traditional"
        // whatever was given.
        this.hint = "Traditional";
    }

    /**
     * When the cursor is on a square of kind 0, tries nearest piece forward, nearest square
     * forward, nearest square backward, then nearest piece backward, stopping at the first result
     * with a nonzero kind. The cursor may still be on kind 0 after all four.
     */
    public final int findValidCursor() {
        if (game.board.kindAt(game.board.square[cursor]) == 0) {
            cursor = game.board.findNearestPiece(cursor, 1);
            if (game.board.kindAt(game.board.square[cursor]) == 0) {
                cursor = game.board.findNearestSquare(cursor, 1);
                if (game.board.kindAt(game.board.square[cursor]) == 0) {
                    cursor = game.board.findNearestSquare(cursor, -1);
                    if (game.board.kindAt(game.board.square[cursor]) == 0) {
                        cursor = game.board.findNearestPiece(cursor, -1);
                    }
                }
            }
        }

        return cursor;
    }
}
