/*
 * Drives the game through its screens on the one shared MIDlet, pressing keys and choosing menu
 * items as a player would, then checks board, turn and screen. Each test starts from a cleared
 * game on the main menu; newGame walks the New Game menu, and place rewrites a running board to a
 * small position. Computer replies, animations and saves happen asynchronously and are awaited
 * with waitFor. Tests run in name order so the one ending with Exit, which leaves the MIDlet,
 * comes last.
 */
package com.ralvidor.medievalKings;

import static com.ralvidor.medievalKings.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import app.ui.MenuScreen;
import app.ui.Rect;
import game.anim.PathFollower;

/** The jobs of the game on one phone, played with the keys from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
    private MedievalKingsApp app;

    @Before
    public void toMainMenu() {
        // Phone.start launches the MIDlet only on its first call, so anything an earlier test left
        // in the game has to be cleared here.
        app = Phone.start();
        app.game.clear();
        app.showMainMenu();
    }

    private String menuTitle() {
        // Element 0 of the top menu's items is its title.
        return (String) ((MenuScreen) app.currentScreen()).peek().elementAt(0);
    }

    /** New Game with the mode and colour given, then Begin Game */
    private void newGame(String mode, String colour) {
        choose("New Game");
        // Each choose presses FIRE on the Mode item, stepping its value until the text ends with
        // the wanted mode; the colour item, element 2, works the same way.
        while (!((String) app.ui.peek().elementAt(1)).endsWith(mode)) {
            choose("Mode:");
        }
        while (!((String) app.ui.peek().elementAt(2)).endsWith(colour)) {
            choose("Colour:");
        }
        choose("Begin Game");
        // Begin Game returns before the board screen is up and before any opening computer move is
        // finished.
        waitFor(() -> app.currentScreen() == app.ui && !app.game.isBusy());
    }

    /** Keeps only the listed pieces: pairs of piece index and square */
    static void place(BoardState board, int... pieces) throws Exception {
        // Kind 0 takes a piece out of play; only the listed indexes get a kind back.
        for (int i = 0; i < 32; i++) {
            board.kind[i] = 0;
        }
        BoardState start = new BoardState();
        for (int i = 0; i < pieces.length; i += 2) {
            // Each piece gets its kind from the starting position, so the index alone decides what
            // appears; 7, 60 puts index 7, the white king in these tests, on square 60.
            board.kind[pieces[i]] = start.kind[pieces[i]];
            board.square[pieces[i]] = pieces[i + 1];
        }
        // The save and load round trip makes the board read its new kinds and squares back through
        // loadCompact, so whatever loading sets up matches the new position.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        board.saveCompact(new DataOutputStream(bytes));
        board.loadCompact(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    private BoardMoveHandler human() {
        // Throws ClassCastException while the active player is not a key-driven handler, such as
        // during a computer move.
        return (BoardMoveHandler) app.game.getActivePlayer();
    }

    @Test
    public void introLeadsToTheMainMenu() {
        assertSame(app.screen, app.currentScreen());
        assertEquals("[- Main Menu -, New Game, Load, Online, Exit]", app.screen.peek().toString());
        assertNotNull(app.splashImage);
    }

    @Test
    public void humanMovesWithTheKeysAndTheComputerAnswers() {
        newGame("EASY", "White");
        // UP, FIRE, UP, UP select the piece under the cursor and step its path to square 36.
        assertEquals(7, human().findValidCursor());
        press(UP, FIRE, UP, UP);
        assertTrue(human().isPieceSelected());
        assertEquals(36, human().getPath().values[human().getPathIndex()]);
        press(FIRE);
        // Two moves: the human's and the computer's reply, after which the key handler is active
        // again.
        waitFor(() -> app.game.board.getMoveCount() == 2 && app.game.getActivePlayer() instanceof BoardMoveHandler);
        assertEquals(1, app.game.board.kindAt(36));
        // Enter on the piece's own square drops the selection
        press(UP, FIRE, FIRE);
        waitFor(() -> !human().isPieceSelected());
        assertEquals(2, app.game.board.getMoveCount());
    }

    @Test
    public void theComputerOpensWhenTheHumanPlaysBlack() {
        newGame("HARD", "Black");
        waitFor(() -> app.game.board.getMoveCount() == 1 && !app.game.isBusy());
        assertEquals(1, app.game.getCurrentPlayer());
        assertEquals(23, human().findValidCursor());
    }

    @Test
    public void twoPlayersTakeTurnsAndAMovePuttingTheOwnKingInCheckIsRefused() throws Exception {
        newGame("Player vs Player", "White");
        press(UP, FIRE, UP, UP, FIRE);
        waitFor(() -> app.game.getCurrentPlayer() == 1);
        assertEquals(1, human().side);
        // Black: e7-e5 with the keys from its king
        press(DOWN, FIRE, DOWN, DOWN, FIRE);
        waitFor(() -> app.game.getCurrentPlayer() == 2);
        assertEquals(1, app.game.board.kindAt(28));
        // White king e1 and rook e2 pinned by the black rook e8: the rook may not leave the file
        place(app.game.board, 7, 60, 6, 52, 23, 0, 22, 4);
        // reset drops the handler's cursor and selection, which refer to the board before place
        // rewrote it.
        app.game.firstPlayer.reset();
        press(UP, FIRE, LEFT, FIRE);
        waitFor(() -> !human().isPieceSelected());
        // A refused move changes nothing to wait for, so the pause gives a wrongly accepted move
        // time to show before rook and turn are checked.
        Thread.sleep(300);
        assertEquals(52, app.game.board.square[6]);
        assertEquals(2, app.game.getCurrentPlayer());
    }

    @Test
    public void castlingAndPromotionWithTheKeys() throws Exception {
        newGame("Player vs Player", "White");
        app.game.board.moved[8] = true;
        place(app.game.board, 7, 60, 6, 63, 8, 8, 23, 4);
        app.game.firstPlayer.reset();
        // king e1 to g1 moves the rook h1 to f1
        press(FIRE, RIGHT, RIGHT, FIRE);
        waitFor(() -> app.game.getCurrentPlayer() == 1);
        assertEquals(62, app.game.board.square[7]);
        assertEquals(61, app.game.board.square[6]);
        // setTurn(2) gives White the move again so the promotion can follow at once.
        app.game.setTurn(2);
        app.game.firstPlayer.reset();
        // the pawn a7 reaches a8 and becomes the knight chosen from the promotion menu
        press(LEFT, LEFT, FIRE, UP, FIRE);
        waitFor(() -> app.ui.peek() != null && "Select Promotion:".equals(app.ui.peek().elementAt(0)));
        press(DOWN, FIRE);
        waitFor(() -> app.game.getCurrentPlayer() == 1);
        // Index 8 now stands on square 0 with kind 2, the entry one DOWN from the promotion menu's
        // first choice.
        assertEquals(0, app.game.board.square[8]);
        assertEquals(2, app.game.board.kind[8]);
    }

    @Test
    public void checkmateEndsTheGameWithTheGameOverMenu() {
        newGame("Player vs Player", "White");
        // f3, e5, g4, Qh4 mate White in four moves; a refused tryMove returns false and stops the
        // test here.
        assertTrue(app.game.tryMove(13, 45, 0));
        assertTrue(app.game.tryMove(28, 28, 6));
        assertTrue(app.game.tryMove(14, 38, 6));
        assertTrue(app.game.tryMove(16, 39, 0));
        assertTrue(app.game.isGameOver());
        assertEquals(2, app.game.getResult());
        assertFalse(app.game.isGameInProgress());
        // FIRE dismisses the end-of-game message and opens the Game Over menu.
        press(FIRE);
        assertEquals("- Game Over -", menuTitle());
    }

    @Test
    public void theCheckPathToAKingOnA8IsShownThenEnds() {
        final PathFollower path = new PathFollower(app.ui);
        path.start(1, 7, 7, 0, 0);
        int updates = 0;
        // The 100-update cap makes a path that never finishes fail instead of hang; more than 16
        // updates means it stayed on screen for a while.
        while (!path.isFinished() && updates < 100) {
            path.update(new Rect());
            updates++;
        }
        assertTrue("shown for " + updates + " updates", updates > 16 && path.isFinished());
    }

    @Test
    public void inGameMenuUndoShowMoveAndMarkers() {
        newGame("EASY", "White");
        press(UP, FIRE, UP, UP, FIRE);
        waitFor(() -> app.game.board.getMoveCount() == 2 && !app.game.isBusy());
        press(SOFT_LEFT);
        assertEquals("- InGame Menu -", menuTitle());
        // Choosing the item sets settings[8] to 1.
        choose("Last Move: ");
        assertEquals(1, app.game.settings[8]);
        assertEquals(1, app.game.getLastMove()[0]);
        choose("Show Move");
        // The replay first puts the mover into animations[0] and clears the slot when done;
        // waiting for both keeps the menu from opening mid-animation.
        waitFor(() -> app.ui.animations[0] == app.ui.mover);
        waitFor(() -> app.ui.animations[0] == null);
        // Presses again on each poll until the menu shows instead of relying on a single press.
        waitFor(() -> {
            press(SOFT_LEFT);
            return app.currentScreen() == app.screen;
        });
        // Undo takes back both the human's move and the computer's reply: no moves, White to play,
        // no last move.
        choose("Undo");
        assertEquals(0, app.game.board.getMoveCount());
        assertEquals(2, app.game.getCurrentPlayer());
        assertNull(app.game.getLastMove());
        assertSame(app.ui, app.currentScreen());
    }

    @Test
    public void saveAndLoad() {
        newGame("MEDIUM", "White");
        press(UP, FIRE, UP, FIRE);
        waitFor(() -> app.game.board.getMoveCount() == 2 && !app.game.isBusy());
        BoardState saved = new BoardState(app.game.board);
        press(SOFT_LEFT);
        choose("Save");
        choose("File 2");
        // Continue returns to the game, which goes on
        app.showMainMenu();
        choose("Continue");
        assertSame(app.ui, app.currentScreen());
        // A new game with default settings replaces the board, so only the load can bring the
        // saved position back.
        app.game.clear();
        app.showMainMenu();
        choose("New Game");
        choose("Begin Game");
        app.showMainMenu();
        choose("Load");
        choose("File 2");
        waitFor(() -> app.game.board.getMoveCount() == 2);
        assertArrayEquals(saved.square, app.game.board.square);
        assertEquals(1, app.game.settings[4]);
        assertTrue(app.game.secondPlayer instanceof ai.AiPlayer);
        assertEquals(2, app.game.getCurrentPlayer());
        // a file never saved: a message, then back to the load menu
        app.showMainMenu();
        choose("Load");
        // File 3 holds no save, so loading it shows a message, and FIRE returns to the Load menu.
        choose("File 3");
        press(FIRE);
        assertEquals("Load", menuTitle());
    }

    @Test
    public void zExitAutosavesAndLeavesTheMIDlet() throws Exception {
        newGame("Player vs Player", "White");
        press(UP, FIRE, UP, FIRE);
        waitFor(() -> app.game.getCurrentPlayer() == 1);
        app.showMainMenu();
        choose("Exit");
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != app);
        // Exit saved the game under Auto_SAVE before leaving; reading it back gives one move made
        // and player 1, Black, to play.
        assertTrue(app.game.loadGame("Auto_SAVE"));
        assertEquals(1, app.game.getCurrentPlayer());
        assertEquals(1, app.game.board.getMoveCount());
    }
}
