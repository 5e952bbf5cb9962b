package app.device;

/**
 * Receive a data packet
 */
public interface DataListener {
    /**
     * Called for each received packet along with its data type and tag.
     */
    void onDataReceived(int dataType, Object tag, byte[] packet);
}
