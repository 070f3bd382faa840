package daemon.android;

/**
 * One answer to an adb client. Without a serial the bytes are the reply to the client; with a
 * serial they are the request to send to that device's remote adb server, after which the client
 * connection is a pipe to it.
 */
public class TFMessage {

    private final String serial;
    /**
     * The array is stored and returned without copying, so later changes by the caller show
     * through.
     */
    private final byte[] message;
    private final boolean closeConnection;

    private TFMessage(String serial, byte[] message, boolean closeConnection) {
        this.serial = serial;
        this.message = message;
        this.closeConnection = closeConnection;
    }

    public static TFMessage newInstance(byte[] msg, boolean closeConnection) {
        return new TFMessage(null, msg, closeConnection);
    }

    /**
     * A null serial makes this the same as the two-argument factory.
     */
    public static TFMessage newInstance(String serial, byte[] msg, boolean closeConnection) {
        return new TFMessage(serial, msg, closeConnection);
    }

    public String getSerial() {
        return serial;
    }

    public byte[] getMessage() {
        return message;
    }

    public boolean isCloseConnection() {
        return closeConnection;
    }
}
