/*
 * Tests BoardState's chess rules: castling, en passant, promotion, mate, stalemate, insufficient
 * material, and the save formats. Positions are either played from the start with play, or built
 * by board, which edits the start position's kind, square and moved arrays and rebuilds the result
 * through saveCompact and loadCompact. Pieces are indexes 0 to 31, with side 2 owning 0 to 15.
 * Squares come from sq, with a8 = 0. Move flags are read from generateMoves; the tests use 0 for a
 * plain move, 1 for en passant, 2 and 4 for queen- and king-side castling, 5 for promotion and 6
 * for a double step.
 */
package com.ralvidor.medievalKings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The chess rules of BoardState, on positions built from the start position or played from it. */
public class BoardRulesTest {
    /**
     * Start-position indexes of the kings, queens and rooks; A and H mean the a-file and h-file
     * rook.
     */
    private static final int WK = 7, WQ = 0, WRA = 5, WRH = 6, BK = 23, BQ = 16, BRA = 21, BRH = 22;

    // ---- castling

    @Test
    public void castlingMovesKingAndRookOnBothSidesForBothColours() {
        // Removing these pieces empties the squares between each king and both of its rooks, so
        // all four castlings are possible.
        final int[] backRanks = { 0, 1, 2, 3, 4, 16, 17, 18, 19, 20 };
        final BoardState b = board(2, backRanks);
        // White O-O then black O-O-O on one board, and white O-O-O then black O-O on the other, so
        // each case starts from a clean position.
        castle(b, WK, "g1", 4, WRH, "h1", "f1");
        castle(b, BK, "c8", 2, BRA, "a8", "d8");
        final BoardState c = board(2, backRanks);
        castle(c, WK, "c1", 2, WRA, "a1", "d1");
        castle(c, BK, "g8", 4, BRH, "h8", "f8");
    }

    @Test
    public void castlingRefusedWithAPieceBetween() {
        // bishop f1 and knight b1 stay; g1, c1, d1 are empty
        final BoardState b = board(2, new int[] { 4, 1, WQ });
        // The f1 bishop and the b1 knight still block, so both white castlings give -1.
        assertEquals(-1, flagOf(b, WK, "g1"));
        assertEquals(-1, flagOf(b, WK, "c1"));
    }

    @Test
    public void castlingRefusedAfterKingOrRookMovedAndBack() {
        final BoardState b = board(2, new int[] { 0, 1, 2, 3, 4, 16, 17, 18, 19, 20 });
        // The king and the h-rook return to their squares, but their moved flags stay set, so
        // those castlings are refused; the black a-rook never moved and keeps flag 2.
        play(b, WK, "f1", 0);
        play(b, BRH, "g8", 0);
        play(b, WK, "e1", 0);
        play(b, BRH, "h8", 0);
        assertEquals("white king moved", -1, flagOf(b, WK, "g1"));
        assertEquals("white king moved", -1, flagOf(b, WK, "c1"));
        assertEquals("black h-rook moved", -1, flagOf(b, BK, "g8"));
        assertEquals("black a-rook did not", 2, flagOf(b, BK, "c8"));
    }

    @Test
    public void castlingRefusedWhileInCheck() {
        // e-pawns gone; Qd1-e2 checks the black king along the e-file, no square it passes is attacked
        final BoardState b = board(2, new int[] { 12, 28, 16, 17, 18, 19, 20 });
        play(b, WQ, "e2", 0);
        // Status 1 is used here for the side to move being in check.
        assertEquals(1, b.getStatus());
        assertEquals(-1, flagOf(b, BK, "g8"));
        assertEquals(-1, flagOf(b, BK, "c8"));
    }

    @Test
    public void castlingRefusedWhenTheKingPassesAnAttackedSquare() {
        // black rook on f5 hits f1 (white O-O); white rook on d4 hits d8 (black O-O-O)
        final BoardState b = board(2, new int[] { 13, 2, 4, 27, 19, 17, BQ }, BRH, sq("f5"), WRA, sq("d4"));
        assertEquals(-1, flagOf(b, WK, "g1"));
        assertEquals(-1, flagOf(b, BK, "c8"));
    }

    @Test
    public void queenSideCastlingAllowedWhenOnlyTheRooksPassageSquareIsAttacked() {
        // the king passes d and c only: an attack on b1 / b8 must not forbid O-O-O
        final BoardState b = board(2, new int[] { 9, 3, 1, WQ, 25, 19, 17, BQ }, BRH, sq("b3"), WRH, sq("b4"));
        final int white = flagOf(b, WK, "c1"), black = flagOf(b, BK, "c8");
        assertTrue("white O-O-O flag " + white + ", black O-O-O flag " + black, white == 2 && black == 2);
    }

    // ---- en passant

    @Test
    public void enPassantOnlyRightAfterTheDoubleStepAndRemovesThePawn() {
        final BoardState b = new BoardState();
        play(b, 12, "e4", 6);
        play(b, 29, "f6", 0);
        play(b, 12, "e5", 0);
        play(b, 27, "d5", 6);
        // Flag 1 to d6 is offered right after d7-d5; later keeps this position to test the next
        // move.
        assertEquals(1, flagOf(b, 12, "d6"));
        final BoardState later = new BoardState(b);

        // The capture clears pawn 27 from d5 (file 3, row 3) and stores 27 as the captured piece
        // at index 6 of the last move.
        play(b, 12, "d6", 1);
        assertEquals(0, b.kind[27]);
        assertEquals(0, b.sideAt(3, 3));
        assertEquals(27, b.getLastMove()[6]);

        // one move later, and next to a pawn that came by a single step: no en passant
        play(later, 15, "h3", 0);
        play(later, 29, "f5", 0);
        assertEquals(-1, flagOf(later, 12, "d6"));
        assertEquals(-1, flagOf(later, 12, "f6"));

        final BoardState black = new BoardState();
        play(black, 8, "a3", 0);
        play(black, 27, "d5", 6);
        play(black, 8, "a4", 0);
        play(black, 27, "d4", 0);
        play(black, 12, "e4", 6);
        // The black side of the rule: the d4 pawn takes e4 en passant, landing on e3 and emptying
        // e4 (file 4, row 4).
        assertEquals(1, flagOf(black, 27, "e3"));
        play(black, 27, "e3", 1);
        assertEquals(0, black.kind[12]);
        assertEquals(0, black.sideAt(4, 4));
    }

    @Test
    public void enPassantCaptureOfTheCheckingPawnIsNoMate() {
        // Black Ka5 hemmed in by its pawns a6, b6, b5 and knight a4, pawn c4; White a3 guards b4: b2-b4+
        final BoardState b = board(2, allBut(WK, 8, 9, BK, 19, 24, 25, 26, 27), 8, sq("a3"), BK, sq("a5"), 19,
                sq("a4"), 24, sq("a6"), 25, sq("b6"), 26, sq("b5"), 27, sq("c4"));
        play(b, 9, "b4", 6);
        assertEquals(1, b.getStatus());
        assertFalse("c4xb3 e.p. takes the checking pawn", b.isCheckmated(1));
        // b3 is 1 + 5 × 8 = 41; the en passant capture is the only legal reply.
        assertEquals(Arrays.asList("27>41/1"), legalMoves(b));
    }

    // ---- promotion

    @Test
    public void pawnOnTheLastRowIsPromotedAndChecks() {
        // A white pawn on a7 and a black pawn on h2, one step from their last rows.
        final BoardState b = board(2, new int[] { 24, BRA, 19, 17, BQ, 15, WRH }, 8, sq("a7"), 31, sq("h2"));
        assertEquals(5, flagOf(b, 31, "h1"));
        assertEquals(5, flagOf(b, 31, "g1"));
        // Promotion is flagged 5 both for a straight step and for a capture such as h2xg1.
        assertEquals(5, flagOf(b, 8, "a8"));
        play(b, 8, "a8", 5);
        // The move keeps the pawn's kind, so there is no check until setPieceKind makes it kind 5.
        assertEquals(0, b.getStatus());
        b.setPieceKind(8, 5);
        assertEquals(5, b.kindAt(sq("a8")));
        assertEquals("the new queen on a8 checks e8", 1, b.getStatus());
        b.setPieceKind(8, 0);
        // Kind 0 also clears the piece from its square.
        assertEquals("a piece of no kind leaves its square", 0, b.sideAt(0, 0));
    }

    // ---- end of game

    @Test
    public void foolsMateIsCheckmateButAParriableCheckIsNot() {
        final BoardState b = new BoardState();
        play(b, 13, "f3", 0);
        play(b, 28, "e5", 6);
        play(b, 14, "g4", 6);
        play(b, BQ, "h4", 0);
        assertTrue(b.isCheckmated(2));
        assertFalse(b.isCheckmated(1));

        final BoardState c = new BoardState();
        play(c, 12, "e4", 6);
        play(c, 29, "f6", 0);
        play(c, WQ, "h5", 0);
        assertEquals(1, c.getStatus());
        assertFalse("g7-g6 parries", c.isCheckmated(1));
    }

    @Test
    public void stalemateIsDrawn() {
        // White queen c7, black king a8, Black to move: Black has no legal move and is not in
        // check, so the game is drawn, not mated.
        final BoardState b = board(1, allBut(WK, WQ, BK), WQ, sq("c7"), BK, sq("a8"));
        assertTrue(b.isDrawn());
        assertFalse(b.isCheckmated(1));
    }

    @Test
    public void insufficientMaterialIsDrawnButKingAndRookIsNot() {
        // A lone king, or a king with piece 1 or 19, is drawn; a king with a rook is not.
        assertTrue("K v K", board(2, allBut(WK, BK)).isDrawn());
        assertTrue("KB v K", board(2, allBut(WK, 1, BK)).isDrawn());
        assertTrue("K v KN", board(2, allBut(WK, BK, 19)).isDrawn());
        assertFalse("KR v K", board(2, allBut(WK, WRA, BK)).isDrawn());
    }

    // ---- persistence

    @Test
    public void saveAndCompactSaveRoundTrip() throws IOException {
        final BoardState b = new BoardState();
        play(b, 12, "e4", 6);
        play(b, 27, "d5", 6);
        play(b, 12, "d5", 0);
        play(b, BQ, "d5", 0);
        play(b, 3, "c3", 0);
        play(b, BQ, "e5", 0);
        // Status 2 here checks that a non-zero status also survives both round trips.
        assertEquals(2, b.getStatus());

        final ByteArrayOutputStream full = new ByteArrayOutputStream();
        b.save(new DataOutputStream(full));
        final BoardState copy = new BoardState();
        copy.load(new DataInputStream(new ByteArrayInputStream(full.toByteArray())));
        // The full format also keeps the last move, which the compact check leaves out.
        assertSameGame(b, copy);
        assertArrayEquals(b.getLastMove(), copy.getLastMove());

        final ByteArrayOutputStream compact = new ByteArrayOutputStream();
        b.saveCompact(new DataOutputStream(compact));
        final BoardState small = new BoardState();
        small.loadCompact(new DataInputStream(new ByteArrayInputStream(compact.toByteArray())));
        assertSameGame(b, small);
    }

    // ---- helpers

    /** The start position less the pieces in removed, with (piece, square) pairs moved, rebuilt by loadCompact. */
    private static BoardState board(final int turn, final int[] removed, final int... moved) {
        // Kind 0 removes a piece, and a relocated piece is marked moved, which also drops its
        // castling rights. The compact round trip rebuilds the board's derived state from these
        // arrays.
        final BoardState b = new BoardState();
        for (final int i : removed) {
            b.kind[i] = 0;
        }
        for (int k = 0; k < moved.length; k += 2) {
            b.square[moved[k]] = moved[k + 1];
            b.moved[moved[k]] = true;
        }
        b.setTurn(turn);
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            b.saveCompact(new DataOutputStream(bytes));
            final BoardState built = new BoardState();
            built.loadCompact(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            return built;
        } catch (final IOException e) {
            throw new AssertionError(e);
        }
    }

    private static int[] allBut(final int... keep) {
        final int[] removed = new int[32 - keep.length];
        int n = 0;
        // The labelled continue skips every kept index, so the rest fill removed in ascending
        // order.
        outer: for (int i = 0; i < 32; i++) {
            for (final int k : keep) {
                if (k == i) {
                    continue outer;
                }
            }
            removed[n++] = i;
        }
        return removed;
    }

    private static int sq(final String name) {
        // Files a to h map to 0 to 7 and rank 8 maps to row 0, e.g. e4 = 4 + 4 × 8 = 36 and h1 =
        // 63.
        return (name.charAt(0) - 'a') + (8 - (name.charAt(1) - '0')) * 8;
    }

    private static void play(final BoardState b, final int piece, final String to, final int flag) {
        assertTrue("move " + piece + " to " + to, b.makeMove(piece, sq(to), flag));
    }

    /** The flag of the generated move of piece to the square, -1 if there is none. */
    private static int flagOf(final BoardState b, final int piece, final String to) {
        final TripleIntArray moves = new TripleIntArray();
        // Pseudo-moves of one piece are collected; the flag of the first move that reaches the
        // target is returned.
        b.generateMoves(piece, moves, 0);
        for (int i = 0; i < moves.count; i++) {
            if (moves.values[i] == sq(to)) {
                return moves.flags[i];
            }
        }
        return -1;
    }

    private static void castle(final BoardState b, final int king, final String to, final int flag, final int rook,
            final String rookFrom, final String rookTo) {
        assertEquals("castling offered", flag, flagOf(b, king, to));
        play(b, king, to, flag);
        assertEquals(sq(to), b.square[king]);
        assertEquals(rook, b.pieceAt(sq(rookTo)));
        // sideAt takes the file and the row, here sq/8 for the rook's old square.
        assertEquals("rook's old square empty", 0, b.sideAt(rookFrom.charAt(0) - 'a', sq(rookFrom) / 8));
        assertEquals(flag, b.getLastMove()[9]);
    }

    private static List<String> legalMoves(final BoardState b) {
        final List<String> list = new ArrayList<>();
        final TripleIntArray moves = new TripleIntArray();
        // The side to move owns 0 to 15 when turn is 2, or else 16 to 31; only moves that isLegal
        // accepts are listed, as "piece>square/flag".
        final int first = b.getTurn() == 2 ? 0 : 16;
        for (int p = first; p < first + 16; p++) {
            if (b.kind[p] != 0) {
                b.generateMoves(p, moves, 0);
                for (int i = 0; i < moves.count; i++) {
                    if (b.isLegal(p, moves.values[i], moves.flags[i])) {
                        list.add(p + ">" + moves.values[i] + "/" + moves.flags[i]);
                    }
                }
            }
        }
        return list;
    }

    private static void assertSameGame(final BoardState expected, final BoardState actual) {
        assertArrayEquals(expected.kind, actual.kind);
        assertArrayEquals(expected.square, actual.square);
        assertArrayEquals(expected.moved, actual.moved);
        assertEquals(expected.getOccupancy(1), actual.getOccupancy(1));
        assertEquals(expected.getOccupancy(2), actual.getOccupancy(2));
        assertEquals(expected.getTurn(), actual.getTurn());
        assertEquals(expected.getStatus(), actual.getStatus());
        assertEquals(expected.getMoveCount(), actual.getMoveCount());
        final List<String> moves = legalMoves(expected);
        // A non-empty list keeps the comparison below from passing on two empty lists.
        assertFalse(moves.isEmpty());
        assertEquals(moves, legalMoves(actual));
    }
}
