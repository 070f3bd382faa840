/*
 * Serves each loopback client on its own daemon thread: it reads one length-prefixed request, and
 * after a transport request it reads a second one before answering. Open forwards are kept under
 * "tcp:" plus the listen port, so that killforward can close them.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Android devices behind an agent: a small adb server on a loopback port for the
 * serials given. It answers host:version and features, the transport requests, then shell:CMD
 * (run on this machine; getprop answers from the properties given) and forward tcp:P tcp:R
 * (listen on P, relay to this machine's port R).
 */
public class StandInDevice {

    private static final String ADB_PROTOCOL_VERSION = "0029";

    private final List<String> serials;
    private final Map<String, String> properties;
    private final Map<String, ServerSocket> forwards = new ConcurrentHashMap<>();
    private final ServerSocket server;

    public StandInDevice(List<String> serials, Map<String, String> properties) throws IOException {
        this.serials = serials;
        this.properties = properties;
        this.server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        background(this::acceptLoop);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                background(() -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String request = readRequest(in);
            if (request.equals("host:version")) {
                out.write(("OKAY" + hex(ADB_PROTOCOL_VERSION) + ADB_PROTOCOL_VERSION).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String serial = null;
            String service = request;
            if (request.startsWith("host:transport:") || request.startsWith("host:tport:serial:")) {
                serial = request.substring((request.startsWith("host:transport:") ? "host:transport:" : "host:tport:serial:").length());
                if (!knows(serial, out)) {
                    return;
                }
                out.write("OKAY".getBytes(StandardCharsets.UTF_8));
                if (request.startsWith("host:tport:")) {
                    out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(serials.indexOf(serial) + 1).array());
                }
                service = readRequest(in);
            } else if (request.startsWith("host-serial:")) {
                String rest = request.substring("host-serial:".length());
                serial = rest.substring(0, rest.indexOf(':'));
                service = "host:" + rest.substring(serial.length() + 1);
                if (!knows(serial, out)) {
                    return;
                }
            }
            answer(serial, service, out);
        } catch (IOException e) {
            // the client went away
        }
    }

    private boolean knows(String serial, OutputStream out) throws IOException {
        if (serials.contains(serial)) {
            return true;
        }
        fail(out, "device '" + serial + "' not found");
        return false;
    }

    private void answer(String serial, String service, OutputStream out) throws IOException {
        if (service.startsWith("host:features")) {
            // The feature list is always empty here, whereas a real adb server lists the features
            // it supports.
            out.write("OKAY0000".getBytes(StandardCharsets.UTF_8));
        } else if (service.startsWith("host:forward:")) {
            // The norebind: prefix is dropped. If the port is already bound, the bind below throws
            // and the client gets no reply. A real server would refuse under norebind and rebind
            // otherwise.
            String[] ends = service.substring("host:forward:".length()).replace("norebind:", "").split(";");
            forward(port(ends[0]), port(ends[1]));
            // For tcp:0, a real adb server puts the port it picked after the second OKAY. Here no
            // port is sent, although port 0 still binds an ephemeral one.
            out.write("OKAYOKAY".getBytes(StandardCharsets.UTF_8));
        } else if (service.startsWith("host:killforward:")) {
            ServerSocket listener = forwards.remove(service.substring("host:killforward:".length()));
            if (listener == null) {
                fail(out, "listener not found");
                return;
            }
            listener.close();
            out.write("OKAYOKAY".getBytes(StandardCharsets.UTF_8));
        } else if (serial != null && service.startsWith("shell:")) {
            out.write("OKAY".getBytes(StandardCharsets.UTF_8));
            out.write(shell(service.substring("shell:".length())));
        } else {
            fail(out, "unknown service " + service);
        }
    }

    private byte[] shell(String command) throws IOException {
        String[] words = command.trim().split("\\s+");
        if (words.length == 2 && words[0].equals("getprop")) {
            return (properties.getOrDefault(words[1], "") + "\n").getBytes(StandardCharsets.UTF_8);
        }
        Process process = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
        try (InputStream output = process.getInputStream()) {
            return output.readAllBytes();
        }
    }

    private void forward(int listenPort, int targetPort) throws IOException {
        ServerSocket listener = new ServerSocket(listenPort, 50, InetAddress.getLoopbackAddress());
        forwards.put("tcp:" + listenPort, listener);
        background(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket a = listener.accept();
                    Socket b = new Socket(InetAddress.getLoopbackAddress(), targetPort);
                    background(() -> pipe(a, b));
                    background(() -> pipe(b, a));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // one side closed
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static int port(String endPoint) {
        return Integer.parseInt(endPoint.substring(endPoint.indexOf(':') + 1));
    }

    private static String readRequest(DataInputStream in) throws IOException {
        byte[] length = new byte[4];
        in.readFully(length);
        byte[] request = new byte[Integer.parseInt(new String(length, StandardCharsets.US_ASCII), 16)];
        in.readFully(request);
        return new String(request, StandardCharsets.UTF_8);
    }

    private static void fail(OutputStream out, String message) throws IOException {
        out.write(("FAIL" + hex(message) + message).getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(String s) {
        return String.format("%04x", s.getBytes(StandardCharsets.UTF_8).length);
    }

    static void background(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Runs an adb client command against this server, as the agent does for its callers.
     */
    public String runAdb(String[] args) throws IOException {
        String[] command = new String[args.length + 3];
        command[0] = "adb";
        command[1] = "-P";
        command[2] = String.valueOf(getPort());
        System.arraycopy(args, 0, command, 3, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        process.getInputStream().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
