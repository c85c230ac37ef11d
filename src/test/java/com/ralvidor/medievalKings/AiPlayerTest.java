package com.ralvidor.medievalKings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import ai.AiPlayer;

/** The computer player at EASY level, on its own Game of the running MIDlet. */
public class AiPlayerTest {
    private static MedievalKingsApp app;

    @BeforeClass
    public static void boot() {
        app = Phone.start();
    }

    @Test
    public void easyTakesAHangingQueen() {
        // 1. e4 e5 2. d4 Qg5?? : Bc1xg5 wins the undefended queen
        final Game game = aiMoves(2, 12, 36, 6, 28, 28, 6, 11, 35, 6, 16, 30, 0);
        assertEquals("black queen captured", 0, game.board.kind[16]);
        assertEquals(0, game.getResult());
    }

    @Test
    public void easyGivesMateInOne() {
        // 1. f3 e5 2. g4 : Black mates with Qd8-h4
        final Game game = aiMoves(1, 13, 45, 0, 28, 28, 6, 14, 38, 6);
        assertEquals("checkmate", 2, game.getResult());
        assertTrue(game.board.isCheckmated(2));
    }

    @Test
    public void easyPromotesRatherThanTakeARook() throws Exception {
        // White Ke1, Nc3, pawn a7; Black Kh6, rook d5: a8=Q is worth more than Nxd5
        final Game game = new Game(app);
        game.board.moved[8] = true;
        GameJobsTest.place(game.board, 7, 60, 3, 42, 8, 8, 23, 23, 21, 27);
        aiMoves(game, 2);
        assertEquals("queen on a8", 5, game.board.kindAt(0));
        assertEquals("the rook stays", 4, game.board.kind[21]);
    }

    @Test
    public void hardAloneCountsItsAttackedPieces() {
        // 1. e4 e5 2. Qg4 d6 : the bishop c8 attacks the white queen
        final Game game = played(12, 36, 6, 28, 28, 6, 0, 38, 0, 27, 19, 0);
        final int medium = AiPlayer.create(game, 2, "MEDIUM").evaluate(game.board, 0, 2);
        // Only HARD scores the c8 bishop's attack on the white queen, 90 points in this position.
        assertEquals(medium - 90, AiPlayer.create(game, 2, "HARD").evaluate(game.board, 0, 2));
    }

    /** Plays the (piece, square, flag) moves from the start, then lets an EASY AiPlayer of side move once. */
    private static Game aiMoves(final int side, final int... moves) {
        return aiMoves(played(moves), side);
    }

    /** A new Game with the (piece, square, flag) moves played from the start. */
    private static Game played(final int... moves) {
        final Game game = new Game(app);
        for (int k = 0; k < moves.length; k += 3) {
            assertTrue(game.board.makeMove(moves[k], moves[k + 1], moves[k + 2]));
        }
        return game;
    }

    private static Game aiMoves(final Game game, final int side) {
        // The moves played must leave the computer's side on turn.
        assertEquals(side, game.board.getTurn());
        final AiPlayer ai = AiPlayer.create(game, side, "EASY");
        game.setTurn(side);
        game.firstPlayer = ai;
        // An opponent must exist, because after the move tryMove schedules the timeout of the
        // player on turn.
        game.secondPlayer = new BoardMoveHandler(game, side == 2 ? 1 : 2, "");
        final int before = game.board.getMoveCount();
        ai.execute();
        assertEquals("the computer moved", before + 1, game.board.getMoveCount());
        return game;
    }
}
