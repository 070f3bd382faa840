/*
 * CLI side of a remote debugging session. run connects to the daemon on the inter-process port,
 * writes the session as a map of strings through one ObjectOutputStream, and waits for the
 * daemon's UTF answer: empty text means the session started, and any other text is thrown as a
 * ConnectException. It then starts two daemon threads that share the socket and the alive flag:
 * one writes a heartbeat on the same object stream every two seconds, and the other reads until
 * the daemon closes. When either ends, alive is cleared, and close clears it too.
 */
package forwarder;

import daemon.Daemon;
import daemon.DaemonData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import utils.SleepingBeauty;

/**
 * The CLI side of a session: asks the daemon to start forwarding the device on the agent, waits
 * until the daemon has started it, then sends heartbeats until closed. It is alive while the
 * daemon keeps the connection open.
 */
public class BaseForwarder extends InterProcessForwarder {

    private static final Logger log = Logger.getLogger(BaseForwarder.class);
    /**
     * Milliseconds between heartbeats.
     */
    private static final long HEARTBEAT_INTERVAL = 2000;

    private final InetSocketAddress agentAddress;
    private final int port;
    private final String agentPath;
    /**
     * Volatile because the heartbeat thread, the watcher thread, and callers of isAlive and close
     * all read or write these.
     */
    private volatile Socket socket;
    private volatile boolean alive;

    public BaseForwarder(InetSocketAddress localAddress, InetSocketAddress agentAddress, String udid, int port, String agentPath, boolean secured, String deviceType) {
        // The daemon port is always the fixed inter-process port.
        super(localAddress, Daemon.INTER_PROCESS_PORT, udid, secured, deviceType);
        this.agentAddress = agentAddress;
        this.port = port;
        this.agentPath = agentPath;
    }

    public void run() throws IOException {
        socket = connectToDaemon(daemonPort);
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        Map<String, String> session = new HashMap<>();
        session.put("udid", udid);
        session.put("deviceType", deviceType);
        session.put("host", agentAddress.getHostString());
        session.put("port", String.valueOf(port));
        // agentPath is left out when it is null. The other entries are always present; the daemon
        // reads port as an integer and secured as a boolean.
        if (agentPath != null) {
            session.put("agentPath", agentPath);
        }
        session.put("secured", String.valueOf(secured));
        out.writeObject(session);
        out.flush();
        String refusal;
        try {
            // The answer is a string written with writeUTF. If the connection closes before it
            // arrives, a refusal text is used instead, so run fails with ConnectException.
            refusal = new DataInputStream(socket.getInputStream()).readUTF();
        } catch (IOException e) {
            refusal = "The daemon closed the connection without starting the session";
        }
        // Empty text means the daemon started the session; any other text is the daemon's reason
        // for refusing it, and run ends here with that reason.
        if (!refusal.isEmpty()) {
            throw new ConnectException(refusal);
        }
        alive = true;
        log.info("Session for " + udid + " started by the daemon, local end " + localAddress);

        Thread heartbeats = new Thread(() -> {
            try {
                while (alive) {
                    // Reuses the stream that sent the session map, so the daemon reads a single
                    // object stream.
                    out.writeObject(new DaemonData(udid, DaemonData.DaemonCommand.HEARTBEAT));
                    out.flush();
                    SleepingBeauty.sleep(HEARTBEAT_INTERVAL);
                }
            } catch (IOException e) {
                log.warn("Heartbeat to daemon failed: " + e);
                alive = false;
            }
        }, "Heartbeat " + udid);
        heartbeats.setDaemon(true);
        heartbeats.start();

        // The read also fails when close shuts the socket, and in either case alive ends up false.
        Thread watcher = new Thread(() -> {
            try {
                // after its answer the daemon sends nothing; the read ends when it closes the connection
                while (socket.getInputStream().read() != -1) {
                    // ignore
                }
            } catch (IOException e) {
                log.debug("Daemon connection ended: " + e);
            }
            alive = false;
        }, "Daemon watcher " + udid);
        watcher.setDaemon(true);
        watcher.start();
    }

    public boolean isAlive() {
        return alive;
    }

    public void close() {
        // Cleared before the socket is closed, so the heartbeat loop stops on its next check.
        alive = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            log.warn("Failed to close daemon connection", e);
        }
    }
}
