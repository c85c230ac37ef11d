package game.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The player's session with the game server, over a GatewayConnection.
 *
 * Every reply is handed to the Listener as handle(time, kind, value, fields, index):
 * kind 1 logged in, 3 new game (value: game id), 4 refused (fields[0]: the reason),
 * 5 game list, 6 game state, 0 nothing new; 2 and 17 ask the listener to run send()
 * and receive(); 8 server error (value: its status), 9 network error.
 */
public class NetworkSession implements ResponseHandler, Runnable {

	/** Fields that follow each reply kind */
	private static final int[] FIELDS = { 0, 0, 0, 5, 1, 0, 10 };

	private final Listener listener;

	/** Handed back to the listener with every message */
	private final Integer index;

	private final GatewayConnection connection;

	/** 10 while an exchange is under way, else the error status of the last one (-1 if none) */
	private int status = -1;

	private int[] savedGameIds = new int[0];
	private String[] savedGameNames = new String[0];
	private String[] messageHistory = new String[0];

	/** The board, move and result waiting for send() */
	private byte[] board, move;
	private byte mode;

	/** The kind, value and fields of the last data reply, for the listener */
	private Object[] reply;

	/** When the next poll is due; 0 while not polling */
	private long pollTime;
	private Thread poller;

	public NetworkSession(Listener listener, int index) {
		this.listener = listener;
		this.index = new Integer(index);
		this.connection = new GatewayConnection(this);
	}

	public final GatewayConnection getSession() {
		return connection;
	}

	public final int getStatus() {
		return status;
	}

	public final int[] getSavedGameIds() {
		return savedGameIds;
	}

	public final String[] getSavedGameNames() {
		return savedGameNames;
	}

	public final String[] getMessageHistory() {
		return messageHistory;
	}

	public final void login(int code, String user, String password) {
		request(0, new Object[] { new Integer(code), user, password });
	}

	public final void createAccount(int code, String user, String password, String email) {
		request(1, new Object[] { new Integer(code), user, password, email });
	}

	public final void createPrivateGame(boolean open, int side, String name, String password) {
		request(12, new Object[] { name, password, new Byte((byte) (open ? 1 : 0)), new Byte((byte) side) });
	}

	public final void joinPrivateGame(String name, String password) {
		request(13, new Object[] { name, password });
	}

	/** Asks for the player's games: a game list reply */
	public final void listGames() {
		request(5, new Object[0]);
	}

	public final void resumeGame(int gameId) {
		request(7, new Object[] { new Integer(gameId) });
	}

	public final void deleteGame(int gameId) {
		request(8, new Object[] { new Integer(gameId) });
	}

	public final void sendMessage(String text) {
		request(20, new Object[] { text });
	}

	/** Marks an exchange as under way */
	public final synchronized void prepare() {
		status = 10;
	}

	/**
	 * Queues the board, the 10 bytes of its last move and the result for the opponent.
	 *
	 * @return false while another exchange is under way or without a session
	 */
	public final boolean send(byte[] board, byte[] move, byte mode) {
		synchronized (this) {
			if (status == 10 || !connection.isRegistered()) {
				return false;
			}
			this.board = board;
			this.move = move;
			this.mode = mode;
			prepare();
		}
		listener.handle(System.currentTimeMillis(), 2, 0, null, index);
		return true;
	}

	/** Sends the queued board */
	public final void send() {
		exchange(2, new Object[] { board, move, new Byte(mode) });
		status = connection.status;
	}

	/** Polls the server for the opponent's move and the messages, then sets the next poll */
	public final void receive() {
		exchange(17, new Object[0]);
		status = connection.status;
		synchronized (this) {
			if (pollTime != 0) {
				pollTime = connection.expiry > 0 ? connection.expiry : System.currentTimeMillis() + 15000L;
			}
		}
	}

	/** Polls no later than deadline, and on from there */
	public final synchronized void startPolling(long deadline) {
		if (pollTime == 0 || deadline < pollTime) {
			pollTime = deadline;
		}
		if (poller == null) {
			poller = new Thread(this);
			poller.start();
		}
	}

	/** @return false without a session */
	public final boolean tryStartPolling(long deadline) {
		if (!connection.isRegistered()) {
			return false;
		}
		startPolling(deadline);
		return true;
	}

	public final synchronized void stopPolling() {
		pollTime = 0;
	}

	/**
	 * Takes the poll that is due: no other is due until receive() sets the next.
	 * Ends the timer once polling has stopped.
	 */
	private synchronized boolean pollDue() {
		if (pollTime == 0) {
			poller = null;
		}
		if (poller == null || pollTime > System.currentTimeMillis()) {
			return false;
		}
		pollTime = Long.MAX_VALUE;
		return true;
	}

	/** The poll timer: asks the listener to run each poll that is due */
	public final void run() {
		while (poller == Thread.currentThread()) {
			if (pollDue()) {
				listener.handle(System.currentTimeMillis(), 17, 0, null, index);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Runs an exchange on a thread of its own, away from the key thread */
	private void request(final int action, final Object[] body) {
		new Thread() {
			public void run() {
				exchange(action, body);
			}
		}.start();
	}

	/**
	 * One exchange: 0 login, 1 new account (then the game list), else a session action
	 * whose body is written value by value.
	 */
	private void exchange(int action, Object[] body) {
		final Object[] reply;
		try {
			synchronized (connection) {
				this.reply = null;
				if (action == 0) {
					connection.sendReport(((Integer) body[0]).intValue(), (String) body[1], (String) body[2]);
				} else if (action == 1) {
					connection.sendRequest(((Integer) body[0]).intValue(), (String) body[1], (String) body[2], (String) body[3], false);
				} else {
					connection.openConnection(action == 17 ? (byte) 5 : (byte) 3);
					final DataOutputStream out = connection.output;
					out.writeInt(action);
					for (int i = 0; i < body.length; i++) {
						if (body[i] instanceof String) {
							out.writeUTF((String) body[i]);
						} else if (body[i] instanceof Integer) {
							out.writeInt(((Integer) body[i]).intValue());
						} else if (body[i] instanceof Byte) {
							out.writeByte(((Byte) body[i]).byteValue());
						} else {
							out.writeInt(((byte[]) body[i]).length);
							out.write((byte[]) body[i]);
						}
					}
					connection.exchange();
				}
				reply = this.reply;
			}
		} catch (IOException e) {
			onError(e.toString());
			return;
		}
		// handed on outside the lock: the listener may start other exchanges, or wait
		if (reply != null) {
			listener.handle(System.currentTimeMillis(), ((Integer) reply[0]).intValue(), ((Integer) reply[1]).intValue(), reply[2], index);
		}
		if (action < 2 && connection.isRegistered()) {
			exchange(6, new Object[0]);
		}
	}

	/** A new session: the lists of the last one are gone */
	public final void onUpdate() {
		savedGameIds = new int[0];
		savedGameNames = new String[0];
		messageHistory = new String[0];
	}

	public final void onError(Object obj) {
		stopPolling();
		if (obj == null) {
			listener.handle(System.currentTimeMillis(), 8, connection.status, null, index);
		} else {
			listener.handle(System.currentTimeMillis(), 9, 0, obj, index);
		}
	}

	/** Reads a reply: its kind and fields, then the player's games and the messages */
	public final void onData(DataInputStream in) throws IOException {
		final int kind = ((Integer) TypedValue.read(in, this).value).intValue();
		final Object[] fields = new Object[FIELDS[kind]];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = TypedValue.read(in, this).value;
		}
		final int[] ids = new int[((Integer) TypedValue.read(in, this).value).intValue()];
		final String[] names = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ((Integer) TypedValue.read(in, this).value).intValue();
			names[i] = (String) TypedValue.read(in, this).value;
		}
		final String[] history = new String[((Integer) TypedValue.read(in, this).value).intValue()];
		for (int i = 0; i < history.length; i++) {
			history[i] = (String) TypedValue.read(in, this).value;
		}
		savedGameIds = ids;
		savedGameNames = names;
		messageHistory = history;
		reply = new Object[] { new Integer(kind), kind == 3 ? fields[0] : new Integer(0), fields };
	}
}
