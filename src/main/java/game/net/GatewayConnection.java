package game.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Manages HTTP connections to the game server gateway for sending
 * requests and reports, handling responses, and storing connection
 * state in persistent storage.
 * 
 * Responses are passed to a ResponseHandler.
 * 
 */
public class GatewayConnection implements Saveable {

	/** Whether the server has sent an id, held in sessionId */
	private boolean registered = false;
	/** User name of the last request or report */
	private String user;
	/** Password of the last request or report */
	private String password;
	/** Whether the last request was sent without its text fields */
	private boolean flushed;
	/** Id sent by the server, written in the header of type 3 and 5 messages */
	private String sessionId = null;
	/**The current request code being processed */
	private int requestCode;
	/** Sequence number for protocol messages, incremented with each send */
	private byte sequence = 0;
	/** The server URL for HTTP connections */
	private String url;
	/**Handler for processing server responses */
	protected ResponseHandler handler;
	/**Active HTTP connection instance */
	private HttpConnection connection;
	/**Data output stream for writing to the HTTP connection */
	public DataOutputStream output;
	/** Expiry time sent by the server; absolute time in milliseconds when positive */
	public long expiry;
	/** Error status of the last exchange, -1 if none */
	public int status = -1;

	
	/**
	 * Creates a new GatewayConnection with the specified response handler.
	 * 
	 * Initializes the default server URL and loads any previously saved
	 * connection state from persistent storage.
	 * 
	 * @param handler The ResponseHandler implementation for processing server responses
	 */
	public GatewayConnection(ResponseHandler handler) {
		// The URL is not persisted. Only the credentials, the id, the request code and the flushed
		// flag are restored.
		setUrl("http://gateway.example/gameserver/gateway");
		this.handler = handler;
		loadState();
	}
	

	/**
	 * Sets a new server URL if the provided URL is not null.
	 * 
	 * @param url The new server URL to use for connections
	 */
	public final void setUrl(String url) {
		if (url != null) {
			this.url = url;
		}
	}
	

	/**
	 * Gets the user name of the last request or report.
	 * 
	 * @return The stored user name
	 */
	public final String getUser() {
		return user;
	}
	

	/**
	 * Checks whether the server has sent an id.
	 * 
	 * @return true if an id is held, false otherwise
	 */
	public final boolean isRegistered() {
		return registered;
	}
	

	/**
	 * Sends a report to the server.
	 * 
	 * This is a synchronous operation that waits for a response.
	 * 
	 * @param code The report code
	 * @param user The user name
	 * @param password The password
	 * @throws IOException If an I/O error occurs during communication
	 */
	public final synchronized void sendReport(int code, String user, String password) throws IOException {
		this.requestCode = code;
		this.user = user;
		this.password = password;
		// The header must be written before the body below.
		openConnection((byte) 2);
		
		// This prefix is shared with sendRequest. user and password must not be null, because
		// writeUTF throws NullPointerException on null.
		output.writeInt(871);
		output.writeInt(937);
		output.writeInt(code);
		output.writeInt(1678842340);
		output.writeUTF(this.user);
		output.writeUTF(this.password);
		
		exchange();
	}
	

	/**
	 * Resets the connection state, closing any open connections
	 * and clearing all internal state data.
	 */
	public final synchronized void reset() {
		// The connection and output stream are closed, and close failures are ignored.
		if (null != connection) {
			try {
				connection.close();
			} catch (IOException ioexception) {
			}
			connection = null;
		}
		if (null != output) {
			try {
				output.close();
			} catch (IOException ioexception) {
			}
			output = null;
		}
		user = null;
		password = null;
		flushed = false;
		sessionId = null;
		registered = false;
		
		// With registered false, the saved record holds only the flag and the request code.
		saveState();
	}
	

	/**
	 * Sends a request to the server with the specified parameters.
	 * 
	 * This is a synchronous operation that waits for a response.
	 * The response is processed by the registered ResponseHandler.
	 * 
	 * @param code The request code/identifier
	 * @param user The user name
	 * @param password The password
	 * @param email The email address
	 * @param flush Whether to send the request without its text fields
	 * @throws IOException If an I/O error occurs during communication
	 */
	public final synchronized void sendRequest(final int code, final String user, final String password, final String email, final boolean flush) throws IOException {
		this.flushed = flush;
		this.requestCode = code;
		this.user = user;
		this.password = password;
		openConnection((byte) 1);
		
		output.writeInt(871);
		output.writeInt(937);
		output.writeInt(code);
		output.writeInt(1678842340);
		// This byte tells whether the three text fields follow. A null email is sent as an empty
		// string.
		output.writeByte(this.flushed ? 1 : 0);
		
		if (!this.flushed) {
			output.writeUTF(this.user);
			output.writeUTF(this.password);
			output.writeUTF(null == email ? "" : email);
		}
		
		exchange();
	}
	

	/**
	 * Opens an HTTP connection to the server with the specified request type.
	 * 
	 * Sets up the connection, configures POST method, and writes the initial
	 * protocol headers.
	 * 
	 * @param type The type of operation/request being made
	 */
	final synchronized void openConnection(byte type) throws IOException {
		// Only one connection is held at a time. A previous one is closed before a new one is
		// opened.
		if (null != connection) {
			try {
				connection.close();
			} catch (IOException ioexception) {
			}
			connection = null;
		}
		
		// The third argument asks Connector to raise timeout exceptions.
		this.connection = (HttpConnection) Connector.open(this.url, Connector.READ_WRITE, true);
		connection.setRequestMethod("POST");
		
		this.output = connection.openDataOutputStream();

		// The header is the version string, 1, the message type, then the sequence byte.
		this.output.writeUTF("2.1");
		this.output.write(1);
		this.output.write(type);
		// sequence is a byte that wraps from 127 to -128. It is not saved, so it restarts at 0 for
		// each instance.
		this.output.write(this.sequence++);
		
		// sessionId must be set for these types, because writeUTF throws on null.
		if (type == 3 || type == 5) {
			this.output.writeUTF(this.sessionId);
			this.output.writeInt(this.requestCode);
			this.output.writeInt(1678842340);
		}
	}
	

	/**
	 * Completes the request/response exchange by sending the buffered data
	 * and processing the server's response.
	 * 
	 * This method handles the HTTP request execution and response parsing,
	 * delegating to the appropriate ResponseHandler callbacks.
	 */
	final synchronized void exchange() throws IOException {
		int responseCode;
		this.status = -1;
		String error = null;
		
		// Send the buffered data and get response code
		try {
			// A trailing 5 ends the body. getResponseCode sends the request and waits.
			this.output.write(5);
			this.output.flush();
			this.output.close();
			this.output = null;
			responseCode = this.connection.getResponseCode();
		} catch (IOException ioe) {
			// Local failures become codes 6 and 9. These are not 200, so they reach the error
			// branch along with the message.
			responseCode = 6;
			error = ioe.toString();
		} catch (SecurityException se) {
			responseCode = 9;
			error = se.toString();
		}

		// Process successful response (HTTP 200)
		if (responseCode == 200) {
			DataInputStream dataInputStream = this.connection.openDataInputStream();

			// Read expiry delay and make it absolute
			this.expiry = readInt(dataInputStream);
			if (this.expiry > 0L) {
				this.expiry += System.currentTimeMillis();
			}

			// Read protocol response code
			int protocolResponseCode = dataInputStream.read();

			// Process based on protocol response
			if (protocolResponseCode == 2 || protocolResponseCode == 1) {
				// The id is saved before the handler runs, so onUpdate sees the stored state.
				this.sessionId = dataInputStream.readUTF();
				this.registered = true;
				saveState();
				this.handler.onUpdate();
			} else if (protocolResponseCode == 4) {
				this.status = readInt(dataInputStream);
				// The error status is followed by one byte that is skipped.
				dataInputStream.readByte();
				this.registered = false;
				this.handler.onError(null);
			}

			// Handle data response
			if (protocolResponseCode == 3) {
				this.handler.onData(dataInputStream);
			}

			dataInputStream.close();
			dataInputStream = null;

		} else {
			// Handle error response
			this.status = 6;
			if (error != null) {
				this.handler.onError(new StringBuffer().append(responseCode).append(" ").append(error)
						.toString());
			} else {
				this.handler.onError(new StringBuffer().append("").append(responseCode).toString());
			}
		}

		// Cleanup connection resources
		try {
			// If close throws, connection stays set, and the next openConnection closes it again.
			this.connection.close();
			this.connection = null;
		} catch (IOException unused) {
		}
	}
	

	/**
	 * Reads a 32-bit integer from an InputStream in big-endian format.
	 * 
	 * @param in The InputStream to read from
	 * @return The integer value read from the stream
	 * @throws IOException If an I/O error occurs during reading
	 */
	private int readInt(InputStream in) throws IOException {
		// End of stream is not signalled here: -1 & 255 becomes 0xFF. A short stream therefore
		// yields 0xFF bytes.
		return (in.read() & 255) << 24 | (in.read() & 255) << 16 | (in.read() & 255) << 8 | (in.read() & 255);
	}
	

	/**
	 * Writes the current connection state to a DataOutputStream for persistence.
	 * 
	 * @param out The DataOutputStream to write state data to
	 * @throws IOException If an I/O error occurs during writing
	 */
	public final synchronized void writeState(DataOutputStream out) throws IOException {
		// The record is the flag, then user, password and id if registered, then the code, then
		// flushed if registered.
		out.writeBoolean(this.registered);
		if (this.registered) {
			out.writeUTF(this.user);
			out.writeUTF(this.password);
			out.writeUTF(this.sessionId);
		}
		// The low 16 bits hold the code, and bit 16 marks that the flushed flag follows. Code 7 is
		// written as 0x10007.
		out.writeInt((requestCode & 0xFFFF) | 0x10000);
		if (this.registered) {
			out.writeBoolean(this.flushed);
		}
	}
	

	/**
	 * Reads connection state from a DataInputStream to restore persisted data.
	 * 
	 * Deserializes all stateful data written by writeState().
	 * 
	 * @param in The DataInputStream to read state data from
	 * @throws IOException If an I/O error occurs during reading
	 */
	public final synchronized void readState(DataInputStream in) throws IOException {
		this.registered = in.readBoolean();
		if (this.registered) {
			this.user = in.readUTF();
			this.password = in.readUTF();
			this.sessionId = in.readUTF();
		}
		this.requestCode = readInt(in);
		// The upper 16 bits mark whether the flushed flag follows
		int version = this.requestCode >> 16;
		version &= 65535;
		this.requestCode &= 65535;
		if (version == 0) {
			this.flushed = false;
		} else if (this.registered) {
			this.flushed = in.readBoolean();
		}
	}
	

	/**
	 * Loads connection state from a record store.
	 * 
	 * This method attempts to restore previously saved connection state.
	 * 
	 * @return true if state was successfully loaded, false otherwise
	 */
	public final boolean loadState() {
		try {
			// false means a missing store is not created. The exception then returns false and
			// leaves the defaults.
			RecordStore recordStore = RecordStore.openRecordStore("N", false);
			RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
			
			// Only the first record is read. saveState keeps a single record.
			ByteArrayInputStream byteStream = new ByteArrayInputStream(recordEnum.nextRecord());
			DataInputStream dataInput = new DataInputStream(byteStream);

			readState(dataInput);

			recordStore.closeRecordStore();
			dataInput.close();
			byteStream.close();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	

	/**
	 * Saves the current connection state to a record store.
	 * 
	 * This method serializes the current state and persists it for later recovery.
	 * 
	 * @return true if state was successfully saved, false otherwise
	 */
	public final boolean saveState() {
		try {
			// true creates the store on first save.
			RecordStore recordStore = RecordStore.openRecordStore("N", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(byteStream);

			writeState(dataOutput);

			byte[] stateData = byteStream.toByteArray();
			// The first save adds the record, and later saves overwrite it, so the store holds one
			// record.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(stateData, 0, stateData.length);
			} else {
				recordStore.setRecord(recordStore.enumerateRecords(null, null, false).nextRecordId(), stateData, 0,
						stateData.length);
			}

			recordStore.closeRecordStore();
			byteStream.close();
			dataOutput.close();
			return true;
		} catch (Exception ex) {
			// A failed save also drops the registration in memory, so isRegistered returns false
			// even after a successful exchange.
			this.user = null;
			this.password = null;
			this.sessionId = null;
			this.flushed = false;
			this.registered = false;
			return false;
		}
	}
}
