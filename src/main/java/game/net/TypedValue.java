package game.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * A typed value read from a binary stream.
 * 
 * Binary Format:
 * <pre>
 * +--------+--------+--------+--------+
 * |  Type  |     Size        |  Data  |
 * | (3bit) |    (5bit)       | (var)  |
 * +--------+--------+--------+--------+
 * </pre>
 * 
 * Type values:
 * - 0: Integer (4 bytes)
 * - 1: UTF String
 * - 2: Single Byte
 * - 3: Byte Array (with integer length prefix)
 * 
 */
class TypedValue
{
    /** The type identifier as defined in the class description */
    byte type;
    /** The lower five bits of the header byte */
    byte size;
    /** The actual value object (Integer, String, Byte, or byte array) */
    Object value;
    
    /**
     * Reads a typed value from a DataInputStream.
     * 
     * @param in The DataInputStream to read from
     * @param session The NetworkSession context (unused)
     * @return A new TypedValue instance with the parsed data
     * @throws IOException If an I/O error occurs during reading
     */
    public static final TypedValue read(DataInputStream in, NetworkSession session) throws IOException {
	TypedValue tv = new TypedValue();
	byte header = in.readByte();
	// The top three bits are the type and the low five are the size. Header 0x65 gives type 3 and
	// size 5.
	tv.type = (byte) (header >> 5 & 7);
	tv.size = (byte) (header & 31);

	// Types 4 to 7 read no data and leave value null.
	switch (tv.type) {
	case 0:
	    tv.value = new Integer(in.readInt());
	    break;
	case 1:
	    tv.value = in.readUTF();
	    break;
	case 2:
	    tv.value = new Byte(in.readByte());
	    break;
	case 3:
	    // The length prefix is a 4-byte big-endian int.
	    tv.value = readBytes(in, in.readInt());
	}

	return tv;
    }

    /**
     * Reads the given number of bytes, growing the buffer only as data arrives.
     */
    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
	// A negative length is rejected before any allocation.
	if (length < 0) {
	    throw new IOException("Invalid length: " + length);
	}
	// The buffer is capped at 4096 bytes, so a large declared length allocates only as data
	// arrives. Length 0 returns an empty array.
	byte[] buf = new byte[Math.min(length, 4096)];
	ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
	int remaining = length;
	while (remaining > 0) {
	    int n = in.read(buf, 0, Math.min(remaining, buf.length));
	    // A stream that ends before length bytes raises EOFException.
	    if (n < 0) {
		throw new EOFException();
	    }
	    out.write(buf, 0, n);
	    remaining -= n;
	}
	return out.toByteArray();
    }
}
