package game.net;

/**
 * Callback for received packets.
 */
public interface Listener {
    /**
     * Handles a received packet.
     */
    void handle(long time, int kind, int value, Object fields, Object index);
}
