/*
 * Runs the daemon in this JVM on a background thread, sets its adb server port to ADB_PORT and
 * starts the StandIn agent on AGENT_PORT with devices U1 and U2. The tests then drive sessions
 * through three client paths: HTTP commands via http, the daemon's inter-process CLI port, and raw
 * adb smart-socket requests via adb, which sends four-hex-digit length framing and reads OKAY/FAIL
 * statuses. The daemon and agent are shared by all tests, so each test stops the sessions it
 * starts.
 */
package daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.StandIn;
import utils.AppPropConst;
import utils.Utils;

/**
 * An Android session as the web site starts it, then an adb client's smart-socket requests to the
 * daemon, relayed to the stand-in agent and device.
 */
@Timeout(60)
class AndroidSessionTest {

    static final int ADB_PORT = 15037;
    static final int AGENT_PORT = 18090;

    @BeforeAll
    static void startDaemonAndAgent() throws Exception {
        // runDaemon offers a value here once it is ready; poll returns null after 20 s, which
        // makes assertTrue fail the setup.
        LinkedBlockingDeque<Boolean> prepared = new LinkedBlockingDeque<>();
        Thread daemon = new Thread(() -> Daemon.runDaemon(prepared));
        // A daemon thread does not keep the JVM alive after the tests.
        daemon.setDaemon(true);
        daemon.start();
        assertTrue(prepared.poll(20, TimeUnit.SECONDS));
        // Set after the daemon is ready and before any session starts; the stop test shows that
        // the adb port is served only while a session runs.
        Utils.setRuntimeAppProp(AppPropConst.DAEMON_ADB_SERVER_PORT, String.valueOf(ADB_PORT));

        // The agent reports the serials U1 and U2 and this model property, which the getprop
        // request reads back.
        StandIn.main(new String[]{"-port", String.valueOf(AGENT_PORT), "-serials", "U1,U2", "-prop", "ro.product.model=Pixel_Stand"});
    }

    static String http(String... keysAndValues) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return Utils.sendRequestToDaemon(map);
    }

    /**
     * Sends the requests on one connection, each after the status of the one before (as an adb
     * client does), and returns all that comes back until it closes, or the failure.
     */
    static String adb(String... requests) throws IOException {
        // A refused connection surfaces as ConnectException, which the stop test expects.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), ADB_PORT)) {
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            StringBuilder answer = new StringBuilder();
            for (int i = 0; i < requests.length; i++) {
                // Frames each request with its length in four hex digits, for example
                // "host:devices" becomes "000chost:devices".
                out.write((String.format("%04x", requests[i].length()) + requests[i]).getBytes(StandardCharsets.UTF_8));
                if (i < requests.length - 1) {
                    // Reads the status of every request but the last before writing the next one;
                    // host:tport: replies carry 8 more bytes after the status, which are skipped
                    // and left out of the answer.
                    answer.append(new String(in.readNBytes(4), StandardCharsets.UTF_8));
                    in.readNBytes(requests[i].startsWith("host:tport:") ? 8 : 0);
                }
            }
            // Only the final status decides the result; on FAIL, the hex length is read and then
            // exactly that many bytes, for example "0017" gives the 23 bytes of "device 'NOPE' not
            // found".
            String status = new String(in.readNBytes(4), StandardCharsets.UTF_8);
            if (status.equals("FAIL")) {
                String length = new String(in.readNBytes(4), StandardCharsets.UTF_8);
                return status + length + new String(in.readNBytes(Integer.parseInt(length, 16)), StandardCharsets.UTF_8);
            }
            // On success, returns the earlier statuses, the final one and everything read until
            // the daemon closes.
            return answer.append(status).append(new String(in.readAllBytes(), StandardCharsets.UTF_8)).toString();
        }
    }

    @Test
    void sessionFromStartToStop() throws Exception {
        assertEquals("", http("command", "start", "type", "android", "host", "127.0.0.1", "port", String.valueOf(AGENT_PORT), "udid", "U1", "agentPath", "agent/path"));
        assertEquals("START command is invalid as remote debugging is already running",
                http("command", "start", "type", "android", "host", "127.0.0.1", "port", String.valueOf(AGENT_PORT), "udid", "U1"));
        assertEquals("", http("command", "check_if_device_running", "udid", "U1"));

        // "000a" is the 10 bytes of "U1\tdevice\n"; U2 is not listed because no session was
        // started for it.
        assertEquals("OKAY000aU1\tdevice\n", adb("host:devices"));
        // Shows the transport status, then the shell status, then the command output.
        assertEquals("OKAYOKAYhello\n", adb("host:transport:U1", "shell:echo hello"));
        assertEquals("OKAYOKAYPixel_Stand\n", adb("host:transport:U1", "shell:getprop ro.product.model"));
        assertEquals("FAIL0017device 'NOPE' not found", adb("host:transport:NOPE"));

        // An echo server on a loopback ephemeral port that sends back the first 4 bytes it
        // receives.
        try (ServerSocket echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket s = echo.accept()) {
                    s.getOutputStream().write(s.getInputStream().readNBytes(4));
                } catch (IOException ignored) {
                }
            });
            server.start();
            int local;
            // Closing the socket frees a port number that the forward then binds as its local
            // side.
            try (ServerSocket free = new ServerSocket(0)) {
                local = free.getLocalPort();
            }
            String forward = "tcp:" + local + ";tcp:" + echo.getLocalPort();
            // tport selects U1, and its 8 extra bytes are skipped by adb; the forward request then
            // answers with two OKAYs.
            assertTrue(adb("host:tport:serial:U1", "host:forward:" + forward).endsWith("OKAYOKAY"));
            String line = "U1 tcp:" + local + " tcp:" + echo.getLocalPort() + "\n";
            // Each forward is listed as "serial local remote\n" behind its hex length.
            assertEquals("OKAY" + String.format("%04x", line.length()) + line, adb("host:list-forward"));
            // Gives the forward listener time to open before the client connects.
            Thread.sleep(500);
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), local)) {
                client.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
                // The bytes travel from the client through the daemon and agent to the echo server
                // and back.
                assertEquals("ping", new String(client.getInputStream().readNBytes(4), StandardCharsets.UTF_8));
            }
            assertEquals("OKAYOKAY", adb("host:killforward:tcp:" + local));
            // "0000" is an empty list once the forward has been removed.
            assertEquals("OKAY0000", adb("host:list-forward"));
        }

        assertEquals("", http("command", "stop", "udid", "U1"));
        assertTrue(http("command", "check_if_device_running", "udid", "U1").startsWith("CHECK_IF_DEVICE_RUNNING: No remote"));
        // After stop the adb port is closed, so only ConnectException passes; a successful request
        // raises the AssertionError.
        try {
            adb("host:devices");
            throw new AssertionError("the adb port is still served");
        } catch (ConnectException expected) {
        }
    }

    @Test
    void aCliSessionWithoutHeartbeatsEndsAlone() throws Exception {
        assertEquals("", http("command", "start", "type", "android", "host", "127.0.0.1", "port", String.valueOf(AGENT_PORT), "udid", "U1"));
        // The CLI's channel: a serialized Map goes in, a UTF string comes back, and an empty
        // string means the session was accepted.
        try (Socket cli = new Socket(InetAddress.getLoopbackAddress(), Daemon.INTER_PROCESS_PORT)) {
            ObjectOutputStream out = new ObjectOutputStream(cli.getOutputStream());
            out.writeObject(Map.of("deviceType", "android", "udid", "U2", "host", "127.0.0.1", "port", String.valueOf(AGENT_PORT)));
            out.flush();
            assertEquals("", new DataInputStream(cli.getInputStream()).readUTF());
            assertTrue(adb("host:devices").contains("U2\tdevice"));
            // no heartbeat follows: the daemon drops U2 and closes the connection, U1 stays
            cli.setSoTimeout(20000);
            // read returns -1 when the daemon closes the connection; the 20 s socket timeout
            // bounds the wait.
            assertEquals(-1, cli.getInputStream().read());
            assertEquals("OKAY000aU1\tdevice\n", adb("host:devices"));
        } finally {
            http("command", "stop", "udid", "U1");
        }
    }

    @Test
    void startRefusesBadRequests() throws Exception {
        // The udid parameter is missing.
        assertEquals("Missing parameter in START command", http("command", "start", "type", "android", "host", "h", "port", "1"));
        assertEquals("Unsupported device type in START command", http("command", "start", "type", "tv", "host", "h", "port", "1", "udid", "X"));
        assertEquals("Invalid port parameter in START command", http("command", "start", "type", "android", "host", "h", "port", "p", "udid", "X"));
        // The test expects to run on a machine that is not a Mac.
        assertEquals("iOS remote debugging is only supported on Mac machine", http("command", "start", "type", "ios", "host", "h", "port", "1", "udid", "X"));
        // A heartbeat for a udid that has no session is refused.
        assertTrue(http("command", "heartbeat", "udid", "X").startsWith("Invalid HEARTBEAT command"));
    }
}
