/*
 * Base for CLI forwarders that talk to the daemon on this machine: it keeps the session fields and
 * opens loopback connections to the daemon's port. validateDaemonStatus treats a refused or
 * timed-out connection as the daemon not running.
 */
package forwarder;

import cli.DaemonIsNotRunningException;

import daemon.Daemon;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Talks to the daemon on its inter-process port on this machine.
 */
public class InterProcessForwarder extends Forwarder {

    protected final SocketAddress localAddress;
    protected final int daemonPort;
    protected final String udid;
    protected final boolean secured;
    protected final String deviceType;

    public InterProcessForwarder(SocketAddress localAddress, int daemonPort, String udid, boolean secured, String deviceType) {
        this.localAddress = localAddress;
        this.daemonPort = daemonPort;
        this.udid = udid;
        this.secured = secured;
        this.deviceType = deviceType;
    }

    protected static Socket connectToDaemon(int port) throws IOException {
        Socket socket = new Socket();
        // getByName(null) is the loopback address; the connect gives up after 5000 ms.
        socket.connect(new InetSocketAddress(InetAddress.getByName(null), port), 5000);
        return socket;
    }

    public static void validateDaemonStatus() throws DaemonIsNotRunningException {
        // The socket is closed at once. Any IOException, including a timeout, becomes a
        // DaemonIsNotRunningException with that exception as its cause.
        try (Socket ignored = connectToDaemon(Daemon.INTER_PROCESS_PORT)) {
            // the daemon answered; closing without a request ends the connection on its side
        } catch (IOException e) {
            throw new DaemonIsNotRunningException("Daemon is not running", e);
        }
    }
}
