/*
 * Holds a two-side board game position on 64 squares (square = column + row * 8) and computes
 * moves, legality, attacks, mate and draw tests, and stream formats for it. The position is stored
 * twice: as a list of 32 pieces in the public arrays kind, square, side and moved, and as two
 * occupancy bitboards, one per side, with a bit set for each living piece. Most lookups read the
 * bitboards first and then scan the piece list, so every change has to keep both in step.
 * generateMoves fills a TripleIntArray with candidate moves. isLegal tries one move and undoes it,
 * while makeMove commits it, records lastMove and hands the turn over. The static square tables
 * are loaded once from a resource and bound the row and diagonal scans.
 */
package com.ralvidor.medievalKings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import util.ArrayUtil;

/**
 * Piece indices 0-15 belong to side 2 and 16-31 to side 1. Within each half, reset puts the queen
 * at offset 0, bishops at +1 and +2, knights at +3 and +4, rooks at +5 and +6, the king at +7 and
 * pawns at +8 to +15. The castling, attack, mate and material code hard-codes this layout, for
 * example kings 7 and 23.
 */
public final class BoardState {

    //table of columns by square
    public static final byte[] columnOf =  new byte[64];        //ranges from 0 to 7
    //table of rows by square
    public static final byte[] rowOf =  new byte[64];           //ranges from 0 to 7
    //table of end of row by square
    private static final byte[] endOfRow =  new byte[64];
    //table of start of row by square
    private static final byte[] startOfRow =  new byte[64];
    //table of low limit having slope -7 by square
    private static final byte[] lowLimit7 =  new byte[64];
    //table of low limit having slope -9 by square
    private static final byte[] lowLimit9 =  new byte[64];
    //table of high limit having slope 7 by square
    private static final byte[] highLimit7 =  new byte[64];
    //table of high limit having slope 9 by square
    private static final byte[] highLimit9 =  new byte[64];

    static {
        // Each table is 64 bytes, one entry per square, read in declaration order. Any exception
        // is caught and ignored, including the one raised when the resource is not found and the
        // stream is null. Any table not reached keeps its default zero entries.
        try {
            DataInputStream in =  new DataInputStream(BoardState.class.getResourceAsStream("/bTables"));
            // The first 256 bytes of the resource are not read into any field of this class.
            in.skipBytes(256);
            // readFully either fills all 64 entries or throws, so a short resource stops loading
            // at the first incomplete table.
            in.readFully(columnOf);
            in.readFully(rowOf);
            in.readFully(endOfRow);
            in.readFully(startOfRow);
            in.readFully(lowLimit7);
            in.readFully(lowLimit9);
            in.readFully(highLimit7);
            in.readFully(highLimit9);
            in.close();
        } catch (final Exception e) {

        }
    }

    //move list used by isCheckmated:
    //values holds the target squares, flags the move flags,
    //keys the index of the piece that moves
    private final TripleIntArray moveList = new TripleIntArray();
    //last move:
    //0 side, 1 piece index, 2 piece kind, 3 initial square, 4 final square,
    //5 captured side, 6 captured piece index, 7 captured kind, 8 captured square, 9 move flag
    private final int[] lastMove = new int[10];
    //bits 0-63 of occupancy2, are set if the square is occupied by a piece of side 2
    private long occupancy2;
    //bits 0-63 of occupancy1, are set if the square is occupied by a piece of side 1
    private long occupancy1;
    //game status
    //0: no check; 1: side 1 in check; 2: side 2 in check
    private int status;
    //number of moves since beginning of match
    private int moveCount = 0;
    //number of moves since last capture.
    //at 50 or more, the game may be considered a draw.
    int halfMoveClock;
    //side about to play
    private int turn;
    //true once side 2 has castled
    private boolean side2Castled = false;
    //true once side 1 has castled
    private boolean side1Castled = false;

    /**
     * A new board starts in the initial position with side 2 to move.
     */
    public BoardState() {
        reset();
    }

    /**
     * reset runs first so that side[] gets the standard layout, because copyFrom does not copy
     * side[]. Every other position field is then taken from original.
     */
    public BoardState(final BoardState original) {
        this();
        copyFrom(original);
    }

    /**
     * Clears the castling flags, clocks, move count and both bitboards, then places all 32 pieces.
     * The bitboards must be zeroed before the placePiece calls because each call only ORs in its
     * own bit.
     */
    public final void reset() {
        halfMoveClock = 0;
        side2Castled = false;
        side1Castled = false;
        occupancy2 = 0;
        occupancy1 = 0;
        // Side 2 moves first; makeMove toggles turn between 2 and 1 after each successful move.
        turn = 2;
        moveCount = 0;
        // Arguments are index, side, kind, column and row. Side 2's back rank is row 7 (squares
        // 56-63), so rook 5 goes to 56, queen 0 to 59, king 7 to 60 and rook 6 to 63; the castling
        // checks expect exactly these squares.
        placePiece(5, 2, 4, 0, 7);
        placePiece(3, 2, 2, 1, 7);
        placePiece(1, 2, 3, 2, 7);
        placePiece(0, 2, 5, 3, 7);
        placePiece(7, 2, 6, 4, 7);
        placePiece(2, 2, 3, 5, 7);
        placePiece(4, 2, 2, 6, 7);
        placePiece(6, 2, 4, 7, 7);
        // Side 2 pawns fill row 6 (squares 48-55) with indices 8-15. hasKindOnSide scans these
        // slots for pawns that have changed kind.
        placePiece(8, 2, 1, 0, 6);
        placePiece(9, 2, 1, 1, 6);
        placePiece(10, 2, 1, 2, 6);
        placePiece(11, 2, 1, 3, 6);
        placePiece(12, 2, 1, 4, 6);
        placePiece(13, 2, 1, 5, 6);
        placePiece(14, 2, 1, 6, 6);
        placePiece(15, 2, 1, 7, 6);
        // Side 1 mirrors the layout on row 0: rook 21 on square 0, queen 16 on 3, king 23 on 4 and
        // rook 22 on 7.
        placePiece(21, 1, 4, 0, 0);
        placePiece(19, 1, 2, 1, 0);
        placePiece(17, 1, 3, 2, 0);
        placePiece(16, 1, 5, 3, 0);
        placePiece(23, 1, 6, 4, 0);
        placePiece(18, 1, 3, 5, 0);
        placePiece(20, 1, 2, 6, 0);
        placePiece(22, 1, 4, 7, 0);
        // Side 1 pawns fill row 1 (squares 8-15) with indices 24-31, and they advance toward
        // higher squares.
        placePiece(24, 1, 1, 0, 1);
        placePiece(25, 1, 1, 1, 1);
        placePiece(26, 1, 1, 2, 1);
        placePiece(27, 1, 1, 3, 1);
        placePiece(28, 1, 1, 4, 1);
        placePiece(29, 1, 1, 5, 1);
        placePiece(30, 1, 1, 6, 1);
        placePiece(31, 1, 1, 7, 1);
    }

    //writes the moves of a piece into to, starting at offset; check is not considered.
    //move flags: 0 normal, 1 en passant, 2 queen side castling,
    //4 king side castling, 5 promotion, 6 pawn double step
    public final void generateMoves(final int pieceIndex, final TripleIntArray to, final int offset) {
        // f is the next free slot in to, starting at offset. At the end to.keys is filled with
        // pieceIndex over the range written, and to.count is set to f, the end index, not the
        // number of moves added; with offset 0 the two are the same. Writes are not checked
        // against the array lengths, so to must have room for the piece's largest possible move
        // set.
        final int startIndex = offset;
        int f;
        final int sqr = square[pieceIndex];
        long men, vim;
        // men holds the mover's own squares, which no target may land on. vim holds the opposing
        // side's squares; a target there is a capture and ends a slide.
        switch (side[pieceIndex]) {
            case 2:
                men = occupancy2;
                vim = occupancy1;
                break;
            // Any side value other than 2 is treated as side 1 here.
            default:
                men = occupancy1;
                vim = occupancy2;
        }
        //knight, king, pawn
        f = offset;
        // col and row guard every fixed-offset step so that adding the offset to the square never
        // wraps across a board edge.
        byte col = columnOf[sqr];
        byte row = rowOf[sqr];
        switch (kind[pieceIndex]) {
            // Knight: each offset is a jump of rows and columns; for example, +17 is two rows up
            // and one column right, so it needs row < 6 and col < 7. A knight on square 1 (col 1,
            // row 0) passes the guards for 18, 16 and 11. At the start 11 holds its own pawn and
            // is dropped.
            case 2:
                if (row < 6 && col < 7) {
                    if (!((men >> (sqr + 17) & 1) != 0)) {
                        to.values[f] = sqr + 17;
                        to.flags[f] = 0;
                        ++f;
                    }
                }
                if (row < 6 && col > 0) {
                    if (!((men >> (sqr + 15) & 1) != 0)) {
                        to.values[f] = sqr + 15;
                        to.flags[f] = 0;
                        ++f;
                    }
                }
                if (row > 1 && col > 0) {
                    if (!((men >> (sqr - 17) & 1) != 0)) {
                        to.values[f] = sqr - 17;
                        to.flags[f] = 0;
                        ++f;
                    }
                }
                if (row > 1 && col < 7) {
                    if (!((men >> (sqr - 15) & 1) != 0)) {
                        to.values[f] = sqr - 15;
                        to.flags[f] = 0;
                        ++f;
                    }
                }
                // +10 and -6 move two columns right and need col < 6; +6 and -10 move two columns
                // left and need col > 1.
                if (row < 7 && col < 6) {
                    if (!((men >> (sqr + 10) & 1) != 0)) {
                        to.values[f] = sqr + 10;
                        to.flags[f] = 0;
                        ++f;
                    }
                }
                if (row < 7 && col > 1) {
                    if (!((men >> (sqr + 6) & 1) != 0)) {
                        to.values[f] = sqr + 6;
                        to.flags[f] = 0;
                        ++f;
                    }
                }
                if (row > 0 && col < 6) {
                    if (!((men >> (sqr - 6) & 1) != 0)) {
                        to.values[f] = sqr - 6;
                        to.flags[f] = 0;
                        ++f;
                    }
                }
                if (row > 0 && col > 1) {
                    if (!((men >> (sqr - 10) & 1) != 0)) {
                        to.values[f] = sqr - 10;
                        to.flags[f] = 0;
                        ++f;
                    }
                }
                break;
            // King: the eight one-step neighbours use the same edge guards, with only its own
            // pieces excluded. The two castling targets follow, two squares sideways. The helper
            // methods also check that the squares the king passes are not attacked.
            case 6:
                if (col < 7) {
                    if (!((men >> (sqr + 1) & 1) != 0)) {
                        to.values[f] = sqr + 1;
                        to.flags[f] = 0;
                        ++f;
                    }
                }
                if (col > 0) {
                    if (!((men >> (sqr - 1) & 1) != 0)) {
                        to.values[f] = sqr - 1;
                        to.flags[f] = 0;
                        ++f;
                    }
                }
                if (row < 7) {
                    if (!((men >> (sqr + 8) & 1) != 0)) {
                        to.values[f] = sqr + 8;
                        to.flags[f] = 0;
                        ++f;
                    }
                }
                if (row > 0) {
                    if (!((men >> (sqr - 8) & 1) != 0)) {
                        to.values[f] = sqr - 8;
                        to.flags[f] = 0;
                        ++f;
                    }
                }
                if (col < 7 && row < 7) {
                    if (!((men >> (sqr + 9) & 1) != 0)) {
                        to.values[f] = sqr + 9;
                        to.flags[f] = 0;
                        ++f;
                    }
                }
                if (col < 7 && row > 0) {
                    if (!((men >> (sqr - 7) & 1) != 0)) {
                        to.values[f] = sqr - 7;
                        to.flags[f] = 0;
                        ++f;
                    }
                }
                if (col > 0 && row > 0) {
                    if (!((men >> (sqr - 9) & 1) != 0)) {
                        to.values[f] = sqr - 9;
                        to.flags[f] = 0;
                        ++f;
                    }
                }
                if (col > 0 && row < 7) {
                    if (!((men >> (sqr + 7) & 1) != 0)) {
                        to.values[f] = sqr + 7;
                        to.flags[f] = 0;
                        ++f;
                    }
                }
                // Flag 4 marks king-side castling (king to sqr + 2). makeMove reads this flag to
                // move rook 6 or rook 22.
                if (canCastleKingSide(side[pieceIndex])) {
                    to.values[f] = sqr + 2;
                    to.flags[f] = 4;
                    ++f;
                }
                // Flag 2 marks queen-side castling (king to sqr - 2), which moves rook 5 or rook
                // 21 in makeMove.
                if (canCastleQueenSide(side[pieceIndex])) {
                    to.values[f] = sqr - 2;
                    to.flags[f] = 2;
                    ++f;
                }
                break;
            case 1: {
                //pawns are blocked by pieces of either side
                final long occupied = occupancy2 | occupancy1;
                // Side 2 pawns advance toward lower squares, 8 per row, and promote on row 0. A
                // target below 8 therefore gets flag 5, whether it comes from a step or a capture.
                if (side[pieceIndex] == 2) {
                    if (row > 0 && !((occupied >> (sqr - 8) & 1) != 0)) {
                        to.values[f] = sqr - 8;
                        to.flags[f] = to.values[f] < 8 ? 5 : 0;
                        ++f;
                        // The double step is tried only after the single step was found empty, so
                        // both squares must be free. It depends on the moved flag, not on the row.
                        // Flag 6 is what the en passant test later looks for in lastMove.
                        if (!moved[pieceIndex] && !((occupied >> (sqr - 16) & 1) != 0)) {
                            to.values[f] = sqr - 16;
                            to.flags[f] = 6;
                            ++f;
                        }
                    }
                    // A diagonal move needs an opposing piece on the target: -9 goes one column
                    // left and -7 one column right, and the col checks keep both on the next row.
                    if (row > 0 && col > 0) {
                        if (((vim >> (sqr - 9) & 1) == 1)) {
                            to.values[f] = sqr - 9;
                            to.flags[f] = to.values[f] < 8 ? 5 : 0;
                            ++f;
                        }
                    }
                    if (row > 0 && col < 7) {
                        if (((vim >> (sqr - 7) & 1) == 1)) {
                            to.values[f] = sqr - 7;
                            to.flags[f] = to.values[f] < 8 ? 5 : 0;
                            ++f;
                        }
                    }
                    // En passant for side 2: the other side has just double-stepped a pawn onto
                    // row 3 (squares 24-31) next to this pawn, and the target is the square that
                    // pawn skipped. For example, lastMove[4] = 28 with this pawn on 27 gives
                    // target 20 and flag 1; a pawn on 29 gives the same target through the second
                    // branch.
                    if (lastMove[9] == 6
                            && lastMove[0] != turn) {//last move was a pawn double step of the other side
                        final int final_last_move = lastMove[4];
                        // The bounds keep the neighbour on the same row: the first branch needs a
                        // square to the left of the pawn that moved (final 25-31), the second a
                        // square to its right (final 24-30).
                        if (final_last_move > 24 && final_last_move < 32 && (sqr) == final_last_move - 1
                                && kindAt(final_last_move - 1) == 1) {
                            to.flags[f] = 1;
                            to.values[f] = final_last_move - 8;
                            ++f;
                        } else if (final_last_move > 23 && final_last_move < 31 && (sqr) == final_last_move + 1 && kindAt(final_last_move + 1) == 1) {
                            to.flags[f] = 1;
                            to.values[f] = final_last_move - 8;
                            ++f;
                        }
                    }
                } else {
                    // Side 1 mirrors this: pawns move toward higher squares and promote on row 7,
                    // so targets above 55 get flag 5.
                    if (row < 7 && !((occupied >> (sqr + 8) & 1) != 0)) {
                        to.values[f] = sqr + 8;
                        to.flags[f] = to.values[f] > 55 ? 5 : 0;
                        ++f;
                        if (!moved[pieceIndex] && !((occupied >> (sqr + 16) & 1) != 0)) {
                            to.values[f] = sqr + 16;
                            to.flags[f] = 6;
                            ++f;
                        }
                    }
                    if (row < 7 && col > 0) {
                        // +7 goes one column left and +9 one column right, each one row up.
                        if (((vim >> (sqr + 7) & 1) != 0)) {
                            to.values[f] = sqr + 7;
                            to.flags[f] = to.values[f] > 55 ? 5 : 0;
                            ++f;
                        }
                    }
                    if (row < 7 && col < 7) {
                        if (((vim >> (sqr + 9) & 1) != 0)) {
                            to.values[f] = sqr + 9;
                            to.flags[f] = to.values[f] > 55 ? 5 : 0;
                            ++f;
                        }
                    }
                    // En passant for side 1 uses row 4 (squares 32-39) and targets the square
                    // below the pawn that moved, final + 8. For example, 36 with this pawn on 35
                    // gives 44.
                    if (lastMove[9] == 6
                            && lastMove[0] != turn) {//last move was a pawn double step of the other side
                        final int final_last_move = lastMove[4];
                        if (final_last_move > 32 && final_last_move < 40 && (sqr) == final_last_move - 1
                                && kindAt(final_last_move - 1) == 1) {
                            to.flags[f] = 1;
                            to.values[f] = final_last_move + 8;
                            ++f;
                        } else if (final_last_move > 31 && final_last_move < 39 && (sqr) == final_last_move + 1 && kindAt(final_last_move + 1) == 1) {
                            to.flags[f] = 1;
                            to.values[f] = final_last_move + 8;
                            ++f;
                        }
                    }
                }
                break;
            }
            default:
        }
        // Rook and queen slides. Along each ray an empty square is added and the scan goes on, the
        // first opposing piece is added and ends the ray, and an own piece ends it without being
        // added. Vertical rays stop at the 0-63 bounds; horizontal rays stop at the inclusive row
        // limits from endOfRow and startOfRow.
        if (kind[pieceIndex] == 4 || kind[pieceIndex] == 5) {
            for (int j = sqr + 8; j < 64; j += 8) {
                if (((vim >> j) & 1) != 0) {
                    to.values[f] = j;
                    to.flags[f++] = 0;
                    break;
                } else if (((men >> j) & 1) != 0) {
                    break;
                } else {
                    to.values[f] = j;
                    to.flags[f++] = 0;
                }
            }
            for (int k = sqr - 8; k >= 0; k -= 8) {
                if (((vim >> k) & 1) != 0) {
                    to.values[f] = k;
                    to.flags[f++] = 0;
                    break;
                }
                if (((men >> k) & 1) != 0) {
                    break;
                }

                to.values[f] = k;
                to.flags[f++] = 0;
            }
            for (int h = sqr + 1; h <= endOfRow[sqr]; h++) {
                if (((vim >> h) & 1) != 0) {
                    to.values[f] = h;
                    to.flags[f++] = 0;
                    break;
                } else if (((men >> h) & 1) != 0) {
                    break;
                } else {
                    to.values[f] = h;
                    to.flags[f++] = 0;
                }
            }
            for (int l = sqr - 1; l >= startOfRow[sqr]; l--) {
                if (((vim >> l) & 1) != 0) {
                    to.values[f] = l;
                    to.flags[f++] = 0;
                    break;
                } else if (((men >> l) & 1) != 0) {
                    break;
                } else {
                    to.values[f] = l;
                    to.flags[f++] = 0;
                }
            }
        }
        // Bishop and queen diagonals follow the same three-way rule in steps of 7 and 9. Each is
        // bounded inclusively by the per-square limit tables instead of by col and row checks.
        if (kind[pieceIndex] == 3 || kind[pieceIndex] == 5) {
            for (int k = sqr - 7; k >= lowLimit7[sqr]; k -= 7) {
                if (((vim >> k) & 1) != 0) {
                    to.values[f] = k;
                    to.flags[f++] = 0;
                    break;
                } else if (((men >> k) & 1) != 0) {
                    break;
                } else {
                    to.values[f] = k;
                    to.flags[f++] = 0;
                }
            }
            for (int l = sqr - 9; l >= lowLimit9[sqr]; l -= 9) {
                if (((vim >> l) & 1) != 0) {
                    to.values[f] = l;
                    to.flags[f++] = 0;
                    break;
                } else if (((men >> l) & 1) != 0) {
                    break;
                } else {
                    to.values[f] = l;
                    to.flags[f++] = 0;
                }
            }
            for (int l = sqr + 9; l <= highLimit9[sqr]; l += 9) {
                if (((vim >> l) & 1) != 0) {
                    to.values[f] = l;
                    to.flags[f++] = 0;
                    break;
                } else if (((men >> l) & 1) != 0) {
                    break;
                } else {
                    to.values[f] = l;
                    to.flags[f++] = 0;
                }
            }
            for (int l = sqr + 7; l <= highLimit7[sqr]; l += 7) {
                if (((vim >> l) & 1) != 0) {
                    to.values[f] = l;
                    to.flags[f++] = 0;
                    break;
                } else if (((men >> l) & 1) != 0) {
                    break;
                } else {
                    to.values[f] = l;
                    to.flags[f++] = 0;
                }
            }
        }
        // keys records which piece owns each written move, so a list built from several calls at
        // different offsets still tells which piece each move belongs to.
        ArrayUtil.fillRange(to.keys, pieceIndex,
                startIndex, f - startIndex);
        to.count = f;
    }

    /**
     * check if a move leaves the own king unattacked
     */
    public final boolean isLegal(
            final int pieceIndex,
            final int finalSquare,
            final int moveFlag) {
        // Tries the move on the bitboards and on square[] only, asks isAttacked about the mover's
        // own king (7 for side 2, 23 for side 1), then restores both. kind[] is never touched, so
        // a captured piece is hidden only by clearing its occupancy bit; kindAt and the ray scans
        // cannot see it once that bit is gone.
        final int initialSquare = square[pieceIndex];
        final int mySide = side[pieceIndex];
        final long pastOccupancy2 = occupancy2;
        final long pastOccupancy1 = occupancy1;
        boolean ok = true;
        //en passant captures the pawn behind the final square
        final long passedPawnSquare = moveFlag != 1 ? 0 : 1L << (mySide == 2 ? finalSquare + 8 : finalSquare - 8);
        // square must change before isAttacked so that a king move is tested from its new square;
        // for other pieces only the bitboards matter.
        square[pieceIndex] = finalSquare;
        switch (mySide) {
            case 2:
                final long myMovedPieceSquare = 1L << square[pieceIndex];
                occupancy2 &= ~(1L << initialSquare);
                occupancy2 |= myMovedPieceSquare;
                // Clearing the target bit from the other side's bitboard handles an ordinary
                // capture, and the passed-pawn mask handles en passant.
                occupancy1 &= ~(myMovedPieceSquare | passedPawnSquare);
                if (isAttacked(7)) {
                    ok = false;
                }
                break;
            default:
                final long theirMovedPieceSquare = 1L << square[pieceIndex];
                occupancy1 &= ~(1L << initialSquare);
                occupancy1 |= theirMovedPieceSquare;
                occupancy2 &= ~(theirMovedPieceSquare | passedPawnSquare);
                if (isAttacked(23)) {
                    ok = false;
                }
                break;
        }
        // The restore runs on both outcomes, so a call leaves the position exactly as it found it.
        occupancy2 = pastOccupancy2;
        occupancy1 = pastOccupancy1;
        square[pieceIndex] = initialSquare;
        return ok;
    }

    /**
     * move pieceIndex piece to finalSquare; returns false if the move leaves the own king attacked
     */
    public final boolean makeMove(final int pieceIndex, final int finalSquare, final int moveFlag) {
        // Commits a move after the same own-king test as isLegal. On failure every change is
        // undone, including the captured piece's kind. Callers must pass a move of the side in
        // turn, because the capture test compares against turn and not against the mover's side.
        final int initialSquare = square[pieceIndex];
        final int mySide = side[pieceIndex];
        final int myPieceKind = kind[pieceIndex];
        // A move to the square the piece already stands on is refused before anything changes.
        if (initialSquare == finalSquare) {
            return false;
        }
        final long pastOccupancy2 = occupancy2;
        final long pastOccupancy1 = occupancy1;
        int capturedPieceIndex = -1;
        int theirRemovedPieceKind = 0;
        boolean ok = true;
        // enemySquare is where a captured piece would stand: the target itself, or for flag 1 the
        // square one row behind it.
        int enemySquare = finalSquare;
        //en passant captures the pawn behind the final square
        if (moveFlag == 1) {
            if (mySide == 2) {
                enemySquare = finalSquare + 8;
            } else if (mySide == 1) {
                enemySquare = finalSquare - 8;
            }
        }
        // pieceAt only returns a living piece, found through the occupancy bit of whichever side
        // holds enemySquare; -1 means nothing is captured.
        final int theirPieceIndex = pieceAt(enemySquare);
        if (theirPieceIndex != -1) {
            // Only a piece of the side not in turn is captured. The capture is recorded by setting
            // its kind to 0 while its square entry stays, and lastMove[8] later reads that square.
            if (side[theirPieceIndex] != turn) {
                theirRemovedPieceKind = kind[theirPieceIndex];
                if (theirRemovedPieceKind == 0) {
                    capturedPieceIndex = -1;
                } else {
                    capturedPieceIndex = theirPieceIndex;
                    kind[capturedPieceIndex] = 0;
                }
            }
        }
        // The bitboards are updated as in isLegal. If the piece was captured, its kind is already
        // 0 at this point.
        square[pieceIndex] = finalSquare;
        switch (mySide) {
            case 2:
                final long myMovedPieceSquare = 1L << finalSquare;
                occupancy2 &= ~(1L << initialSquare);
                occupancy2 |= myMovedPieceSquare;
                final long theirRemovedPieceSquare = 1L << enemySquare;
                occupancy1 &= ~theirRemovedPieceSquare;
                if (isAttacked(7)) {
                    ok = false;
                }
                break;
            default:
                final long theirMovedPieceSquare = 1L << finalSquare;
                occupancy1 &= ~(1L << initialSquare);
                occupancy1 |= theirMovedPieceSquare;
                final long myRemovedPieceSquare = 1L << enemySquare;
                occupancy2 &= ~myRemovedPieceSquare;
                if (isAttacked(23)) {
                    ok = false;
                }
                break;
        }
        // The undo restores the bitboards, the mover's square and the captured kind. moved,
        // lastMove, the clocks and turn have not been touched yet at this point.
        if (!ok) {
            occupancy2 = pastOccupancy2;
            occupancy1 = pastOccupancy1;
            square[pieceIndex] = initialSquare;
            if (capturedPieceIndex != -1 && theirRemovedPieceKind != 0) {
                kind[capturedPieceIndex] = theirRemovedPieceKind;
            }
            return false;
        } else {
            // moved becomes true after any successful move. That blocks this piece's pawn double
            // step and castling from then on.
            moved[pieceIndex] = true;
            lastMove[0] = mySide;
            lastMove[1] = pieceIndex;
            lastMove[2] = myPieceKind;
            lastMove[3] = initialSquare;
            lastMove[4] = finalSquare;
            // halfMoveClock counts successful non-capturing moves of both sides and is reset to 0
            // by each capture.
            if (capturedPieceIndex == -1) {
                lastMove[5] = 0;
                lastMove[7] = 0;
                lastMove[6] = 0;
                lastMove[8] = 0;
                ++halfMoveClock;
            } else {
                lastMove[5] = side[capturedPieceIndex];
                lastMove[6] = capturedPieceIndex;
                lastMove[7] = theirRemovedPieceKind;
                // The captured piece keeps its last square, so for en passant this records the
                // pawn's square behind the target, not finalSquare.
                lastMove[8] = square[capturedPieceIndex];
                halfMoveClock = 0;
            }
            // The flag is kept so that the next generateMoves call can offer en passant after a
            // flag 6 move.
            lastMove[9] = moveFlag;
            //castling also moves the rook
            if (moveFlag == 4) {
                if (mySide == 2) {
                    square[6] = 63 - 2;
                    moved[6] = true;
                    // mask is to clear old position.
                    occupancy2 &= 9223372036854775807L;
                    occupancy2 |= 2305843009213693952L;
                    side2Castled = true;
                } else if (mySide == 1) {
                    // Side 1 king side: rook 22 goes from 7 to 5, so bit 7 (128) is cleared and
                    // bit 5 (32) is set.
                    square[22] = 5;
                    moved[22] = true;
                    // mask is to clear old position.
                    occupancy1 &= ~128L;
                    occupancy1 |= 32L;
                    side1Castled = true;
                }
            } else if (moveFlag == 2) {
                // Queen side: rook 5 goes from 56 to 59 (bit 56 cleared, bit 59 set), and for side
                // 1 rook 21 goes from 0 to 3.
                if (mySide == 2) {
                    square[5] = 63 - 4;
                    moved[5] = true;
                    // mask is to clear old position.
                    occupancy2 &= 0xfeffffffffffffffL;
                    occupancy2 |= 576460752303423488L;
                    side2Castled = true;
                } else if (mySide == 1) {
                    square[21] = 3;
                    moved[21] = true;
                    // mask is to clear old position.
                    occupancy1 &= ~1L;
                    occupancy1 |= 8L;
                    side1Castled = true;
                }
            }
            // status describes the side about to play. After side 2 moves it is 1 if king 23 is
            // attacked, and after side 1 moves it is 2 if king 7 is attacked; otherwise it is 0.
            if (mySide == 2) {
                status = isAttacked(23) ? 1 : 0;
            } else if (mySide == 1) {
                status = isAttacked(7) ? 2 : 0;
            }
            // The turn changes only on success; any value other than 2 becomes 2.
            turn = turn == 2 ? 1 : 2;
            ++moveCount;
            return true;
        }
    }

    /**
     * return number of moves made since the beginning of the match
     */
    public final int getMoveCount() {
        // Counts successful makeMove calls since reset, or the value set by copyFrom or a load.
        return moveCount;
    }

    //true if the king of mySide may castle on the king side without passing an attacked square
    private final boolean canCastleKingSide(final int mySide) {
        // Castling is refused if the side has already castled, if status shows it in check, or if
        // rook 6 or king 7 is not the right kind on 63 or 60 or has moved. The king is then probed
        // on 61 and on 62, with square[7] and the bitboard restored after each probe. true is
        // returned only when neither square is attacked.
        if (mySide == 2) {
            if (side2Castled
                    || status == 2
                    || kind[6] != 4
                    || square[6] != 63
                    || moved[6]
                    || kind[7] != 6
                    || square[7] != 60
                    || moved[7]) {
                return false;
            }
            // 0x6000000000000000 covers bits 61 and 62, the squares between king and rook; a piece
            // of either side there blocks castling.
            if (((occupancy1 | occupancy2) & 0x6000000000000000L) != 0) {
                return false;
            }
            // The probe moves only the king: the mask clears bit 60 and 2305843009213693952 sets
            // bit 61, while the rook stays on 63.
            square[7] = 61;
            // mask is to clear old position.
            occupancy2 &= 0xefffffffffffffffL;
            occupancy2 |= 2305843009213693952L;
            final boolean temp = isAttacked(7);
            // Undo: clear bit 61 and set bit 60 (1152921504606846976) again, so the bitboard is
            // back to its entry value before the second probe.
            occupancy2 &= 0xdfffffffffffffffL;
            occupancy2 |= 1152921504606846976L;
            square[7] = 60;
            // 62, the king's destination, is probed only when 61 is safe. Its bit is
            // 4611686018427387904, and the undo clears bit 62 and sets 60 again.
            if (!temp) {
                square[7] = 62;
                // mask is to clear old position.
                occupancy2 &= 0xefffffffffffffffL;
                occupancy2 |= 4611686018427387904L;
                final boolean temp2 = isAttacked(7);
                square[7] = 60;
                occupancy2 &= 0xbfffffffffffffffL;
                occupancy2 |= 1152921504606846976L;
                if (!temp2) {
                    return true;
                }
            }
        } else {
            // Side 1 uses rook 22 on square 7, king 23 on square 4 and empty squares 5 and 6. It
            // probes 6 first and then 5.
            if (side1Castled
                    || status == 1
                    || kind[22] != 4
                    || square[22] != 7
                    || moved[22]
                    || kind[23] != 6
                    || square[23] != 4
                    || moved[23]) {
                return false;
            }
            if (((occupancy1 | occupancy2) & ((1L << 5) | (1L << 6))) != 0) {
                return false;
            }
            square[23] = 6;
            occupancy1 &= ~16L;
            occupancy1 |= 64L;
            final boolean temp = isAttacked(23);
            occupancy1 &= ~64L;

            // If 6 is attacked, the king goes straight back to 4. Otherwise it is moved to 5,
            // probed and returned to 4. Both paths leave bit 4 set and bits 5 and 6 clear.
            if (temp) {
                occupancy1 |= 16;
                square[23] = 4;
            } else {
                occupancy1 |= 32;
                square[23] = 5;
                final boolean temp2 = isAttacked(23);
                occupancy1 &= ~32L;
                occupancy1 |= 16L;
                square[23] = 4;
                if (!temp2) {
                    return true;
                }
            }
        }
        return false;
    }

    //AUX(returns side if (col,row) is occupied by side, else 0)
    public final byte sideAt(final int col, final int row) {
        // col + row * 8 is the square index. Side 2's bitboard is consulted first.
        if (((occupancy2 >> (col + row * 8)) & 1) != 0) {
            return 2;
        } else if (((occupancy1 >> (col + row * 8)) & 1) != 0) {
            return 1;
        } else {
            return 0;
        }

    }

    //AUX(returns kind of piece on square if it exists, else 0)
    public final int kindAt(final int square) {
        int x;
        int last_x;
        // The occupancy bit chooses which half of the piece list to scan: 0-15 for side 2, 16-31
        // for side 1. The kind != 0 test is needed because a captured piece keeps its old square
        // entry and would otherwise shadow the living piece now on that square. An empty square
        // returns 0.
        if (((occupancy2 >> square) & 1) != 0) {
            x = 0;
            last_x = 16;
        } else if (((occupancy1 >> square) & 1) != 0) {
            x = 16;
            last_x = 32;
        } else {
            return 0;
        }

        // The scan range always has 16 entries here, so the body runs at least once.
        do {
            if (this.square[x] == square) {
                if (kind[x] != 0) {
                    return kind[x];
                }
            }
            ++x;
        } while (x < last_x);
        return 0;
    }

    //AUX (returns pieceindex of the piece on square if it exists, else -1)
    public final int pieceAt(final int square) {
        int x;
        int last_x;
        // Same lookup as kindAt, but it returns the index. It gives -1 for an empty square, or
        // when no living piece of that side lists the square.
        if (((occupancy2 >> square) & 1) != 0) {
            x = 0;
            last_x = 16;
        } else if (((occupancy1 >> square) & 1) != 0) {
            x = 16;
            last_x = 32;
        } else {
            return -1;
        }

        while (x < last_x) {
            if (this.square[x] == square) {
                if (kind[x] != 0) {
                    return x;
                }
            }
            ++x;
        }
        return -1;
    }

    //true if the king of side s may castle on the queen side without passing an attacked square
    //(the b square only has to be empty: the king does not cross it)
    private final boolean canCastleQueenSide(final int s) {
        // Side 2 needs rook 5 on 56 and king 7 on 60, both unmoved, and squares 57-59 empty; mask
        // 0x0e00000000000000 is bits 57, 58 and 59. The king is probed on 59 (bit
        // 576460752303423488) and then on 58 (bit 288230376151711744). The whole bitboard is saved
        // and restored after each probe.
        if (s == 2) {
            if (side2Castled
                    || status == 2
                    || kind[5] != 4
                    || square[5] != 56
                    || moved[5]
                    || kind[7] != 6
                    || square[7] != 60
                    || moved[7]) {
                return false;
            }
            if (((occupancy1 | occupancy2) & 0x0e00000000000000L) != 0) {
                return false;
            }
            final long pastOccupancy2 = occupancy2;
            square[7] = 59;
            occupancy2 &= 0xefffffffffffffffL;
            occupancy2 |= 576460752303423488L;
            final boolean temp = isAttacked(7);
            square[7] = 60;
            occupancy2 = pastOccupancy2;
            if (!temp) {
                square[7] = 58;
                // mask is to clear old position.
                occupancy2 &= 0xefffffffffffffffL;
                occupancy2 |= 288230376151711744L;
                final boolean temp2 = isAttacked(7);
                square[7] = 60;
                occupancy2 = pastOccupancy2;
                if (!temp2) {
                    return true;
                }
            }
        }//side1
        else {
            if (side1Castled
                    || status == 1
                    || kind[21] != 4
                    || square[21] != 0
                    || moved[21]
                    || kind[23] != 6
                    || square[23] != 4
                    || moved[23]) {
                return false;
            }
            // 0xE covers bits 1, 2 and 3 for side 1. The probes are squares 3 and then 2, and
            // square 1 only has to be empty.
            if (((occupancy1 | occupancy2) & 0xEL) != 0) {
                return false;
            }
            final long pastOccupancy1 = occupancy1;
            square[23] = 3;
            occupancy1 &= ~16L;
            occupancy1 |= 8L;
            final boolean temp = isAttacked(23);
            square[23] = 4;
            occupancy1 = pastOccupancy1;
            if (!temp) {
                occupancy1 &= ~16L;
                occupancy1 |= 4L;
                square[23] = 2;
                final boolean temp2 = isAttacked(23);
                square[23] = 4;
                occupancy1 = pastOccupancy1;
                if (!temp2) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isCheckmated(final int mySide) {
        // Only a side currently recorded as in check can be mated, so a position with no legal
        // move and no check returns false here.
        if (status != mySide) {
            return false;
        }
        int x, last_x;
        x = mySide == 2 ? 0 : 16;
        last_x = x + 16;
        for (int j = x; j < last_x; ++j) {
            // Each piece, captured ones included, is expanded into the shared moveList, which is
            // overwritten for every piece. Captured pieces have kind 0, which matches no branch of
            // generateMoves, so they add nothing. The first move that passes isLegal ends the
            // search.
            generateMoves(j, moveList, 0);
            for (int q = moveList.count - 1; q >= 0; --q) {
                if (isLegal(j, moveList.values[q], moveList.flags[q])) {
                    return false;
                }
            }
        }
        return true;
    }

    //true if the piece at index defender can capture the piece at index enemy
    public final boolean canCapture(final int enemy, int defender) {
        // Tells whether the one piece defender attacks enemy's square. It walks outward from
        // enemy's square r along each line, as isAttacked does, and needs the first piece met to
        // be of the defender's kind e and to stand on its square s. A piece of enemy's own side
        // (myLine) ends a line. Whether the capture would expose the defender's own king is not
        // considered.
        final int s = square[defender];
        final int r = square[enemy];
        final int mySide = side[enemy];
        final int e = kind[defender];
        long myLine;
        long theirLine;
        // A side other than 1 or 2 gives empty bitboards, so no line finds a piece, no knight test
        // passes and the result is false.
        switch (mySide) {
            case 1:
                myLine = occupancy1;
                theirLine = occupancy2;
                break;
            case 2:
                myLine = occupancy2;
                theirLine = occupancy1;
                break;
            default:
                myLine = 0;
                theirLine = 0;
        }
        {
            int si = r + 1;
            final int limit = endOfRow[r];
            for (; si <= limit; ++si) {
                if (((myLine >> si) & 1L) != 0) {
                    break;
                } else if (((theirLine >> si) & 1L) == 0) {
                    // empty square, keep scanning
                } else {
                    final int foundKind = kindAt(si);
                    // The label seek lets break seek leave the whole if and skip the
                    // adjacent-square test below it. A plain break leaves only the switch and
                    // reaches that test, which is how a king (kind 6) matches only one step away.
                    seek:
                    if (foundKind == e) {
                        switch (foundKind) {
                            case 4:
                            case 5:
                                if (s == si) {
                                    return true;
                                }
                                break;
                            case 6:
                                break;
                            default:
                                break seek;
                        }
                        if (si == (r + 1) && s == si) {
                            return true;
                        }
                    }
                    break;
                }
            }
        }
        {
            int si = r - 1;
            final int limit = startOfRow[r];
            for (; si >= limit; --si) {
                if (((myLine >> si) & 1L) != 0) {
                    break;
                } else if (((theirLine >> si) & 1L) == 0) {
                    // empty square, keep scanning
                } else {
                    final int foundKind = kindAt(si);
                    seek:
                    if (foundKind == e) {
                        switch (foundKind) {
                            case 4:
                            case 5:
                                if (s == si) {
                                    return true;
                                }
                                break;
                            case 6:
                                break;
                            default:
                                break seek;
                        }
                        if (si == (r - 1) && s == si) {
                            return true;
                        }
                    }
                    break;
                }
            }
        }
        {
            int si = r + 8;
            final int limit = 64;
            for (; si < limit; si += 8) {
                if (((myLine >> si) & 1L) != 0) {
                    break;
                } else if (((theirLine >> si) & 1L) == 0) {
                    // empty square, keep scanning
                } else {
                    final int foundKind = kindAt(si);
                    seek:
                    if (foundKind == e) {
                        switch (foundKind) {
                            case 4:
                            case 5:
                                if (s == si) {
                                    return true;
                                }
                                break;
                            case 6:
                                break;
                            default:
                                break seek;
                        }
                        if (si == (r + 8) && s == si) {
                            return true;
                        }
                    }
                    break;
                }
            }
        }
        {
            int si = r - 8;
            final int limit = 0;
            for (; si >= limit; si -= 8) {
                if (((myLine >> si) & 1L) != 0) {
                    break;
                } else if (((theirLine >> si) & 1L) == 0) {
                    // empty square, keep scanning
                } else {
                    final int foundKind = kindAt(si);
                    seek:
                    if (foundKind == e) {
                        switch (foundKind) {
                            case 4:
                            case 5:
                                if (s == si) {
                                    return true;
                                }
                                break;
                            case 6:
                                break;
                            default:
                                break seek;
                        }
                        if (si == (r - 8) && s == si) {
                            return true;
                        }
                    }
                    break;
                }
            }
        }
        {
            int si = r - 7;
            final int limit = lowLimit7[r];
            for (; si >= limit; si -= 7) {
                if (((myLine >> si) & 1L) != 0) {
                    break;
                } else if (((theirLine >> si) & 1L) == 0) {
                    // empty square, keep scanning
                } else {
                    final int foundKind = kindAt(si);
                    seek:
                    if (foundKind == e) {
                        switch (foundKind) {
                            // A pawn on a diagonal must be the defender, one step away, and of the
                            // side that captures in this direction. Side 1 pawns capture upward,
                            // so a side 1 pawn on r - 7 attacks a side 2 enemy on r. If the pawn
                            // found is not the defender, the case falls through to the bishop and
                            // queen code, where s == si is already false.
                            case 1:
                                if (s == si) {
                                    if (mySide == 2 && si == (r - 7)) {
                                        return true;
                                    }
                                    break seek;
                                }
                            case 3:
                            case 5:
                                if (s == si) {
                                    return true;
                                }
                                break;
                            case 6:
                                break;
                            default:
                                break seek;
                        }
                        if (si == (r - 7) && s == si) {
                            return true;
                        }
                    }
                    break;
                }
            }
        }
        {
            int si = r - 9;
            final int limit = lowLimit9[r];
            for (; si >= limit; si -= 9) {
                if (((myLine >> si) & 1L) != 0) {
                    break;
                } else if (((theirLine >> si) & 1L) == 0) {
                    // empty square, keep scanning
                } else {
                    final int foundKind = kindAt(si);
                    seek:
                    if (foundKind == e) {
                        switch (foundKind) {
                            case 1:
                                if (s == si) {
                                    if (mySide == 2 && si == (r - 9)) {
                                        return true;
                                    }
                                    break seek;
                                }
                            case 3:
                            case 5:
                                if (s == si) {
                                    return true;
                                }
                                break;
                            case 6:
                                break;
                            default:
                                break seek;
                        }
                        if (si == (r - 9) && s == si) {
                            return true;
                        }
                    }
                    break;
                }
            }
        }
        {
            int si = r + 9;
            final int limit = highLimit9[r];
            for (; si <= limit; si += 9) {
                if (((myLine >> si) & 1L) != 0) {
                    break;
                } else if (((theirLine >> si) & 1L) == 0) {
                    // empty square, keep scanning
                } else {
                    final int foundKind = kindAt(si);
                    seek:
                    if (foundKind == e) {
                        switch (foundKind) {
                            // The upper diagonals mirror this: a side 2 pawn on r + 9 or r + 7
                            // captures downward onto a side 1 enemy.
                            case 1:
                                if (s == si) {
                                    if (mySide == 1 && si == (r + 9)) {
                                        return true;
                                    }
                                    break seek;
                                }
                            case 3:
                            case 5:
                                if (s == si) {
                                    return true;
                                }
                                break;
                            case 6:
                                break;
                            default:
                                break seek;
                        }
                        if (si == (r + 9) && s == si) {
                            return true;
                        }
                    }
                    break;
                }
            }
        }
        {
            int si = r + 7;
            final int limit = highLimit7[r];
            for (; si <= limit; si += 7) {
                if (((myLine >> si) & 1L) != 0) {
                    break;
                } else if (((theirLine >> si) & 1L) == 0) {
                    // empty square, keep scanning
                } else {
                    final int foundKind = kindAt(si);
                    seek:
                    if (foundKind == e) {
                        switch (foundKind) {
                            case 1:
                                if (s == si) {
                                    if (mySide == 1 && si == (r + 7)) {
                                        return true;
                                    }
                                    break seek;
                                }
                            case 3:
                            case 5:
                                if (s == si) {
                                    return true;
                                }
                                break;
                            case 6:
                                break;
                            default:
                                break seek;
                        }
                        if (si == (r + 7) && s == si) {
                            return true;
                        }
                    }
                    break;
                }
            }
        }
        //knight jumps
        final byte col = columnOf[r];
        final byte row = rowOf[r];
        if (col < 7 && row < 6 && ((theirLine >> (r + 17)) & 1) != 0 && kindAt(r + 17) == 2 && s == r + 17 && e == 2) {
            return true;
        }
        if (col < 6 && row < 7 && ((theirLine >> (r + 10)) & 1) != 0 && kindAt(r + 10) == 2 && s == r + 10 && e == 2) {
            return true;
        }
        if (col > 0 && row < 6 && ((theirLine >> (r + 15)) & 1) != 0 && kindAt(r + 15) == 2 && s == r + 15 && e == 2) {
            return true;
        }
        if (col > 1 && row < 7 && ((theirLine >> (r + 6)) & 1) != 0 && kindAt(r + 6) == 2 && s == r + 6 && e == 2) {
            return true;
        }
        if (col < 7 && row > 1 && ((theirLine >> (r - 15)) & 1) != 0 && kindAt(r - 15) == 2 && s == r - 15 && e == 2) {
            return true;
        }
        if (col < 6 && row > 0 && ((theirLine >> (r - 6)) & 1) != 0 && kindAt(r - 6) == 2 && s == r - 6 && e == 2) {
            return true;
        }
        if (col > 0 && row > 1 && ((theirLine >> (r - 17)) & 1) != 0 && kindAt(r - 17) == 2 && s == r - 17 && e == 2) {
            return true;
        }
        if (col > 1 && row > 0 && ((theirLine >> (r - 10)) & 1) != 0 && kindAt(r - 10) == 2 && s == r - 10 && e == 2) {
            return true;
        }
        return false;
    }

    //true if the piece at index defender is attacked by a piece of the other side
    public final boolean isAttacked(final int defender) {
        // Scans outward from the defender's square along eight lines. Empty squares are skipped,
        // an own piece ends the line, and the first opposing piece decides: a rook or queen on
        // rows and columns, a bishop or queen on diagonals, a king only one step away, a pawn only
        // one step away on its capture diagonal. Knights are checked last by their eight jump
        // squares. Captured pieces cannot be found because kindAt skips them.
        final int s = square[defender];
        final int e = side[defender];
        long myLine, theirLine;
        // A side other than 1 or 2 sees empty bitboards, so only the scans run and nothing is
        // found.
        switch (e) {
            default:
                myLine = 0;
                theirLine = 0;
                break;
            case 1:
                myLine = occupancy1;
                theirLine = occupancy2;
                break;
            case 2:
                myLine = occupancy2;
                theirLine = occupancy1;
                break;
        }
        {
            int si = s + 1;
            final int limit = endOfRow[s];
            for (; si <= limit; ++si) {
                if (((myLine >> si) & 1L) != 0) {
                    break;
                } else if (((theirLine >> si) & 1L) == 0) {
                    // empty square, keep scanning
                } else {
                    switch (kindAt(si)) {
                        case 4:
                        case 5:
                            return true;
                        // A king further than one step falls into default, which ends the line
                        // like any other non-attacking piece.
                        case 6:
                            if (si == (s + 1)) {
                                return true;
                            }
                        default:
                            break;
                    }
                    break;
                }
            }
        }
        {
            int si = s - 1;
            final int limit = startOfRow[s];
            for (; si >= limit; --si) {
                if (((myLine >> si) & 1L) != 0) {
                    break;
                } else if (((theirLine >> si) & 1L) == 0) {
                    // empty square, keep scanning
                } else {
                    switch (kindAt(si)) {
                        case 4:
                        case 5:
                            return true;
                        case 6:
                            if (si == (s - 1)) {
                                return true;
                            }
                        default:
                            break;
                    }
                    break;
                }
            }
        }
        {
            int si = s + 8;
            final int limit = 64;
            for (; si < limit; si += 8) {
                if (((myLine >> si) & 1L) != 0) {
                    break;
                } else if (((theirLine >> si) & 1L) == 0) {
                    // empty square, keep scanning
                } else {
                    switch (kindAt(si)) {
                        case 4:
                        case 5:
                            return true;
                        case 6:
                            if (si == (s + 8)) {
                                return true;
                            }
                        default:
                            break;
                    }
                    break;
                }
            }
        }
        {
            int si = s - 8;
            final int limit = 0;
            for (; si >= limit; si -= 8) {
                if (((myLine >> si) & 1L) != 0) {
                    break;
                } else if (((theirLine >> si) & 1L) == 0) {
                    // empty square, keep scanning
                } else {
                    switch (kindAt(si)) {
                        case 4:
                        case 5:
                            return true;
                        case 6:
                            if (si == (s - 8)) {
                                return true;
                            }
                        default:
                            break;
                    }
                    break;
                }
            }
        }
        {
            int si = s - 7;
            final int limit = lowLimit7[s];
            for (; si >= limit; si -= 7) {
                if (((myLine >> si) & 1L) != 0) {
                    break;
                } else if (((theirLine >> si) & 1L) == 0) {
                    // empty square, keep scanning
                } else {
                    switch (kindAt(si)) {
                        // Side 1 pawns capture upward (+7 and +9), so for a side 2 defender an
                        // attacking pawn stands one step below, on s - 7 or s - 9.
                        case 1:
                            if (e == 2 && si == (s - 7)) {
                                return true;
                            }
                            break;
                        case 3:
                        case 5:
                            return true;
                        case 6:
                            if (si == (s - 7)) {
                                return true;
                            }
                        default:
                            break;
                    }
                    break;
                }
            }
        }
        {
            int si = s - 9;
            final int limit = lowLimit9[s];
            for (; si >= limit; si -= 9) {
                if (((myLine >> si) & 1L) != 0) {
                    break;
                } else if (((theirLine >> si) & 1L) == 0) {
                    // empty square, keep scanning
                } else {
                    switch (kindAt(si)) {
                        case 1:
                            if (e == 2 && si == (s - 9)) {
                                return true;
                            }
                            break;
                        case 3:
                        case 5:
                            return true;
                        case 6:
                            if (si == (s - 9)) {
                                return true;
                            }
                        default:
                            break;
                    }
                    break;
                }
            }
        }
        {
            int si = s + 9;
            final int limit = highLimit9[s];
            for (; si <= limit; si += 9) {
                if (((myLine >> si) & 1L) != 0) {
                    break;
                } else if (((theirLine >> si) & 1L) == 0) {
                    // empty square, keep scanning
                } else {
                    switch (kindAt(si)) {
                        // Side 2 pawns capture downward, so for a side 1 defender an attacking
                        // pawn stands on s + 9 or s + 7.
                        case 1:
                            if (e == 1 && si == (s + 9)) {
                                return true;
                            }
                            break;
                        case 3:
                        case 5:
                            return true;
                        case 6:
                            if (si == (s + 9)) {
                                return true;
                            }
                        default:
                            break;
                    }
                    break;
                }
            }
        }
        {
            int si = s + 7;
            final int limit = highLimit7[s];
            for (; si <= limit; si += 7) {
                if (((myLine >> si) & 1L) != 0) {
                    break;
                } else if (((theirLine >> si) & 1L) == 0) {
                    // empty square, keep scanning
                } else {
                    switch (kindAt(si)) {
                        case 1:
                            if (e == 1 && si == (s + 7)) {
                                return true;
                            }
                            break;
                        case 3:
                        case 5:
                            return true;
                        case 6:
                            if (si == (s + 7)) {
                                return true;
                            }
                        default:
                            break;
                    }
                    break;
                }
            }
        }
        //knight jumps
        final byte col = columnOf[s];
        final byte row = rowOf[s];
        if (col < 7 && row < 6 && ((theirLine >> (s + 17)) & 1) != 0 && kindAt(s + 17) == 2) {
            return true;
        }
        if (col < 6 && row < 7 && ((theirLine >> (s + 10)) & 1) != 0 && kindAt(s + 10) == 2) {
            return true;
        }
        if (col > 0 && row < 6 && ((theirLine >> (s + 15)) & 1) != 0 && kindAt(s + 15) == 2) {
            return true;
        }
        if (col > 1 && row < 7 && ((theirLine >> (s + 6)) & 1) != 0 && kindAt(s + 6) == 2) {
            return true;
        }
        if (col < 7 && row > 1 && ((theirLine >> (s - 15)) & 1) != 0 && kindAt(s - 15) == 2) {
            return true;
        }
        if (col < 6 && row > 0 && ((theirLine >> (s - 6)) & 1) != 0 && kindAt(s - 6) == 2) {
            return true;
        }
        if (col > 0 && row > 1 && ((theirLine >> (s - 17)) & 1) != 0 && kindAt(s - 17) == 2) {
            return true;
        }
        if (col > 1 && row > 0 && ((theirLine >> (s - 10)) & 1) != 0 && kindAt(s - 10) == 2) {
            return true;
        }
        return false;
    }

    public final void copyFrom(final BoardState source) {
        // Copies the castling flags, bitboards, status, clocks, turn, the square, moved and kind
        // lists, and lastMove. side[] and the scratch moveList are not copied, so the target keeps
        // its own side layout.
        side2Castled = source.side2Castled;
        side1Castled = source.side1Castled;
        occupancy2 = source.occupancy2;
        occupancy1 = source.occupancy1;
        status = source.status;
        moveCount = source.moveCount;
        halfMoveClock = source.halfMoveClock;
        turn = source.turn;
        System.arraycopy(source.square, 0, square, 0, 32);
        System.arraycopy(source.moved, 0, moved, 0, 32);
        System.arraycopy(source.kind, 0, kind, 0, 32);
        System.arraycopy(source.lastMove, 0, lastMove, 0, lastMove.length);
    }

    //just a wrapper
    public final boolean hasStatus(final int status) {
        // status 1 or 2 names the side in check, and 0 means neither.
        return this.status == status;
    }

    /**
     * true once 50 moves have been made without a capture
     */
    public final boolean isFiftyMoveDraw() {
        // halfMoveClock goes up once for each successful non-capturing makeMove of either side, so
        // 50 means 50 such moves in a row counted across both sides.
        return halfMoveClock >= 50;
    }

    //true if the game is drawn by lack of material or because the side to play has no legal move
    public final boolean isDrawn() {
        // A side in check is never reported as drawn here; isCheckmated handles that case.
        if (hasStatus(2) || hasStatus(1)) {
            return false;
        }
        // A new list is made on each call, so this method does not overwrite the moveList field
        // used by isCheckmated.
        final TripleIntArray temp = new TripleIntArray();
        int pieceCountOfSide2, pieceCountOfSide1;
        boolean onlyKingOfSide2, onlyKingOfSide1;
        pieceCountOfSide2 = countPieces(2);
        pieceCountOfSide1 = countPieces(1);
        //true if only the king is left
        onlyKingOfSide2 = pieceCountOfSide2 == 1;
        onlyKingOfSide1 = pieceCountOfSide1 == 1;
        // Material draws: two bare kings, or one side with king and bishop (count 2 and a living
        // bishop) against a bare king. For example, side 2 left with king 7 and bishop 1 against
        // king 23 gives counts 2 and 1 and hasKindOnSide(2, 3) true, so the game is drawn.
        if (
                onlyKingOfSide2 && onlyKingOfSide1
                || pieceCountOfSide2 == 2 && hasKindOnSide(2, 3)
                && onlyKingOfSide1
                || pieceCountOfSide1 == 2 && hasKindOnSide(1, 3) && onlyKingOfSide2) {
            return true;
        }
        // The knight counts include every living piece of kind 2, pawns that have changed kind
        // included. King with one or two knights against a bare king is also treated as drawn.
        int knightCountOfSide2 = 0, knightCountOfSide1 = 0;
        for (byte x = 0; x < 16; ++x) {
            if (kind[x] == 2) {
                ++knightCountOfSide2;
            }
        }
        for (byte y = 16; y < 32; ++y) {
            if (kind[y] == 2) {
                ++knightCountOfSide1;
            }
        }
        if (
                knightCountOfSide2 == 1 && pieceCountOfSide2 == 2 && onlyKingOfSide1 ||
                knightCountOfSide1 == 1 && pieceCountOfSide1 == 2 && onlyKingOfSide2 ||
                knightCountOfSide2 == 2 && pieceCountOfSide2 == 3 && onlyKingOfSide1 ||
                knightCountOfSide1 == 2 && pieceCountOfSide1 == 3 && onlyKingOfSide2) {
            return true;
        }
        // Last, the side in turn is drawn when none of its living pieces has a legal move; the
        // first legal move found returns false.
        int x, last_x;
        x = turn == 2 ? 0 : 16;
        last_x = x + 16;
        for (byte j = (byte) x; j < last_x; ++j) {
            if (kind[j] != 0) {
                generateMoves(j, temp, 0);
                for (byte q = 0; q < temp.count; ++q) {
                    if (isLegal(j, temp.values[q], temp.flags[q])) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    //true if side still has a piece of the given kind, promoted pawns included
    public final boolean hasKindOnSide(final int side, final int kind) {
        // Maps the requested kind to its home slots from reset and reports true if either slot is
        // still alive. The slots are bishops first + 1 and + 2, knights + 3 and + 4, rooks + 5 and
        // + 6, the queen first and the king first + 7. It then checks the pawn slots first + 8 to
        // first + 15 for an exact kind match. Home slots are tested only for being alive, not for
        // their current kind.
        int first;
        switch (side) {
            case 2:
                first = 0;
                break;
            case 1:
                first = 16;
                break;
            default:
                return false;
        }
        switch (kind) {
            case 3:
                if (this.kind[first + 1] != 0 || this.kind[first + 2] != 0) {
                    return true;
                }
                break;
            case 2:
                if (this.kind[first + 3] != 0 || this.kind[first + 4] != 0) {
                    return true;
                }
                break;
            case 4:
                if (this.kind[first + 5] != 0 || this.kind[first + 6] != 0) {
                    return true;
                }
                break;
            case 5:
                if (this.kind[first] != 0) {
                    return true;
                }
                break;
            case 6:
                if (this.kind[first + 7] != 0) {
                    return true;
                }
                break;
            default:
                break;
        }
        for (int i = first + 8; i < first + 16; ++i) {
            if (this.kind[i] == kind) {
                return true;
            }
        }
        return false;
    }

    //number of pieces still on the board for side
    public final int countPieces(final int side) {
        // Counts living entries (kind != 0) in the side's half of the piece list. Any side value
        // other than 2 counts indices 16-31.
        int count = 0;
        int index, end;
        switch (side) {
            case 2:
                index = 0;
                break;
            default:
                index = 16;
        }
        end = index + 16;
        for (; index < end; ++index) {
            if (kind[index] != 0) {
                ++count;
            }
        }
        return count;
    }

    //cursor moves: piece index of the nearest living piece of the same side
    //below (dir 1) or above (dir -1) the row of pieceIndex; pieceIndex if there is none
    public final int findNearestSquare(final int pieceIndex, final int dir) {
        return findPiece(pieceIndex, dir, 2);
    }

    //right of (dir 1) or left of (dir -1) the column of pieceIndex
    public final int findNextPiece(final int pieceIndex, final int dir) {
        return findPiece(pieceIndex, dir, 1);
    }

    //after (dir 1) or before (dir -1) the square of pieceIndex
    public final int findNearestPiece(final int pieceIndex, final int dir) {
        return findPiece(pieceIndex, dir, 0);
    }

    //axis 0: square order, 1: columns, 2: rows
    private final int findPiece(final int pieceIndex, final int dir, final int axis) {
        // Candidates are living pieces in the same half as pieceIndex, other than itself, that lie
        // strictly ahead along the axis in direction dir (ahead * dir > 0). The nearest by squared
        // distance dc * dc + dr * dr wins, and ties keep the lower index. For example, from square
        // 12 (col 4, row 1) with axis 1 and dir 1, a piece on 14 (distance 4) loses to one on 21
        // (dc 1, dr 1, distance 2). If nothing qualifies, pieceIndex itself is returned.
        final int from = square[pieceIndex];
        final int first = pieceIndex < 16 ? 0 : 16;
        int best = pieceIndex;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = first; i < first + 16; ++i) {
            if (kind[i] == 0 || i == pieceIndex) {
                continue;
            }
            final int dc = columnOf[square[i]] - columnOf[from];
            final int dr = rowOf[square[i]] - rowOf[from];
            final int ahead = axis == 0 ? square[i] - from : axis == 1 ? dc : dr;
            if (ahead * dir > 0 && dc * dc + dr * dr < bestDistance) {
                bestDistance = dc * dc + dr * dr;
                best = i;
            }
        }
        return best;
    }

    //compact binarization

    final public void loadCompact(final DataInputStream source) throws IOException {
        // The format version byte must be 1; otherwise IOException is thrown before any field
        // changes.
        if (1 != source.readByte()) {
            throw new IOException();
        }
        // For each piece: a square byte, then a byte with the kind in its low 7 bits and moved in
        // bit 7. The byte is signed, so a set bit 7 makes temp >> 7 equal -1.
        for (int i = 0; i < 32; ++i) {
            square[i] = (int) source.readByte();
            byte temp = source.readByte();
            kind[i] = temp & 0x7F;
            moved[i] = temp >> 7 == -1;
        }
        // The flag byte holds side2Castled in bit 0, side1Castled in bit 1, status in bits 2-3 and
        // turn in bits 4-5. For example, side 2 having castled, status 1 and turn 2 pack to 1 + 4
        // + 32 = 37.
        moveCount = source.readShort();
        halfMoveClock = source.readByte();
        //flags are packed into one byte
        byte temp = source.readByte();
        side2Castled = (temp & 0x1) == 0x1;
        side1Castled = (temp >> 1 & 0x1) == 0x1;
        status = temp >> 2 & 0x3;
        turn = temp >> 4 & 0x3;
        // The bitboards are not stored; they are rebuilt from the squares of living pieces,
        // indices 0-15 for side 2 and 16-31 for side 1. side[] and lastMove are not part of this
        // format and keep their current values.
        occupancy2 = 0;
        int i = 0;
        while (i < 16) {
            if (kind[i] != 0) {
                occupancy2 |= 0x1L << square[i];
            }
            ++i;
        }
        occupancy1 = 0;
        while (i < 32) {
            if (kind[i] != 0) {
                occupancy1 |= 0x1L << square[i];
            }
            ++i;
        }
    }

    final public void saveCompact(final DataOutputStream target) throws IOException {
        // Writes the layout that loadCompact reads. kind must stay below 128 so the moved bit
        // stays separate, and squares 0-63 fit in the byte.
        target.writeByte(1);
        for (int i = 0; i < 32; ++i) {
            target.write((byte) square[i]);
            target.write((byte) (kind[i]
                    | (byte) ((moved[i] ? 1 : 0) << 7)));
        }
        // moveCount is written as 16 bits and halfMoveClock as one byte, and both are read back
        // signed, so they round-trip only up to 32767 and 127.
        target.writeShort(moveCount);
        target.write((byte) halfMoveClock);
        //flags are packed into one byte
        target.writeByte((byte) ((side2Castled ? 1 : 0)
                | (byte) ((byte) (side1Castled ? 1 : 0) << 1)
                | (byte) ((byte) status << 2)
                | (byte) ((byte) turn << 4)));

    }


    //load full state from stream
    public final void load(final DataInputStream source) throws IOException {
        // The field order must match save exactly. For each piece come kind, square and side as
        // single bytes and moved as a boolean. Then come the two bitboards as longs, status,
        // moveCount as a short, halfMoveClock, turn, both castled flags and the ten lastMove
        // bytes. The bitboards are taken as stored, not rebuilt, so they must agree with the piece
        // list.
        if (1 != source.readByte()) {
            throw new IOException();
        }
        for (int i = 0; i < 32; ++i) {
            // read() returns -1 at end of stream instead of throwing, unlike readBoolean,
            // readShort and readLong; it returns 0-255 otherwise.
            kind[i] = source.read();
            square[i] = source.read();
            side[i] = source.read();
            moved[i] = source.readBoolean();
        }
        occupancy2 = source.readLong();
        occupancy1 = source.readLong();
        status = source.read();
        moveCount = source.readShort();
        halfMoveClock = source.read();
        turn = source.read();
        side2Castled = source.readBoolean();
        side1Castled = source.readBoolean();
        // lastMove entries pass through single bytes, so each must lie in 0-255. Its sides,
        // indices, kinds, squares and flags all do.
        for (byte i = 0; i < lastMove.length; i++) {
            lastMove[i] = source.read();
        }
    }

    //save full state to stream
    public final void save(final DataOutputStream target) throws IOException {
        // The version byte 1 comes first, matching the check in load.
        target.writeByte(1);
        for (int i = 0; i < 32; ++i) {
            target.write((byte) kind[i]);
            target.write((byte) square[i]);
            target.write((byte) side[i]);
            target.writeBoolean(moved[i]);
        }
        target.writeLong(occupancy2);
        target.writeLong(occupancy1);
        target.write((byte) status);
        target.writeShort(moveCount);
        target.write((byte) halfMoveClock);
        target.write((byte) turn);
        target.writeBoolean(side2Castled);
        target.writeBoolean(side1Castled);
        for (final int aState : lastMove) {
            target.write((byte) aState);
        }
    }

    public final void setPieceKind(final int pieceIndex, final int kind) {
        // kind 0 also clears the piece's bit from its side's bitboard, while its square entry
        // stays. A nonzero kind sets no bit, so the piece must already be on the bitboard. After
        // the change, if the opposing king is attacked (23 when the piece is side 2, 7 otherwise),
        // status is set to mark that side in check; status is left unchanged when no attack is
        // found.
        this.kind[pieceIndex] = kind;
        if (this.kind[pieceIndex] == 0) {
            switch (side[pieceIndex]) {
                case 2: occupancy2 &= ~(0x1L << square[pieceIndex]); break;
                default: occupancy1 &= ~(0x1L << square[pieceIndex]);
            }
        }
        final int mark = side[pieceIndex] == 2 ? 23 : 7;
        if (isAttacked(mark)) {
            this.status = side[pieceIndex] == 2 ? 1 : 2;
        }
    }

    //getter(returns side1Castled)
    public final boolean hasSide1Castled() {
        return side1Castled;
    }

    //getter(returns side2Castled)
    public final boolean hasSide2Castled() {
        return side2Castled;
    }

    //getter(returns the occupancy bits of side)
    public final long getOccupancy(final int side) {
        // Bit n set means square n holds a living piece of that side; any other side value gives
        // 0.
        switch (side) {
            case 1:
                return occupancy1;
            case 2:
                return occupancy2;
            default:
                return 0;
        }
    }

    //getter
    public final int getStatus() {
        return status;
    }

    public final int getTurn() {
        return turn;
    }

    /**
     * Only whose move it is changes; status is not recomputed. en passant is offered only when
     * lastMove[0] differs from turn, so this value also affects that test.
     */
    public final void setTurn(final int newValue) {
        this.turn = newValue;
    }

    //piece index of the king of side
    public final int getKingIndex(final int side) {
        // These indices follow reset's layout and match the constants used by the castling and
        // attack code.
        switch (side) {
            case 1: return 23;
            case 2: return 7;
            default: return -1;
        }
    }

    //piece index of the king side rook of side
    public final int getKingRookIndex(final int side) {
        switch (side) {
            case 1: return 22;
            case 2: return 6;
            default: return -1;
        }
    }

    //piece index of the queen side rook of side
    public final int getQueenRookIndex(final int side) {
        switch (side) {
            case 1: return 21;
            case 2: return 5;
            default: return -1;
        }
    }

    //place piece
    private void placePiece(final int pieceIndex, int side, int kind, final int column, final int row) {
        // Only ORs in the piece's bit, so callers must clear the bitboards first, as reset does.
        // kind 0 places a captured entry with no bit.
        this.side[pieceIndex] = side;
        this.kind[pieceIndex] = kind;
        square[pieceIndex] = column + row * 8;
        moved[pieceIndex] = false;
        if (side == 2 && kind != 0) {
            occupancy2 |= 0x1L << (column + row * 8);
        } else if (side == 1 && kind != 0) {
            occupancy1 |= 0x1L << (column + row * 8);
        }
    }

    /**
     * Returns the live array, not a copy; the next successful makeMove, copyFrom or load
     * overwrites it.
     */
    public final int[] getLastMove() {
        return lastMove;
    }
    /**
     * do not modify
     */
    //piece kinds: 0 none (captured), 1 pawn, 2 knight, 3 bishop, 4 rook, 5 queen, 6 king
    public int[] kind = new int[32];
    /**
     * square[i] is column + row * 8 for piece i. A captured piece keeps its last value, which is
     * why the lookups also test kind.
     */
    public int[] square = new int[32];
    /**
     * 2 or 1 per piece, set by placePiece or load. Several methods assume reset's split, with
     * indices 0-15 for side 2 and 16-31 for side 1.
     */
    public int[] side = new int[32];
    /**
     * Set by each successful makeMove and, when castling, for the rook too. It blocks the pawn
     * double step and castling.
     */
    public boolean[] moved = new boolean[32];
}
