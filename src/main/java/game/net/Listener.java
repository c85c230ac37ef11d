package game.net;

/**
 * Callback for received packets.
 */
public interface Listener {
    /**
     * Handles a received packet.
     */
    void handle(long timestamp, int opcode, int subOpcode, Object payload, Object index);
}
