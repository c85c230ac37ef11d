/*
 * Plays online games end to end between this phone, driven by its keys, and a second
 * NetworkSession as opponent, both talking to a GatewayStandIn on a free local port. State is
 * static and the tests run in name order, each continuing where the last stopped: accounts and
 * login, a private game, a move each way by polling, messages, resuming after a restart and a
 * game's end, then an unreachable gateway. The opponent's results arrive on its callback and are
 * checked through the shared reply array.
 */
package com.ralvidor.medievalKings;

import static com.ralvidor.medievalKings.Phone.*;
import static java.lang.Thread.sleep;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.MenuScreen;
import game.net.NetworkSession;
import gateway.GatewayStandIn;

/**
 * Online play against the stand-in gateway: this phone is played with its keys, the opponent's
 * phone is a second NetworkSession on the same gateway.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkJobsTest {
    private static GatewayStandIn gateway;
    private static MedievalKingsApp app;
    private static NetworkSession opponent;
    private static String url;
    /** The opponent's last reply: kind, value and fields */
    private static volatile Object[] reply = new Object[3];

    @BeforeClass
    public static void start() {
        // Port 0 lets the server pick a free port, read back with getPort; 200 is the poll delay
        // written at the head of every reply.
        gateway = new GatewayStandIn(0, 200);
        gateway.start();
        url = "http://127.0.0.1:" + gateway.getPort() + "/gameserver/gateway";
        app = Phone.start();
        app.network.getSession().setUrl(url);
        // Kinds 2 and 17 are answered by calling send() and receive() on the same session; every
        // other non-zero kind is kept whole as the latest reply.
        opponent = new NetworkSession((time, kind, value, fields, index) -> {
            if (kind == 2) {
                opponent.send();
            } else if (kind == 17) {
                opponent.receive();
            } else if (kind != 0) {
                // A new array is assigned in one step, so a reader of the volatile field sees
                // kind, value and fields together.
                reply = new Object[] { kind, value, fields };
            }
        }, 2);
        opponent.getSession().setUrl(url);
    }

    @AfterClass
    public static void stop() {
        gateway.stop();
    }

    /** Chooses the field and types the digits on it, multi-tap: 2 a, 3 d, 4 g, 5 j, 6 m, 7 p, 8 t */
    private static void type(String field, String digits) {
        choose(field);
        for (char digit : digits.toCharArray()) {
            press(digit);
        }
        press(FIRE);
    }

    private static String title(MenuScreen screen) {
        return screen.peek() == null ? null : (String) screen.peek().elementAt(0);
    }

    /** Waits for a message box with a follow-up, and for the app to finish showing it */
    private static void awaitNotification() {
        // State 9 with messageShown set is a notification on screen; the pause lets the app finish
        // before a key dismisses it.
        waitFor(() -> (Integer) field(app.ui, "state") == 9 && (Boolean) field(app.ui, "messageShown"));
        try {
            sleep(200);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void awaitReply(int kind) {
        // Only the kind is compared, so an earlier reply of the same kind satisfies it at once.
        waitFor(() -> reply[0] != null && (Integer) reply[0] == kind);
    }

    private static BoardState board(byte[] bytes) throws Exception {
        BoardState board = new BoardState();
        board.loadCompact(new DataInputStream(new ByteArrayInputStream(bytes)));
        return board;
    }

    @Test
    public void a_unknownUserCreatesAnAccountAndAWrongPasswordIsRefused() {
        choose("Online");
        assertEquals("Login", title(app.ui));
        // Multi-tap turns 345 into the user name dgj, which shows up later in the message history.
        type("User:", "345");
        type("Pass:", "678");
        choose("Login");
        // an unknown user is led to Create Account
        awaitNotification();
        press(FIRE);
        assertEquals("Create Account", title(app.ui));
        type("User:", "345");
        type("Pass:", "678");
        type("Email", "346");
        choose("Create");
        waitFor(() -> "- Online -".equals(title(app.screen)) && app.currentScreen() == app.screen);
        assertTrue(app.network.getSession().isRegistered());

        // Dropping the session forces a new login with the account just created.
        app.network.getSession().reset();
        app.showMainMenu();
        choose("Online");
        type("User:", "345");
        // 679 differs from the stored 678, so the gateway refuses with error 2 and the session
        // stays unregistered.
        type("Pass:", "679");
        choose("Login");
        awaitNotification();
        assertFalse(app.network.getSession().isRegistered());
        press(FIRE);
        assertEquals("Login", title(app.ui));
        // Only the password is retyped; the Login form keeps the user entered before.
        type("Pass:", "678");
        choose("Login");
        waitFor(() -> "- Online -".equals(title(app.screen)) && app.currentScreen() == app.screen);
    }

    @Test
    public void b_privateGameIsCreatedOnOnePhoneAndJoinedOnTheOther() {
        choose("Private Game");
        // 358 and 369 type djt and dmw, the name and password the opponent joins with.
        type("Game:", "358");
        type("Pass:", "369");
        choose("Create Private");
        waitFor(() -> app.game.isNetworkGame() && (Integer) field(app.ui, "state") == 1);
        // The creator plays side 2, White on the gateway.
        assertEquals(2, app.game.firstPlayer.side);
        assertTrue(app.game.getActivePlayer() instanceof BoardMoveHandler);

        opponent.createAccount(3, "opponent", "secret", "o@example");
        awaitReply(1);
        // A wrong password gets a fail reply, kind 4; the right one gets the game reply, kind 3.
        opponent.joinPrivateGame("djt", "wrong");
        awaitReply(4);
        opponent.joinPrivateGame("djt", "dmw");
        awaitReply(3);
        // fields[1] is the joiner's side: with White (2) taken, join assigns 2 + 1 - 2 = 1, Black.
        assertEquals((byte) 1, ((Object[]) reply[2])[1]);
    }

    @Test
    public void c_movesAreSentAndReceivedByPolling() throws Exception {
        press(UP, FIRE, UP, UP, FIRE);
        waitFor(() -> app.game.getActivePlayer() instanceof MoveAction && app.network.getStatus() != 10);
        // The phone's move raised the game's version above what the opponent has seen, so its poll
        // gets a state reply, kind 6.
        opponent.startPolling(System.currentTimeMillis());
        awaitReply(6);
        opponent.stopPolling();
        Object[] state = (Object[]) reply[2];
        BoardState board = board((byte[]) state[0]);
        assertEquals(1, board.kindAt(36));
        // state[9] is the turn, which the phone's move set to 1.
        assertEquals(1, ((Integer) state[9]).intValue());

        // The opponent answers on its own copy and sends the whole board plus the first ten values
        // of its last move, each narrowed to a byte.
        assertTrue(board.makeMove(28, 28, 6));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        board.saveCompact(new DataOutputStream(bytes));
        byte[] move = new byte[10];
        for (int i = 0; i < 10; i++) {
            move[i] = (byte) board.getLastMove()[i];
        }
        assertTrue(opponent.send(bytes.toByteArray(), move, (byte) 0));
        // The phone picks the move up by its own polling; the wait ends once the pawn stands on 28
        // and the message is shown.
        waitFor(() -> app.game.board.kindAt(28) == 1 && (Boolean) field(app.ui, "messageShown"));
        assertTrue(app.game.getActivePlayer() instanceof BoardMoveHandler);
        assertEquals(2, app.game.getCurrentPlayer());
        assertEquals(28, app.game.getLastMove()[3]);
    }

    @Test
    public void d_messagesAppearInBothHistories() {
        // Presses again on each poll until the Online Game menu shows.
        waitFor(() -> {
            press(SOFT_LEFT);
            return app.currentScreen() == app.screen;
        });
        assertEquals("- Online Game -", title(app.screen));
        choose("Message");
        // '3', '4' type dg, which is sent as dgj's message.
        press('3', '4', FIRE);
        waitFor(() -> app.network.getMessageHistory().length == 1);
        opponent.sendMessage("hello");
        waitFor(() -> app.network.getMessageHistory().length == 2 && opponent.getMessageHistory().length == 2);
        // Lines read user: text in the order the gateway stored them, and both sessions get the
        // same list.
        assertEquals("[dgj: dg, opponent: hello]", Arrays.toString(app.network.getMessageHistory()));
        assertEquals(Arrays.toString(app.network.getMessageHistory()), Arrays.toString(opponent.getMessageHistory()));
    }

    @Test
    public void e_aRestartedPhoneResumesItsGameWhoseEndLeadsToTheOnlineMenuAndDeletesIt() throws Exception {
        press(SOFT_LEFT, SOFT_LEFT);
        assertEquals("- Online -", title(app.screen));
        // The board is emptied so the resumed position can only come from the gateway.
        app.game.clear();
        app.game.board.reset();
        // the phone started again: its session read from the record store (which the opponent's
        // session, on the same host, wrote over), no game list yet
        app.network.stopPolling();
        app.network.getSession().saveState();
        // The new session reads its saved state back, and its URL is set again.
        app.network = new NetworkSession(app, 1);
        app.network.getSession().setUrl(url);
        chooseResumeGame();
        // 1 is the game's id, the gateway's first game, followed by its name.
        assertEquals("[- Resume Game -, 1 djt, OK]", app.ui.peek().toString());
        choose("OK");
        waitFor(() -> app.game.board.kindAt(28) == 1 && (Boolean) field(app.ui, "messageShown"));
        assertTrue(app.game.isNetworkGame());

        // a move, answered by a board on which White is mated (f2, g2 gone, the black queen on h4)
        press(FIRE, FIRE, UP, FIRE);
        // reply still holds the kind 6 from the previous test, which awaitReply(6) would accept at
        // once.
        reply = new Object[3];
        opponent.startPolling(System.currentTimeMillis());
        awaitReply(6);
        opponent.stopPolling();
        BoardState mate = new BoardState();
        // The starting position with pieces 13 and 14 removed and piece 16 moved to square 39.
        mate.kind[13] = mate.kind[14] = 0;
        mate.square[16] = 39;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        mate.saveCompact(new DataOutputStream(bytes));
        // Ten zero bytes as the move: only the board tells the phone the game is over.
        assertTrue(opponent.send(bytes.toByteArray(), new byte[10], (byte) 0));
        awaitNotification();
        assertTrue(app.game.isGameOver());
        press(FIRE);
        assertEquals("- Online -", title(app.screen));
        assertSame(app.screen, app.currentScreen());

        chooseResumeGame();
        // SOFT_RIGHT deletes the listed game; the gateway drops it and the list empties.
        press(SOFT_RIGHT);
        waitFor(() -> app.network.getSavedGameIds().length == 0);
        assertEquals("[- Resume Game -, OK]", app.ui.peek().toString());
        // With no game left, OK leaves the same empty list.
        choose("OK");
        assertEquals("[- Resume Game -, OK]", app.ui.peek().toString());
    }

    private static void chooseResumeGame() {
        choose("Resume Game");
        waitFor(() -> app.currentScreen() == app.ui && "- Resume Game -".equals(title(app.ui)));
    }

    @Test
    public void f_anUnreachableGatewayLeadsBackToTheMainMenu() throws Exception {
        app.game.clear();
        sleep(500);
        // The next request can no longer connect, which the app reports before returning to the
        // main menu.
        gateway.stop();
        app.showOnlineMenu();
        choose("Private Game");
        choose("Create Private");
        awaitNotification();
        press(FIRE);
        assertEquals("- Main Menu -", title(app.screen));
        assertSame(app.screen, app.currentScreen());
    }
}
