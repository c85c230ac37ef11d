/*
 * GatewayStandIn: a stand-in for the game server's HTTP gateway, for local play and tests.
 *
 * This is NOT the real server. It reads and writes the format that game.net.GatewayConnection, TypedValue
 * and NetworkSession write and read, and keeps everything in memory only: accounts (user and
 * password), sessions (random id -> user and current game), private games (name, password, players and
 * their sides, last board bytes, last move bytes, result, version, what each player has seen) and
 * each game's message history. Every reply is built from that state; nothing survives a restart.
 *
 * Run:   java stubs/gateway/GatewayStandIn.java [port] [pollDelayMillis]     (defaults 8079, 2000)
 * It binds 127.0.0.1 only and answers on any path (the client posts to /gameserver/gateway).
 * Tests: new GatewayStandIn(0, 2000), start(), getPort(), stop().
 *
 * A malformed request body (truncated, bad header, missing end marker) gets HTTP 400; everything
 * else HTTP 200 with the reply body that GatewayConnection and NetworkSession read.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GatewayStandIn {

    private static final int MAGIC = 1678842340;
    private static final int WHITE = 2, BLACK = 1;

    private static final class Session {
        final String user;
        Game game; // the current game, or null
        Session(String user) { this.user = user; }
    }

    private static final class Game {
        final int id;
        final String name, password;
        final Map<String, Integer> sides = new LinkedHashMap<>(); // player -> side (2 White, 1 Black)
        final Map<String, Integer> seen = new HashMap<>();        // player -> last version received or sent
        final List<String> messages = new ArrayList<>();          // "user: text", oldest first
        byte[] board;                                             // null until a move was sent
        byte[] lastMove = new byte[0];
        int result, version, turn = WHITE;

        Game(int id, String name, String password) {
            this.id = id; this.name = name; this.password = password;
        }

        String opponentOf(String user) {
            for (String u : sides.keySet()) if (!u.equals(user)) return u;
            return "";
        }
    }

    /** One session action, read from the body before the session is looked up. */
    private interface Action { byte[] run(Session s) throws IOException; }

    /** A reply body under construction, with the TypedValue writers. */
    private static final class Out extends DataOutputStream {
        Out() { super(new ByteArrayOutputStream()); }
        Out tvInt(int v) throws IOException { writeByte(0 << 5); writeInt(v); return this; }
        Out tvUtf(String v) throws IOException { writeByte(1 << 5); writeUTF(v); return this; }
        Out tvByte(int v) throws IOException { writeByte(2 << 5); writeByte(v); return this; }
        Out tvBytes(byte[] v) throws IOException { writeByte(3 << 5); writeInt(v.length); write(v); return this; }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
    }

    private final int port, pollDelay;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    /** The state lock: every field below is read and written only while holding it. */
    private final Object state = new Object();
    private final Map<String, String> accounts = new HashMap<>(); // user -> password
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, Game> games = new LinkedHashMap<>(); // oldest first
    private int nextGameId = 1;

    public GatewayStandIn(int port, int pollDelay) {
        this.port = port;
        this.pollDelay = pollDelay;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8079;
        int delay = args.length > 1 ? Integer.parseInt(args[1]) : 2000;
        GatewayStandIn standIn = new GatewayStandIn(port, delay);
        standIn.start();
        System.out.println("Gateway stand-in (not the real server) listening on http://127.0.0.1:"
                + standIn.getPort() + "/gameserver/gateway, poll delay " + delay + " ms");
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        executor = null;
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
            synchronized (state) {
                reply = answer(in);
            }
        } catch (IOException e) {
            status = 400;
            reply = ("Bad request: " + e + "\n").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/octet-stream" : "text/plain");
        exchange.sendResponseHeaders(status, reply.length); // sets Content-Length
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(reply);
        }
    }

    /** Reads one request and builds its reply. Nothing is changed until the whole body has been read. */
    private byte[] answer(DataInputStream in) throws IOException {
        need(in.readUTF().equals("2.1"), "version");
        need(in.readByte() == 1, "header");
        int type = in.readByte();
        in.readByte(); // sequence number
        if (type == 1 || type == 2) {
            need(in.readInt() == 871 && in.readInt() == 937, "magic");
            in.readInt(); // code
            need(in.readInt() == MAGIC, "magic");
            if (type == 2) {
                String user = in.readUTF(), password = in.readUTF();
                end(in);
                return login(user, password);
            }
            in.readByte(); // "flushed": 0, the client always sends user, password and email
            String user = in.readUTF(), password = in.readUTF();
            in.readUTF(); // email
            end(in);
            return createAccount(user, password);
        }
        need(type == 3 || type == 5, "type " + type);
        String sessionId = in.readUTF();
        in.readInt(); // the code the client logged in with
        need(in.readInt() == MAGIC, "magic");
        Action action = parse(in.readInt(), in);
        end(in);
        Session session = sessions.get(sessionId);
        if (session == null) return error(5);
        return action.run(session);
    }

    private Action parse(int code, DataInputStream in) throws IOException {
        switch (code) {
            case 6: return s -> ok(s, 1);
            case 5: return s -> ok(s, 5);
            case 12: {
                String name = in.readUTF(), password = in.readUTF();
                in.readByte(); // open
                int side = in.readByte();
                need(side == WHITE || side == BLACK, "side " + side);
                return s -> createGame(s, name, password, side);
            }
            case 13: {
                String name = in.readUTF(), password = in.readUTF();
                return s -> join(s, name, password);
            }
            case 7: { int id = in.readInt(); return s -> resume(s, id); }
            case 8: { int id = in.readInt(); return s -> delete(s, id); }
            case 2: {
                byte[] board = readBytes(in), move = readBytes(in);
                int result = in.readByte();
                return s -> move(s, board, move, result);
            }
            case 20: { String text = in.readUTF(); return s -> message(s, text); }
            case 17: return this::poll;
            default: throw new ProtocolException("bad request " + code);
        }
    }

    // ---- accounts

    private byte[] login(String user, String password) throws IOException {
        String known = accounts.get(user);
        if (known == null) return error(1);
        if (!known.equals(password)) return error(2);
        return newSession(1, user);
    }

    private byte[] createAccount(String user, String password) throws IOException {
        if (accounts.containsKey(user)) return error(3);
        accounts.put(user, password);
        return newSession(2, user);
    }

    private byte[] newSession(int code, String user) throws IOException {
        String id;
        do {
            byte[] raw = new byte[12];
            random.nextBytes(raw);
            id = HexFormat.of().formatHex(raw);
        } while (sessions.containsKey(id));
        sessions.put(id, new Session(user));
        Out out = reply(code);
        out.writeUTF(id);
        return out.bytes();
    }

    // ---- session actions

    private byte[] createGame(Session s, String name, String password, int side) throws IOException {
        if (findGame(name) != null) return fail(s, "Game name taken");
        Game g = new Game(nextGameId++, name, password);
        g.sides.put(s.user, side);
        games.put(g.id, g);
        s.game = g;
        return gameReply(s, g);
    }

    private byte[] join(Session s, String name, String password) throws IOException {
        Game g = findGame(name);
        if (g == null) return fail(s, "No such game");
        if (!g.password.equals(password)) return fail(s, "Wrong game password");
        if (!g.sides.containsKey(s.user)) {
            if (g.sides.size() >= 2) return fail(s, "Game is full");
            int taken = g.sides.isEmpty() ? BLACK : g.sides.values().iterator().next();
            g.sides.put(s.user, WHITE + BLACK - taken);
        }
        return enter(s, g);
    }

    private byte[] resume(Session s, int id) throws IOException {
        Game g = games.get(id);
        if (g == null || !g.sides.containsKey(s.user)) return fail(s, "No such game");
        return enter(s, g);
    }

    private byte[] delete(Session s, int id) throws IOException {
        Game g = games.get(id);
        if (g == null || !g.sides.containsKey(s.user)) return fail(s, "No such game");
        games.remove(id);
        for (Session other : sessions.values()) if (other.game == g) other.game = null;
        return ok(s, 5);
    }

    private byte[] move(Session s, byte[] board, byte[] move, int result) throws IOException {
        Game g = s.game;
        if (g == null) return fail(s, "No game");
        g.board = board;
        g.lastMove = move;
        g.result = result;
        g.version++;
        g.turn = WHITE + BLACK - g.sides.get(s.user);
        g.seen.put(s.user, g.version);
        return ok(s, 0);
    }

    private byte[] message(Session s, String text) throws IOException {
        if (s.game == null) return fail(s, "No game");
        String line = s.user + ": " + text;
        s.game.messages.add(line);
        return ok(s, 0);
    }

    private byte[] poll(Session s) throws IOException {
        Game g = s.game;
        if (g != null && g.version > g.seen.getOrDefault(s.user, 0)) return state(s, g);
        return ok(s, 0);
    }

    private Game findGame(String name) {
        for (Game g : games.values()) if (g.name.equals(name)) return g;
        return null;
    }

    // ---- replies

    private byte[] enter(Session s, Game g) throws IOException {
        s.game = g;
        return g.board == null ? gameReply(s, g) : state(s, g);
    }

    private byte[] gameReply(Session s, Game g) throws IOException {
        return lists(data(3).tvInt(g.id).tvByte(g.sides.get(s.user)).tvInt(g.turn)
                .tvUtf(g.name).tvUtf(g.opponentOf(s.user)), s);
    }

    /** STATE reply; the player counts as having received the game's current version. */
    private byte[] state(Session s, Game g) throws IOException {
        g.seen.put(s.user, g.version);
        String opponent = g.opponentOf(s.user);
        return lists(data(6).tvBytes(g.board).tvUtf(s.user).tvUtf(opponent).tvByte(g.sides.get(s.user))
                .tvBytes(g.lastMove).tvByte(g.sides.size() > 1 ? 1 : 0).tvByte(g.result)
                .tvUtf(g.name).tvUtf(opponent).tvInt(g.turn), s);
    }

    private byte[] ok(Session s, int kind) throws IOException {
        return lists(data(kind), s);
    }

    private byte[] fail(Session s, String why) throws IOException {
        return lists(data(4).tvUtf(why), s);
    }

    /** Ends every data reply: the user's games, then the current game's messages. */
    private byte[] lists(Out out, Session s) throws IOException {
        List<Game> mine = new ArrayList<>();
        for (Game g : games.values()) if (g.sides.containsKey(s.user)) mine.add(g);
        out.tvInt(mine.size());
        for (Game g : mine) out.tvInt(g.id).tvUtf(g.name);
        List<String> messages = s.game == null ? List.of() : s.game.messages;
        out.tvInt(messages.size());
        for (String line : messages) out.tvUtf(line);
        return out.bytes();
    }

    private Out data(int kind) throws IOException {
        return reply(3).tvInt(kind);
    }

    private byte[] error(int status) throws IOException {
        Out out = reply(4);
        out.writeInt(status);
        out.writeByte(0);
        return out.bytes();
    }

    private Out reply(int code) throws IOException {
        Out out = new Out();
        out.writeInt(pollDelay);
        out.writeByte(code);
        return out;
    }

    // ---- request reading

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        need(length >= 0 && length <= in.available(), "length " + length);
        return in.readNBytes(length);
    }

    private static void end(DataInputStream in) throws IOException {
        need(in.readByte() == 5, "end marker");
        need(in.available() == 0, "bytes after the end marker");
    }

    private static void need(boolean ok, String what) throws IOException {
        if (!ok) throw new ProtocolException("bad " + what);
    }
}
