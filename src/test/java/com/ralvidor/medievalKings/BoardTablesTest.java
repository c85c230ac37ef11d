/*
 * Checks the sliding-piece moves of BoardState.generateMoves against an independent ray walk.
 * moves() writes a compact board with one rook, bishop or queen and up to two pawns, loads it and
 * ORs the generated targets into a 64-bit mask. reach() builds the expected mask by row and column
 * stepping, and squares() turns both masks into ascending square lists, so a failed assertion
 * shows which squares differ.
 */
package com.ralvidor.medievalKings;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

// The /bTables geometry as BoardState.generateMoves walks it
public class BoardTablesTest {
    private static final int[][] ROOK = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int[][] BISHOP = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    @Test
    public void slidersOnAnEmptyBoardReachWhatChessAllows() throws IOException {
        // From a corner each ray runs a full edge, so a step that wrapped from column 7 into
        // column 0 of the next row would add squares reach never produces.
        int[] from = {0, 7, 56, 63, 27, 36, 12};
        for (int i = 0; i < from.length; i++) {
            int s = from[i];
            // Kinds 4, 3 and 5 are the ones checked as rook, bishop and queen; -1 leaves both pawn
            // slots empty.
            assertEquals("rook " + s, squares(reach(s, ROOK, 0, 0)), squares(moves(4, s, -1, -1)));
            assertEquals("bishop " + s, squares(reach(s, BISHOP, 0, 0)), squares(moves(3, s, -1, -1)));
            assertEquals("queen " + s, squares(reach(s, ROOK, 0, 0) | reach(s, BISHOP, 0, 0)), squares(moves(5, s, -1, -1)));
        }
    }

    @Test
    public void raysStopAtFriendsAndTakeEnemies() throws IOException {
        // queen on d5 (27), a friend on f3 (45), an enemy on b5 (25)
        long friend = 1L << 45;
        long enemy = 1L << 25;
        // From 27 (row 3, col 3) the diagonal {1, 1} reaches 36 and stops before the friend on 45,
        // while the ray {0, -1} takes 26, then the enemy on 25, and goes no further.
        long expected = reach(27, ROOK, friend, enemy) | reach(27, BISHOP, friend, enemy);
        assertEquals(squares(expected), squares(moves(5, 27, 45, 25)));
    }

    private static String squares(long mask) {
        StringBuffer names = new StringBuffer();
        for (int s = 0; s < 64; s++) {
            // Reads as (mask >> s) & 1, since >> binds tighter than &.
            if ((mask >> s & 1) != 0) {
                names.append(s).append(' ');
            }
        }
        return names.toString();
    }

    // squares a slider on s reaches by chess rules: stops before a friend, on an enemy
    private static long reach(int s, int[][] directions, long friends, long enemies) {
        long mask = 0;
        for (int d = 0; d < directions.length; d++) {
            // The first step is taken before the loop, so s itself never enters the mask.
            int row = s / 8 + directions[d][0];
            int col = s % 8 + directions[d][1];
            while (row >= 0 && row < 8 && col >= 0 && col < 8) {
                long bit = 1L << (row * 8 + col);
                // A friend blocks its own square; an enemy's square is added first and then ends
                // the ray.
                if ((friends & bit) != 0) {
                    break;
                }
                mask |= bit;
                if ((enemies & bit) != 0) {
                    break;
                }
                row += directions[d][0];
                col += directions[d][1];
            }
        }
        return mask;
    }

    // targets generateMoves gives a lone piece of kind on square s (side 2, index 0),
    // with an optional side 2 pawn (index 8) and side 1 pawn (index 24)
    private static long moves(int kind, int s, int friendSquare, int enemySquare) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        // 32 slots of a square byte then a kind byte; kind 0 leaves the slot without a piece.
        for (int i = 0; i < 32; i++) {
            if (i == 0) {
                out.writeByte(s);
                out.writeByte(kind);
            } else if (i == 8 && friendSquare >= 0) {
                out.writeByte(friendSquare);
                out.writeByte(1);
            } else if (i == 24 && enemySquare >= 0) {
                out.writeByte(enemySquare);
                out.writeByte(1);
            } else {
                out.writeByte(0);
                out.writeByte(0);
            }
        }
        // These trailing bytes must match the layout loadCompact reads after the slots.
        out.writeShort(0);
        out.writeByte(0);
        out.writeByte(2 << 4);
        BoardState board = new BoardState();
        board.loadCompact(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        TripleIntArray to = new TripleIntArray();
        // Generates for piece index 0, the lone slider; OR-ing the targets into a mask drops their
        // order and any duplicates.
        board.generateMoves(0, to, 0);
        long mask = 0;
        for (int i = 0; i < to.count; i++) {
            mask |= 1L << to.values[i];
        }
        return mask;
    }
}
