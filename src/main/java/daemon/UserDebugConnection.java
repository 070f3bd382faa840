package daemon;

import daemon.android.ADBForwarderHandler;
import daemon.ios.forwarder.netty.IosNettyForwarder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One CLI connection on the inter-process port: the session it asks for is started and then kept
 * by HeartBeatMonitor. The CLI is answered once the start has returned: an empty text when the
 * session runs, else the reason it was refused. A connection that closes without a request, as the
 * status check does, just ends.
 */
public class UserDebugConnection {

    private static final Logger log = Logger.getLogger(UserDebugConnection.class);

    private final Socket socket;

    public UserDebugConnection(Socket socket) {
        this.socket = socket;
    }

    public void startRead() {
        // Reading runs on its own thread, so startRead returns at once and a slow client does not
        // hold up the caller.
        new Thread(this::read, "User debug connection " + socket.getPort()).start();
    }

    @SuppressWarnings("unchecked")
    private void read() {
        String deviceType;
        String udid;
        ObjectInputStream in;
        // This flag separates a connection that sent nothing from a request that failed, and only
        // the latter is answered.
        boolean requested = false;
        try {
            in = new ObjectInputStream(socket.getInputStream());
            // The first object must be a map of strings. Anything else ends the connection through
            // the catch below.
            Map<String, String> session = (Map<String, String>) in.readObject();
            requested = true;
            deviceType = session.get("deviceType");
            udid = session.get("udid");
            String host = session.get("host");
            // A missing or non-numeric port throws here, and the CLI gets that exception's message
            // as the refusal.
            int port = Integer.parseInt(session.get("port"));
            String agentPath = session.get("agentPath");
            boolean secured = Boolean.parseBoolean(session.get("secured"));
            log.info("Starting session for " + deviceType + " device " + udid + " on agent " + host + ":" + port);
            // Every device type other than "ios", including a missing one, goes to the Android
            // forwarder.
            if ("ios".equalsIgnoreCase(deviceType)) {
                IosNettyForwarder.getInstance().start(udid, host, port, agentPath, secured);
            } else {
                ADBForwarderHandler.getInstance().start(udid, host, port, agentPath, secured);
            }
        } catch (Exception e) {
            log.info("Connection ended without a session: " + e);
            if (requested) {
                // String.valueOf turns a null message into "null", so a refusal is never the empty
                // text that means success.
                answer(String.valueOf(e.getMessage()));
            }
            close();
            return;
        }
        // The empty answer is sent only after start has returned without throwing.
        answer("");
        // The same object stream is handed on, because a second ObjectInputStream on this socket
        // would expect a new stream header.
        new HeartBeatMonitor(socket, in).startMonitoring(deviceType, udid);
    }

    private void answer(String refusal) {
        try {
            // Each answer writes one writeUTF frame, which is a two-byte length followed by the
            // text.
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF(refusal);
            out.flush();
        } catch (IOException e) {
            log.warn("Failed to answer the CLI: " + e);
        }
    }

    private void close() {
        try {
            socket.close();
        } catch (IOException e) {
            log.warn("Failed to close socket", e);
        }
    }
}
